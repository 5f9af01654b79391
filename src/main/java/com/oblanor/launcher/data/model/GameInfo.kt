package com.oblanor.launcher.data.model

/** 游戏安装检测结果。 */
data class GameInfo(
    val installed: Boolean = false,
    val packageName: String = "",
    val versionName: String = "",
    val appName: String = ""
)
