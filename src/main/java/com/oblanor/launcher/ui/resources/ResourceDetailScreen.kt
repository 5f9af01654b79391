/*
 * Shows the detail page for one resource that arrives as a Gson-encoded ResourceItem string, and
 * lets the user start downloading it. The screen first decodes the item, then asks
 * ResourceDetailParser for a richer ResourceDetail keyed by the item's bbsUrl. Each displayed
 * field prefers the parsed detail and falls back to the list item. The download area is not stored
 * locally: it is recomputed from DownloadManager.tasks on every emission. startDownload runs in
 * the screen's coroutine scope and chooses a mock or a real download from the stored preference.
 */
package com.oblanor.launcher.ui.resources

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblanor.launcher.data.download.DownloadManager
import com.oblanor.launcher.data.model.ResourceDetail
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.data.model.ResourceKind
import com.oblanor.launcher.appContainer
import com.oblanor.launcher.ui.home.formatBytes
import com.oblanor.launcher.util.ResourceDetailParser
import com.oblanor.launcher.util.ToastManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 资源详情页：
 * - 详情由 [ResourceDetailParser] 解析 [itemJson] 对应的条目得到；
 * - 下载状态与进度从 [DownloadManager.tasks] 派生；
 * - 返回按钮触发 [onBack]；条目无法解析时直接返回。
 */
@Composable
fun ResourceDetailScreen(
    itemJson: String?,
    onBack: () -> Unit,
) {
    // The context is captured here because it is used twice: to reach the app container and to
    // pass to startDownload.
    val context = LocalContext.current
    val gson = remember { Gson() }
    // Decoding is keyed on itemJson, so it reruns only when the string changes. A null string or a
    // Gson failure both yield null, because runCatching swallows the exception.
    val item = remember(itemJson) {
        itemJson?.let { runCatching { gson.fromJson(it, ResourceItem::class.java) }.getOrNull() }
    }
    // When the item is undecodable, LaunchedEffect(Unit) calls onBack once, after this
    // composition. The early return skips the rest of the UI, so nothing below ever sees a null
    // item.
    if (item == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }

    // Detail state is keyed on bbsUrl, so a different post starts from null instead of showing the
    // previous post's detail.
    var detail by remember(item.bbsUrl) { mutableStateOf<ResourceDetail?>(null) }
    // The detail is cleared before parsing so the fallback item fields show while the parse runs.
    // The effect is cancelled and restarted if bbsUrl changes.
    LaunchedEffect(item.bbsUrl) {
        detail = null
        detail = ResourceDetailParser.parse(item)
    }

    // 下载状态/进度由下载任务流派生
    val downloadManager = context.appContainer.downloadManager
    // collectAsState recomposes the screen on every task-map emission. This keeps the progress
    // text and the download branch in step with the manager.
    val tasks by downloadManager.tasks.collectAsState()
    // Tasks are matched by title, not by URL or id, and the first match wins. Two resources with
    // the same title would share one status.
    val task = tasks.values.firstOrNull { it.title == item.title }
    // The two flags can both be false. For example, a task that is done with a status other than
    // "completed" falls through to the download button again.
    val downloaded = task?.status == "completed"
    val downloading = task != null && !task.isDone
    val scope = rememberCoroutineScope()

    // —— 顶栏 ——
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                "资源详情",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the exact kind "map" counts as a map. Every other kind value gets the mod icon
            // and the mod labels.
            val isMap = item.kind == "map"

            // 头图（解析结果优先，回退列表封面）
            val coverUrl = detail?.coverUrl ?: item.coverUrl
            RemoteImage(
                coverUrl,
                Modifier
                    .fillMaxWidth()
                    .height(210.dp),
                if (isMap) Icons.Filled.Map else Icons.Filled.Extension,
                if (isMap) "地图" else "模组",
            )

            // 标题 + 来源标签
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    detail?.title ?: item.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // SourceBadge gets the parsed source if present, otherwise the item's.
                SourceBadge(source = detail?.source ?: item.source)
            }

            // 作者 + 版本
            val author = detail?.uploader ?: item.uploader
            val version = detail?.version ?: item.version
            // The line is skipped only when both parts are empty. With author "A" and version
            // "1.2" it reads "A · v1.2". With only version "1.2" it reads "v1.2", and the
            // separator appears only when both are present.
            if (author.isNotEmpty() || version.isNotEmpty()) {
                Text(
                    buildString {
                        if (author.isNotEmpty()) append(author)
                        if (author.isNotEmpty() && version.isNotEmpty()) append(" · ")
                        if (version.isNotEmpty()) append("v$version")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // 帖子元数据表格（解析到才展示）
            val infoRows = listOfNotNull(
                detail?.typeLabel?.takeIf { it.isNotBlank() }?.let { "类型" to it },
                detail?.originLabel?.takeIf { it.isNotBlank() }?.let { "来源" to it },
                detail?.adLabel?.takeIf { it.isNotBlank() }?.let { "广告激励" to it },
                detail?.readCount?.takeIf { it.isNotBlank() }?.let { "阅读" to it },
                detail?.publishedAt?.takeIf { it.isNotBlank() }?.let { "发布" to it },
                detail?.fileName?.takeIf { it.isNotBlank() }?.let { "文件名" to it },
            )
            // Blank values are dropped above, and every entry comes from detail. Before parsing
            // finishes, or if nothing was parsed, the card is not drawn at all.
            if (infoRows.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                        // The divider is drawn only for index > 0, so it separates rows without a
                        // line above the first.
                        infoRows.forEachIndexed { index, (key, value) ->
                            if (index > 0) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            }
                            Row(
                                modifier = Modifier.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The key column has a fixed 64dp width, so values line up across
                                // rows. Each value takes the remaining width with weight(1f) and
                                // wraps under its own column.
                                Text(
                                    key,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.width(64.dp),
                                )
                                Text(value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // The description is hidden when it is blank, including whitespace-only text.
            val desc = detail?.description ?: item.description
            if (desc.isNotBlank()) {
                Text(
                    text = desc,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(4.dp))

            // 下载区：下载中显示进度 / 已完成图标勾 / 未下载可下载（随状态联动）
            when {
                // The downloading branch is checked first, so an active task always shows
                // progress. The let is only a smart-cast helper, since downloading already implies
                // the task is non-null.
                downloading -> task?.let { t ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // When totalBytes is unknown (zero or negative), only the downloaded
                            // amount is shown, without a total.
                            val sizeText = if (t.totalBytes > 0) {
                                "${formatBytes(t.downloadedBytes)} / ${formatBytes(t.totalBytes)}"
                            } else {
                                formatBytes(t.downloadedBytes)
                            }
                            Text(
                                sizeText,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The percentage truncates: a progress of 0.456 gives "45%". The speed
                            // is formatted as a byte count per second after conversion to Long.
                            Text(
                                "${(t.progress * 100).toInt()}% · ${formatBytes(t.speedBps.toLong())}/s",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // The bar stays at 0 while the total size is unknown, even if progress
                        // reports a value.
                        LinearProgressIndicator(
                            progress = { if (t.totalBytes > 0) t.progress else 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                downloaded -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.height(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "已下载",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                else -> Button(
                    onClick = {
                        startDownload(
                            scope = scope,
                            context = context,
                            item = item,
                            downloadManager = downloadManager,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                ) {
                    // The button label uses the same map/mod split as the cover, so a non-"map"
                    // kind reads as a mod download.
                    Text("下载${if (isMap) "地图" else "模组"}")
                }
            }
        }
    }
}

@Composable
private fun SourceBadge(source: String) {
    // Only the exact source "rtsbox" is shown by name. Any other value, including an empty one,
    // shows the generic platform label.
    val label = if (source == "rtsbox") "rtsbox" else "平台"
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * 启动详情页的下载：模拟模式下走模拟任务，否则经 [DownloadManager] 按下载地址下载。
 */
private fun startDownload(
    scope: CoroutineScope,
    context: Context,
    item: ResourceItem,
    downloadManager: DownloadManager,
) {
    // The launch returns immediately. The preference read and the download start run later in the
    // screen's scope, which is cancelled when the screen leaves composition.
    scope.launch {
        // first() reads the current mock setting once at click time. A later change does not
        // affect a download that has already started.
        val mock = context.appContainer.preferences.useMockApi.first()
        // The kind string is normalised by round-tripping it through ResourceKind.from and
        // ResourceKind.nameOf before it is passed to either start method.
        val kind = ResourceKind.nameOf(ResourceKind.from(item.kind))
        if (mock) {
            // The mock task's size is floored at 1,000,000 bytes. A fileSize of 0 becomes
            // 1,000,000, while 5,000,000 stays unchanged.
            downloadManager.startMockDownload(
                item.title,
                kind,
                item.fileSize.coerceAtLeast(1_000_000L),
            )
        } else {
            // The real download is started with the item's downUrl, title, normalised kind and
            // source.
            downloadManager.startDownload(
                item.downUrl,
                item.title,
                kind,
                item.source,
            )
        }
        // The toast is shown after either start call returns, in both branches, and is not shown
        // if the coroutine is cancelled first.
        ToastManager.show("开始下载「${item.title}」")
    }
}
