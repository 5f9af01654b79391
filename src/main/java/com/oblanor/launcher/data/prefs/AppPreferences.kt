/*
 * Keeps launcher settings and account credentials in one Preferences DataStore file named
 * "settings". Each value is exposed as a Flow and written through a suspend setter. Every Flow
 * maps the whole preferences snapshot, so a write to any key re-emits all properties. Missing keys
 * fall back to the companion constants or to the empty string, and setters trim input before
 * storing it.
 */
package com.oblanor.launcher.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared as a top-level delegate so that every AppPreferences instance shares one DataStore for
 * this file.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

class AppPreferences(private val context: Context) {

    private val keyServerBaseUrl = stringPreferencesKey("server_base_url")
    private val keyUseMockApi = booleanPreferencesKey("use_mock_api")
    private val keyUsername = stringPreferencesKey("username")
    private val keyToken = stringPreferencesKey("token")
    private val keyGameApkUrl = stringPreferencesKey("game_apk_url")
    private val keyModsTreeUri = stringPreferencesKey("mods_tree_uri")
    private val keyRtsboxApiUrl = stringPreferencesKey("rtsbox_api_url")

    val serverBaseUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyServerBaseUrl] ?: DEFAULT_SERVER_BASE_URL
    }

    // An absent key reads as false, so the mock API stays off until it is explicitly enabled.
    val useMockApi: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[keyUseMockApi] ?: false
    }

    val username: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyUsername].orEmpty()
    }

    val token: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyToken].orEmpty()
    }

    val gameApkUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyGameApkUrl] ?: DEFAULT_GAME_APK_URL
    }

    val modsTreeUri: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyModsTreeUri].orEmpty()
    }

    val rtsboxApiUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[keyRtsboxApiUrl] ?: RTSBOX_API_URL
    }

    // Only whitespace is trimmed here, so a trailing slash is kept, unlike in setServerBaseUrl.
    suspend fun setRtsboxApiUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[keyRtsboxApiUrl] = url.trim()
        }
    }

    suspend fun setServerBaseUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[keyServerBaseUrl] = url.trim().trimEnd('/')
        }
    }

    suspend fun setUseMockApi(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[keyUseMockApi] = enabled
        }
    }

    // Both keys are written in one edit transaction, so collectors never see a new username paired
    // with an old token.
    suspend fun setAccount(username: String, token: String) {
        context.dataStore.edit { prefs ->
            prefs[keyUsername] = username
            prefs[keyToken] = token
        }
    }

    // Empty strings are stored instead of removing the keys, and the username and token flows read
    // both cases as "".
    suspend fun clearAccount() {
        context.dataStore.edit { prefs ->
            prefs[keyUsername] = ""
            prefs[keyToken] = ""
        }
    }

    suspend fun setGameApkUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[keyGameApkUrl] = url.trim()
        }
    }

    suspend fun setModsTreeUri(uri: String) {
        context.dataStore.edit { prefs ->
            prefs[keyModsTreeUri] = uri.trim()
        }
    }

    companion object {
        const val DEFAULT_SERVER_BASE_URL = "http://launcher-server.example"
        const val DEFAULT_GAME_APK_URL = "http://downloads.example/new.apk"
        const val GAME_PACKAGE = "com.corrodinggames.rts"
        const val RTSBOX_API_URL = "https://www.rtsbox.cn/api/search_bbs.php"
    }
}
