/*
 * Launches MainActivity under Robolectric with native graphics, prints every text in the first
 * screen's semantics tree, and writes the window to a PNG. Texts are gathered level by level from
 * the unmerged tree. The image goes to the directory named by the buildDir system property, or to
 * target when that property is unset.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches MainActivity under Robolectric, prints the texts of the first screen and
 * saves the window as target/main-activity.png. Not a test: Surefire runs it only when named with -Dtest.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMainActivity {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // generateSequence yields each level's children until a level is empty. flatten then
        // visits the nodes level by level, and nodes without a Text property add nothing.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .toList()
        }
        println("MainActivity shows: " + texts.joinToString(" | "))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws the decor view into the bitmap at the window's current size. Native graphics mode
        // gives rendered pixels.
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("buildDir", "target"), "main-activity.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to ${out.absolutePath}")
    }
}
