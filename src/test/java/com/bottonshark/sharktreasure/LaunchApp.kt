/*
 * Renders the launched activity's decor view into a bitmap with native graphics once the
 * animations have settled, saves it as target/screen.png under the working directory and prints
 * the absolute path.
 */
package com.bottonshark.sharktreasure

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app under Robolectric, lets the preview run and writes the screen to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
  @Test
  fun start() {
    val screen = launch().window.decorView
    settle()
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    val png = File("target/screen.png").absoluteFile
    // The quality of 100 has no effect for PNG, which is lossless.
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: $png")
  }
}
