package com.evdarix.lib.mlkc.operations.apirequest

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * POSTs the added params as one JSON object to <apiUrl><service>/<method>. A 2xx answer succeeds
 * with its body; any other status, or no answer, fails with the server's "error" text if it gave
 * one.
 */
class KCAPIRequestOperation(
    ctx: KCContext,
    val service: String,
    val method: String
) : KCBaseOperation<KCAPIRequestOperation, KCAPIRequestOperation.Response>(
    ctx,
    KCBaseOperation.Worker.API
) {

    /**
     * Response: the body as the server sent it.
     */
    class Response(private val body: String) {
        override fun toString() = body
    }

    private val params = LinkedHashMap<String, Any?>()

    /**
     * HTTP status of the answer, 0 while none came.
     */
    var status = 0

    fun addParam(name: String, value: Any?) {
        params[name] = value
    }

    /**
     * Enqueues this request; [onBody] gets a 2xx body, and any failure, including one thrown by
     * [onBody], fails [parent].
     */
    fun send(parent: KCBaseOperation<*, *>, onBody: (String) -> Unit) {
        listener = object : KCBaseOperation.Listener<KCAPIRequestOperation, Response> {
            override fun onSuccess(operation: KCAPIRequestOperation?, response: Response?) {
                try {
                    onBody(response.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    parent.triggerFailure(e.message)
                }
            }

            override fun onFailure(operation: KCAPIRequestOperation?, error: KCBaseOperation.Error?) {
                parent.triggerFailure(error?.message)
            }
        }
        mKCCtx.enqueueOperation(this)
    }

    /**
     * Execute
     */
    override fun execute() {
        val settings = mKCCtx.settings
        try {
            val connection = URL("${settings.apiUrl}$service/$method").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // basicAuth holds "user:password".
            settings.basicAuth?.let {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray()))
            }
            connection.outputStream.use { it.write(Gson().toJson(params).toByteArray()) }
            val code = connection.responseCode.also { status = it }
            if (code in 200..299) {
                triggerSuccess(Response(connection.inputStream.bufferedReader().use { it.readText() }))
            } else {
                val text = connection.errorStream?.bufferedReader()?.use { it.readText() }
                triggerFailure(errorText(text) ?: "HTTP $code")
            }
        } catch (e: IOException) {
            triggerFailure(e.message ?: e.toString())
        }
    }

    private fun errorText(text: String?): String? = try {
        JsonParser.parseString(text).asJsonObject.get("error")?.asString
    } catch (e: Exception) {
        null
    }

    /**
     * Finish
     */
    override fun finish() {

    }

    companion object {
        private const val TIMEOUT = 15000
    }
}
