/*
 * Stand-in for the ESP32 pulse board (a device): POST /api/pulse adds the pulses it is sent to
 * [pulses] and refuses, with 401, any token but the one it was started with.
 */
package standin

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class Esp32StandIn(private val token: String) : LocalHttpServer(0) {
    val pulses = AtomicInteger()

    override fun handle(method: String, path: String, query: Map<String, String>, body: String): Reply {
        if (method != "POST" || path != "/api/pulse") return json(404, "success" to false)
        val request = JSONObject(body)
        if (request.optString("token") != token) return json(401, "success" to false, "error" to "token inválido")
        return json(200, "success" to true, "total" to pulses.addAndGet(request.getInt("pulses")))
    }
}
