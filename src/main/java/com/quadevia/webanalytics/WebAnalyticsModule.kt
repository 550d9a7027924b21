package com.quadevia.webanalytics

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import java.net.URLDecoder

class WebAnalyticsModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return "WebAnalytics"
    }

    /**
     * Set only at the end of initializeWebMode's UI-thread block. Every helper that calls into the
     * page reads it with a safe call, so calls made before that point are dropped, not queued.
     */
    var wb: WebView? = null
    /**
     * Copied into each instance config by addInstanceToWb, so a change affects only instances
     * added afterwards.
     */
    private var _debugMode = false
    /**
     * Read when the page reports cookies and in getStoredCookies, where false also erases any
     * saved value.
     */
    private var _persistCookies = false

    /**
     * Sent as user_id only in configs of instances added later; null or empty leaves the key out.
     */
    private var _userId: String? = null

    @ReactMethod
      fun debugMode(enabled: Boolean, promise: Promise) {
          // The flag is stored before the activity check, so later addInstance calls use it even
          // when this promise is rejected.
          _debugMode = enabled

          this.reactApplicationContext.currentActivity?.runOnUiThread {
              WebView.setWebContentsDebuggingEnabled(enabled)
              promise.resolve(Arguments.createMap())
          } ?: promise.reject(Exception("Can't set debug mode, missing activity context"))
      }

      @ReactMethod
      fun persistCookies(persist: Boolean, promise: Promise) {
        // Changes only what later store_cookies callbacks and getStoredCookies do; nothing already
        // saved is touched here.
        this._persistCookies = persist
        promise.resolve(Arguments.createMap())
      }

      @ReactMethod
      fun logEvent(name: String, data: ReadableMap, promise: Promise) {
          try {
              // Utils turns the map into a string that is placed inside single quotes in the
              // script. Any exception rejects the promise. The promise resolves once the script is
              // posted, not after the page has handled it.
              val dataJson = Utils.getEncodedJSONString(data)
              logEventToWb(name, dataJson)
              promise.resolve(Arguments.createMap())
          } catch(e: Exception) {
               promise.reject(e)
          }
      }

      @ReactMethod
      fun logPageView(data: ReadableMap, promise: Promise) {
          try {
              // Same path as logEvent, with no event name.
              val dataJson = Utils.getEncodedJSONString(data)
              logPageViewToWb(dataJson)
              promise.resolve(Arguments.createMap())
          } catch(e: Exception) {
               promise.reject(e)
          }
      }

      @ReactMethod
      fun logScreenView(data: ReadableMap, promise: Promise) {
          try {
              // Same path as logEvent, with no event name.
              val dataJson = Utils.getEncodedJSONString(data)
              logScreenViewToWb(dataJson)
              promise.resolve(Arguments.createMap())
          } catch(e: Exception) {
               promise.reject(e)
          }
      }

      @ReactMethod
      fun setUserId(userId: String?, promise: Promise) {
          try {
              // Only stored here; it reaches the page with the next addInstance call, not
              // instances already added.
              _userId = userId
              promise.resolve(Arguments.createMap())
          } catch(e: Exception) {
              promise.reject(e)
          }

      }

    @ReactMethod
    fun addInstance(config: ReadableMap, promise: Promise) {
        // A missing name reaches addInstanceToWb as null, where toString() turns it into the text
        // null.
        val name = config.getString("name")
        val jsonConfig = Utils.convertMapToJson(config)
        addInstanceToWb(name, jsonConfig)
        promise.resolve(Arguments.createMap())
    }

    @ReactMethod
    fun removeInstance(name: String, promise: Promise) {
        // Resolves right away; the deletion runs later on the UI thread, and only if a WebView
        // exists.
        removeInstanceFromWb(name)
        promise.resolve(Arguments.createMap())
    }

    @SuppressLint("SetJavaScriptEnabled")
    @ReactMethod
    fun initializeWebMode(html: String, promise: Promise) {
        // Rejects when no activity is attached at call time. The check below covers an
        // activity that goes away before the posted block runs.
        this.reactApplicationContext.currentActivity?.runOnUiThread {
            try {
                if(this.reactApplicationContext.currentActivity == null) {
                    promise.reject(Exception("Can't initialize WebView, missing activity context"))
                    return@runOnUiThread
                }

                val context: Context = this.reactApplicationContext.currentActivity!!
                // The WebView takes the current activity as its context.
                val webView = WebView(context)
                val settings = webView.settings
                // JavaScript is required because every forwarding call invokes page functions
                // through evaluateJavascript. File access is off, while DOM storage and databases
                // stay on for the page's own storage.
                settings.javaScriptEnabled = true
                settings.allowContentAccess = true
                settings.allowFileAccess = false
                settings.allowFileAccessFromFileURLs = false
                settings.allowUniversalAccessFromFileURLs = false
                settings.databaseEnabled = true
                settings.domStorageEnabled = true

                // The process-wide CookieManager accepts cookies so the page can set them;
                // onPageFinished flushes them.
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                webView.setWebViewClient(object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        if (url.startsWith("local://")) {
                            // Handle local custom URL
                            Log.d("WebAnalytics", "Intercepted local URL: $url")

                            // Extract path and query parameters
                            val action = url.substringAfter("local://").substringBefore("?")
                            val queryString = url.substringAfter("?", "")

                            when (action) {
                                "store_cookies" -> {
                                    // Check if cookies persistence is disabled
                                    if (!_persistCookies) {
                                        // Early return if cookies shouldn't be persisted
                                        return true
                                    }

                                    // Handle the store_cookies action
                                    Log.d("WebAnalytics", "SaveData action with query: $queryString")
                                    // Take the first "cookies" parameter of the query
                                    var ga4CookieValue: String? = null
                                    // Only the first cookies= pair is used. limit = 2 keeps any =
                                    // inside the value, so cookies=a=b yields a=b.
                                    for (param in queryString.split("&")) {
                                        val parts = param.split("=", limit = 2)
                                        if (parts.size == 2 && parts[0] == "cookies") {
                                            ga4CookieValue = parts[1]
                                            break
                                        }
                                    }

                                    if (ga4CookieValue != null) {
                                        // URLDecoder turns a%3D1 into a=1 and + into a space
                                        // before storing.
                                        val decodedCookies: String = URLDecoder.decode(ga4CookieValue, "UTF-8")
                                        Log.d("WebAnalytics", "Extracted cookies: $decodedCookies")

                                        // Save to SharedPreferences
                                        try {
                                            val sharedPrefs = reactApplicationContext.getSharedPreferences(
                                                "WebAnalyticsPreferences",
                                                Context.MODE_PRIVATE
                                            )
                                            // apply() writes asynchronously and replaces any
                                            // earlier value under the same key.
                                            sharedPrefs.edit()
                                                .putString("wa_ga_cookies", decodedCookies)
                                                .apply()
                                            Log.d("WebAnalytics", "Cookies saved to SharedPreferences with key: wa_ga_cookies")
                                        } catch (e: Exception) {
                                            Log.e("WebAnalytics", "Error saving cookies to SharedPreferences", e)
                                        }
                                    } else {
                                        Log.d("WebAnalytics", "No cookies parameter found in the query")
                                    }
                                }
                                else -> {
                                    Log.d("WebAnalytics", "Unknown action: $action with query: $queryString")
                                }
                            }
                            return true
                        }
                        return false
                    }
                    // Runs on every finished page load. Resolving initializeWebMode's promise here
                    // makes the caller wait until the HTML has loaded.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        // Flush cookies
                        cookieManager.flush()

                        // If we have stored cookies, load them into the page
                        val cookies = getStoredCookies()
                        if (cookies.isNotEmpty()) {
                            reactApplicationContext.currentActivity?.runOnUiThread {
                                // JSONObject.quote turns the cookie string into a JavaScript
                                // string literal, so quotes and backslashes stay inside the
                                // argument to loadGA4Cookies.
                                wb?.evaluateJavascript("loadGA4Cookies(${JSONObject.quote(cookies)})", null)
                            }
                        }
                        promise.resolve(Arguments.createMap())
                    }
                })
                webView.setWebChromeClient(WebChromeClient())
                // Load the HTML
                webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null)
                // Set after loading starts; forwarding calls reach the page only from this point
                // on.
                this.wb = webView
            } catch(e: Exception) {
                e.printStackTrace()
                // Any setup failure rejects the promise and leaves wb at its earlier value.
                promise.reject(e)
            }
        } ?: promise.reject(Exception("Can't initialize WebView, missing activity context"))
    }

    /**
     * Returns the saved cookie string, or an empty string when persistence is off, nothing is
     * saved or preferences fail. With persistence off it also deletes the saved value, so turning
     * persistence off clears cookies on the next page load.
     */
    fun getStoredCookies(): String {
        try {
            val sharedPrefs = reactApplicationContext.getSharedPreferences(
                "WebAnalyticsPreferences",
                Context.MODE_PRIVATE
            )

            if(!_persistCookies) {
                sharedPrefs.edit().remove("wa_ga_cookies").apply()
                return ""
            }

            return sharedPrefs.getString("wa_ga_cookies", null) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    private fun addInstanceToWb(name: String?, config: JSONObject) {
       // The config is changed in place, and debug_mode is always added.
       config.put("debug_mode", _debugMode)

        if(!_userId.isNullOrEmpty()) {
            config.put("user_id", _userId)
        }

       // The config JSON is encoded by Utils and wrapped in single quotes, while the name goes
       // through JSONObject.quote, so the page receives both as strings.
       val encodedConfig = Utils.encodeURIComponent(config.toString())
       this.reactApplicationContext.currentActivity?.runOnUiThread {
           wb?.evaluateJavascript("addProject(${JSONObject.quote(name.toString())}, '${encodedConfig}')", null)
       }
    }

    private fun removeInstanceFromWb(name: String) {
        this.reactApplicationContext.currentActivity?.runOnUiThread {
          // The name becomes a quoted JavaScript string literal before it is passed to
          // deleteProject.
          wb?.evaluateJavascript("deleteProject(${JSONObject.quote(name)})", null)
        }
    }

    private fun logEventToWb(name: String, data: String) {
        this.reactApplicationContext.currentActivity?.runOnUiThread {
          // The name is quoted as a literal; data arrives already encoded by Utils and is only
          // wrapped in single quotes.
          wb?.evaluateJavascript("logEvent(${JSONObject.quote(name)}, '${data}')", null)
        }
    }

     private fun logPageViewToWb(data: String) {
       this.reactApplicationContext.currentActivity?.runOnUiThread {
          // data comes already encoded from logPageView and is wrapped in single quotes here.
          wb?.evaluateJavascript("logPageView('${data}')", null)
       }
     }

     private fun logScreenViewToWb(data: String) {
       this.reactApplicationContext.currentActivity?.runOnUiThread {
          // data comes already encoded from logScreenView and is wrapped in single quotes here.
          wb?.evaluateJavascript("logScreenView('${data}')", null)
       }
     }
}
