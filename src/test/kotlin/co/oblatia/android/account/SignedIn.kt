package co.oblatia.android.account

import android.content.Context
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.server.Account
import co.oblatia.server.BackendServer
import org.robolectric.RuntimeEnvironment

/**
 * Forgets what an earlier test in this JVM left in the process-wide helpers, as a new app process
 * would: the prefs helper keeps the first context it was given, and the session keeps its cookies.
 */
fun freshProcess() {
    // The new helper holds this test's application at once: an earlier test's work still running
    // would otherwise give it that test's context, and with it that test's account.
    synchronized(UserAccountPrefsHelper) {
        UserAccountPrefsHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        UserAccountPrefsHelper.getInstance(RuntimeEnvironment.getApplication())
    }
    SessionManagerHelper.getInstance().cookiesSet.clear()
}

/** A fresh account on the server stand-in, with its session held by the app as after a log-in. */
fun signedIn(server: BackendServer, context: Context, name: String = "reader"): Account {
    val account = Account(server.newId(), "$name${System.nanoTime()}@mail.example", "secret-pass", "Ann", "Reader")
    val token = synchronized(server) { server.accounts[account.loginId] = account; server.newSession(account) }
    SessionManagerHelper.getInstance().cookiesSet["session_id"] = "session_id=$token; Path=/; HttpOnly"
    UserAccountPrefsHelper.getInstance(context).updateUserAccountInPrefs(UserAccount(id = account.loginId, email = account.email))
    return account
}
