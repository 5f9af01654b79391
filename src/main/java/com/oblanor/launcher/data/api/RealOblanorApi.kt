package com.oblanor.launcher.data.api

private val VERSION_REGEX =
    Regex("""(?:v\d+(?:\.\d+)+)|(?:\d+\.\d+(?:\.\d+)*\s*版)|(?:\d+\.\d+(?:\.\d+)*)""", RegexOption.IGNORE_CASE)

/**
 * First match wins, e.g. "Map v2.1 update" gives "v2.1"; empty string when nothing matches.
 */
private fun extractVersion(title: String): String = VERSION_REGEX.find(title)?.value?.trim().orEmpty()
