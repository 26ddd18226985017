package co.oblatia.android.library

import android.content.Context
import android.content.Intent
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.PlayListRepository
import co.oblatia.server.Account
import co.oblatia.server.BackendServer
import co.oblatia.server.ListRecord
import kotlinx.coroutines.runBlocking

/** A list the account owns on the server, holding the given titles in that order. */
internal fun ownList(server: BackendServer, owner: Account, name: String, vararg bookIds: Long): ListRecord = synchronized(server) {
    val list = ListRecord(server.newId(), name, owner.loginId, false, System.currentTimeMillis())
    bookIds.forEachIndexed { i, id -> list.books[id] = System.currentTimeMillis() + i * 1000L }
    server.lists[list.listId] = list
    list
}

/** The overview as a list row starts it: the list, as the server describes it, under "list_name". */
internal fun overviewIntent(context: Context, listId: Long): Intent {
    val result = runBlocking { PlayListRepository().getSpecifiedListInfoForLoggedInUser(listId) } as IRNetworkResult.Success
    val item = (result.response.body() as ListResponseModel).playListInfo!!.single()
    return Intent(context, PlayListOverviewActivity::class.java).apply { putExtraJson("list_name", item) }
}
