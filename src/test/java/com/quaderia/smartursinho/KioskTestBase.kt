package com.quaderia.smartursinho

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Esp32StandIn
import woyou.aidlservice.jiuiv5.IWoyouService

/** Starts the backend and ESP32 stand-ins, points the settings at them and binds the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class KioskTestBase {
    companion object {
        const val TOKEN = "token-test"
        // SunmiPrintHelper binds once per process, so every test shares one printer.
        val printer = IWoyouService.Stub()
    }

    lateinit var backend: BackendStandIn
    lateinit var esp32: Esp32StandIn
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("SmartUrsinhoPrefs", Context.MODE_PRIVATE)

    @Before
    fun startHosts() {
        backend = BackendStandIn().apply { start() }
        esp32 = Esp32StandIn(TOKEN).apply { start() }
        prefs.edit()
            .putString("server_url", backend.url)
            .putString("", esp32.url.removePrefix("http://"))
            .putString("machine_id", "MAQ01")
            .putString("esp32_token", TOKEN)
            .commit()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
            ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"),
            printer
        )
        PlugPag.approvePayments = false
    }

    @After
    fun stopHosts() {
        backend.stop()
        esp32.stop()
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper, its clock going 100 ms a step, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun MainActivity.view(id: Int): View = findViewById(id)
    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.shows(id: Int) = view(id).visibility == View.VISIBLE
    fun MainActivity.card(index: Int): View = findViewById<ViewGroup>(R.id.containerOptions).getChildAt(index)
    fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps the card, then the payment dialog's button [method] (R.id.btnDebito, btnCredito or btnPix). */
    fun pay(activity: MainActivity, card: Int, method: Int) {
        activity.card(card).performClick()
        latestDialog().click(method)
    }

    fun openSettings(activity: MainActivity): Dialog {
        repeat(5) { activity.view(R.id.ivLogo).performClick() }
        latestDialog().type(R.id.etAdminPass, "1234")
        latestDialog().click(R.id.btnAdminEntrar)
        return latestDialog()
    }

    /** Every text inside [view], in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
