package com.quaderia.smartursinho

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerenciador de créditos e fila off-line: envia as jogadas pagas ao ESP32 (POST /api/pulse),
 * registra a venda no backend (POST /api/transactions) e guarda cada crédito numa fila em
 * SharedPreferences até o ESP32 aceitá-lo, para que sobreviva a um reinício do app.
 * Os callbacks chegam nas threads do OkHttp.
 */
class CreditDeliveryManager(
    context: Context,
    private val getEsp32BaseUrl: () -> String,
    private val getServerUrl: () -> String,
    private val getMachineId: () -> String,
    private val getEsp32Token: () -> String
) {
    interface DeliveryCallback {
        fun onSuccess(transactionId: String, method: String)
        fun onQueuedForRetry(transactionId: String, reason: String)
    }

    private val queuePrefs = context.getSharedPreferences("SmartUrsinhoCreditQueue", Context.MODE_PRIVATE)
    private val inFlight = mutableSetOf<String>()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .build()

    /** Returns the new transaction id at once; the callback tells how the credit went. */
    fun dispatchCredit(pulses: Int, amountCents: Int, paymentMethod: String, itemTitle: String, callback: DeliveryCallback): String {
        val txId = "TX${System.currentTimeMillis()}${(100..999).random()}"
        editQueue { it.put(JSONObject().put("txId", txId).put("pulses", pulses)) }
        reportTransaction(txId, pulses, amountCents, paymentMethod, itemTitle)
        deliver(txId, pulses) { error ->
            if (error == null) callback.onSuccess(txId, "ESP32 Wi-Fi") else callback.onQueuedForRetry(txId, error)
        }
        return txId
    }

    /** Sends every queued credit again; each one the ESP32 accepts leaves the queue. */
    fun processPendingQueue() {
        val queue = synchronized(this) { readQueue() }
        for (i in 0 until queue.length()) {
            val credit = queue.getJSONObject(i)
            deliver(credit.getString("txId"), credit.getInt("pulses")) { }
        }
    }

    private fun deliver(txId: String, pulses: Int, onResult: (error: String?) -> Unit) {
        synchronized(inFlight) { if (!inFlight.add(txId)) return }
        fun finish(error: String?) {
            synchronized(inFlight) { inFlight.remove(txId) }
            if (error == null) editQueue { queue ->
                (0 until queue.length()).firstOrNull { queue.getJSONObject(it).getString("txId") == txId }?.let(queue::remove)
            }
            onResult(error)
        }
        val url = "${getEsp32BaseUrl()}/api/pulse".toHttpUrlOrNull() ?: return finish("ESP32 sem endereço")
        val body = JSONObject()
            .put("pulses", pulses)
            .put("pulse_ms", 100)
            .put("delay_ms", 100)
            .put("token", getEsp32Token())
        httpClient.newCall(Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = finish("ESP32 offline")

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    finish(if (response.isSuccessful) null else "ESP32 recusou: HTTP ${response.code}")
                }
            })
    }

    private fun reportTransaction(txId: String, pulses: Int, amountCents: Int, method: String, itemTitle: String) {
        val url = "${getServerUrl()}/api/transactions".toHttpUrlOrNull() ?: return
        val machineId = getMachineId()
        val token = getEsp32Token()
        val body = JSONObject()
            .put("transactionId", txId)
            .put("machineId", machineId)
            .put("machine", "Máquina ($machineId)")
            .put("item", itemTitle)
            .put("method", method)
            .put("amount", amountCents / 100.0)
            .put("pulses", pulses)
            .put("token", token)
        val request = Request.Builder().url(url).addHeader("x-auth-token", token)
            .post(body.toString().toRequestBody(jsonType)).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = e.printStackTrace()
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    private fun readQueue() = JSONArray(queuePrefs.getString("pending_credits", "[]"))

    /** Reads the queue, lets [change] edit it and saves it. */
    @Synchronized
    private fun editQueue(change: (JSONArray) -> Unit) {
        val queue = readQueue()
        change(queue)
        queuePrefs.edit().putString("pending_credits", queue.toString()).commit()
    }
}
