/*
 * Robolectric helpers shared with the other tests, and a test that plays the game. launch starts
 * whatever activity the app's launch intent names and takes it through setup, and settle advances
 * the main looper five seconds so that pending flips and their callbacks finish. GameTest then
 * plays a mismatched turn and a matched turn through GameFragment's public state.
 */
package com.bottonshark.sharktreasure

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity as the system would, from the app's launch intent. */
fun launch(): FragmentActivity {
  val app = RuntimeEnvironment.getApplication()
  // Going through the launch intent also exercises the manifest's launcher entry instead of naming
  // MainActivity directly.
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val type = Class.forName(intent.component!!.className) as Class<out Activity>
  return Robolectric.buildActivity(type, intent).setup().get() as FragmentActivity
}

/** Runs the cards' animations to their end. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

@RunWith(RobolectricTestRunner::class)
class GameTest {
  @Test
  fun playsPairsOfFaces() {
    val game = launch().supportFragmentManager.fragments.single() as GameFragment
    val faceUp = { game.cards.map { it.isFaceUp } }
    settle()
    assertEquals(List(6) { false }, faceUp())
    assertTrue(game.isFlipEnabled)

    val faces = game.cardViews.map { it.tag }
    // Each face appears exactly twice among six cards, so both searches over 1..5 always find a
    // card.
    val same = (1..5).first { faces[it] == faces[0] }
    val other = (1..5).first { faces[it] != faces[0] }
    game.cardViews[0].performClick()
    assertFalse(game.isFlipEnabled)
    // Ignored, since the first flip still holds the lock, so only card 0 is face up.
    game.cardViews[other].performClick()
    assertEquals(List(6) { it == 0 }, faceUp())
    settle()
    // Now unlocked, this click makes the mismatched second card; after settling, both turn back
    // and the lock is released.
    game.cardViews[other].performClick()
    settle()
    assertEquals(List(6) { false }, faceUp())
    assertTrue(game.isFlipEnabled)

    game.cardViews[0].performClick()
    settle()
    game.cardViews[same].performClick()
    settle()
    // A matching pair stays face up, and flipping is enabled again.
    assertEquals(List(6) { it == 0 || it == same }, faceUp())
    assertTrue(game.isFlipEnabled)
  }
}
