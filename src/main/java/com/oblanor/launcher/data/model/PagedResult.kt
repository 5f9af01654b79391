package com.oblanor.launcher.data.model

/** 列表的统一返回：列表 + 总数 + 错误信息 */
data class PagedResult<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val error: String? = null
)
