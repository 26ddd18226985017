/*
 * Gson TypeToken capturing the generic type List<String?>? for deserializing lists.
 */
package co.oblatia.android.activity

import com.google.gson.reflect.TypeToken

class MainNagLayoutVariantType : TypeToken<List<String?>?>()
