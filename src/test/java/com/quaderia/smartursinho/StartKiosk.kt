/*
 * Launch, wait, read, then render: the steps run in this order because the cards exist only once
 * the catalog reply has been applied on the main looper, and the bitmap shows whatever the views
 * hold at that moment.
 */
package com.quaderia.smartursinho

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric plays Android's part. KioskTestBase starts the backend and ESP32
 * stand-ins on 127.0.0.1, points the app's settings at them and binds the printer stand-in;
 * this launches MainActivity, prints each home card once the catalog fetch has answered and
 * saves the screen to target/home.png.
 * Run: mvn -q test -Dtest=StartKiosk
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class StartKiosk : KioskTestBase() {
    @Test
    fun start() {
        val activity = launch().get()
        while ("GET /api/options" !in backend.requests) Thread.sleep(50)
        // The pause and idle() run only the main-looper work queued by then; work queued later is
        // missed.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        val cards = activity.findViewById<ViewGroup>(R.id.containerOptions)
        for (i in 0 until cards.childCount) println(texts(cards.getChildAt(i)).joinToString("  "))

        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/home.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela inicial salva em target/home.png")
    }
}
