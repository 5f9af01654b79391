/*
 * Builds the launcher's home screen in Jetpack Compose from a HomeViewModel. A header, a game
 * card, a service status card and a usage notice are stacked in a scrolling column, with an
 * optional full-screen overlay drawn on top. HomeScreen collects the download manager's task map
 * and passes it to GameStatusCard, while the other cards read view-model properties directly
 * during composition. The game card chooses between download progress, download or install buttons
 * and a start button, based on the installed flag, the first unfinished game task and the
 * downloaded APK. formatBytes turns byte counts into the short sizes shown in the progress line.
 */
package com.oblanor.launcher.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblanor.launcher.data.model.DownloadTask
import com.oblanor.launcher.data.model.GameInfo
import com.oblanor.launcher.data.model.PlatformStatus
import com.oblanor.launcher.data.model.ServiceLine
import com.oblanor.launcher.ui.components.PrimaryButton
import com.oblanor.launcher.util.GameHelper

/**
 * The default argument gets the HomeViewModel from the nearest ViewModelStoreOwner, so callers
 * normally pass nothing.
 */
@Composable
fun HomeScreen(viewModel: HomeViewModel = viewModel()) {
    // collectAsState without an initial value requires tasks to be a StateFlow. Each new map it
    // emits recomposes this screen and is handed to GameStatusCard as a snapshot.
    val tasks by viewModel.downloadManager.tasks.collectAsState()
    // Keyed on Unit, so refresh runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    "OBLANOR 铁锈战争启动器",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "安卓版 · 由 ExampleDev / 示例作者 / 示例开发组 开发",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            GameStatusCard(viewModel, tasks)
            Spacer(Modifier.height(8.dp))
            ServiceBriefCard(viewModel)
            Spacer(Modifier.height(8.dp))
            NoticeCard()

            Spacer(Modifier.height(16.dp))
        }
        // This is the Box's last child, so it is drawn above the scrolling column and its click
        // handler takes touches meant for the content below.
        if (viewModel.showGameNotice) {
            GameModNoticeOverlay()
        }
    }
}

/**
 * A scrim with a red ring centred over the content. It holds no state of its own; HomeScreen's
 * showGameNotice check alone decides whether it appears.
 */
@Composable
private fun GameModNoticeOverlay() {
    val circleColor = Color(0xFFE53935)
    // Remembered so the same interaction source survives recomposition. With indication null, no
    // press ripple is shown.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC171717))
            // Swallows touches so the content behind the overlay can't be used
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes before drawBehind in the chain, so the ring is drawn inside the area left
        // after 20dp is taken off each side and 14dp off the top and bottom.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 14.dp)
                .drawBehind {
                    // The radius is half the shorter side, so for an inner area of 320 by 100 px
                    // it is 50 px. The stroke is centred on that radius, so half of the 6dp width
                    // falls outside the area.
                    drawCircle(
                        color = circleColor,
                        radius = size.minDimension / 2f,
                        alpha = 0.95f,
                        style = Stroke(width = 6.dp.toPx())
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
            }
        }
    }
}

/**
 * Shows the game's install state with the action that fits it: progress while a game download
 * runs, download or install buttons when not installed, and a start button once installed.
 */
@Composable
private fun GameStatusCard(viewModel: HomeViewModel, tasks: Map<String, DownloadTask>) {
    val info: GameInfo = viewModel.gameInfo
    val ctx = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.SportsEsports, null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        "游戏本体",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // With versionName "1.2" this gives "已安装 · 版本 1.2", and an empty versionName
                    // leaves just "已安装".
                    val subtitle = if (info.installed)
                        "已安装" + if (info.versionName.isNotEmpty()) " · 版本 ${info.versionName}" else ""
                    else "未安装 · 需要下载后使用"
                    Text(
                        subtitle,
                        color = if (info.installed)
                            MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (!info.installed) {
                // Takes the first task whose kind is "game" and that is not done. Finished game
                // tasks are skipped, so after a download completes the card falls through to the
                // button branch.
                val gameTask = tasks.values.firstOrNull { it.kind == "game" && !it.isDone }
                Spacer(Modifier.height(12.dp))
                if (gameTask != null) {
                    LinearProgressIndicator(
                        progress = { gameTask.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(6.dp))
                    // The percent is truncated, not rounded, so progress 0.456 shows "45%". Sizes
                    // go through formatBytes, so 1536 of 3145728 bytes reads "1.5 KB / 3.0 MB".
                    Text(
                        "下载中 ${(gameTask.progress * 100).toInt()}% · ${formatBytes(gameTask.downloadedBytes)} / ${formatBytes(gameTask.totalBytes)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // A non-null downloadedApk switches the main action from downloading to
                    // installing the file already fetched.
                    if (viewModel.downloadedApk != null) {
                        PrimaryButton(
                            text = "安装游戏（已下载安装包）",
                            onClick = viewModel::installGame,
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        PrimaryButton(
                            text = "下载游戏（APK）",
                            onClick = viewModel::downloadGameApk,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // The store link appears only when the game is not installed and no game
                    // download is active.
                    OutlinedButton(
                        onClick = { GameHelper.openGooglePlay(ctx) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(text = "前往 Google Play 商店", fontWeight = FontWeight.Medium)
                    }
                }
            } else {
                Spacer(Modifier.height(12.dp))
                PrimaryButton(
                    text = "启动游戏",
                    onClick = viewModel::startGame,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
/**
 * Summarises platform service health from viewModel.status and statusError, with a header count
 * and at most three rows.
 */
@Composable
private fun ServiceBriefCard(viewModel: HomeViewModel) {
    val status: PlatformStatus? = viewModel.status
    val error: String? = viewModel.statusError
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Construction, null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                Text("服务状态", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                // A loaded status takes priority over an error. If both are set, the count is
                // shown; "获取失败" appears only when status is null and an error exists, and "检测中…"
                // appears when neither is set.
                val headText = when {
                    status != null -> {
                        // The count covers every service, not only the listed rows. For example,
                        // five services with four "normal" read "4/5 正常", while only the first
                        // three rows appear.
                        val ok = status.services.count { it.status == "normal" }
                        "$ok/${status.services.size} 正常"
                    }
                    error != null -> "获取失败"
                    else -> "检测中…"
                }
                // This uses the same condition as the error branch below, so an error that sits
                // alongside a loaded status keeps the neutral colour.
                Text(
                    headText,
                    color = if (error != null && status == null)
                        MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(10.dp))
            // The error text replaces the list only while no status has loaded.
            if (error != null && status == null) {
                Text(
                    "无法获取服务状态：$error",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // A null status and an empty services list both lead to the "暂无服务数据" placeholder.
                val lines: List<ServiceLine> = status?.services?.take(3) ?: emptyList()
                if (lines.isEmpty()) {
                    Text(
                        "暂无服务数据",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    for (line in lines) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            StatusDot(line.status)
                            Spacer(Modifier.width(8.dp))
                            Text(line.name, modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium)
                            // Only the exact string "normal" counts as healthy. Any other value
                            // shows "异常" in the error colour instead of the latency.
                            Text(
                                if (line.status == "normal") "${line.latencyMs}ms" else "异常",
                                color = if (line.status == "normal")
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws an 8dp filled dot, green for "normal" and the theme's error colour for every other status
 * string.
 */
@Composable
private fun StatusDot(status: String) {
    val color = if (status == "normal") Color(0xFF5FA85F) else MaterialTheme.colorScheme.error
    Canvas(modifier = Modifier.size(8.dp)) { drawCircle(color) }
}

/**
 * A static notice that reads no view-model state.
 */
@Composable
private fun NoticeCard() {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("使用须知", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            val lines = listOf(
                "1. 请先在「模组」页下载模组包，并在启动前勾选需要启用的模组。",
                "2. 当前版本为非正版游戏兼容模组测试版，未来将在商店延伸更多的模组。\n",
                "4. 模组包与游戏本体均为非官方渠道，放置于启动器私有目录，不影响原版游戏存档。"
            )
            // Each string in the list becomes its own bullet-prefixed Text.
            for (l in lines) {
                Text("• $l", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
    }
}

/**
 * Formats a byte count in binary 1024 steps, up to GB.
 */
fun formatBytes(bytes: Long): String {
    // Zero and negative counts both print "0 B".
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    var v = bytes.toDouble(); var i = 0
    // Divides until the value is under 1024 or the GB unit is reached. For example, 1536 stops at
    // 1.5 KB, while 5 × 1024^4 bytes stays in GB as 5120.0.
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    // Plain bytes keep the exact integer, such as "500 B". Larger units get one decimal place,
    // formatted with the default locale, so the decimal separator may be a comma.
    return if (i == 0) "$bytes B" else "%.1f %s".format(v, units[i])
}
