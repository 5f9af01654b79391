/*
 * Wraps the Android calls the launcher makes around one fixed game package: reading its install
 * state into a GameInfo, starting it, opening its store page, and installing or exporting files.
 * The methods keep no state and turn failures into a false or null return instead of throwing.
 * Installation follows a fixed order. installApk first checks the unknown-sources grant through
 * canRequestInstall and opens openUnknownAppSourcesSettings when the grant is missing. Only after
 * that does it hand a FileProvider URI to the system installer, and findDownloadedApk supplies a
 * file to pass in.
 */
package com.oblanor.launcher.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import com.oblanor.launcher.data.model.GameInfo
import java.io.File
import java.io.FileOutputStream

/**
 * 游戏包（com.corrodinggames.rts）的检测、启动与安装辅助。
 */
object GameHelper {

    /**
     * Looks the package up with no flags. A NameNotFoundException means the game is not installed,
     * so that case comes from the catch branch rather than a null check. A null version name
     * becomes an empty string.
     */
    fun checkInstalled(context: Context): GameInfo {
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(ModsFolderResolver.GAME_PACKAGE, 0)
            GameInfo(
                true,
                ModsFolderResolver.GAME_PACKAGE,
                info.versionName ?: "",
                info.applicationInfo?.loadLabel(pm)?.toString().orEmpty()
            )
        } catch (_: PackageManager.NameNotFoundException) {
            // The two-argument GameInfo call leaves the version and label to the constructor's
            // default parameter values.
            GameInfo(false, ModsFolderResolver.GAME_PACKAGE)
        }
    }

    /** 拉起已安装的游戏，成功返回 true。 */
    fun launchGame(context: Context): Boolean {
        return try {
            // When the package has no launcher activity, the elvis return exits the whole function
            // with false before any start is tried.
            val intent = context.packageManager
                .getLaunchIntentForPackage(ModsFolderResolver.GAME_PACKAGE)
                ?: return false
            // NEW_TASK is needed because the context may not be an Activity. Starting from a
            // non-Activity context without it throws, and the catch turns that into false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 跳转 Google Play 到游戏详情页。无法打开时返回 false。 */
    fun openGooglePlay(context: Context): Boolean {
        return try {
            // The market scheme resolves only when a store app can handle it. With none,
            // startActivity throws ActivityNotFoundException and the method returns false.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${ModsFolderResolver.GAME_PACKAGE}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 是否已授予"安装未知来源应用"权限（API 26+）。 */
    fun canRequestInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    /** 跳到系统"安装未知应用"授权页，失败时退回应用详情页。 */
    fun openUnknownAppSourcesSettings(context: Context) {
        val pkg = context.packageName
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$pkg")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the per-app unknown-sources screen cannot be opened, this falls back to the details
        // page for the same package. A failure there is swallowed, so the method never throws.
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 调起系统安装器安装 APK。未授予"安装未知来源应用"权限时
     * 打开授权页并返回 false。
     */
    fun installApk(context: Context, apkFile: File): Boolean {
        // Without the grant, the install is not started in this call. A further call is needed
        // after the user grants the permission on the opened screen.
        if (!canRequestInstall(context)) {
            openUnknownAppSourcesSettings(context)
            return false
        }
        return try {
            // The authority must match a FileProvider registered as the package name plus
            // .fileprovider, and the file must lie under a path that provider exposes. Otherwise
            // getUriForFile throws and false is returned.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI, which it could not
                // otherwise access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 扫描本应用下载目录（files/downloads），返回最新修改的 APK。 */
    fun findDownloadedApk(context: Context): File? {
        val dir = File(context.filesDir, "downloads")
        if (!dir.isDirectory) return null
        // Keeps only regular files whose extension is apk in any letter case, such as game.APK.
        // listFiles gives null on an I/O error, and maxByOrNull gives null for an empty list, so
        // both cases return null.
        return dir.listFiles { f ->
            f.isFile && f.extension.equals("apk", ignoreCase = true)
        }?.maxByOrNull { it.lastModified() }
    }

    /** 占位：恒返回 false。 */
    @Suppress("UNUSED_PARAMETER")
    fun importModFile(context: Context, file: File): Boolean = false

    /**
     * 将导出文件保存到系统 Download/OBLANOR/ 目录（无需 SAF，所有版本可用）。
     * @return 向用户展示的保存路径描述，失败返回 null
     */
    fun exportToDownloads(context: Context, file: File): String? {
        return try {
            // From Android 10 the public Download folder is written through MediaStore into a
            // OBLANOR sub-path. Older versions write the file directly to the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/OBLANOR")
                }
                // A null insert result ends the method with null.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
                // use closes both streams even if copyTo throws. The exception then reaches the
                // outer catch and yields null, and a null output stream also returns null.
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    file.inputStream().use { it.copyTo(out) }
                } ?: return null
                // MediaStore renames the file when the name is taken, so the stored name is read back.
                val name = context.contentResolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: file.name
                "Download/OBLANOR/$name"
            } else {
                // On older versions the public Download/OBLANOR path is built by hand. It is created
                // when absent, and if it is still missing after mkdirs the method returns null.
                @Suppress("DEPRECATION")
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "OBLANOR"
                )
                if (!dir.exists() && !dir.mkdirs()) return null
                val dest = File(dir, file.name)
                // FileOutputStream overwrites any existing file of the same name in the target
                // folder.
                file.inputStream().use { src ->
                    FileOutputStream(dest).use { out -> src.copyTo(out) }
                }
                "Download/OBLANOR/${file.name}"
            }
        } catch (_: Exception) {
            null
        }
    }
}
