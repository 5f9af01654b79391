package com.oblanor.launcher.util

import com.oblanor.launcher.data.model.ResourceDetail
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.ui.resources.RemoteImageLoader

/**
 * 资源详情解析：以列表条目为底，读取其 rtsbox 帖子页（item.bbsUrl）补充作者、简介、封面与帖子元数据。
 * 页面字段形如「作者名字：</label><p>…</p>」；页面缺失或读取失败时只用条目本身的字段。
 */
object ResourceDetailParser {

    suspend fun parse(item: ResourceItem): ResourceDetail {
        val html = if (item.bbsUrl.isBlank()) "" else RemoteImageLoader.fetchText(item.bbsUrl).orEmpty()
        fun field(label: String): String =
            Regex("""$label：</label><p>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1)?.trim().orEmpty()
        val cover = Regex("""<img[^>]*\ssrc="([^"]+)"""").find(html)?.groupValues?.get(1).orEmpty()
        return ResourceDetail(
            title = item.title,
            coverUrl = cover.ifEmpty { item.coverUrl },
            source = item.source,
            kind = item.kind,
            fileName = field("文件名").ifEmpty { item.fileName },
            uploader = field("作者名字").ifEmpty { item.uploader },
            version = item.version,
            description = field("简介").ifEmpty { item.description },
            fileSize = item.fileSize,
            downloads = item.downloads,
            typeLabel = field("类型"),
            originLabel = field("来源"),
            adLabel = field("广告激励"),
            readCount = field("阅读"),
            publishedAt = field("发布"),
            downUrl = item.downUrl,
            bbsUrl = item.bbsUrl,
        )
    }
}
