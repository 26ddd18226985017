/*
 * Loads the tutorial screens by reading a JSON asset through FileUtils and parsing it with Gson
 * into a Tutorial.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel

import co.oblatia.android.model.Tutorial
import co.oblatia.android.model.TutorialScreen
import co.oblatia.android.utils.FileUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TutorialViewModel(application: Application) : AndroidViewModel(application) {

    fun getTutorialData(context: Context): List<TutorialScreen>? {
        val jsonDataFromAsset= FileUtils.getJsonDataFromAsset(context, TUTORIAL_FILE_NAME)
        val tutorial: Tutorial = Gson().fromJson(jsonDataFromAsset, object : TypeToken<Tutorial>() {}.type)
        // Only the tutorial_screens field of the parsed Tutorial is returned, and the nullable
        // return type lets it be null.
        return tutorial.tutorial_screens
    }
    companion object {
        val TUTORIAL_FILE_NAME = "tutorial_screens.json"
    }
}
