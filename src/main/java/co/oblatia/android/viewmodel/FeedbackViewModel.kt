package co.oblatia.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.EmailsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.EmailRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackViewModel : ViewModel() {

    /**
     * Holds the Feedback Email Response, set according to the [IRNetworkResult] class.
     */
    var feedbackEmailResponse : MutableLiveData<IRNetworkResult> = MutableLiveData<IRNetworkResult>()

    /**
     * To get the instance of EmailRepository class
     */
    private val repository: EmailRepository by lazy { EmailRepository() }

    /**
     * This method is used to get response from the [EmailRepository] class and set according to the IRNetwork Result.
     *
     * @param emailId email address from the user
     * @param bodyMessage Email details and contains users feedback/request summary
     *
     */

    fun submitFeedbackEmail(
        emailId: String,
        bodyMessage: String
    ) {
        // setValue asserts the main thread, so this method must be called from the main thread;
        // observers see Requesting before any work starts.
        feedbackEmailResponse.value = IRNetworkResult.Requesting
        // The session read and the network call run on the IO pool; viewModelScope cancels them
        // when the ViewModel is cleared, and then no result is delivered.
        viewModelScope.launch(Dispatchers.IO) {
            val emailsItemsContacts: List<EmailsItem> =
                SessionManagerHelper.getInstance().getSupportedEmailsList()
            val supportedEmailsList =
                ArrayList<String>()
            // An empty supported list still reaches the repository as an empty recipient list.
            for (emailItem in emailsItemsContacts) {
                supportedEmailsList.add(emailItem.email)
            }
            val emailResponse =
                repository.getEmailResponse(emailId, supportedEmailsList, bodyMessage)

            // LiveData.value may only be set on the main thread, hence the switch back.
            withContext(Dispatchers.Main) {
                feedbackEmailResponse.value = emailResponse
            }


        }
    }

    /**
     * This method is used to get response from the [EmailRepository] class and set according to the IRNetwork Result.
     *
     * @param emailId email address from the user
     * @param bodyMessage Email details and contains users feedback/request summary
     *
     */

    fun submitMailGunFeedbackEmail(
        emailId: String,
        bodyMessage: String
    ) {
        // Shares feedbackEmailResponse with submitFeedbackEmail, so observers cannot tell which
        // call produced a result.
        feedbackEmailResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val emailsItemsContacts: List<EmailsItem> =
                SessionManagerHelper.getInstance().getSupportedEmailsList()
            val supportedEmailsList =
                ArrayList<String>()
            for (emailItem in emailsItemsContacts) {
                supportedEmailsList.add(emailItem.email)
            }
            val emailResponse =
                repository.getEmailFeedBackResponse(emailId, supportedEmailsList, bodyMessage)

            withContext(Dispatchers.Main) {
                feedbackEmailResponse.value = emailResponse
            }


        }
    }
}
