/*
 * Gson TypeToken for List<String?>?, the same type as MainNagLayoutVariantType.
 */
package co.oblatia.android.activity

import com.google.gson.reflect.TypeToken

class SubscribeNagLayoutType : TypeToken<List<String?>?>()
