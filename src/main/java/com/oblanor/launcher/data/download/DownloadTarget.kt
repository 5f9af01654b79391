/*
 * A download goes either into a document-tree URI, tagged with a kind, or into a File directory.
 */
package com.oblanor.launcher.data.download

import android.net.Uri
import java.io.File

/** 下载目标：SAF 树 / 应用专属目录。 */
sealed class DownloadTarget {
    class DocTree(val treeUri: Uri, val kind: String) : DownloadTarget()
    class FileDir(val dir: File) : DownloadTarget()
}
