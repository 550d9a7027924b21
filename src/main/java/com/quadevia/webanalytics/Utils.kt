/*
 * Turns a React Native map into JSON and percent-encodes it, so page JavaScript can take it as one
 * quoted string argument.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import java.net.URLEncoder

object Utils {
    /** Nested maps and arrays become JSON objects and arrays. */
    fun convertMapToJson(map: ReadableMap): JSONObject {
        return JSONObject(map.toHashMap())
    }

    /**
     * decodeURIComponent gives the text back. Quotes, backslashes and line breaks are encoded too, so the
     * result can stand inside a single-quoted JavaScript string.
     */
    fun encodeURIComponent(text: String): String {
        // URLEncoder uses form encoding, where a space becomes + and a literal + becomes %2B, so
        // the replace rewrites only spaces: "a b+c" gives "a+b%2Bc", then "a%20b%2Bc".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    }

    fun getEncodedJSONString(map: ReadableMap): String {
        return encodeURIComponent(convertMapToJson(map).toString())
    }
}
