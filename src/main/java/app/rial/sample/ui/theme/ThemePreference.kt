/*
 * Stores one boolean dark-mode flag in a Preferences DataStore file and exposes it as a Flow.
 * Every ThemePreference built in the process shares the single DataStore that the companion map
 * holds for that file path. Reads through isDarkMode on any instance therefore see writes made by
 * setDarkMode on any other.
 */
package app.rial.sample.ui.theme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The user's dark-mode choice, kept in a DataStore so it survives restarts. Light until chosen.
 */
class ThemePreference(context: Context) {
    private val store = storeFor(context.applicationContext)

    val isDarkMode: Flow<Boolean> = store.data.map { it[DARK_MODE] ?: false }

    suspend fun setDarkMode(enabled: Boolean) {
        store.edit { it[DARK_MODE] = enabled }
    }

    companion object {
        private val DARK_MODE = booleanPreferencesKey("dark_mode")

        // DataStore allows one instance per file in a process.
        private val stores = mutableMapOf<String, DataStore<Preferences>>()

        /**
         * It is synchronized so that two threads building instances at once can't both create a
         * DataStore for the same file. The second caller gets the first one's store from getOrPut.
         */
        @Synchronized
        private fun storeFor(context: Context): DataStore<Preferences> {
            val file = context.preferencesDataStoreFile("theme_preferences")
            return stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }
}
