/*
 * Room type converters that store list fields, and one Progress value, as JSON text through Gson
 * and read them back. Each pair builds a TypeToken for the full generic type, so Gson rebuilds the
 * model classes instead of generic maps. A null input is written as the JSON text "null", and a
 * null column read back gives null. IRDatabase registers this class, so Room calls these functions
 * whenever an entity field of these types is stored or loaded.
 */
package co.oblatia.android.persistence

import androidx.room.TypeConverter

import co.oblatia.android.model.AudioItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.DailypickItem
import co.oblatia.android.model.TextItem
import co.oblatia.android.profilecreation.models.Progress

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converter {
    companion object {
        @TypeConverter
        @JvmStatic
        fun fromCardsItemList(list: List<CardsItem>?): String? {
            // The anonymous TypeToken subclass keeps the List<CardsItem> element type, which a
            // plain List::class would lose to erasure.
            val type = object : TypeToken<List<CardsItem>>() {}.type
            // Each call creates its own Gson instance with default settings.
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toCardsItemList(json: String?): List<CardsItem>? {
            val type = object : TypeToken<List<CardsItem>>() {}.type
            // Reading gives the same element type back, so a stored "[]" returns an empty list
            // rather than null.
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromBooksItemList(list: List<BooksItem>?): String? {
            val type = object : TypeToken<List<BooksItem>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toBooksItemList(json: String?): List<BooksItem>? {
            val type = object : TypeToken<List<BooksItem>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromStringList(list: List<String>?): String? {
            val type = object : TypeToken<List<String>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toStringList(json: String?): List<String>? {
            val type = object : TypeToken<List<String>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromDailypickItemList(list: List<DailypickItem>?): String? {
            val type = object : TypeToken<List<DailypickItem>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toDailypickItemList(json: String?): List<DailypickItem>? {
            val type = object : TypeToken<List<DailypickItem>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromAudioItemList(list: List<AudioItem>?): String? {
            val type = object : TypeToken<List<AudioItem>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toAudioItemList(json: String?): List<AudioItem>? {
            val type = object : TypeToken<List<AudioItem>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromTextItemList(list: List<TextItem>?): String? {
            val type = object : TypeToken<List<TextItem>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toTextItemList(json: String?): List<TextItem>? {
            val type = object : TypeToken<List<TextItem>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromIntList(list: List<Int>?): String? {
            val type = object : TypeToken<List<Int>>() {}.type
            return Gson().toJson(list, type)
        }

        @TypeConverter
        @JvmStatic
        fun toIntList(json: String?): List<Int>? {
            // With the List<Int> token, "[1,2]" comes back as the Ints 1 and 2; without a token
            // Gson would read them as the Doubles 1.0 and 2.0.
            val type = object : TypeToken<List<Int>>() {}.type
            return Gson().fromJson(json, type)
        }


        @TypeConverter
        @JvmStatic
        fun fromProgressList(progress: Progress?): String? {
            val type = object : TypeToken<Progress>() {}.type
            return Gson().toJson(progress, type)
        }

        @TypeConverter
        @JvmStatic
        fun toProgressList(json: String?): Progress? {
            val type = object : TypeToken<Progress>() {}.type
            return Gson().fromJson(json, type)
        }

    }

}
