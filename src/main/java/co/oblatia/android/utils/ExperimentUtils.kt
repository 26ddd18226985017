/*
 * Reconciles the server's experiment list with a JSON copy kept in user prefs and with the shared
 * in-memory experiments map. It draws random variants where needed and answers variant lookups
 * from that map. Lookups return 0 until the map has been filled by checkVariantForEachExperiment
 * or by an earlier run's cache. The property getters carry their own JVM names because a plain
 * getter would clash with the get...() function of the same name.
 */
package co.oblatia.android.utils

import android.content.Context
import android.util.Log

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ExperimentRequestModel
import co.oblatia.android.model.ExperimentsItem
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository

import com.google.gson.reflect.TypeToken

object ExperimentUtils {

    /*
     * Assigns a variant to each live experiment and updates the cached experiments
     */
    suspend fun checkVariantForEachExperiment(context: Context, dataList: List<ExperimentsItem>?) {
        if (dataList.isNullOrEmpty()) {
            return
        } else {
            // Check if any changes occur from cache with current experiments variants
            val cacheExperimentsJson =
                UserAccountPrefsHelper.getInstance(context).experimentsPrefsInfo
            // The in-memory map is rebuilt from the prefs JSON on every call. When that JSON
            // parses to null, an empty map is used instead.
            SessionManagerHelper.getInstance().experimentsMap.clear()
            val hashMapType = object : TypeToken<HashMap<String, ExperimentsItem>>() {}.type
            SessionManagerHelper.getInstance().experimentsMap = JsonUtils.getDefaultGson()
                .fromJson(cacheExperimentsJson, hashMapType) ?: HashMap()
            val experimentsJson = JsonUtils.getDefaultGson().toJson(dataList)
            // When the new list serialises to exactly the cached text, the method stops here. The
            // map then holds the cached entries and nothing is written back.
            if (cacheExperimentsJson.equals(experimentsJson ?: "", false)) {
                return
            }

        }
        val repository  by lazy { SessionAccountRepository() }
        for (dataVariant: ExperimentsItem in dataList) {
            val experimentName = dataVariant.name
            // A live experiment with neither a variant nor a variantResult is drawn here; every
            // other one is stored as it came.
            if (dataVariant.live && dataVariant.variantResult == -1 && dataVariant.variant == -1) {
                    var apiVariant = 0
                    // The draw picks from audience + 1 values, so it passes audience/(audience +
                    // 1) of the time: with audience 100, 100 of 101 draws pass. Passing users get
                    // a uniform variant in 0 until variantCount. Others, and every user when
                    // audience is 0, get variant 0.
                    if ((0..dataVariant.audience).random() < dataVariant.audience) {
                        apiVariant = (0 until dataVariant.variantCount).random()
                    }
                    dataVariant.variant = apiVariant
                    val experimentsRequestModel = ExperimentRequestModel(
                        status = true,
                        variant = dataVariant.variant
                    )
                    // The map is updated from the items the server returns, and only on a 200
                    // response whose body is an ExperimentsResponse. For any other outcome, this
                    // experiment's entry keeps whatever the cache held.
                    val experimentsResult =
                        repository.updateExperimentVariant(
                            experimentName, experimentsRequestModel
                        )
                    when (experimentsResult) {
                        is IRNetworkResult.Success -> {
                            if (experimentsResult.response.code() == 200) {
                                val experimentsBody = experimentsResult.response.body()
                                if (experimentsBody is ExperimentsResponse) {
                                    experimentsBody.experiments?.forEach { experimentsItem ->
                                        SessionManagerHelper.getInstance().experimentsMap[experimentsItem.name] =
                                            experimentsItem
                                    }
                                }
                            }
                        }
                        is IRNetworkResult.Requesting -> {
                        }
                        is IRNetworkResult.Failure -> {
                        }
                        else -> {
                        }
                    }
            } else {
                SessionManagerHelper.getInstance().experimentsMap[experimentName] = dataVariant
            }
        }
         // The map is written back to prefs after the loop, whatever the network results were.
         UserAccountPrefsHelper.getInstance(context).updateExperimentsPrefsInfo(
            SessionManagerHelper.getInstance().experimentsMap
        )
    }

    /**
     * The order is variantResult when it is not -1, then variant when it is not -1, then 0. A
     * missing key also gives 0. For example, variantResult -1 and variant 2 give 2.
     */
    fun getExperimentVariant(keyName: String): Int {
        val experimentsMap = SessionManagerHelper.getInstance().experimentsMap
        val experimentItem = experimentsMap[keyName] ?: return 0
        if (!experimentItem.live && experimentItem.variantResult != -1) {
            return experimentItem.variantResult
        } else if (experimentItem.variantResult != -1) {
            return experimentItem.variantResult
        } else if (experimentItem.variant != -1) {
            return experimentItem.variant
        }
        return 0
    }


    val experimentVariantForNagViews: Int
        @JvmName("experimentVariantForNagViewsValue") get() = getExperimentVariantForNagViews()

    fun getExperimentVariantForNagViews(): Int {
        return getExperimentVariant(ExperimentConstants.EXPERIMENT_NEW_NAGS_ANDROID)
    }

    /*
    *   variant(0) -> hide list
        variant(1) -> show list */
    val experimentVariantForLists: Int
        @JvmName("experimentVariantForListsValue") get() = getExperimentVariantForLists()

    fun getExperimentVariantForLists(): Int {
        return getExperimentVariant(ExperimentConstants.EXPERIMENT_LIST_ANDROID)
    }


    val experimentVariantForCardsStandaloneTab: Int
        @JvmName("experimentVariantForCardsStandaloneTabValue") get() = getExperimentVariantForCardsStandaloneTab()

    fun getExperimentVariantForCardsStandaloneTab(): Int {
        val experimentVariant =
            getExperimentVariant(ExperimentConstants.EXPERIMENT_CARDS_STANDALONE_ANDROID)
        // Logs at error level on every lookup.
        Log.e("KPT", "Cards Standalone tab experiment result---.$experimentVariant")
        return experimentVariant
    }


    fun getExperimentVariantForCardsSwipe(): Int {
        return getExperimentVariant(ExperimentConstants.EXPERIMENT_CARDS_SWIPEUP_ANDROID)
    }


    fun getExperimentVariantForCardCreation(): Int {
        return getExperimentVariant(ExperimentConstants.EXPERIMENT_CARD_CREATION_ANDROID)
    }
}
