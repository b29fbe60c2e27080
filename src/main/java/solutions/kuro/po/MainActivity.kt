package solutions.kuro.po

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.io.ByteArrayInputStream

/**
 * Kiosk shell for the P.O. page.
 *
 * It keeps the page on screen, retries after network drops, and allows only
 * the navigation on the allowlist. Anything else is blocked, or bounced back
 * to the page.
 */
class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "KuroPO"
        private const val INITIAL_RETRY_MS = 5_000L
        private const val MAX_RETRY_MS = 5 * 60 * 1000L

        private const val HOME =
            "https://portal.example/po/?kuroTv=1&kuroAppVersion=2.1.474&kuroAppBuild=474&kuroSourceCommit=7d468e9fce380d58"
        /**
         * Empty when HOME has no host; computed once on first use.
         */
        private val kuroHost by lazy { Uri.parse(HOME).host.orEmpty() }

        // Third-party hosts (and their subdomains) that may be loaded in
        // subframes. They are never allowed as main-frame navigations.
        private val FRAME_HOSTS = listOf(
            "us.esign.kumon.com"
        )

        // Main-frame paths the home origin may render. Every other path on
        // that host is blocked as a main-frame navigation.
        private val MAIN_FRAME_PATHS = setOf(
            "/po/", "/po/index.html",
            "/po/programs/", "/po/programs/index.html",
            "/login.html",
            "/terms-and-conditions.html",
            "/privacy-policy.html"
        )
    }

    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryDelayMs = INITIAL_RETRY_MS
    // Set by a main-frame error; the view still reports that failed page as finished.
    private var mainFrameFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this).apply {
            fitsSystemWindows = true
        }
        setContentView(root)

        CookieManager.getInstance().setAcceptCookie(true)
        createWebView()
        web?.loadUrl(HOME)

        // Android back returns to the home page and never exits the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goHome()
            }
        })
    }

    private fun goHome() {
        Log.i(TAG, "back -> home page")
        web?.loadUrl(HOME)
    }

    /** Creates the WebView, attaches it to [root] and stores it in [web]. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }
        // WebView inspection is enabled only for debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Third-party cookies stay off.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = KuroClient()
        root.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        web = view
    }

    private fun allowed(uri: Uri, mainFrame: Boolean): Boolean {
        when (uri.scheme) {
            "about" -> return true
            "data", "blob" -> return !mainFrame
            "https" -> {
                val host = uri.host ?: return false
                // Subframes on the home host may load any path; only main-frame loads are held to
                // MAIN_FRAME_PATHS.
                if (host == kuroHost) return !mainFrame || pathAllowed(uri)
                if (mainFrame) return false
                // The dot keeps the match on a subdomain boundary, so a host that only ends in the
                // same letters does not match.
                return FRAME_HOSTS.any { host == it || host.endsWith(".$it") }
            }
            else -> return false
        }
    }

    /**
     * A null or empty path becomes "/", and runs of slashes collapse, so "//po//programs/" checks
     * as "/po/programs/". The trailing slash still matters: "/po" does not match "/po/".
     */
    private fun cleanPath(uri: Uri): String =
        (uri.path ?: "/").ifEmpty { "/" }.replace(Regex("/{2,}"), "/")

    private fun pathAllowed(uri: Uri): Boolean = cleanPath(uri) in MAIN_FRAME_PATHS

    /** Logs only the path or host, never the query string. */
    private fun logBlocked(uri: Uri) {
        if (uri.host == kuroHost) Log.i(TAG, "blocked path=${cleanPath(uri)}")
        else Log.i(TAG, "blocked navigation to host=${uri.host ?: uri.scheme}")
    }

    /**
     * Re-centers a main-frame navigation that escaped HOME. Returns true (and
     * stops loading) when it had to bounce, so callers can skip their own
     * handling for the blocked load.
     */
    private fun bounceIfBlocked(view: WebView, url: String?): Boolean {
        // A null URL is left alone rather than bounced.
        if (url == null || allowed(Uri.parse(url), mainFrame = true)) return false
        logBlocked(Uri.parse(url))
        view.stopLoading()
        view.loadUrl(HOME)
        return true
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onPause() {
        // Flushed before pausing so cookies survive if the process is killed in the background.
        CookieManager.getInstance().flush()
        web?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops pending retries so none run against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        web?.destroy()
        super.onDestroy()
    }

    private inner class KuroClient : WebViewClient() {
        // API 24+. Returning true cancels a blocked navigation.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val allow = allowed(request.url, request.isForMainFrame)
            if (!allow) {
                logBlocked(request.url)
                // Blocked main-frame loads on the home host are bounced back
                // to HOME; other blocked loads are only cancelled.
                if (request.isForMainFrame && request.url.host == kuroHost) {
                    // Posted so the load runs after this callback returns and the cancellation has
                    // taken effect.
                    view.post { view.loadUrl(HOME) }
                }
            }
            return !allow
        }

        // API 21-23 fallback: a blocked main-frame request gets an empty
        // response and the view is bounced back to HOME.
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // On API 24+ the request overload of shouldOverrideUrlLoading already decides, and
            // subframes are never filtered here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !request.isForMainFrame) {
                return null
            }
            if (allowed(request.url, mainFrame = true)) {
                return null
            }

            view.post {
                view.stopLoading()
                view.loadUrl(HOME)
            }
            // The empty body keeps the blocked page from rendering until the posted bounce runs.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        // API 21-23 path; the WebResourceRequest overload above handles API 24+.
        @Deprecated("API 21-23 path; the WebResourceRequest overload handles API 24+")
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // A null URL is cancelled.
            if (url == null) return true
            val uri = Uri.parse(url)
            // This overload gets no frame information, so every URL is checked as a subframe.
            // Main-frame limits come from shouldInterceptRequest and the page callbacks.
            val allow = allowed(uri, mainFrame = false)
            if (!allow) {
                logBlocked(uri)
            }
            return !allow
        }

        // Re-centers a main-frame load that starts on a blocked URL.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (bounceIfBlocked(view, url)) return
            super.onPageStarted(view, url, favicon)
        }

        // Re-centers history entries that land on a blocked URL.
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            if (bounceIfBlocked(view, url)) return
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        // A finished, allowed page that loaded without a main-frame error resets the retry backoff;
        // every finished, allowed page persists cookies.
        override fun onPageFinished(view: WebView, url: String?) {
            if (bounceIfBlocked(view, url)) return
            if (!mainFrameFailed) retryDelayMs = INITIAL_RETRY_MS
            mainFrameFailed = false
            CookieManager.getInstance().flush()  // persist cookies
        }

        // Main-frame load errors schedule a reload with backoff.
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Subresource failures do not trigger a reload.
            if (!request.isForMainFrame) return
            scheduleRetry()
        }

        // API 21-22 path: the WebResourceError overload above handles API 23+.
        @Deprecated("API 21-22 path; the WebResourceError overload handles API 23+")
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // On API 23+ the overload above schedules the retry, so this keeps it to one retry per
            // error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return
            scheduleRetry()
        }

        private fun scheduleRetry() {
            val delay = retryDelayMs
            mainFrameFailed = true
            // The wait used is the value before doubling, so retries wait 5 s, 10 s, 20 s, 40 s,
            // 80 s, 160 s, then stay at 300 s until a page finishes without an error.
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
            // The view is read when the retry runs, so a view swapped in after a render-process
            // loss gets the reload. If web is null, the retry does nothing.
            handler.postDelayed({ web?.reload() }, delay)
        }

        // The render process is gone: swap in a fresh view instead of
        // crashing, removing only the dead one.
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            // Returning true reports the loss as handled, so the app process keeps running with
            // the new view.
            root.removeView(view)
            view.destroy()
            web = null
            createWebView()
            web?.loadUrl(HOME)
            return true
        }
    }
}
