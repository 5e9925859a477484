/*
 * Drives one card view through a chain of 300 ms spin-and-scale animations, where each step is a
 * Runnable that starts the next step as the end action of the view's animator. Step 0 runs 0, 1,
 * 3, 5, 6, 8, 9: the ic_close image pops in, shrinks away, the tagged image pops in, stays for
 * 2000 ms, shrinks, ic_close pops in again, and the else branch resets the card. Step 4 pops in
 * ic_close and resets through step 7. Step 2 shows the face or back by cards[position].isFaceUp
 * and then calls fragment.onCardFlipped().
 */
package app.game.anim

import com.bottonshark.sharktreasure.GameFragment
import com.bottonshark.sharktreasure.R

/**
 * fragment supplies cardViews and cards, both indexed by position, and step selects the branch of
 * run.
 */
class CardFlipTask(
  val fragment: GameFragment,
  val position: Int,
  val step: Int
) : Runnable {
  override fun run() {
    when (step) {
      0 -> {
        fragment.cardViews[position].setImageResource(R.drawable.ic_close)
        // Starting at rotation 360 and scale 0, then animating to 0 and 1, makes the view spin one
        // full turn while it grows in; steps 2, 3, 4 and 8 use the same setup.
        fragment.cardViews[position].rotation = 360f
        fragment.cardViews[position].scaleX = 0f
        fragment.cardViews[position].scaleY = 0f
        fragment.cardViews[position]
          .animate().withLayer().rotation(0f).scaleX(1f).scaleY(1f).setDuration(300)
          .withEndAction(
            CardFlipTask(
              fragment,
              position,
              1
            )
          )
          .start()
      }

      1 -> {
        // Reverses the grow-in, so step 3 can swap the image while the view is at scale 0.
        fragment.cardViews[position]
          .animate().withLayer().rotation(360f).scaleX(0f).scaleY(0f).setDuration(300)
          .withEndAction(
            CardFlipTask(
              fragment,
              position,
              3
            )
          )
          .start()
      }

      2 -> {
        // The view's tag must hold an Int resource id, or the cast throws ClassCastException.
        fragment.cardViews[position].setImageResource(
          if (fragment.cards[position].isFaceUp)
            fragment.cardViews[position].tag as Int
          else
            R.drawable.ic_close
        )
        fragment.cardViews[position].rotation = 360f
        fragment.cardViews[position].scaleX = 0f
        fragment.cardViews[position].scaleY = 0f
        fragment.cardViews[position]
          .animate().withLayer().rotation(0f).scaleX(1f).scaleY(1f).setDuration(300)
          .withEndAction { fragment.onCardFlipped() }
          .start()
      }

      3 -> {
        fragment.cardViews[position].setImageResource(fragment.cardViews[position].tag as Int)
        fragment.cardViews[position].rotation = 360f
        fragment.cardViews[position].scaleX = 0f
        fragment.cardViews[position].scaleY = 0f
        fragment.cardViews[position]
          .animate().withLayer().rotation(0f).scaleX(1f).scaleY(1f).setDuration(300)
          .withEndAction(CardFlipTask(fragment, position, 5))
          .start()
      }

      4 -> {
        fragment.cardViews[position].setImageResource(R.drawable.ic_close)
        fragment.cardViews[position].rotation = 360f
        fragment.cardViews[position].scaleX = 0f
        fragment.cardViews[position].scaleY = 0f
        fragment.cardViews[position]
          .animate().withLayer().rotation(0f).scaleX(1f).scaleY(1f).setDuration(300)
          .withEndAction(
            CardFlipTask(
              fragment,
              position,
              7
            )
          )
          .start()
      }

      // No property is animated, so this 2000 ms run acts only as a delay that keeps the tagged
      // image on screen before step 6.
      5 -> fragment.cardViews[position].animate().withLayer().setDuration(2000).withEndAction(
        CardFlipTask(fragment, position, 6))
        .start()

      6 -> fragment.cardViews[position].animate().withLayer().rotation(360f).scaleX(0f).scaleY(0f).setDuration(
        300).withEndAction(CardFlipTask(fragment, position, 8))
        .start()

      7 -> {
        // Step 7 and the else branch do the same thing: they allow flipping again and mark the
        // card face down.
        fragment.isFlipEnabled = true
        fragment.cards[position].isFaceUp = false
      }

      8 -> {
        fragment.cardViews[position].setImageResource(R.drawable.ic_close)
        fragment.cardViews[position].rotation = 360f
        fragment.cardViews[position].scaleX = 0f
        fragment.cardViews[position].scaleY = 0f
        fragment.cardViews[position].animate().withLayer().rotation(0f).scaleX(1f).scaleY(1f).setDuration(300)
          .withEndAction(
            CardFlipTask(
              fragment,
              position,
              9
            )
          )
          .start()
      }

      else -> {
        fragment.isFlipEnabled = true
        fragment.cards[position].isFaceUp = false
      }
    }
  }
}
