/*
 * Draws the root screen: a bottom navigation bar over five fixed tabs and a content area chosen by
 * the selected route. Two saved strings hold all navigation state: the route, and an optional JSON
 * copy of the resource opened from the list. The resources tab shows its detail screen when that
 * JSON is set and its list otherwise. Picking any tab clears the JSON.
 */
package com.oblanor.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.google.gson.Gson
import com.oblanor.launcher.ui.account.AccountScreen
import com.oblanor.launcher.ui.home.HomeScreen
import com.oblanor.launcher.ui.resources.ResourceDetailScreen
import com.oblanor.launcher.ui.resources.ResourceScreen
import com.oblanor.launcher.ui.settings.SettingsScreen
import com.oblanor.launcher.ui.status.StatusScreen
import com.oblanor.launcher.ui.theme.OBLANORTheme

/**
 * One bottom-bar entry; route is the key matched in OBLANORApp's when, and label is the visible
 * text.
 */
private data class TabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)

/**
 * The order here is the bar's order, and the first entry, home, is the starting tab.
 */
private val tabs = listOf(
    TabItem("home", "首页", Icons.Filled.Home),
    TabItem("resources", "资源", Icons.Filled.Extension),
    TabItem("account", "账号", Icons.Filled.Person),
    TabItem("status", "状态", Icons.Filled.MonitorHeart),
    TabItem("settings", "设置", Icons.Filled.Settings),
)

/** 应用根界面：底部分栏切换各页；资源卡片以 Gson JSON 打开详情页，返回时回到资源页。 */
@Composable
fun OBLANORApp() {
    OBLANORTheme {
        // Saved across recreation, so the selected tab comes back; any route not matched below
        // renders HomeScreen.
        var route by rememberSaveable { mutableStateOf(tabs.first().route) }
        // Non-null only while a resource detail is open; it is kept as a Gson JSON string so
        // rememberSaveable can store it.
        var detailJson by rememberSaveable { mutableStateOf<String?>(null) }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Clicking any tab, even the current one, also resets detailJson, so resources
                    // reopens on the list rather than a stale detail.
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = { route = tab.route; detailJson = null },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (route) {
                    "resources" -> if (detailJson != null) {
                        ResourceDetailScreen(itemJson = detailJson, onBack = { detailJson = null })
                    } else {
                        ResourceScreen(onItemClick = { detailJson = Gson().toJson(it) })
                    }
                    "account" -> AccountScreen()
                    "status" -> StatusScreen()
                    "settings" -> SettingsScreen()
                    else -> HomeScreen()
                }
            }
        }
    }
}
