/*
 * Suspending pass-through to userAccountService.getUserProfile, which takes no arguments here.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getProfileData() = IRServiceProvider.userAccountService.getUserProfile()
