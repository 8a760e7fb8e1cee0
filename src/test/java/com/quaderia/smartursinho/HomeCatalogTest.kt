package com.quaderia.smartursinho

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeCatalogTest : KioskTestBase() {
    @Test
    fun startShowsDefaultCardsAndAsksTheBackend() {
        val activity = launch().get()
        assertEquals(listOf("1 JOGADA", "R$ 5.00"), texts(activity.card(0)))
        assertEquals(listOf("🏆 COMBO FAMÍLIA", "10 JOGADAS", "R$ 25.00"), texts(activity.card(3)))
        waitFor { "GET /api/options" in backend.requests && "GET /api/app/version" in backend.requests }
        assertTrue(SunmiPrintHelper.isPrinterAvailable())
    }

    @Test
    fun backendCatalogIsSavedAndItsSwitchTogglesOutOfService() {
        backend.options = JSONArray().put(PlayOption("77", "2 JOGADAS", "", 800, 2).toJson())
        backend.setMachineEnabled("MAQ01", false)
        val activity = launch().get()
        waitFor { activity.shows(R.id.layoutMachineDisabled) }
        assertFalse(activity.shows(R.id.layoutHome))
        waitFor { activity.playOptions.map { it.id } == listOf("77") }
        assertEquals(listOf("2 JOGADAS", "R$ 8.00"), texts(activity.card(0)))
        assertEquals("77", PlayOption.listFromJson(prefs.getString("custom_play_options", "")!!)[0].id)

        activity.card(0).performClick()
        assertEquals("⚠️ Máquina temporariamente fora de serviço!", toast())

        backend.setMachineEnabled("MAQ01", true)
        waitFor { activity.shows(R.id.layoutHome) } // the next fetch, 30 s later
        assertFalse(activity.shows(R.id.layoutMachineDisabled))
    }

    @Test
    fun tappingCardOpensPaymentDialogWithTitleAndPrice() {
        val activity = launch().get()
        activity.card(1).performClick()
        assertEquals("3 JOGADAS", latestDialog().text(R.id.tvDialogTitle))
        assertEquals("R$ 10.00", latestDialog().text(R.id.tvDialogAmount))
    }
}
