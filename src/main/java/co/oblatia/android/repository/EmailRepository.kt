/*
 * Sends emails through the email service and the feedback email service, each call wrapped in the
 * inherited apiCall so it suspends and yields an IRNetworkResult.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import java.util.ArrayList

class EmailRepository : BaseRepository() {

    suspend fun getEmailResponse(
        emailId: String,
        emailsMap: ArrayList<String>,
        bodyMessage: String
    ): IRNetworkResult =
        apiCall {
            // The first argument and the subject are fixed here, and only emailId, emailsMap and
            // bodyMessage come from the caller.
            IRServiceProvider.emailService.sendEmail(
                "mail.example",
                emailId,
                emailsMap,
                "User Feedback",
                bodyMessage
            )
        }

    suspend fun getEmailFeedBackResponse(
        emailId: String,
        emailsMap: ArrayList<String>,
        bodyMessage: String
    ): IRNetworkResult =
        apiCall { IRServiceProvider.feedBackEmailService.sendFeedBackEmail(emailId, "User Feedback", bodyMessage) }

}
