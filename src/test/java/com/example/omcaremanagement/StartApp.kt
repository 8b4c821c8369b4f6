package com.example.omcaremanagement

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The start command (README): mvn -B test -Dtest=StartApp
// Starts the stand-in back end, stores its base URL and token as the app's settings, launches MainActivity
// under Robolectric, prints the texts of the home screen and writes target/home-screen.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("OmCare Management is running against the stand-in at ${standIn.server.baseUrl}. The home screen shows:")
        // The unmerged tree also lists texts that are merged into buttons and rows.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  ${it.text}") }
        // The path is relative to the working directory, which is the project folder under Maven.
        val screenshot = File("target/home-screen.png")
        val view = rule.activity.window.decorView
        // This needs the decor view already laid out, and NATIVE graphics mode makes draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
    }
}
