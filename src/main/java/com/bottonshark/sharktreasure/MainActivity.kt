/*
 * Adds a GameFragment to the content view only on a fresh start; after recreation the fragment
 * manager restores the existing one, so no second game is stacked on it.
 */
package com.bottonshark.sharktreasure

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** The launcher activity: shows the game screen. */
class MainActivity : FragmentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().add(android.R.id.content, GameFragment()).commit()
    }
  }
}
