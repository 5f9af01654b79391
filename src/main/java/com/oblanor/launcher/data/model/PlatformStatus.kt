package com.oblanor.launcher.data.model

// 平台状态

data class PlatformStatus(
    val checkedAt: String = "",
    val services: List<ServiceLine> = emptyList(),
    val server: ServerStats = ServerStats(),
    val events: List<StatusEvent> = emptyList()
)
