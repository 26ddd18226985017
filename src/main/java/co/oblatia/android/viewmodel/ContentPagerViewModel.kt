/*
 * Holds reader theme state and sends reading progress to the server. The shared BookTheme instance
 * is the source of truth: each settings change is written into it first, and its currentTheme is
 * then republished through themeLiveData for observers. Progress uploads run on the IO dispatcher
 * inside viewModelScope.
 */
package co.oblatia.android.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppServerCallUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContentPagerViewModel(application: Application) : AndroidViewModel(application) {
    var themeLiveData: MutableLiveData<ThemeModel> = MutableLiveData()
    var themeInstance: BookTheme = BookTheme.getInstance(application)

    /**
     * Runs after themeInstance is assigned, because initializers execute in declaration order, so
     * observers get the stored theme before any update.
     */
    init {
        themeLiveData.value = themeInstance.currentTheme
    }

    private val repository by lazy { SessionAccountRepository() }

    fun updateBrightnessAndFont(
        brightnessAuto: Boolean,
        brightness: Int,
        fontSize: Float,
        lineSpacing: Float,
        model: ThemeModel
    ) {
        themeInstance.updateBrightnessAndFont(brightnessAuto, brightness, fontSize, lineSpacing)
        themeInstance.updateCurrentTheme(model)
        // Reads the theme back from the store instead of publishing model directly; setValue needs
        // the main thread, so callers must invoke this from it.
        themeLiveData.value = themeInstance.currentTheme
        AnalyticsUtils.updateThemePropertiesForAnalytics(getApplication())
    }

    fun updateProgressToServer(
        isMarkAsFinished: Boolean,
        bookId: Long,
        progress: BookProgress?
    ) {
        // A null progress returns before any coroutine is launched.
        if (progress == null) return
        viewModelScope.launch(Dispatchers.IO) {
            AppServerCallUtils.updateProgressToServer(
                getApplication(),
                isMarkAsFinished,
                bookId,
                progress
            )
        }
    }
}
