/*
 * Describes one service entry; unset fields default to status "down", zero latency and zero
 * uptime.
 */
package com.oblanor.launcher.data.model

data class ServiceLine(
    val name: String,
    val url: String,
    val status: String = "down",
    val latencyMs: Int = 0,
    val uptime7d: Double = 0.0,
    val detail: String = "",
    val note: String = ""
)
