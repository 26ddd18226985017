/*
 * Replaces the shared session's top-three popular category cover list with the given images.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper

import java.util.ArrayList

fun publishTop3PopularCategoryImages(imagesList: ArrayList<String>) {
    SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value = imagesList
}
