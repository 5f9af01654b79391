/*
 * Streams HTTP downloads with OkHttp on an IO coroutine scope and publishes each task's progress,
 * speed and outcome as a StateFlow map keyed by task id. startDownload registers a task, then its
 * coroutine picks a destination (a private folder, a resolved mods folder, or a SAF tree taken
 * from preferences), opens a sink, copies the body in 64 KiB chunks with throttled progress
 * updates, and marks the task completed or failed. cancel and remove stop the coroutine through
 * the jobs map. Every task change goes through updateTask, and successful downloads are also
 * recorded in completedMods.
 */
package com.oblanor.launcher.data.download

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.oblanor.launcher.data.model.DownloadTask
import com.oblanor.launcher.data.model.ModBackupItem
import com.oblanor.launcher.data.prefs.AppPreferences
import com.oblanor.launcher.util.GameHelper
import com.oblanor.launcher.util.ModsFolderResolver
import com.oblanor.launcher.util.ToastManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内下载管理器。用 OkHttp 流式下载，记录进度与速度。
 *
 * 文件保存策略：
 * - 游戏 APK（kind="game"）→ 应用私有 downloads/。
 * - 地图 / 单位 → 优先落到游戏 Mods 目录（自动定位），其次用户选择的 SAF 目录，
 *   都不可用时落到私有 imports/。
 */
class DownloadManager(
    private val context: Context,
    private val prefs: AppPreferences
) {
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope or the other
     * downloads. Dispatchers.IO suits the blocking execute() call and stream reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp applies the read timeout to each read, so a stream that stalls for 60 seconds fails,
     * however long the whole download takes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Each change replaces the whole map, so collectors always receive a complete snapshot of
     * every task.
     */
    private val _tasks = MutableStateFlow<Map<String, DownloadTask>>(emptyMap())
    val tasks: StateFlow<Map<String, DownloadTask>> = _tasks.asStateFlow()

    /**
     * Entries are removed only by cancel or remove, so jobs for finished tasks stay in the map.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /** Keeps task ids unique when two downloads start within the same millisecond. */
    private val idSeq = AtomicLong()

    /**
     * 已成功完成的下载（游戏包之外也包括在内）：记录标题、原始下载地址与 kind，同一标题只保留最新一条。
     */
    private val _completedMods = MutableStateFlow<List<ModBackupItem>>(emptyList())
    val completedMods: StateFlow<List<ModBackupItem>> = _completedMods.asStateFlow()

    /**
     * Returns the task id at once while the transfer runs in the background. source only affects
     * the fallback file extension.
     */
    fun startDownload(url: String, title: String, kind: String, source: String = "rtsbox"): String {
        // Combining the time with the sequence keeps ids such as dl_<millis>_7 distinct within the
        // same millisecond.
        val taskId = "dl_${System.currentTimeMillis()}_${idSeq.incrementAndGet()}"
        val initial = DownloadTask(taskId = taskId, title = title, kind = kind, progress = 0f, status = "downloading")
        // The entry is added before the launch because updateTask ignores ids that are not yet in
        // the map.
        _tasks.update { it + (taskId to initial) }

        val job = scope.launch {
            // Deletes the partly written file when the download is canceled or fails.
            var discardPartial: (() -> Unit)? = null
            try {
                val target = resolveTarget(kind)
                val request = Request.Builder().url(url).get().build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("响应为空")
                    val total = body.contentLength()
                    // 优先复用 URL 末段中带扩展名的文件名
                    val urlName = resp.request.url.pathSegments
                        .lastOrNull()
                        ?.substringAfterLast('/')
                        ?.substringAfterLast('\\')
                        ?.takeIf { it.isNotBlank() && it != "." && it != ".." && it.contains('.') }
                    // A final URL ending in pack.rwmod gives pack.rwmod. A last segment such as
                    // download has no dot, so the name comes from the title instead.
                    val fileName = urlName ?: buildFileName(title, kind, source)
                    // SAF targets have no file path, so their completed tasks keep an empty
                    // localPath.
                    val localPath = when (target) {
                        is DownloadTarget.FileDir -> File(target.dir, fileName).absolutePath
                        is DownloadTarget.DocTree -> ""
                    }
                    var downloaded = 0L
                    // lastUpdate and lastBytes mark the previous progress emission and are used
                    // for both throttling and speed.
                    var lastUpdate = System.currentTimeMillis()
                    var lastBytes = 0L
                    var speed = 0.0
                    // Both streams are closed by use before the status becomes completed, so the
                    // data has been written by then.
                    body.byteStream().use { input ->
                        openSink(target, fileName).use { output ->
                            discardPartial = { deleteSink(target, fileName) }
                            val buffer = ByteArray(64 * 1024)
                            // Cancellation is checked once per chunk, so a blocked read delays the
                            // stop until it returns.
                            while (isActive) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read

                                val now = System.currentTimeMillis()
                                // Updates are emitted at most every 200 ms. For example, 1,048,576
                                // bytes read over 250 ms gives dt 0.25 and a speed of 4,194,304
                                // B/s.
                                if (now - lastUpdate >= 200) {
                                    val dt = (now - lastUpdate) / 1000.0
                                    if (dt > 0) speed = (downloaded - lastBytes) / dt
                                    lastBytes = downloaded
                                    lastUpdate = now
                                    // When contentLength is -1 (unknown), progress stays at 0
                                    // until the download ends.
                                    val progress = if (total > 0) downloaded.toFloat() / total else 0f
                                    updateTask(taskId) {
                                        it.copy(
                                            progress = progress.coerceIn(0f, 1f),
                                            downloadedBytes = downloaded,
                                            totalBytes = total,
                                            speedBps = speed
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // 被取消时删除半截文件，不再标记为完成
                    if (!isActive) { discardPartial?.invoke(); return@launch }
                    // Clearing the callback keeps the catch block from deleting a complete file if
                    // the export or the toast below throws.
                    discardPartial = null
                    // 未知大小（无 Content-Length）时按实际已下载字节记为完成
                    if (total <= 0) {
                        // With an unknown size, progress keeps its last value and the byte count
                        // is the only sign of size.
                        updateTask(taskId) {
                            it.copy(downloadedBytes = downloaded, speedBps = 0.0, status = "completed", localPath = localPath)
                        }
                    } else {
                        // Forces exactly 100%, because the last throttled update may have reported
                        // less.
                        updateTask(taskId) {
                            it.copy(progress = 1f, downloadedBytes = total, totalBytes = total, speedBps = 0.0, status = "completed", localPath = localPath)
                        }
                    }
                    // Every successful download is recorded here, game packages included.
                    recordCompleted(title, url, kind)
                    // 非游戏包：落到私有 imports/ 时提示去游戏中手动导入，否则提示直接去游戏打开
                    if (kind != "game") {
                        // A FileDir named imports is treated as the private fallback, which the
                        // game cannot see directly.
                        if (target is DownloadTarget.FileDir && target.dir.name == "imports") {
                            // 尝试导出到 Downloads，方便在游戏 Mod 导入页的文件选择器中找到
                            val exported = GameHelper.exportToDownloads(context, File(target.dir, fileName))
                            val msg = if (exported != null) {
                                "「$title」已下载到 $exported，请在游戏「Mods → 导入新的Mod」中导入"
                            } else {
                                "「$title」已下载，请在游戏「Mods → 导入新的Mod」中导入"
                            }
                            ToastManager.show(msg)
                        } else {
                            ToastManager.show("「$title」下载完成，去游戏打开吧")
                        }
                    }
                }
            } catch (e: Exception) {
                // discardPartial is still null when the failure happens before the sink was
                // opened, so nothing is deleted then.
                discardPartial?.invoke()
                val msg = e.message ?: "下载失败"
                updateTask(taskId) { it.copy(status = "failed", error = msg) }
                ToastManager.show("「$title」下载失败：$msg")
            }
        }
        // The job is stored after launch, so a coroutine that finishes very fast may already be
        // done when it is added.
        jobs[taskId] = job
        return taskId
    }

    /**
     * Simulates a download with random speeds and no network or file, using the same task map.
     */
    fun startMockDownload(title: String, kind: String, totalBytes: Long): String {
        val taskId = "mock_${System.currentTimeMillis()}_${idSeq.incrementAndGet()}"
        val initial = DownloadTask(taskId = taskId, title = title, kind = kind, progress = 0f, status = "downloading", totalBytes = totalBytes)
        _tasks.update { it + (taskId to initial) }

        val job = scope.launch {
            // Raising the total to at least 1 avoids dividing by zero and gives a zero-byte task
            // at least one step.
            val total = totalBytes.coerceAtLeast(1)
            var downloaded = 0L
            // Starting speed is chosen at random between 1.2 and 3.5 MB/s.
            var speed = (1_200_000L..3_500_000L).random()
            while (isActive && downloaded < total) {
                delay(150)
                // Smoothing keeps 90% of the old speed. For example, 2,000,000 with a sample of
                // 4,000,000 becomes 2,200,000.
                speed = (speed * 0.9 + (600_000L..4_000_000L).random() * 0.1).toLong()
                // Bytes credited per 150 ms tick. At 2,200,000 B/s this is 330,000.
                val chunk = speed * 150 / 1000
                downloaded = minOf(downloaded + chunk, total)
                val progress = downloaded.toFloat() / total
                updateTask(taskId) {
                    it.copy(progress = progress, downloadedBytes = downloaded, speedBps = speed.toDouble())
                }
            }
            // When the job is canceled, delay throws, so this line is skipped and the status set
            // by cancel remains.
            updateTask(taskId) { it.copy(progress = 1f, downloadedBytes = total, speedBps = 0.0, status = "completed") }
        }
        jobs[taskId] = job
        return taskId
    }

    /**
     * The task stays in the list as canceled. The real download coroutine then deletes its partial
     * file when it sees it is inactive.
     */
    fun cancel(taskId: String) {
        jobs.remove(taskId)?.cancel()
        updateTask(taskId) { it.copy(status = "canceled") }
    }

    /**
     * After the entry is removed, late updateTask calls from the coroutine are ignored.
     */
    fun remove(taskId: String) {
        jobs.remove(taskId)?.cancel()
        _tasks.update { it - taskId }
    }

    /** 按 kind 决定下载落点：游戏 APK 落私有 downloads/，地图/单位落游戏 Mods 目录。 */
    private suspend fun resolveTarget(kind: String): DownloadTarget {
        // 游戏 APK：落私有 downloads/
        if (kind == "game") {
            val dir = File(context.filesDir, "downloads").apply { mkdirs() }
            return DownloadTarget.FileDir(dir)
        }
        // 地图/单位：尝试写入游戏 Mods 目录
        val gameMods = ModsFolderResolver.resolveDir(context, kind)
        // Returns a FileDir with the folder from ModsFolderResolver when it finds one, ahead of
        // any SAF tree.
        if (gameMods != null) return DownloadTarget.FileDir(gameMods)
        // 自动定位失败 → 尝试用户手动选择的 Mods 目录（SAF 授权）
        val treeStr = prefs.modsTreeUri.first()
        // A blank preference means no folder has been chosen.
        if (treeStr.isNotBlank()) {
            val treeUri = Uri.parse(treeStr)
            val tree = DocumentFile.fromTreeUri(context, treeUri)
            // If the tree cannot be opened (permission revoked or folder deleted), the download
            // falls through to private imports/.
            if (tree != null && tree.isDirectory) return DownloadTarget.DocTree(treeUri, kind)
        }
        // 兜底：私有 imports/
        val dir = File(context.filesDir, "imports").apply { mkdirs() }
        return DownloadTarget.FileDir(dir)
    }

    /**
     * FileOutputStream truncates an existing file of the same name. In the SAF branch, an existing
     * document is reused and opened in "w" mode.
     */
    private fun openSink(target: DownloadTarget, fileName: String): OutputStream = when (target) {
        is DownloadTarget.FileDir -> FileOutputStream(File(target.dir, fileName))
        is DownloadTarget.DocTree -> {
            val tree = DocumentFile.fromTreeUri(context, target.treeUri)
                ?: throw IOException("所选目录已失效，请重新选择")
            val dirDoc = locateDocDir(tree, target.kind)
            // Reusing a document with the same name overwrites it instead of creating a second
            // one.
            val existing = dirDoc.findFile(fileName)
            val doc = existing ?: dirDoc.createFile("application/octet-stream", fileName)
                ?: throw IOException("无法在所选目录中创建文件")
            context.contentResolver.openOutputStream(doc.uri, "w")
                ?: throw IOException("无法写入所选目录")
        }
    }

    /**
     * Resolves the folder the same way as openSink, so it deletes the same document that was
     * written.
     */
    private fun deleteSink(target: DownloadTarget, fileName: String) {
        when (target) {
            is DownloadTarget.FileDir -> File(target.dir, fileName).delete()
            is DownloadTarget.DocTree -> DocumentFile.fromTreeUri(context, target.treeUri)
                ?.let { locateDocDir(it, target.kind).findFile(fileName)?.delete() }
        }
    }

    /** 在 SAF 用户选中的根下定位 files/maps 或 files/units；找不到则退到 files/ 或根本身。 */
    private fun locateDocDir(tree: DocumentFile, kind: String): DocumentFile {
        // For kind "map" this looks for files/maps, and for any other kind it looks for
        // files/units.
        val files = tree.findFile("files")
        if (files != null && files.isDirectory) {
            val sub = files.findFile(if (kind == "map") "maps" else "units")
            if (sub != null && sub.isDirectory) return sub
            return files
        }
        return tree
    }

    /**
     * For example, a map from source "platform" gets .rwmod, a map from another source gets .tmx,
     * and game gets .apk.
     */
    private fun buildFileName(title: String, kind: String, source: String): String {
        val ext = when {
            kind == "game" -> ".apk"
            kind == "map" && source != "platform" -> ".tmx"
            else -> ".rwmod"
        }
        return sanitizeFileName(title) + ext
    }

    private fun updateTask(taskId: String, transform: (DownloadTask) -> DownloadTask) {
        // Unknown ids are ignored, so updates arriving after remove() do not bring the task back.
        // update retries when another thread changed the map meanwhile, so no update is lost.
        _tasks.update { tasks -> tasks[taskId]?.let { tasks + (taskId to transform(it)) } ?: tasks }
    }

    /**
     * Re-downloading "Alpha" removes the older "Alpha" entry and appends the new one at the end.
     */
    private fun recordCompleted(title: String, url: String, kind: String) {
        // 同一标题重新下载后，列表里去重为唯一一条
        _completedMods.update { mods -> mods.filterNot { it.title == title } + ModBackupItem(title, url, kind) }
    }

    private fun sanitizeFileName(name: String): String {
        // Each of \ / : * ? " < > | becomes _, so "A/B:C" turns into "A_B_C".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return when {
            // The 80-character limit applies before the extension is added.
            cleaned.length > 80 -> cleaned.take(80)
            else -> cleaned
        }
    }
}
