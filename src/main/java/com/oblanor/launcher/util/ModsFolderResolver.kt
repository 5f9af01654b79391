/*
 * Locates the game's rustedWarfare units and maps folders on shared external storage and reports
 * whether the launcher may write there. Every check goes through hasWriteAccess, which tests
 * all-files access on Android 11 and later and the legacy write permission below that. diagnose
 * combines that result with install state and probe-based writability into a DirDiagnosis, and
 * describe turns it into settings text. resolveDir applies the same gate before creating and
 * returning a folder. describe instead reports a user-picked SAF tree whenever its URI string is
 * non-blank.
 */
package com.oblanor.launcher.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * 模组/地图目录解析与诊断：有写入权限时直接使用外部存储下的 /rustedWarfare/ 目录，
 * 也可由用户通过 SAF 手动选择目录。
 */
object ModsFolderResolver {

    /** 游戏包名。 */
    const val GAME_PACKAGE = "com.corrodinggames.rts"

    /** 游戏外部根目录 /sdcard/rustedWarfare/。 */
    fun externalRoot(): File = File(Environment.getExternalStorageDirectory(), "rustedWarfare")

    /** 模组（组件）目录 .../rustedWarfare/units/。 */
    fun unitsDir(): File = File(externalRoot(), "units")

    /** 地图目录 .../rustedWarfare/maps/。 */
    fun mapsDir(): File = File(externalRoot(), "maps")

    /**
     * Android 11+ 需"所有文件访问"权限，更低版本需 WRITE_EXTERNAL_STORAGE。
     */
    fun hasWriteAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Built by diagnose, where restricted is always the negation of allFilesAccess. Both writable
     * flags are false whenever access is missing.
     */
    data class DirDiagnosis(
        val units: File?,
        val maps: File?,
        val unitsWritable: Boolean,
        val mapsWritable: Boolean,
        val gameInstalled: Boolean,
        val allFilesAccess: Boolean,
        val restricted: Boolean = false
    )

    /** 汇总游戏安装状态、写入权限及各目录可写性；无写入权限时视为受限。 */
    fun diagnose(context: Context): DirDiagnosis {
        /**
         * runCatching turns a missing package into a failed Result, so only isSuccess is read to
         * tell installed from not installed.
         */
        val packageInfo = runCatching { context.packageManager.getPackageInfo(GAME_PACKAGE, 0) }
        val access = hasWriteAccess(context)
        val units = unitsDir()
        val maps = mapsDir()
        /**
         * Writability is probed only when access is granted, because the && short-circuits.
         * Without permission, no probe file is attempted.
         */
        return DirDiagnosis(
            units = units,
            maps = maps,
            unitsWritable = access && isWritableDir(units),
            mapsWritable = access && isWritableDir(maps),
            gameInstalled = packageInfo.isSuccess,
            allFilesAccess = access,
            restricted = !access
        )
    }

    /** kind 为 "map" 时取地图目录，否则取模组目录；无权限或不可写时返回 null。 */
    fun resolveDir(context: Context, kind: String): File? {
        if (!hasWriteAccess(context)) return null
        return try {
            // Any kind other than exactly "map", including an empty string or "Map", selects the
            // units folder.
            val dir = if (kind == "map") mapsDir() else unitsDir()
            // The mkdirs result is ignored. The probe below decides, so a folder that already
            // existed or could not be made is judged by actually writing to it.
            dir.mkdirs()
            dir.takeIf { isWritableDir(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** SAF 首跳引导位置：指向主存储根，便于用户进入 rustedWarfare 子目录。 */
    fun safInitialUri(): Uri = Uri.parse(
        "content://com.android.externalstorage.documents/document/primary%3A"
    )

    /** 给设置页显示的状态描述。treeUri 非空时优先显示手动目录。 */
    fun describe(context: Context, treeUri: String = ""): String {
        if (treeUri.isNotBlank()) {
            val name = try {
                // Reading the tree's name can throw, for example when the stored access is gone.
                // The exception is swallowed, and the raw URI string is shown instead.
                DocumentFile.fromTreeUri(context, Uri.parse(treeUri))?.name
            } catch (_: Exception) {
                null
            }
            return if (name.isNullOrBlank()) "手动选择目录已设置（$treeUri）"
            else "手动选择：${name}"
        }
        val d = diagnose(context)
        val sb = StringBuilder()
        sb.appendLine(
            if (d.gameInstalled) "游戏：已安装" else "游戏：未安装（请先下载并安装游戏本体）"
        )
        if (d.allFilesAccess) {
            sb.appendLine("写入权限：已开启")
            sb.appendLine(
                if (d.unitsWritable) "模组目录：${unitsDir().absolutePath}"
                else "模组目录（units）不可写"
            )
            sb.append(
                if (d.mapsWritable) "地图目录：${mapsDir().absolutePath}"
                else "地图目录（maps）不可写"
            )
        } else {
            sb.append("写入权限：未开启（Android 11+ 需开启「所有文件访问」）")
        }
        return sb.toString()
    }

    /** probe 文件创建+删除均成功才算可用可写；目录不存在时检查其父目录。 */
    private fun isWritableDir(dir: File): Boolean {
        return try {
            // For a missing folder, the check climbs to the nearest existing ancestor. For
            // example, a missing units folder under an existing rustedWarfare probes
            // rustedWarfare. A null parent at the root gives false.
            if (!dir.exists()) {
                val parent = dir.parentFile
                return parent != null && isWritableDir(parent)
            }
            // The timestamp makes a clash with a leftover probe unlikely. createNewFile returns
            // false when the name already exists, which would read as not writable.
            val probe = File(dir, ".oblanor_probe_${System.currentTimeMillis()}")
            probe.createNewFile() && probe.delete()
        } catch (_: Exception) {
            false
        }
    }
}
