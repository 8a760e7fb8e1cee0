/*
 * Stand-in for the operator's backend (catalog, sales, Mercado Pago PIX, app updates), written
 * from the app's calls. Mercado Pago is a billing service: a PIX charge stays unpaid until a
 * test's own call to markPaid(); the operator's switch is setMachineEnabled(); an app version
 * is published with publishApp().
 */
package standin

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each request by matching "METHOD path" against fixed routes, reading and writing
 * in-memory state that the test-side methods also change. A PIX charge starts unpaid, under an id
 * counted up from 1001. The version and download routes answer 404 until publishApp() runs. An
 * unknown route or an unknown charge id also gives 404.
 */
class BackendStandIn(port: Int = 0) : LocalHttpServer(port) {
    /** The catalog: the options last posted, or set by the operator. */
    @Volatile
    var options = JSONArray()
    val transactions = CopyOnWriteArrayList<JSONObject>()
    /** PIX charges: id to paid. */
    val charges = ConcurrentHashMap<String, Boolean>()
    private val disabledMachines = ConcurrentHashMap.newKeySet<String>()
    private val nextChargeId = AtomicLong(1000)
    @Volatile
    private var published: Triple<Int, String, ByteArray>? = null

    fun setMachineEnabled(machineId: String, enabled: Boolean) {
        if (enabled) disabledMachines.remove(machineId) else disabledMachines.add(machineId)
    }

    fun markPaid(chargeId: String) {
        charges.replace(chargeId, true)
    }

    fun publishApp(versionCode: Int, versionName: String, apk: ByteArray) {
        published = Triple(versionCode, versionName, apk)
    }

    override fun handle(method: String, path: String, query: Map<String, String>, body: String): Reply {
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        val app = published
        val route = "$method $path"
        return when {
            route == "GET /api/options" -> json(200, "success" to true, "options" to options,
                "isMachineEnabled" to (query["machineId"].orEmpty() !in disabledMachines))
            route == "POST /api/options" -> {
                options = request.getJSONArray("options")
                json(200, "success" to true)
            }
            route == "POST /api/transactions" -> {
                transactions.add(request)
                json(200, "success" to true)
            }
            route == "POST /api/mercadopago/pix" -> {
                val amount = request.optDouble("amount", 0.0)
                if (!(amount > 0)) return json(400, "success" to false, "error" to "Valor do PIX inválido")
                val id = nextChargeId.incrementAndGet().toString()
                charges[id] = false
                json(200, "success" to true, "id" to id, "qr_code" to pixCopyPaste(id, amount), "simulated" to false)
            }
            route.startsWith("GET /api/mercadopago/check/") -> {
                val paid = charges[path.substringAfterLast("/")] ?: return json(404, "success" to false, "error" to "cobrança desconhecida")
                json(200, "success" to true, "isPaid" to paid)
            }
            route == "GET /api/app/version" -> if (app == null) json(404, "success" to false) else
                json(200, "success" to true, "versionCode" to app.first, "versionName" to app.second, "apkUrl" to "/api/app/download")
            route == "GET /api/app/download" -> if (app == null) json(404, "success" to false) else
                Reply(200, app.third, "application/vnd.android.package-archive")
            else -> json(404, "success" to false, "error" to "rota desconhecida")
        }
    }

    /** PIX copy-and-paste text (EMV fields, CRC16-CCITT) for a charge. */
    private fun pixCopyPaste(chargeId: String, amount: Double): String {
        fun field(id: String, value: String) = id + "%02d".format(value.length) + value
        val payload = field("00", "01") + field("26", field("00", "br.gov.bcb.pix") + field("01", chargeId)) +
            field("52", "0000") + field("53", "986") + field("54", String.format(Locale.US, "%.2f", amount)) +
            field("58", "BR") + field("59", "SMART URSINHO") + field("60", "SAO PAULO") +
            field("62", field("05", chargeId)) + "6304"
        var crc = 0xFFFF
        for (byte in payload.toByteArray()) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return payload + "%04X".format(crc and 0xFFFF)
    }
}
