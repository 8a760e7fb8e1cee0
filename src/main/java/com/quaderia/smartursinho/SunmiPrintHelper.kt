/*
 * Binds to an external Sunmi printer service and prints a formatted play receipt on it, reaching
 * the service interface only by reflection. initSunmiPrinter starts the bind. The connection
 * callback turns the binder into a proxy through the Stub's asInterface, stores it in the shared
 * woyouService and isBound fields, and initializes the printer. Every printer call goes through
 * invokeMethod, which finds a public method on the proxy by name and logs any failure instead of
 * throwing it. printPlayReceipt, and printTestReceipt through it, print only after the callback
 * has stored the proxy; before that they log and return.
 */
package com.quaderia.smartursinho

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SunmiPrintHelper {
    private const val TAG = "SunmiPrintHelper"
    private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
    private const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    
    /**
     * The interface class is only reached by reflection, so this holds the stub proxy as Any.
     */
    private var woyouService: Any? = null
    /**
     * Set true only after asInterface succeeds, not when bindService returns.
     */
    private var isBound = false

    private val connService = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service == null) return
            try {
                // Obtain the service interface via IWoyouService.Stub.asInterface through reflection
                val stubClass = Class.forName("$SERVICE_PACKAGE.IWoyouService\$Stub")
                val asInterfaceMethod = stubClass.getMethod("asInterface", IBinder::class.java)
                // asInterface is static, so the receiver passed to invoke is null.
                woyouService = asInterfaceMethod.invoke(null, service)
                isBound = true
                Log.i(TAG, "✅ Impressora Sunmi conectada com sucesso via Stub interface!")
                
                // Initiate the printer
                invokeMethod("printerInit")
            } catch (e: Exception) {
                // The raw IBinder has none of the print methods, so the printer stays unavailable
                woyouService = null
                isBound = false
                Log.w(TAG, "⚠️ Interface da impressora Sunmi indisponível: ${e.message}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            woyouService = null
            isBound = false
            Log.w(TAG, "⚠️ Impressora Sunmi desconectada.")
        }
    }

    fun initSunmiPrinter(context: Context) {
        // The guard reads only state set by the connection callback.
        if (isBound && woyouService != null) return
        try {
            val intent = Intent(SERVICE_ACTION).apply {
                setPackage(SERVICE_PACKAGE)
            }
            // Binding through the application context keeps it independent of any activity. A
            // false result, meaning no matching service, is only logged.
            val bound = context.applicationContext.bindService(intent, connService, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "Iniciando bind ao serviço Sunmi: $bound")
        } catch (e: Exception) {
            Log.w(TAG, "Não foi possível conectar à impressora Sunmi: ${e.message}")
        }
    }

    fun isPrinterAvailable(): Boolean {
        return isBound && woyouService != null
    }

    /**
     * Invokes the first method whose name matches, regardless of overloads. Arguments are copied
     * by position: extra arguments are dropped, and missing ones become null. For example,
     * setAlignment(1) on a two-parameter method is called with [1, null]. A null passed for a
     * primitive parameter throws, and that is logged here. Errors from lookup or invocation are
     * logged here and never reach the caller.
     */
    private fun invokeMethod(methodName: String, vararg args: Any?) {
        val service = woyouService ?: return
        try {
            val methods = service.javaClass.methods
            for (m in methods) {
                // A name that matches no method falls out of the loop silently.
                if (m.name == methodName) {
                    val paramTypes = m.parameterTypes
                    val finalArgs = arrayOfNulls<Any>(paramTypes.size)
                    for (i in paramTypes.indices) {
                        if (i < args.size && args[i] != null) {
                            finalArgs[i] = args[i]
                        } else {
                            finalArgs[i] = null
                        }
                    }
                    m.invoke(service, *finalArgs)
                    return
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao invocar $methodName na impressora Sunmi: ${e.message}")
        }
    }

    fun printPlayReceipt(
        companyName: String,
        machineName: String,
        playTitle: String,
        pulses: Int,
        priceCents: Int,
        paymentMethod: String,
        txId: String
    ) {
        // Only the proxy is checked, not isBound.
        if (woyouService == null) {
            Log.w(TAG, "Impressora Sunmi não disponível para imprimir recibo.")
            return
        }
        try {
            invokeMethod("printerInit")
            
            // Set alignment to center for Header
            invokeMethod("setAlignment", 1)
            invokeMethod("setFontSize", 28f)
            // A blank company name prints as "SMART URSINHO".
            invokeMethod("printText", "${if (companyName.isNotBlank()) companyName.uppercase() else "SMART URSINHO"}\n")
            invokeMethod("setFontSize", 22f)
            invokeMethod("printText", "MÁQUINA DE PELÚCIAS & URSOS\n")
            invokeMethod("printText", "================================\n")

            // Set alignment to left for Body
            invokeMethod("setAlignment", 0)
            invokeMethod("setFontSize", 20f)
            // The timestamp is taken from the device clock in the default locale at print time.
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val dateStr = sdf.format(Date())

            invokeMethod("printText", "Data/Hora: $dateStr\n")
            invokeMethod("printText", "Máquina: $machineName\n")
            invokeMethod("printText", "Transação: $txId\n")
            invokeMethod("printText", "Pagamento: $paymentMethod\n")
            invokeMethod("printText", "--------------------------------\n")

            // Larger font for the package details
            invokeMethod("setFontSize", 24f)
            invokeMethod("printText", "PACOTE: $playTitle\n")
            // Locale.US fixes the decimal point, so 1500 cents becomes 15.0 and prints as "R$
            // 15.00".
            val valStr = String.format(Locale.US, "%.2f", priceCents / 100.0)
            invokeMethod("printText", "VALOR PAGO: R$ $valStr\n")
            invokeMethod("printText", "CRÉDITOS LIBERADOS: $pulses JOGADA(S)\n")
            invokeMethod("printText", "--------------------------------\n")

            // Set alignment to center for Footer
            invokeMethod("setAlignment", 1)
            invokeMethod("setFontSize", 24f)
            invokeMethod("printText", "BOA SORTE!\n")
            invokeMethod("setFontSize", 20f)
            invokeMethod("printText", "Divirta-se e pegue seu ursinho!\n")
            invokeMethod("printText", "================================\n")

            // Feed lines before cutting
            invokeMethod("lineWrap", 4)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao enviar dados para a impressora Sunmi", e)
            return
        }
        try {
            // cutPaper is sent after the four-line feed. An absent method is simply not found by
            // invokeMethod.
            invokeMethod("cutPaper")
        } catch (e: Exception) {
            // Ignore if paper cut is not supported
        }
    }

    fun printTestReceipt(machineName: String = "Máquina 01") {
        printPlayReceipt(
            companyName = "SMART URSINHO POS",
            machineName = machineName,
            playTitle = "TESTE DE IMPRESSORA",
            pulses = 1,
            priceCents = 100,
            paymentMethod = "TESTE SUNMI",
            txId = "TEST-${System.currentTimeMillis().toString().takeLast(4)}"
        )
    }
}
