package com.quaderia.smartursinho

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CardPaymentTest : KioskTestBase() {
    private fun installPointApp() {
        val point = ComponentName("com.mercadopago.point", "com.mercadopago.point.PaymentActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(point)
        shadowOf(app.packageManager).addIntentFilterForActivity(point, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("mpoint") })
    }

    @Test
    fun pointAppGetsTheAmountAndOnlyAnApprovedResultReleasesCredit() {
        installPointApp()
        val activity = launch().get()
        pay(activity, 1, R.id.btnCredito)
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        assertEquals("10.00", cancelled.intent.data!!.getQueryParameter("amount"))
        assertEquals(0, cancelled.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Pagamento de cartão cancelado ou não concluído.", toast())
        assertTrue(activity.shows(R.id.layoutHome))
        assertEquals("", activity.text(R.id.tvSuccessMessage))

        pay(activity, 1, R.id.btnCredito)
        val approved = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(approved.intent, Activity.RESULT_OK, null)
        waitFor { activity.text(R.id.tvSuccessMessage).startsWith("Jogada Liberada") }
        assertEquals(3, esp32.pulses.get())
    }

    @Test
    fun paymentLinksFailOrSucceedOnlyWithTheirPaymentsReference() {
        installPointApp()
        val controller = launch()
        val activity = controller.get()
        pay(activity, 0, R.id.btnDebito)
        val failUrl = shadowOf(activity).nextStartedActivityForResult.intent.data!!.getQueryParameter("fail_url")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(failUrl)))
        assertEquals("Pagamento de cartão não concluído.", toast())
        assertTrue(activity.shows(R.id.layoutHome))
        assertEquals("", activity.text(R.id.tvSuccessMessage))

        pay(activity, 0, R.id.btnDebito)
        val successUrl = shadowOf(activity).nextStartedActivityForResult.intent.data!!.getQueryParameter("success_url")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("smartursinho://payment/success")))
        assertTrue(activity.shows(R.id.layoutPayment))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(successUrl)))
        waitFor { esp32.pulses.get() == 1 }
    }

    @Test
    fun pointLauncherIsAwaitedInThisTask() {
        val smartPos = ComponentName("com.mercadopago.smartpos", "com.mercadopago.smartpos.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(smartPos)
        shadowOf(app.packageManager).addIntentFilterForActivity(smartPos, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = launch().get()
        pay(activity, 0, R.id.btnDebito)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(smartPos, started.component)
        assertEquals(0, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun pagBankDeclinesUnlessTheTerminalApproves() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "br.com.obnelia.pagseguro.plugpagservice" })
        val activity = launch().get()
        pay(activity, 0, R.id.btnDebito)
        waitFor { toast() != null }
        assertEquals("Transação não autorizada", toast())
        assertTrue(activity.shows(R.id.layoutHome))

        PlugPag.approvePayments = true
        pay(activity, 0, R.id.btnCredito)
        waitFor { esp32.pulses.get() == 1 }
    }

    @Test
    fun missingPointAppOffersStoreAndPix() {
        val activity = launch().get()
        pay(activity, 0, R.id.btnCredito)
        assertEquals("💳 Leitor de Cartão (MERCADO PAGO CRÉDITO)", latestDialog().text(R.id.tvMissingTitle))
        latestDialog().click(R.id.btnMissingDownloadPoint)
        assertEquals("market://details?id=com.mercadopago.point", shadowOf(activity).nextStartedActivity.dataString)

        pay(activity, 0, R.id.btnCredito)
        latestDialog().click(R.id.btnMissingGoPix)
        waitFor { backend.charges.isNotEmpty() }
        assertTrue(activity.shows(R.id.layoutPayment))
    }

    @Test
    fun demoModeApprovesAfterTwoSeconds() {
        prefs.edit().putBoolean("demo_mode", true).commit()
        val activity = launch().get()
        pay(activity, 2, R.id.btnCredito)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(activity.shows(R.id.layoutPayment))
        waitFor { esp32.pulses.get() == 5 }
    }
}
