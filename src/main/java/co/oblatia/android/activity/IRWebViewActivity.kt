package co.oblatia.android.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.oblatia.android.R

import timber.log.Timber

/**
 * This class shows a webpage
 */
class IRWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_layout)

        val webview : WebView = findViewById(R.id.webView)
        val webSettings: WebSettings = webview.getSettings()
        webSettings.setJavaScriptEnabled(true)

        //show progress bar till page is not loaded
        val progressBar: ProgressBar =findViewById(R.id.progressBar)
        progressBar.setVisibility(View.VISIBLE)
        // The client hides the progress bar when a page finishes and handles every link tap
        // itself.
        findViewById<WebView>(R.id.webView).webViewClient = AppWebViewClient(findViewById<ProgressBar>(R.id.progressBar),this)


        webview.getSettings().setSupportMultipleWindows(true)

        // fetching url string from intent
        if(intent!=null && intent.extras!=null){

            val bundle: Bundle? = intent.extras
            val urlToLoad: String? = bundle?.getString("web_url", "")
            // A missing or empty web_url shows an error toast and no page is loaded.
            if(urlToLoad.isNullOrEmpty()){
                Toast.makeText(this, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }else{
                webview.loadUrl(urlToLoad)
            }
        }else{
            Timber.e("intent extras is null")
        }

    }

    class AppWebViewClient(private val progressBar: ProgressBar, val irWebViewActivity: IRWebViewActivity) : WebViewClient() {

        /**
         * Returning true means the WebView does not load the URL on its own; loading happens only
         * through the call below.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            view.loadUrl(url)

            //checking if url is related to email
            if (url.startsWith("mailto:")) {
                view.stopLoading()
                sendEmail(url,irWebViewActivity)

            }
            return true
        } // end of shouldOverrideUrlLoading



        /**
         * invoked when the page laod is finished
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            //progress bar is set to invisible
            progressBar.visibility = View.GONE

        }

        /**
         * launches the email app
         */
        private fun sendEmail(uri: String, activity: IRWebViewActivity) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // EXTRA_EMAIL expects an array of addresses; the recipients parsed from the mailto: URI
            // are passed.
            val s = (MailTo.parse(uri).to ?: "").split(",").map { it.trim() }.toTypedArray() //to in array format
            intent.putExtra(Intent.EXTRA_EMAIL, s)
            // The catch keeps the activity running when no installed app can handle the send
            // intent.
            try {
                activity.startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                //error: no email client is installed on device
                Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }

        } // end of sendEmail
    }

}
