package com.oblanor.launcher.ui.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblanor.launcher.ui.components.ErrorView
import com.oblanor.launcher.ui.components.InfoRow
import com.oblanor.launcher.ui.components.LoadingView
import com.oblanor.launcher.ui.components.SectionCard

/** 缺失的读数显示为「—」，不当作 0。 */
private fun reading(v: Double?, unit: String = ""): String = v?.let { "%.1f%s".format(it, unit) } ?: "—"

@Composable
fun StatusScreen(viewModel: StatusViewModel = viewModel()) {
    LaunchedEffect(Unit) { viewModel.refresh() }
    val status = viewModel.status
    when {
        viewModel.loading || (status == null && viewModel.error == null) -> LoadingView(message = "检测中…")
        status == null -> ErrorView(message = viewModel.error ?: "加载失败", onRetry = viewModel::refresh)
        else -> Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("平台状态", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = viewModel::refresh) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            }
            viewModel.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text("检测时间：${status.checkedAt}", style = MaterialTheme.typography.bodySmall)
            SectionCard("服务") {
                status.services.forEach { s ->
                    InfoRow(s.name, if (s.status == "normal") "${s.status} · ${s.latencyMs}ms" else s.status)
                    Text(
                        listOf(s.url, "7 日可用 %.1f%%".format(s.uptime7d), s.detail, s.note).filter { it.isNotEmpty() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            val srv = status.server
            SectionCard("服务器 ${srv.hostname}") {
                InfoRow("CPU", reading(srv.cpuPercent, "%"))
                InfoRow("1 分钟负载", reading(srv.load1min))
                InfoRow("内存", reading(srv.memoryPercent, "%"))
                InfoRow("磁盘", reading(srv.diskPercent, "%"))
                InfoRow("运行时长", reading(srv.uptimeHours, " 小时"))
            }
            SectionCard("事件") {
                status.events.forEach { e ->
                    Text("${e.time} · ${e.service} · ${e.level} · ${e.detail}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
