/*
 * Gson type token capturing List<CardMetrics> for typed list deserialization.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.CardMetrics
import com.google.gson.reflect.TypeToken

class MetricsActivityListTypeToken : TypeToken<List<CardMetrics>>()
