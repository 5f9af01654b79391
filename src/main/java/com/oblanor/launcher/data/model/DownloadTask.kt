/*
 * Holds one background download's progress, byte counts, speed, status string, optional error and
 * local path.
 */
package com.oblanor.launcher.data.model

/** 后台下载任务。 */
data class DownloadTask(
    val taskId: String,
    val title: String,
    val kind: String,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val speedBps: Double = 0.0,
    val status: String = "downloading", // downloading | completed | failed | canceled
    val error: String? = null,
    val localPath: String = ""
) {
    /**
     * Only these three exact strings count as finished, so the default "downloading" or any
     * unknown status stays not done.
     */
    val isDone: Boolean get() = status == "completed" || status == "failed" || status == "canceled"
}
