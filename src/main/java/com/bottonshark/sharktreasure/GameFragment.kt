/*
 * Deals six views a shuffled pair each of three faces and runs the turns: flip marks one card face
 * up, adds it to turn, locks clicks and starts a CardFlipTask, and onCardFlipped unlocks after a
 * turn's first card, unlocks again on a matching pair, or starts turning both mismatched cards
 * back while still locked. isFlipEnabled is the lock both methods share.
 */
package com.bottonshark.sharktreasure

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.game.anim.CardFlipTask

/**
 * A memory game of face pairs. Each card's view holds its face drawable id as its tag; the cards
 * are shown for a moment, turned face down, and then flipped two a turn: an equal pair stays face
 * up, two different faces turn back.
 */
class GameFragment : Fragment(R.layout.fragment_game) {

  class Card(var isFaceUp: Boolean = false)

  lateinit var cardViews: List<ImageView>
  lateinit var cards: List<Card>
  var isFlipEnabled = false

  // The cards turned face up in the current turn.
  private val turn = mutableListOf<Int>()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val ids = listOf(R.id.card0, R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5)
    val faces = listOf(R.drawable.face_red, R.drawable.face_green, R.drawable.face_yellow)
    // Doubling the three faces gives exactly six cards, one per id and each face twice;
    // deal[position] relies on these sizes matching.
    val deal = (faces + faces).shuffled()
    cardViews = ids.map { view.requireViewById<ImageView>(it) }
    cards = ids.map { Card() }
    isFlipEnabled = false
    cardViews.forEachIndexed { position, card ->
      card.tag = deal[position]
      card.setOnClickListener { flip(position) }
      CardFlipTask(this, position, 0).run()
    }
  }

  private fun flip(position: Int) {
    // Clicks while locked and clicks on face-up cards are ignored, so a turn never holds the same
    // card twice.
    if (!isFlipEnabled || cards[position].isFaceUp) return
    isFlipEnabled = false
    cards[position].isFaceUp = true
    turn += position
    CardFlipTask(this, position, 2).run()
  }

  fun onCardFlipped() {
    if (turn.size < 2) {
      isFlipEnabled = true
      return
    }
    val (first, second) = turn
    turn.clear()
    if (cardViews[first].tag == cardViews[second].tag) {
      isFlipEnabled = true
    } else {
      CardFlipTask(this, first, 4).run()
      CardFlipTask(this, second, 4).run()
    }
  }
}
