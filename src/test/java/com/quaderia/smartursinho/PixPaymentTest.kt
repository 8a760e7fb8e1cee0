package com.quaderia.smartursinho

import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn

class PixPaymentTest : KioskTestBase() {
    @Test
    fun chargePaidAtTheBackendEndsInSuccess() {
        val activity = launch().get()
        pay(activity, 1, R.id.btnPix)
        waitFor { activity.shows(R.id.cardPixQrCode) }
        assertNotNull((activity.view(R.id.ivPixQrCode) as ImageView).drawable)
        assertEquals("Pague R$ 10.00 via PIX", activity.text(R.id.tvStatusPagamento))
        val chargeId = backend.charges.keys.single()
        waitFor { "GET /api/mercadopago/check/$chargeId" in backend.requests }
        assertTrue(activity.shows(R.id.layoutPayment))

        backend.markPaid(chargeId)
        waitFor { activity.shows(R.id.layoutSuccess) }
        waitFor { esp32.pulses.get() == 3 }
    }

    @Test
    fun pollingGoesOnAfterACheckFails() {
        val activity = launch().get()
        pay(activity, 0, R.id.btnPix)
        waitFor { activity.shows(R.id.cardPixQrCode) }
        val chargeId = backend.charges.keys.single()
        waitFor { "GET /api/mercadopago/check/$chargeId" in backend.requests }
        backend.stop()
        val nextCheckDone = SystemClock.uptimeMillis() + 5000
        waitFor { SystemClock.uptimeMillis() >= nextCheckDone }
        backend = BackendStandIn(URI(backend.url).port).apply { start() }
        backend.charges[chargeId] = true
        waitFor { esp32.pulses.get() == 1 }
    }

    @Test
    fun cancelAndBackStopPollingAndGoHome() {
        val activity = launch().get()
        pay(activity, 0, R.id.btnPix)
        waitFor { activity.shows(R.id.cardPixQrCode) }
        activity.view(R.id.btnCancelarPagamento).performClick()
        assertTrue(activity.shows(R.id.layoutHome))
        backend.markPaid(backend.charges.keys.single())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(backend.requests.any { "/check/" in it })
        assertFalse(activity.shows(R.id.layoutSuccess))

        activity.onBackPressed()
        assertEquals("🔒 Modo Quiosque Ativo (Tela Bloqueada)", toast())
        pay(activity, 0, R.id.btnPix)
        waitFor { activity.shows(R.id.cardPixQrCode) }
        activity.onBackPressed()
        assertTrue(activity.shows(R.id.layoutHome))
        assertFalse(activity.isPollingPix)
    }

    @Test
    fun refusedChargeToastsAndGoesHome() {
        prefs.edit().putString("custom_play_options", PlayOption.listToJson(listOf(PlayOption("9", "GRÁTIS", "", 0, 1)))).commit()
        val activity = launch().get()
        pay(activity, 0, R.id.btnPix)
        waitFor { toast() != null }
        assertEquals("Valor do PIX inválido", toast())
        assertTrue(activity.shows(R.id.layoutHome))
    }
}
