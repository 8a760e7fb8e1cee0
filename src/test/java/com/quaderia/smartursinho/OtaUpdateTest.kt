package com.quaderia.smartursinho

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OtaUpdateTest : KioskTestBase() {
    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val apk = ByteArray(50_000) { (it % 251).toByte() }
        backend.publishApp(2, "1.1", apk)
        val activity = launch().get()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun sameVersionIsAlreadyUpToDate() {
        backend.publishApp(1, "1.0", byteArrayOf(1))
        val settings = openSettings(launch().get())
        settings.click(R.id.btnAdminCheckOta)
        waitFor { toast() == "O aplicativo já está na versão mais recente!" }
        assertEquals(2, backend.requests.count { it == "GET /api/app/version" })
    }
}
