package au.melnerix.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a web page full screen: the non-video site tiles (NotificationTrayLambda id 3) and the
 * pages MainActivity.openWebPlayer opens. Back goes back in the page's history, then leaves.
 */
class WebPlayerActivity : AppCompatActivity() {

    private var web: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (guard(this)) return
        val url = intent.getStringExtra(PlaybackActivity.EXTRA_URL) ?: return finish()
        title = intent.getStringExtra(EXTRA_TITLE)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            intent.getStringExtra(EXTRA_USER_AGENT)?.let { settings.userAgentString = it }
            // Links open here rather than in another browser.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        setContentView(web)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        web?.destroy()
        web = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_USER_AGENT = "extra_user_agent"
    }
}
