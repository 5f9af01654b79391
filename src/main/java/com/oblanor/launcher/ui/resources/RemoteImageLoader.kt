package com.oblanor.launcher.ui.resources

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/** 远程文本与图片加载（OkHttp），失败时返回 null。 */
object RemoteImageLoader {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private suspend fun <T> get(url: String, read: (ResponseBody) -> T?): T? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.let(read) else null
            }
        }.getOrNull()
    }

    suspend fun fetchText(url: String): String? = get(url) { it.string() }

    suspend fun load(url: String): Bitmap? = get(url) { BitmapFactory.decodeStream(it.byteStream()) }
}
