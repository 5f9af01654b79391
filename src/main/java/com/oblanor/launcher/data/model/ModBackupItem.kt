package com.oblanor.launcher.data.model

/** 模组备份条目。 */
data class ModBackupItem(
    val title: String = "",
    val url: String = "",
    val kind: String = "mod"
)
