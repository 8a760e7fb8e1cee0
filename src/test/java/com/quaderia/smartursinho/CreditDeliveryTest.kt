package com.quaderia.smartursinho

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.Esp32StandIn

class CreditDeliveryTest : KioskTestBase() {
    @Test
    fun paidPackageDeliversItsPulsesRecordsTheSaleAndPrintsTheReceipt() {
        prefs.edit().putBoolean("demo_mode", true).commit()
        printer.printed.setLength(0)
        val activity = launch().get()
        pay(activity, 2, R.id.btnDebito)
        waitFor { activity.text(R.id.tvSuccessMessage) == "Jogada Liberada com Sucesso! 🎉\n(Via ESP32 Wi-Fi)" }
        assertEquals(5, esp32.pulses.get())

        waitFor { backend.transactions.isNotEmpty() }
        val sale = backend.transactions.single()
        assertEquals("5 JOGADAS", sale.getString("item"))
        assertEquals(15.0, sale.getDouble("amount"), 0.0)
        assertEquals("MAQ01", sale.getString("machineId"))
        val receipt = printer.printed.toString()
        for (line in listOf("Transação: ${sale.getString("transactionId")}", "PACOTE: 5 JOGADAS", "VALOR PAGO: R$ 15.00", "CRÉDITOS LIBERADOS: 5 JOGADA(S)")) {
            assertTrue(line, line in receipt)
        }
    }

    @Test
    fun unreachableEsp32KeepsTheCreditUntilAResumeDeliversItOnce() {
        esp32.stop()
        prefs.edit().putBoolean("demo_mode", true).commit()
        val first = launch()
        pay(first.get(), 0, R.id.btnDebito)
        waitFor { first.get().text(R.id.tvSuccessMessage).startsWith("Pagamento Confirmado!\nCrédito salvo na máquina") }
        first.pause().stop().destroy()

        esp32 = Esp32StandIn(TOKEN).apply { start() }
        prefs.edit().putString("", esp32.url.removePrefix("http://")).commit()
        val second = launch()
        waitFor { esp32.pulses.get() == 1 }
        second.pause().resume()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, esp32.pulses.get())
    }
}
