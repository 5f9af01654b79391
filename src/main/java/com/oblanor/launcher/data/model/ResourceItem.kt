/*
 * Immutable record for one resource entry, with no logic of its own.
 */
package com.oblanor.launcher.data.model

/**
 * modId is nullable, and title and kind must be given; every other field has a default, with
 * source defaulting to "platform".
 */
data class ResourceItem(
    val modId: Long? = null,
    val title: String,
    val kind: String,
    val version: String = "",
    val description: String = "",
    val uploader: String = "",
    val fileSize: Long = 0,
    val downloads: Long = 0,
    val folder: String = "",
    val installed: Boolean = false,
    val coverUrl: String = "",
    val source: String = "platform",
    val createdTime: String = "",
    val downUrl: String = "",
    val bbsUrl: String = "",
    val fileName: String = "",
    val pinned: Boolean = false
)
