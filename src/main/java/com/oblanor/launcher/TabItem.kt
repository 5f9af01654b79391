package com.oblanor.launcher

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in TabItem.kt can construct or reference it.
 */
private data class TabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
