/*
 * Shows a loading screen that waits for the network state from SessionManagerHelper before moving
 * on. When online, it asks LoaderViewModel for experiments and shows the loader image. A 200
 * response opens BottomNavigationActivity, and so does being offline. A failure or a 5xx code
 * shows the server-down layout instead. The tab to open depends on the experiment variant, and
 * this activity finishes after the handoff.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.LoaderViewModel

class LoaderActivity : AppCompatActivity() {

    private lateinit var viewModel: LoaderViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experiment_loader)

        // viewModel must be assigned before the observers are registered, because networkObserver
        // calls viewModel.requestExperimentsApi when a value arrives.
        viewModel = ViewModelProvider(this).get(LoaderViewModel::class.java)
        SessionManagerHelper.Companion.getInstance().networkLiveData.observe(this, networkObserver)
        viewModel.experimentLiveData.observe(this, experimentObserver)

    }

    /**
     * Only a true value starts the request. False or null skips the experiments and opens the main
     * screen directly. A request is sent again each time true is emitted.
     */
    private val networkObserver = Observer<Boolean> {
        if (it == true) {
            findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
            findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.GONE
            val imageView =
                findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage)
            AppUtils.updateLoaderImage(this, imageView)
            findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                View.GONE
            viewModel.requestExperimentsApi()
        } else {
           launchDiscoverActivity()
        }
    }

    private val experimentObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Success -> {
                // Codes between 201 and 499 match neither branch, so the loading view stays
                // visible and no screen is opened.
                if (it.response.code() == 200) {
                    launchDiscoverActivity()
                } else if (it.response.code() >= 500) {
                    findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.VISIBLE
                }
            }
            is IRNetworkResult.Failure -> {
                findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    private fun launchDiscoverActivity() {
        val typeToShow = ExperimentUtils.getExperimentVariantForCardsStandaloneTab()
        // Variant 2 opens tab 5; any other variant, including unknown values, opens tab 1.
        val whichTabToShow = when (typeToShow) {
            2 -> {
                5
            }
            else -> {
                1
            }
        }
        findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
        val intent = Intent(this, BottomNavigationActivity::class.java).apply {
            putExtra("fragment_id", whichTabToShow)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("branch_force_new_session", true);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // A negative request code makes this act like a plain startActivity, so no result is
        // delivered back. finish() then removes the loader from the back stack.
        startActivityForResult(intent, -1, null)
        finish()
    }
}
