/*
 * Immutable holder of one resource's detail fields; every property has a default, so partly filled
 * instances can be built.
 */
package com.oblanor.launcher.data.model

/**
 * fileSize and downloads are Long counts, while readCount and publishedAt are kept as plain
 * strings.
 */
data class ResourceDetail(
    val title: String = "",
    val coverUrl: String = "",
    val source: String = "rtsbox",
    val kind: String = "",
    val fileName: String = "",
    val uploader: String = "",
    val version: String = "",
    val description: String = "",
    val fileSize: Long = 0,
    val downloads: Long = 0,
    val typeLabel: String = "",
    val originLabel: String = "",
    val adLabel: String = "",
    val readCount: String = "",
    val publishedAt: String = "",
    val downUrl: String = "",
    val bbsUrl: String = ""
)
