/*
 * Converts resource kinds to and from lowercase strings.
 */
package com.oblanor.launcher.data.model

enum class ResourceKind {
    MOD,
    MAP;

    companion object {
        /**
         * Case-insensitive "map" gives MAP; every other string, even empty, falls back to MOD.
         */
        fun from(s: String): ResourceKind =
            if (s.equals("map", ignoreCase = true)) MAP else MOD

        fun nameOf(kind: ResourceKind): String = if (kind == MAP) "map" else "mod"
    }
}
