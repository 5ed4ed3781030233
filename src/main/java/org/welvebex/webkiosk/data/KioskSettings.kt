/*
 * Exposes each kiosk setting as a Flow over one Preferences DataStore file, with a default
 * whenever its key is absent. There is a suspend setter for each key. Every KioskSettings instance
 * for the same file shares one store from the process-wide map. A value written through one
 * instance therefore reaches flows read from another.
 */
package org.welvebex.webkiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.*
import java.io.File
import kotlinx.coroutines.flow.map

// DataStore allows one instance per file in a process.
private val stores = HashMap<File, DataStore<Preferences>>()

class KioskSettings(context: Context) {
    private val file = File(context.applicationContext.filesDir, "kiosk.preferences_pb")
    // Locked so that two instances built at once cannot both create a store for the same file.
    private val store = synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } }

    // Milliseconds; the settings screen shows it divided by 1000.
    val checkInterval = read(longPreferencesKey("checkInterval"), 30_000L)
    val startUrl = read(stringPreferencesKey("startUrl"), "https://signage-host.example/player")
    val kioskMode = read(booleanPreferencesKey("kioskMode"), false)
    val launcherMode = read(booleanPreferencesKey("launcherMode"), false)
    // Stored as the enum constant's name and turned back into a Rotation with valueOf.
    val rotation = read(stringPreferencesKey("rotation"), Rotation.AUTO.name).map(Rotation::valueOf)
    // Seconds; MainActivity multiplies it by 1000 for the dim delay.
    val idleTimeout = read(longPreferencesKey("idleTimeout"), 300L)
    val idleBrightness = read(intPreferencesKey("idleBrightness"), 10)
    val activeBrightness = read(intPreferencesKey("activeBrightness"), 100)

    suspend fun setCheckInterval(value: Long) = write(longPreferencesKey("checkInterval"), value)
    suspend fun setStartUrl(value: String) = write(stringPreferencesKey("startUrl"), value)
    suspend fun setKioskMode(value: Boolean) = write(booleanPreferencesKey("kioskMode"), value)
    suspend fun setLauncherMode(value: Boolean) = write(booleanPreferencesKey("launcherMode"), value)
    suspend fun setRotation(value: Rotation) = write(stringPreferencesKey("rotation"), value.name)
    suspend fun setIdleTimeout(value: Long) = write(longPreferencesKey("idleTimeout"), value)
    suspend fun setIdleBrightness(value: Int) = write(intPreferencesKey("idleBrightness"), value)
    suspend fun setActiveBrightness(value: Int) = write(intPreferencesKey("activeBrightness"), value)

    // Maps every emission of the store's data, so the flow emits again after each edit, including
    // edits to other keys.
    private fun <T> read(key: Preferences.Key<T>, default: T) = store.data.map { it[key] ?: default }
    private suspend fun <T> write(key: Preferences.Key<T>, value: T) = store.edit { it[key] = value }
}
