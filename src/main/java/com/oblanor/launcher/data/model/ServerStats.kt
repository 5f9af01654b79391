/*
 * Carries one host's metrics snapshot; each metric defaults to null, which stays distinct from a
 * reported zero.
 */
package com.oblanor.launcher.data.model

data class ServerStats(
    val hostname: String = "",
    val cpuPercent: Double? = null,
    val load1min: Double? = null,
    val memoryPercent: Double? = null,
    val diskPercent: Double? = null,
    val uptimeHours: Double? = null
)
