package com.elvarex.cloudstream3

import android.content.Context
import com.elvarex.cloudstream3.utils.DataStore

/** Deprecated entry point that forwards to [WaveStreamApp]. */
@Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp"))
class AcraApplication {
    companion object {
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.context"))
        val context: Context?
            get() = WaveStreamApp.context

        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.removeKeys(folder)"))
        fun removeKeys(folder: String): Int? = WaveStreamApp.removeKeys(folder)

        /** Sets a key pair value to the cloudstream data store in the result,
         * use normal getKey<T>() to get the data.
         * @param path the location of the key, similar to a path
         * @param value any object is allowed as long as the data store can serialize it
         **/
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.setKey(path, value)"))
        fun <T> setKey(path: String, value: T) = WaveStreamApp.setKey(path, value)

        /** Sets a key pair value to the cloudstream data store in the result,
         * use normal getKey<T>() to get the data.
         * @param folder the folder of the key, similar to a folder on a computer
         * @param path the location of the key, similar to a path
         * @param value any object is allowed as long as the data store can serialize it
         **/
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.setKey(folder, path, value)"))
        fun <T> setKey(folder: String, path: String, value: T) =
            WaveStreamApp.setKey(folder, path, value)

        /** Gets a key from path and returns the object, returns defVal if nothing stored and null on error */
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.getKey(path, defVal)"))
        inline fun <reified T : Any> getKey(path: String, defVal: T?): T? {
            // Returns null, not defVal, when no application context is available yet.
            val ctx = WaveStreamApp.context ?: return null
            return try {
                // Values are stored as JSON strings in the shared prefs under the raw path; only a
                // missing key gives defVal.
                val json = with(DataStore) { ctx.getSharedPrefs() }.getString(path, null)
                    ?: return defVal
                DataStore.mapper.readValue(json, T::class.java)
            } catch (e: Exception) {
                // Any read or parse failure, such as stored JSON that does not map to T, yields
                // null rather than defVal.
                null
            }
        }

        /** Gets a key from path and returns the object, returns null if nothing found */
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.getKey(path)"))
        inline fun <reified T : Any> getKey(path: String): T? {
            val ctx = WaveStreamApp.context ?: return null
            return try {
                val json = with(DataStore) { ctx.getSharedPrefs() }.getString(path, null)
                    ?: return null
                DataStore.mapper.readValue(json, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /** Gets a key from the = folder/path and returns the object, returns null if nothing found */
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.getKey(folder, path)"))
        inline fun <reified T : Any> getKey(folder: String, path: String): T? {
            val ctx = WaveStreamApp.context ?: return null
            // Folder and path are combined by DataStore.getFolderName into the single prefs key
            // that is read.
            val folderName = DataStore.getFolderName(folder, path)
            return try {
                val json = with(DataStore) { ctx.getSharedPrefs() }.getString(folderName, null)
                    ?: return null
                DataStore.mapper.readValue(json, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /** Gets a key from the = folder/path and returns the object, returns defVal if nothing found */
        @Deprecated("AcraApplication is deprecated, use WaveStreamApp instead", replaceWith = ReplaceWith("com.elvarex.cloudstream3.WaveStreamApp.getKey(folder, path, defVal)"))
        inline fun <reified T : Any> getKey(folder: String, path: String, defVal: T?): T? {
            val ctx = WaveStreamApp.context ?: return null
            val folderName = DataStore.getFolderName(folder, path)
            val value = try {
                val json = with(DataStore) { ctx.getSharedPrefs() }.getString(folderName, null)
                // A missing key resolves to defVal here, inside the try.
                if (json == null) defVal else DataStore.mapper.readValue(json, T::class.java)
            } catch (e: Exception) {
                null
            }
            // Unlike the path-only overload, a parse failure also ends in defVal, because the null
            // from the catch falls through to this elvis.
            return value ?: defVal
        }
    }
}
