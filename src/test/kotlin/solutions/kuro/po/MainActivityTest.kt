/*
 * Launches the app through its launcher intent under Robolectric and checks the activity's web
 * view, navigation allowlist, error retries, renderer recovery and lifecycle through view shadows.
 * start runs before every test and records the first loaded URL as home, which later assertions
 * compare against. The root, web, client, loaded and reloads getters re-read the view tree on each
 * access, so after a renderer swap they see the replacement view. Checks that expect a redirect to
 * home go through bounces, and timed checks move the paused main looper forward with idle.
 */
package solutions.kuro.po

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The app's jobs (shared/jobs.md), run through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var home: String
    /**
     * A getter rather than a cached value: it looks up the first child of the content frame on
     * every access, so a replaced WebView is picked up.
     */
    private val root get() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private val web get() = root.getChildAt(0) as WebView
    private val client: WebViewClient get() = shadowOf(web).webViewClient
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val reloads get() = shadowOf(web).reloadInvocations

    @Before
    fun start() {
        // Prints log output to stdout while ShadowLog still keeps it, so tests can read tagged
        // messages back.
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        // Resolving the launch intent checks that the manifest routes the launcher to
        // MainActivity, not only that the class can be built.
        val launch = context.packageManager.getLaunchIntentForPackage("solutions.kuro.po")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup() drives create, start, resume and visible, so the first page load has already
        // been issued when home is read.
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        home = loaded
    }

    /**
     * A minimal request stub where only the URL and the main-frame flag vary; every request is a
     * GET with no gesture, no redirect and no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * One host-lookup error shared by every onReceivedError call in these tests.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    /** Runs [check] with the URL that was loaded last replaced, so a new load of HOME shows. */
    private fun bounces(check: () -> Unit): Boolean {
        // Blanking first means a later home load can be told apart from the home load still
        // recorded from startup.
        web.loadUrl("about:blank")
        check()
        // Runs any work posted to the main looper, so a home load queued with a post also counts.
        shadowOf(Looper.getMainLooper()).idle()
        return loaded == home
    }

    /**
     * Moves the paused main-looper clock forward by ms and runs only the tasks due within that
     * window.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Overrides Build.VERSION.SDK_INT by reflection so version-gated branches run, and restores
     * the real value in finally even when an assertion inside fails.
     */
    private fun onSdk(sdk: Int, block: () -> Unit) {
        val real = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
    }

    /**
     * Returns true when the client cancels the navigation.
     */
    private fun blocks(url: String, mainFrame: Boolean) =
        client.shouldOverrideUrlLoading(web, request(url, mainFrame))

    @Test
    fun launchesHome() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("P.O.", context.applicationInfo.loadLabel(context.packageManager).toString())
        assertNotNull(context.applicationInfo.loadIcon(context.packageManager))
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(1, root.childCount)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, web.importantForAutofill)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(home.startsWith("https://portal.example/po/?"))
        println("MainActivity started from its launcher intent; loaded $home")
    }

    @Test
    fun allowlistCancelsAndBouncesHomeHostOnly() {
        // The home path on the home host passes. Another path on the home host is cancelled and
        // reloads home. Another host is cancelled without a home reload. Subframes on the home
        // host pass whatever their path.
        assertFalse(blocks("https://portal.example/po/programs/", true))
        assertTrue(bounces { assertTrue(blocks("https://portal.example/admin/?token=secret", true)) })
        assertFalse(bounces { assertTrue(blocks("https://elsewhere.example/po/", true)) })
        assertFalse(blocks("https://portal.example/any/path", false))
        // The joined log messages must name the blocked path and host but must not contain the
        // query string.
        val logs = ShadowLog.getLogsForTag("KuroPO").joinToString { it.msg }
        assertTrue(logs, "blocked path=/admin/" in logs && "host=elsewhere.example" in logs)
        assertFalse(logs, "secret" in logs)
    }

    @Test
    fun allowlistRules() {
        // Paths: runs of slashes collapse, the trailing slash counts, an empty path is "/".
        assertFalse(blocks("https://portal.example//po//programs/", true))
        // Without the trailing slash the path no longer matches, so it is cancelled.
        assertTrue(blocks("https://portal.example/po", true))
        assertTrue(blocks("https://portal.example", true))
        // Frame hosts: subframes only, on a subdomain boundary.
        assertFalse(blocks("https://us.esign.kumon.com/sign", false))
        // A deeper subdomain passes because it ends with a dot followed by the allowed host, while
        // an "x" prefix fused to the label does not.
        assertFalse(blocks("https://a.us.esign.kumon.com/", false))
        assertTrue(blocks("https://xus.esign.kumon.com/", false))
        assertTrue(blocks("https://us.esign.kumon.com/", true))
        // Schemes.
        assertFalse(blocks("about:blank", true))
        assertFalse(blocks("data:text/html,x", false))
        assertFalse(blocks("blob:https://portal.example/1", false))
        assertTrue(blocks("data:text/html,x", true))
        // Plain http is cancelled even for a subframe on the home host.
        assertTrue(blocks("http://portal.example/po/", false))
    }

    @Test
    fun oldWebViewFilter() {
        // With SDK_INT at 23 the request filter runs. A blocked main-frame request gets an empty
        // body, where read returns -1, and sends the view home. Allowed requests and foreign
        // subframes get null, so the WebView loads them normally.
        onSdk(23) {
            assertTrue(bounces {
                val answer = client.shouldInterceptRequest(web, request("https://portal.example/x", true))!!
                assertEquals(-1, answer.data.read())
            })
            assertNull(client.shouldInterceptRequest(web, request("https://portal.example/po/", true)))
            assertNull(client.shouldInterceptRequest(web, request("https://elsewhere.example/", false)))
            // The deprecated String overload cancels null and foreign URLs, and lets any path on
            // the home host through.
            @Suppress("DEPRECATION")
            client.run {
                assertTrue(shouldOverrideUrlLoading(web, null as String?))
                assertTrue(shouldOverrideUrlLoading(web, "https://elsewhere.example/"))
                assertFalse(shouldOverrideUrlLoading(web, "https://portal.example/any"))
            }
        }
        // Without the SDK override the same URL gets null from the filter and no home reload
        // happens.
        assertFalse(bounces { assertNull(client.shouldInterceptRequest(web, request("https://portal.example/x", true))) })
    }

    @Test
    fun pageCallbacksBounceBlockedUrls() {
        // Each callback re-checks the URL it receives, so a page that got past the override still
        // sends the view home.
        assertTrue(bounces { client.onPageStarted(web, "https://elsewhere.example/", null as Bitmap?) })
        assertTrue(bounces { client.doUpdateVisitedHistory(web, "https://portal.example/x", false) })
        assertTrue(bounces { client.onPageFinished(web, "https://portal.example/x") })
        assertFalse(bounces { client.onPageStarted(web, "https://portal.example/po/", null) })
        // A null URL is ignored by all three callbacks.
        assertFalse(bounces {
            client.onPageStarted(web, null, null)
            client.doUpdateVisitedHistory(web, null, false)
            client.onPageFinished(web, null)
        })
    }

    @Test
    fun retriesMainFrameErrorsWithBackoff() {
        // Delays are in seconds, doubling from 5 and capped at 300. Each round checks that no
        // reload fires one millisecond early and that exactly one fires at the deadline, even
        // though the page finished after the error.
        for (delay in listOf(5, 10, 20, 40, 80, 160, 300, 300)) {
            val before = reloads
            client.onReceivedError(web, request(home), error)
            client.onPageFinished(web, home)
            idle(delay * 1000L - 1)
            assertEquals(before, reloads)
            idle(1)
            assertEquals(before + 1, reloads)
        }
        // A finish with no error pending resets the backoff, so the next error retries after 5
        // seconds, which makes nine reloads in total.
        client.onPageFinished(web, home)
        client.onReceivedError(web, request(home), error)
        idle(5000)
        assertEquals(9, reloads)
        // An error on a subframe never schedules a reload, even after five minutes.
        client.onReceivedError(web, request("https://portal.example/a.css", false), error)
        idle(300_000)
        assertEquals(9, reloads)
    }

    @Test
    @Suppress("DEPRECATION")
    fun oldErrorOverloadRetriesOnlyBelowApi23() {
        // At SDK 23 the old overload is ignored. At 22 it schedules a first retry after 5 seconds.
        onSdk(23) { client.onReceivedError(web, -2, "offline", home) }
        idle(300_000)
        assertEquals(0, reloads)
        onSdk(22) { client.onReceivedError(web, -2, "offline", home) }
        idle(5000)
        assertEquals(1, reloads)
    }

    @Test
    fun renderProcessGoneSwapsInFreshView() {
        val dead = web
        // A retry is pending on the dead view before the crash. After the swap it fires on the new
        // view, leaving the dead one at zero reloads.
        client.onReceivedError(dead, request(home), error)
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the framework the renderer crash was handled, so the app process is
        // not killed.
        assertTrue(client.onRenderProcessGone(dead, detail))
        assertEquals(1, root.childCount)
        assertNotSame(dead, web)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertEquals(home, loaded)
        idle(5000)
        assertEquals(1, reloads)
        assertEquals(0, shadowOf(dead).reloadInvocations)
    }

    @Test
    fun backLoadsHomeAndStays() {
        // Back loads home instead of finishing the activity.
        assertTrue(bounces { @Suppress("DEPRECATION") controller.get().onBackPressed() })
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun lifecyclePausesResumesAndDestroys() {
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        val view = web
        // This retry is scheduled before destroy and must be cancelled by it, so the destroyed
        // view never reloads.
        client.onReceivedError(view, request(home), error)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
        idle(5000)
        assertEquals(0, shadowOf(view).reloadInvocations)
    }
}
