/*
 * The app's start here (README: mvn -B test -Pstart). Robolectric is the Android host: it launches
 * MainActivity as the manifest does, against the stub API server of stubs/ started in-process,
 * prints the texts of the first screens (splash, then login) and saves them as PNGs under
 * target/start/. Native graphics (Linux x86_64 and aarch64) draw the PNGs. It is kept out of the tests.
 */
package com.business.goter

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private val stub = StubRule(loginAs = null)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /** Lets the app talk to the stub for a while without moving the app's clock (the splash stays up). */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun show(name: String) {
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start").apply { mkdirs() }.resolve("$name.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name] " + texts(compose.onRoot().fetchSemanticsNode()).joinToString(" | ") + "\n  -> ${out.absolutePath}")
    }

    @Test fun start() {
        compose.mainClock.autoAdvance = false
        settle(1500)
        compose.mainClock.advanceTimeBy(500)
        settle(500)
        show("splash")
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { texts(compose.onRoot().fetchSemanticsNode()).contains("Retailer login") }
        show("login")
    }
}
