package com.pelvevio.soumari

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric is the host. SoumariApplication comes from the manifest, and the launcher
 * intent starts the app's activity. Prints the texts of the home screen and, where native graphics
 * load (x86, see the README), writes the screenshot named by -Dstart.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            // Nothing shows until the stored lock setting is read.
            compose.waitUntil(10_000) { compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().children.isNotEmpty() }
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
                node.children.forEach { collect(it) }
            }
            collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("Soumari home screen:")
            texts.forEach { println("  $it") }
            assertTrue(texts.isNotEmpty())
            val screenshot = System.getProperty("start.screenshot")
            if (screenshot != null) {
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(screenshot).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: $screenshot")
                }
            }
        }
    }
}
