/*
 * Serializes and parses JSON through one lazily built Gson that also accepts NaN and infinite
 * numbers; every method below goes through defaultGson.
 */
package co.oblatia.android.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.IOException
import java.lang.reflect.Type

object JsonUtils {
    private var gson: Gson? = null
    val defaultGson: Gson
        get() {
            if (gson == null) {
                val builder = GsonBuilder()
                builder.serializeSpecialFloatingPointValues()
                gson = builder.create()
            }
            return gson ?: Gson()
        }

    /**
     * Renamed on the JVM because the defaultGson property getter already compiles to
     * getDefaultGson().
     */
    @JvmName("getDefaultGsonOf")
    fun getDefaultGson(): Gson = defaultGson

    /**
     * Returns null instead of throwing when Gson raises an IOException or JsonParseException.
     */
    fun string(data: Any): String? {
        return try {
            defaultGson.toJson(data)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
    }

    fun <T> fromJson(json: String, type: Type): T {
        return defaultGson.fromJson(json, type)
    }

    fun toJson(`object`: Any?): String {
        return defaultGson.toJson(`object`)
    }
}
