/*
 * Builds a resource browser in which the user picks a kind (mod or map) and a data source, types a
 * keyword, and sees the results as a two-column grid of cards, each of which can start a download.
 * All query state lives in ResourceViewModel: kind, keyword, source, items, loading and error.
 * This screen only reads that state and passes user actions to the view model's change and search
 * methods. Download progress comes from the view model's downloadManager task map, which is looked
 * up per card through the task id that the view model's activeDownloads holds for the card's
 * download address, so a card switches between a download
 * button, a progress bar and a downloaded badge as its task changes. A tap on download first
 * passes a storage permission check on older Android versions and an asynchronous directory check
 * before viewModel.download runs.
 */
package com.oblanor.launcher.ui.resources

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblanor.launcher.data.model.DownloadTask
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.data.model.ResourceKind
import com.oblanor.launcher.ui.components.EmptyView
import com.oblanor.launcher.ui.components.ErrorView
import com.oblanor.launcher.ui.components.LoadingView
import com.oblanor.launcher.ui.home.formatBytes
import com.oblanor.launcher.util.ToastManager
import kotlinx.coroutines.launch

@Composable
fun ResourceScreen(
    onItemClick: (ResourceItem) -> Unit = {},
    viewModel: ResourceViewModel = viewModel(),
) {
    // Collected as Compose state, so every change to any task recomposes the screen; the map is
    // keyed by task id, found per card through viewModel.activeDownloads (downUrl -> task id).
    val tasks by viewModel.downloadManager.tasks.collectAsState()
    val context = LocalContext.current
    // The scope belongs to this composition, so a directory check still in flight is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 预检：目标目录不可用时提示原因，否则开始下载
    fun checkDirThenDownload(item: ResourceItem, kindName: String) {
        scope.launch {
            // Runs in a coroutine because the check suspends; a null result means the directory is
            // usable, and any other value is a message shown to the user instead of downloading.
            // kindName was taken from the kind selected at tap time.
            val hint = viewModel.checkModsDirAvailable(kindName)
            if (hint != null) {
                ToastManager.show(hint)
                return@launch
            }
            viewModel.download(item)
        }
    }

    // 用于在权限回调后取回刚才被点击的资源项（checkSelf 不通过时才需要等待授权）
    val pendingItem = remember { mutableStateOf<ResourceItem?>(null) }
    // The permission result only carries a granted flag, so the item to download is recovered from
    // pendingItem, which ensureAndDownload sets just before launching the request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val item = pendingItem.value ?: return@rememberLauncherForActivityResult
        // Cleared before acting, so a later permission result cannot download the same item again.
        pendingItem.value = null
        // After a grant the same directory precheck runs as on a tap with the permission held.
        if (granted) checkDirThenDownload(item, ResourceKind.nameOf(viewModel.kind))
        else ToastManager.show("需要存储权限才能保存模组到游戏目录")
    }

    // 权限检查 + 目录可用性预检 + 下载
    fun ensureAndDownload(item: ResourceItem) {
        // API <= 29 需要 WRITE_EXTERNAL_STORAGE 运行时权限
        val kindName = ResourceKind.nameOf(viewModel.kind)
        // True on API 29 and below, for example API 28; on API 30 or higher the permission branch
        // is skipped entirely and only the directory check runs.
        val needsLegacyPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
        if (needsLegacyPermission &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Stored before launch so the result callback can find which card was tapped.
            pendingItem.value = item
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Returning here means the download waits for the permission callback instead of
            // running now.
            return
        }

        checkDirThenDownload(item, kindName)
    }

    // Keyed on Unit, so it runs once when the screen enters composition and performs the first
    // search; later searches in this file come from the search button and the retry action.
    LaunchedEffect(Unit) {
        viewModel.search()
    }

    // The layout runs top to bottom: header, kind tabs, search bar, source chips, then one results
    // area. Tab index 0 maps to ResourceKind.MOD and every other index to MAP, in both directions.
    Column(modifier = Modifier.fillMaxSize()) {
        // 页头
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text("资源中心", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                "模组 / 地图 浏览与下载",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // 平面风格的模组/地图分栏
        FlatTabs(
            selected = if (viewModel.kind == ResourceKind.MOD) 0 else 1,
            onSelect = { viewModel.changeKind(if (it == 0) ResourceKind.MOD else ResourceKind.MAP) },
        )

        SearchBar(viewModel)

        // 数据源切换
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selection is plain string equality between each chip id and viewModel.source, and a
            // tap sends that id to changeSource, so these ids must be the exact strings the view
            // model stores.
            SourceChip(id = "all", label = "全部", current = viewModel.source, onClick = viewModel::changeSource)
            SourceChip(id = "platform", label = "平台", current = viewModel.source, onClick = viewModel::changeSource)
            SourceChip(id = "rtsbox", label = "rtsbox", current = viewModel.source, onClick = viewModel::changeSource)
        }

        when {
            // Branch order matters: loading hides any old items while a search runs, and an error
            // view appears only when there are no items, so an error that arrives with items still
            // in place keeps showing the grid.
            viewModel.loading -> LoadingView(message = "搜索中…")
            viewModel.error != null && viewModel.items.isEmpty() ->
                ErrorView(message = viewModel.error ?: "加载失败", onRetry = viewModel::search)

            // Reached when loading has finished, the list is empty, and no error is set.
            viewModel.items.isEmpty() -> EmptyView(message = "没有匹配的资源")
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy grid keys must be unique within the list; the download address tells apart
                // items that share title, source and kind, as the searches themselves do.
                items(viewModel.items, key = { it.title + it.source + it.kind + it.downUrl }) { r ->
                    ResourceCard(
                        item = r,
                        task = viewModel.activeDownloads[r.downUrl]?.let { tasks[it] },
                        onDownload = { ensureAndDownload(r) },
                        onClick = { onItemClick(r) },
                    )
                }
            }
        }
    }
}

/**
 * The text field pushes each keystroke to changeKeyword, while the icon button is the only place
 * in this bar that calls search.
 */
@Composable
private fun SearchBar(viewModel: ResourceViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the field take all the width the spacer and icon button leave over.
        OutlinedTextField(
            value = viewModel.keyword,
            onValueChange = viewModel::changeKeyword,
            modifier = Modifier.weight(1f),
            placeholder = { Text("搜索资源") },
            singleLine = true,
            shape = RoundedCornerShape(4.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        IconButton(onClick = viewModel::search) {
            Icon(Icons.Filled.Search, contentDescription = null)
        }
    }
}

/** 顶部模组 / 地图 平面风格分栏 */
@Composable
private fun FlatTabs(selected: Int, onSelect: (Int) -> Unit) {
    // The order of this list defines the tab indices, and ResourceScreen maps index 0 to mods and
    // 1 to maps.
    val labels = listOf("模组", "地图")
    Row(modifier = Modifier.fillMaxWidth()) {
        labels.forEachIndexed { index, label ->
            val isSelected = selected == index
            // The click has no indication, so there is no ripple; the selected tab is shown only
            // by text weight and colour.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(index) }
                    .padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The divider is emitted after the Row, so in the caller's Column it sits as a separate
    // full-width line under the tabs.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** 数据源切换小标签 */
@Composable
private fun SourceChip(id: String, label: String, current: String, onClick: (String) -> Unit) {
    val selected = current == id
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
        border = BorderStroke(
            1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // clickable comes before padding in the modifier chain, so the touch area includes the
        // 12×6 dp padding and not just the text.
        Text(
            label,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onClick(id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun ResourceCard(
    item: ResourceItem,
    task: DownloadTask?,
    onDownload: () -> Unit,
    onClick: () -> Unit,
) {
    // Only the exact status string "completed" counts as downloaded.
    val downloaded = task?.status == "completed"
    // A task that is done but not "completed" leaves both flags false, so the card falls back to
    // the download button and the item can be started again.
    val downloading = task != null && !task.isDone
    // Any kind other than the string "map" gets the mod icon and label.
    val placeholderIcon = if (item.kind == "map") Icons.Filled.Map else Icons.Filled.Extension
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            RemoteImage(
                url = item.coverUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                fallbackIcon = placeholderIcon,
                fallbackLabel = if (item.kind == "map") "地图" else "模组",
            )

            Column(modifier = Modifier.fillMaxWidth().padding(8.dp).heightIn(min = 100.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        item.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The badge uses the primary container colour only for source "platform";
                    // every other source uses surfaceVariant.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = if (item.source == "platform") MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            item.sourceLabel(),
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (item.description.isNotEmpty()) {
                    Text(
                        item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Joins only the non-empty fields. For example, uploader "abc" with version "1.2"
                // gives "abc · 1.2", one of them alone gives just that value, and both empty gives
                // an empty string.
                val info = buildList {
                    if (item.uploader.isNotEmpty()) add(item.uploader)
                    if (item.version.isNotEmpty()) add(item.version)
                }.joinToString(" · ")
                Text(
                    info,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val stats = buildList {
                    // Zero or negative values are left out. A size of 2048 with 15 downloads gives
                    // formatBytes(2048) followed by " · 下载 15".
                    if (item.fileSize > 0) add(formatBytes(item.fileSize))
                    if (item.downloads > 0) add("下载 ${item.downloads}")
                }.joinToString(" · ")
                Text(
                    stats,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                // The weighted spacer takes any vertical space left in this column, so the status
                // area below sits after it.
                Spacer(Modifier.weight(1f))

                // Downloading is checked before downloaded, so an active task always shows
                // progress.
                when {
                    downloading -> {
                        // Progress is treated as a 0–1 fraction: the bar takes it directly, and
                        // the text multiplies it by 100, so 0.5 shows as "50.0%".
                        LinearProgressIndicator(
                            progress = { task?.progress ?: 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${(task?.progress ?: 0f) * 100}% · ${formatBytes(task?.downloadedBytes ?: 0L)}" +
                                (task?.speedBps?.takeIf { it > 0 }?.let { " · ${formatBytes(it.toLong())}/s" } ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    downloaded -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.tertiary,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "已下载",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    else -> {
                        // In ResourceScreen, onDownload is wired to ensureAndDownload, so tapping
                        // here goes through the permission and directory checks.
                        Button(
                            onClick = onDownload,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(4.dp),
                        ) {
                            Text("下载")
                        }
                    }
                }
            }
        }
    }
}

/**
 * 远程封面图加载。
 *
 * 通过 [RemoteImageLoader] 拉取并解码为 [Bitmap]，经 LaunchedEffect/State 渲染到 [Image]。
 * [url] 为空或加载结果为 null 时显示 [fallbackIcon] 占位。
 */
@Composable
fun RemoteImage(
    url: String,
    modifier: Modifier,
    fallbackIcon: ImageVector,
    fallbackLabel: String,
) {
    // Keyed on url, so a new url starts with fresh state holding null and never briefly shows the
    // previous image.
    val bitmap = remember(url) { mutableStateOf<Bitmap?>(null) }

    // The effect restarts whenever url changes, cancelling any load still running for the old url;
    // resetting to null first keeps the placeholder visible while loading.
    LaunchedEffect(url) {
        bitmap.value = null
        // A blank url is never requested, so the card stays on the placeholder.
        if (url.isNotBlank()) {
            // 结果为 null 时走占位图
            bitmap.value = RemoteImageLoader.load(url)
        }
    }

    // Reading the state once into a local value lets the null check smart-cast bm and keeps one
    // consistent value for this composition.
    val bm = bitmap.value
    if (bm != null) {
        // Crop scales the bitmap to fill the modifier's bounds and cuts off whatever overflows,
        // for example the sides of a tall image in the 64 dp strip.
        Image(
            bitmap = bm.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // 占位：显示类型图标
        Box(
            modifier = modifier.background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.surfaceVariant,
                        MaterialTheme.colorScheme.outlineVariant,
                    ),
                ),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // fallbackLabel is used as the content description, so accessibility services announce
            // the resource kind even though the placeholder has no visible text.
            Icon(
                fallbackIcon,
                contentDescription = fallbackLabel,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** 卡片角标文字：与详情页 SourceBadge 相同，只有 "rtsbox" 显示 rtsbox，其余为「平台」。 */
private fun ResourceItem.sourceLabel(): String = if (source == "rtsbox") "rtsbox" else "平台"
