package com.quaderia.smartursinho

import android.widget.CheckBox
import android.widget.LinearLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Esp32StandIn

class AdminTest : KioskTestBase() {
    private fun rows(settings: android.app.Dialog) = settings.findViewById<LinearLayout>(R.id.layoutAdminOptionsList)

    /** Taps button [button] (1 edit, 2 delete) of the admin row [row]. */
    private fun tapRow(settings: android.app.Dialog, row: Int, button: Int) =
        (rows(settings).getChildAt(row) as LinearLayout).getChildAt(button).performClick()

    @Test
    fun fiveQuickTapsAndThePasswordOpenTheSettings() {
        prefs.edit().putString("admin_password", "5678").commit()
        val activity = launch().get()
        repeat(4) { activity.view(R.id.ivLogo).performClick() }
        assertEquals(null, ShadowDialog.getLatestDialog())
        activity.view(R.id.ivLogo).performClick()
        val login = latestDialog()
        login.type(R.id.etAdminPass, "1234")
        login.click(R.id.btnAdminEntrar)
        assertEquals("Senha incorreta!", toast())
        assertSame(login, latestDialog())

        login.type(R.id.etAdminPass, "5678")
        login.click(R.id.btnAdminEntrar)
        val settings = latestDialog()
        assertEquals(4, rows(settings).childCount)
        assertEquals(listOf("3 JOGADAS", "R$ 10.00 | 3 pulso(s)", "Editar", "Excluir"), texts(rows(settings).getChildAt(1)))
        assertEquals(esp32.url.removePrefix("http://"), settings.text(R.id.etAdminEspIp))
    }

    @Test
    fun closeSavesTheSettingsAndRefetches() {
        backend.options = JSONArray().put(PlayOption("5", "7 JOGADAS", "", 2000, 7).toJson())
        val activity = launch().get()
        val settings = openSettings(activity)
        settings.click(R.id.btnAdminAndroidSettings)
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        settings.click(R.id.btnAdminExitKiosk)
        assertFalse(prefs.getBoolean("kiosk_mode", true))
        settings.type(R.id.etAdminMachineId, "maq07")
        settings.findViewById<CheckBox>(R.id.cbAdminDemoMode).isChecked = true
        settings.click(R.id.btnAdminClose)
        assertEquals("MAQ07", prefs.getString("machine_id", null))
        assertTrue(prefs.getBoolean("demo_mode", false))
        assertFalse(prefs.getBoolean("kiosk_mode", true))
        assertFalse(settings.isShowing)
        waitFor { toast() == "Catálogo sincronizado da Loja!" }
        assertEquals(listOf("5"), activity.playOptions.map { it.id })
    }

    @Test
    fun editedOptionKeepsItsPriceAndIdAcrossARestart() {
        val first = launch()
        tapRow(openSettings(first.get()), 1, 1)
        assertEquals("Editar Opção", latestDialog().text(R.id.tvEditOptionDialogTitle))
        assertEquals("10.00", latestDialog().text(R.id.etEditOptionPrice))
        latestDialog().type(R.id.etEditOptionTitle, "3 JOGADAS VIP")
        latestDialog().type(R.id.etEditOptionPrice, "4.10")
        latestDialog().click(R.id.btnEditOptionSave)
        waitFor { backend.options.length() == 4 }
        assertEquals(PlayOption("2", "3 JOGADAS VIP", "🔥 MAIS POPULAR", 410, 3, true), PlayOption.fromJson(backend.options.getJSONObject(1)))
        first.pause().stop().destroy()

        backend.stop() // the restart has only the saved catalog
        val activity = launch().get()
        val settings = openSettings(activity)
        tapRow(settings, 3, 1)
        latestDialog().type(R.id.etEditOptionPulses, "12")
        latestDialog().click(R.id.btnEditOptionSave)
        val expected = PlayOption.getDefaultList().toMutableList()
        expected[1] = expected[1].copy(title = "3 JOGADAS VIP", priceCents = 410)
        expected[3] = expected[3].copy(pulses = 12)
        assertEquals(expected, activity.playOptions)
        assertEquals("R$ 4.10 | 3 pulso(s)", texts(rows(settings).getChildAt(1))[1])
        assertEquals("R$ 25.00 | 12 pulso(s)", texts(rows(settings).getChildAt(3))[1])
    }

    @Test
    fun editorAddsRefusesAnEmptyTitleAndKeepsOneOption() {
        val activity = launch().get()
        val settings = openSettings(activity)
        settings.click(R.id.btnAdminAddOption)
        assertEquals("Nova Opção", latestDialog().text(R.id.tvEditOptionDialogTitle))
        assertEquals("22.50", latestDialog().text(R.id.etEditOptionPrice))
        latestDialog().type(R.id.etEditOptionTitle, " ")
        latestDialog().click(R.id.btnEditOptionSave)
        assertEquals("Digite o título da opção!", toast())
        latestDialog().type(R.id.etEditOptionTitle, "5 JOGADAS")
        latestDialog().type(R.id.etEditOptionPrice, "19,99")
        latestDialog().click(R.id.btnEditOptionSave)
        assertEquals(5, activity.playOptions.size)
        assertEquals(1999, activity.playOptions[4].priceCents)
        assertEquals(listOf("5 JOGADAS", "R$ 19.99"), texts(activity.card(4)))

        repeat(5) { tapRow(settings, 0, 2) }
        assertEquals("Mantenha ao menos 1 opção!", toast())
        assertEquals(listOf("5 JOGADAS"), activity.playOptions.map { it.title })
        assertEquals(1, rows(settings).childCount)
    }

    @Test
    fun testButtonsPrintAReceiptAndPulseWithRetries() {
        printer.printed.setLength(0)
        val settings = openSettings(launch().get())
        settings.click(R.id.btnAdminTestPrinter)
        assertTrue(printer.printed.contains("PACOTE: TESTE DE IMPRESSORA"))
        assertTrue(printer.printed.contains("Máquina: MAQ01"))

        esp32.stop()
        settings.click(R.id.btnAdminTestPulse)
        esp32 = Esp32StandIn(TOKEN).apply { start() }
        prefs.edit().putString("", esp32.url.removePrefix("http://")).commit()
        waitFor { esp32.pulses.get() == 1 }
    }
}
