/*
 * Sends a Volley request and hands the response body to the listener unchanged as a byte array,
 * rather than parsing it as text or JSON.
 */
package com.gardevia.timetobus

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Volley request whose response is the body's bytes, as downloadDatabase needs for db.sqlite.
 * params are the request's parameters, or null for none.
 */
class ByteArrayRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener,
    private val params: MutableMap<String, String>?
) : Request<ByteArray>(method, url, errorListener) {

    /**
     * Volley encodes this map into the body of POST and PUT requests; null sends no parameters.
     */
    override fun getParams(): MutableMap<String, String>? = params

    /**
     * The body bytes pass through as they came, and the cache entry is built from the response
     * headers, so Volley's cache follows what the server declares.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray) {
        // Volley delivers results on the main thread by default, so the listener may update views
        // directly.
        listener.onResponse(response)
    }
}
