package co.oblatia.android.analytics

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import timber.log.Timber

object UniqueIdProvider {

    private const val PREF_UNIQUE_ID = "unique_id"
    private const val NAME = "unique_id_preferences"

    @Synchronized
    fun getUniqueId(context: Context): String {
        val sharedPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        var uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)

        if (uniqueID == null) {
            // Generate a new unique ID using UUID
            uniqueID = UUID.randomUUID().toString()

            // Store the generated ID in SharedPreferences
            val editor = sharedPrefs.edit()
            editor.putString(PREF_UNIQUE_ID, uniqueID).apply()

            Timber.d("Successfully generated and stored uniqueId : %s", uniqueID)
        }
        Timber.d(" uniqueId : %s", uniqueID)

        return uniqueID
    }

    @Synchronized
    fun regenerateUniqueId(context: Context) {
        val sharedPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Check if a unique ID already exists
        if (sharedPrefs.contains(PREF_UNIQUE_ID)) {
            // Remove the old unique ID
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            // clear() removes every key in this preferences file, not only PREF_UNIQUE_ID.
            editor.clear()
            editor.apply()

        }

        // apply() updates the in-memory map immediately, so this read returns null and a fresh ID
        // is always generated.
        var uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)
        if (uniqueID == null) {
            // Generate a new unique ID using UUID
            uniqueID = UUID.randomUUID().toString()
            // Store the generated ID in SharedPreferences
            val editor = sharedPrefs.edit()
            editor.putString(PREF_UNIQUE_ID, uniqueID).apply()

            Timber.d("Successfully Re-generated and stored uniqueId : %s", uniqueID)
        }
    }
}
