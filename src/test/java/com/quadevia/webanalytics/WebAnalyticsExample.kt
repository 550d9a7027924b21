/*
 * Runs one WebAnalyticsModule through a whole session on Robolectric: settings first, then page
 * setup, a cookie round trip through the WebView client, then instances, events and removal. The
 * WebView is reached through module.wb and its Robolectric shadow, which records the loaded HTML
 * and the last evaluated JavaScript.
 */
package com.quadevia.webanalytics

import android.app.Activity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A React Native app's calls, run with `mvn -B test -Dtest=WebAnalyticsExample`; it prints what the page gets. */
@RunWith(RobolectricTestRunner::class)
class WebAnalyticsExample {
    /**
     * Only prints, so a rejection shows in the output instead of failing the run.
     */
    private fun printed(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call resolved")
        override fun reject(throwable: Throwable) = println("$call rejected: ${throwable.message}")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ReactApplicationContext(activity.application)
        // initializeWebMode needs a current activity to build its WebView and, as the module test
        // expects, rejects with "missing activity" without one.
        context.onHostResume(activity)
        val module = WebAnalyticsPackage().createNativeModules(context).single() as WebAnalyticsModule

        // These settings come before initializeWebMode; debug mode and the user id are later added
        // to each instance's JSON.
        module.persistCookies(true, printed("persistCookies"))
        module.debugMode(true, printed("debugMode"))
        module.setUserId("user-42", printed("setUserId"))
        module.initializeWebMode("<html><body>analytics</body></html>", printed("initializeWebMode"))
        val page = shadowOf(module.wb)
        println("page loaded at ${page.lastLoadDataWithBaseURL.baseUrl}")
        // The page stores its cookies, then a reload finishes and gets them back.
        page.webViewClient.shouldOverrideUrlLoading(module.wb!!, request("local://store_cookies?cookies=_ga%3DGA1.1.42"))
        // Finishing the load resolves initializeWebMode and hands the stored cookies to the page,
        // here as loadGA4Cookies("_ga=GA1.1.42").
        page.webViewClient.onPageFinished(module.wb, "http://localhost/")
        println("page got: ${page.lastEvaluatedJavascript}")

        module.addInstance(JavaOnlyMap.of("name", "main", "measurementId", "G-TEST"), printed("addInstance"))
        println("page got: ${page.lastEvaluatedJavascript}")
        module.logEvent("add_to_cart", JavaOnlyMap.of("value", 9.99, "currency", "EUR"), printed("logEvent"))
        println("page got: ${page.lastEvaluatedJavascript}")
        module.logScreenView(JavaOnlyMap.of("screen_name", "Home"), printed("logScreenView"))
        println("page got: ${page.lastEvaluatedJavascript}")
        module.removeInstance("main", printed("removeInstance"))
        println("page got: ${page.lastEvaluatedJavascript}")
    }
}
