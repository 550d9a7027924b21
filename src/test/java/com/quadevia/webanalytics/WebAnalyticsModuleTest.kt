/*
 * Checks WebAnalyticsModule against a Robolectric WebView. Each test starts the page with
 * initializeWebMode. It then compares the JavaScript the shadow last evaluated, which URLs the
 * WebView client takes over and what sits in shared preferences. Page load and navigation are
 * simulated by calling the WebView client directly.
 */
package com.quadevia.webanalytics

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

/**
 * Only records the outcome, so a test can make a call and then assert whether it resolved or with
 * what error.
 */
class Outcome : Promise {
    var resolved = false
    var error: Throwable? = null
    override fun resolve(value: Any?) { resolved = true }
    override fun reject(throwable: Throwable) { error = throwable }
}

/** The request that the WebView hands its client when the page navigates to [url]. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class WebAnalyticsModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ReactApplicationContext(activity.application)
    /**
     * Lazy, so the module is built on first use inside a test, after attach has given the context
     * an activity.
     */
    private val module by lazy { WebAnalyticsPackage().createNativeModules(context).single() as WebAnalyticsModule }
    /**
     * Fixed to module.wb at first use, so it must first be read after initializeWebMode has
     * created the WebView.
     */
    private val page by lazy { shadowOf(module.wb) }

    @Before
    fun attach() = context.onHostResume(activity)

    private fun start(): Outcome = Outcome().also { module.initializeWebMode("<p>page</p>", it) }

    private fun finishLoading() = page.webViewClient.onPageFinished(module.wb, "http://localhost/")

    private fun navigate(url: String) = page.webViewClient.shouldOverrideUrlLoading(module.wb!!, request(url))

    /**
     * Reads the preferences file and key where the tests expect the module to keep cookies; null
     * means nothing is stored.
     */
    private fun storedCookies() = context.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)
        .getString("wa_ga_cookies", null)

    @Test
    fun packageRegistersTheModuleAndNoViews() {
        assertEquals("WebAnalytics", module.getName())
        assertTrue(WebAnalyticsPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun initializeWebModeLoadsTheHtmlAndResolvesOnceThePageHasLoaded() {
        val outcome = start()
        assertEquals("http://localhost", page.lastLoadDataWithBaseURL.baseUrl)
        assertEquals("<p>page</p>", page.lastLoadDataWithBaseURL.data)
        assertTrue(module.wb!!.settings.javaScriptEnabled)
        assertFalse(outcome.resolved)
        finishLoading()
        assertTrue(outcome.resolved)
    }

    @Test
    fun initializeWebModeRejectsWhenTheActivityIsGone() {
        val outcome = Outcome()
        // Called off the main thread, the work is expected to be posted; clearing the activity
        // before idling the main looper makes that work find none.
        Thread { module.initializeWebMode("<p>page</p>", outcome) }.apply { start(); join() }
        context.onHostResume(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(outcome.error!!.message!!.contains("missing activity"))
        // On the main thread with no activity the rejection comes at once, without idling, and no
        // WebView is made.
        val early = Outcome().also { module.initializeWebMode("<p>page</p>", it) }
        assertTrue(early.error!!.message!!.contains("missing activity"))
        assertNull(module.wb)
    }

    @Test
    fun instancesCarryDebugModeAndUserIdAndCanBeRemoved() {
        start()
        module.addInstance(JavaOnlyMap.of("name", "main", "measurementId", "G-1"), Outcome())
        // Keys keep insertion order and debug_mode is appended; the name goes in double quotes,
        // the encoded JSON in single quotes.
        assertEquals("addProject(\"main\", '%7B%22name%22%3A%22main%22%2C%22measurementId%22%3A%22G-1%22%2C" +
            "%22debug_mode%22%3Afalse%7D')", page.lastEvaluatedJavascript)
        module.debugMode(true, Outcome())
        module.setUserId("u 1", Outcome())
        module.addInstance(JavaOnlyMap.of("name", "second"), Outcome())
        // The space in "u 1" is sent as %20, not +, and user_id comes after debug_mode.
        assertEquals("addProject(\"second\", '%7B%22name%22%3A%22second%22%2C%22debug_mode%22%3Atrue%2C" +
            "%22user_id%22%3A%22u%201%22%7D')", page.lastEvaluatedJavascript)
        module.setUserId("", Outcome())
        module.addInstance(JavaOnlyMap.of("name", "third"), Outcome())
        assertFalse(page.lastEvaluatedJavascript.contains("user_id"))
        module.removeInstance("main", Outcome())
        assertEquals("deleteProject(\"main\")", page.lastEvaluatedJavascript)
    }

    @Test
    fun eventsAndViewsReachThePage() {
        start()
        val data = JavaOnlyMap.of("screen", "home")
        module.logEvent("purchase", data, Outcome())
        assertEquals("logEvent(\"purchase\", '%7B%22screen%22%3A%22home%22%7D')", page.lastEvaluatedJavascript)
        module.logPageView(data, Outcome())
        assertEquals("logPageView('%7B%22screen%22%3A%22home%22%7D')", page.lastEvaluatedJavascript)
        module.logScreenView(data, Outcome())
        assertEquals("logScreenView('%7B%22screen%22%3A%22home%22%7D')", page.lastEvaluatedJavascript)
    }

    @Test
    fun thePageDecodesTheExactJson() {
        start()
        val item = JavaOnlyMap.of("id", "l'été & 100% \"neuf\"", "price", 2.5, "count", 3)
        module.logEvent("e", JavaOnlyMap.of("items", listOf(item, listOf(true, null)), "gift", false), Outcome())
        val encoded = page.lastEvaluatedJavascript.substringAfter("'").substringBeforeLast("'")
        // No quote, space or + may survive, so the single-quoted string holds and URLDecoder,
        // which reads + as a space, returns the exact text.
        assertFalse(encoded.contains(Regex("['\" +]")))
        // JSON escapes the inner double quotes, while the apostrophe, accents, & and % stay raw;
        // 2.5 and 3 keep their number forms and null stays in the nested array.
        assertEquals("{\"items\":[{\"id\":\"l'été & 100% \\\"neuf\\\"\",\"price\":2.5,\"count\":3},[true,null]]," +
            "\"gift\":false}", URLDecoder.decode(encoded, "UTF-8"))
    }

    @Test
    fun cookiesAreKeptRestoredAndRemovedWhenPersistenceIsOff() {
        module.persistCookies(true, Outcome())
        start()
        // True means the WebView does not load it; only the first cookies value is stored, and %20
        // and %2B decode to a space and +, giving "_ga=GA1.1 x+z".
        assertTrue(navigate("local://store_cookies?x=1&cookies=_ga%3DGA1.1%20x%2Bz&cookies=later"))
        assertEquals("_ga=GA1.1 x+z", storedCookies())
        finishLoading()
        assertEquals("loadGA4Cookies(\"_ga=GA1.1 x+z\")", page.lastEvaluatedJavascript)
        // Turning persistence off clears the stored value, and getStoredCookies then gives "".
        module.persistCookies(false, Outcome())
        assertEquals("", module.getStoredCookies())
        assertNull(storedCookies())
        // Store requests are still taken over but no longer saved.
        assertTrue(navigate("local://store_cookies?cookies=again"))
        assertNull(storedCookies())
    }

    @Test
    fun navigationBranches() {
        module.persistCookies(true, Outcome())
        start()
        // A store_cookies URL without a cookies value is still taken over and stores nothing.
        assertTrue(navigate("local://store_cookies"))
        assertTrue(navigate("local://store_cookies?other=1"))
        assertNull(storedCookies())
        assertTrue(navigate("local://open?x=1"))
        // An ordinary web URL returns false, so the WebView loads it itself.
        assertFalse(navigate("https://example.com/"))
    }

    @Test
    fun callsBeforeInitializeWebModeResolveAndReachNoPage() {
        // Before initializeWebMode there is no page, yet every call is expected to resolve rather
        // than reject.
        val outcomes = List(4) { Outcome() }
        module.addInstance(JavaOnlyMap.of("name", "main"), outcomes[0])
        module.logEvent("e", JavaOnlyMap(), outcomes[1])
        module.logScreenView(JavaOnlyMap(), outcomes[2])
        module.removeInstance("main", outcomes[3])
        assertTrue(outcomes.all { it.resolved })
        assertNull(module.wb)
    }
}
