package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start of the app, not a test: Robolectric plays the device, creates DoseGuardApp and
 * launches MainActivity from the manifest, with the licence-server stand-in (stubs/) running and
 * pointed at. It prints what the first screen says and draws it to target/first-screen.png.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = LicenseServerStub.start(0)
        System.setProperty("doseguard.license_server_url", "http://127.0.0.1:${server.address.port}/apps_suite/license.php")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The startup licence check runs off the main thread: wait until the screen settles.
                var shown = screenText()
                var stableSince = System.currentTimeMillis()
                val started = stableSince
                while (System.currentTimeMillis() - started < 20_000 &&
                    (System.currentTimeMillis() - stableSince < 1_500 || System.currentTimeMillis() - started < 3_000)) {
                    Thread.sleep(100)
                    val now = screenText()
                    if (now != shown) { shown = now; stableSince = System.currentTimeMillis() }
                }
                println("==== DoseGuard: first screen ====")
                shown.forEach { println(it) }
                scenario.onActivity { activity -> drawScreen(activity.window.decorView.rootView) }
            }
        } finally {
            server.stop(0)
            System.clearProperty("doseguard.license_server_url")
        }
    }

    private fun screenText(): List<String> {
        composeRule.waitForIdle()
        fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                node.children.flatMap(::collect)
        return composeRule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::collect)
    }

    // Draws the activity and, over it, each dialog window centred with the dim behind it.
    private fun drawScreen(decor: android.view.View) {
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val global = WindowManagerGlobal.getInstance()
        for (name in global.viewRootNames) {
            val root = global.getRootView(name) ?: continue
            if (root === decor || root.width == 0) continue
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/first-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to ${out.absolutePath}")
    }
}
