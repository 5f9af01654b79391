/*
 * Holds the state of a resource browsing screen and runs searches, author lookups and downloads
 * through the app container's repository and download manager. A search reads kind, source and
 * keyword, queries one or both backends in turn, and publishes the merged list. It then starts a
 * background pass that scrapes uploader names from the forum page of each rtsbox item and patches
 * them into items. Changing kind or source starts a new search, but changing the keyword does not,
 * so search must be called afterwards. Each download's task id is recorded in activeDownloads
 * under its download address, and both the duplicate-start check and isDownloaded look that id up
 * in the download manager's tasks.
 */
package com.oblanor.launcher.ui.resources

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblanor.launcher.data.download.DownloadManager
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.data.model.ResourceKind
import com.oblanor.launcher.appContainer
import com.oblanor.launcher.data.OblanorRepository
import com.oblanor.launcher.util.ToastManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 资源浏览 ViewModel
 */
class ResourceViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: OblanorRepository = app.appContainer.repository
    val downloadManager: DownloadManager = app.appContainer.downloadManager

    var kind by mutableStateOf(ResourceKind.MOD); private set
    /**
     * search compares this against "all", "rtsbox" and "platform"; any other value queries neither
     * backend and yields an empty list.
     */
    var source by mutableStateOf("all"); private set  // "all" / "rtsbox" / "platform"
    var keyword by mutableStateOf(""); private set
    /**
     * Always replaced as a whole list rather than mutated, so Compose sees each change;
     * enrichAuthors rewrites it whenever a scraped uploader name arrives.
     */
    var items by mutableStateOf<List<ResourceItem>>(emptyList())
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    val activeDownloads: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>() // downUrl -> taskId
    /**
     * Maps a forum page address to its scraped author; only non-empty names are stored, so a
     * failed lookup is tried again on a later search.
     */
    private val uploaderCache = mutableMapOf<String, String>()
    /** The search still running; a newer search cancels it, so its late results cannot replace the list. */
    private var searchJob: Job? = null

    fun changeKind(k: ResourceKind) {
        if (kind == k) return
        kind = k
        search()
    }

    fun changeSource(s: String) {
        if (source == s) return
        source = s
        search()
    }

    /**
     * Only stores the text; nothing is fetched until search is called.
     */
    fun changeKeyword(k: String) { keyword = k }

    fun search() {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            loading = true
            error = null
            try {
                val kw = keyword.trim()
                val kindName = ResourceKind.nameOf(kind)
                val results = mutableListOf<ResourceItem>()

                // Both queries ask for page 1 and run one after the other, so rtsbox items come
                // before platform items; if both report errors, the platform message wins because
                // it is written last.
                if (source == "all" || source == "rtsbox") {
                    val rts = repo.searchResources(kindName, kw, 1, 1)
                    if (rts.error != null) error = rts.error
                    results.addAll(rts.items)
                }

                if (source == "all" || source == "platform") {
                    val pl = repo.searchPlatformMods(kw, kindName, 1)
                    if (pl.error != null) error = pl.error
                    results.addAll(pl.items)
                }

                items = results

                // items is already published here, so the list shows before uploader names arrive.
                enrichAuthors(results.filter { it.source == "rtsbox" && it.bbsUrl.isNotBlank() })
            } catch (e: Exception) {
                // A canceled search leaves error and loading to the search that replaced it.
                if (isActive) error = e.message ?: "搜索失败"
            } finally {
                if (isActive) loading = false
            }
        }
    }

    private suspend fun fetchUploader(bbsUrl: String): String {
        // A cache hit returns without any network request.
        uploaderCache[bbsUrl]?.let { return it }
        val html = RemoteImageLoader.fetchText(bbsUrl) ?: return ""
        // The lazy group captures the text between the label and the first closing p tag; a page
        // without that label gives "".
        val regex = Regex("""作者名字：</label><p>(.*?)</p>""")
        val author = regex.find(html)?.groupValues?.getOrNull(1)?.trim() ?: ""
        if (author.isNotEmpty()) uploaderCache[bbsUrl] = author
        return author
    }

    private fun enrichAuthors(targets: List<ResourceItem>) {
        if (targets.isEmpty()) return
        // Batches run one after another, each waiting for its slowest request; for example, 10
        // targets run as batches of 4, 4 and 2.
        viewModelScope.launch {
            // 每批最多 4 个并发请求
            targets.chunked(4).forEach { chunk ->
                val results = chunk.map { item ->
                    async { item.bbsUrl to fetchUploader(item.bbsUrl) }
                }.awaitAll()

                results.forEach { (url, author) ->
                    if (author.isNotEmpty() && items.any { it.bbsUrl == url && it.uploader.isEmpty() }) {
                        items = items.map {
                            if (it.bbsUrl == url) it.copy(uploader = author) else it
                        }
                    }
                }
            }
        }
    }

    fun download(item: ResourceItem) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            val url = item.downUrl
            if (url.isBlank()) {
                ToastManager.show("该资源暂无下载地址")
                return@launch
            }

            val mock = ctx.appContainer.preferences.useMockApi.first()
            // Downloads are keyed by download address. A task still running there blocks a second
            // start; checked after the read above, which may suspend, so a quick second tap sees the
            // first tap's task. A failed or canceled one may start again.
            if (activeDownloads[url]?.let { downloadManager.tasks.value[it]?.isDone } == false) return@launch
            // Mock tasks use the item's size but at least 1,000,000 bytes, so an item with size 0
            // gets a 1,000,000 byte task.
            val taskId = if (mock) {
                downloadManager.startMockDownload(item.title, ResourceKind.nameOf(kind), item.fileSize.coerceAtLeast(1_000_000L))
            } else {
                downloadManager.startDownload(url, item.title, ResourceKind.nameOf(kind), item.source)
            }
            // Replaces any earlier finished, failed or canceled task id for the same address.
            activeDownloads[item.downUrl] = taskId
            ToastManager.show("开始下载「${item.title}」")
        }
    }

    /**
     * 检查 MOD 安装目录是否可用
     * @param kind 资源类型，为 "game" 时跳过检查
     * @return null 表示检查通过；非 null 返回错误信息
     */
    suspend fun checkModsDirAvailable(kind: String?): String? {
        // Only a folder the user explicitly chose is validated: the "game" kind and a blank stored
        // tree address both pass with null.
        if (kind == "game") return null
        val ctx = getApplication<Application>()
        val treeUri = ctx.appContainer.preferences.modsTreeUri.first()
        if (treeUri.isBlank()) return null
        val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(treeUri))
        // A revoked permission or a deleted folder leaves a tree that is no longer a readable directory.
        return if (tree == null || !tree.isDirectory) "手动选择的目录已失效，请重新在「设置」中选择或清除后改用游戏导入模式" else null
    }

    fun isDownloaded(item: ResourceItem): Boolean {
        // True only when the task recorded for this address has status "completed"; an address
        // with no recorded task, or a task missing from the manager's map, gives false.
        val taskId = activeDownloads[item.downUrl] ?: return false
        val task = downloadManager.tasks.value[taskId]
        return task?.status == "completed"
    }
}
