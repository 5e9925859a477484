@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.util

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.resources.MaterialAttributes
import com.google.firebase.components.Component
import com.google.firebase.platforminfo.LibraryVersionComponent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.handleCoroutineExceptionImpl

object MiscUtils {

  /**
   * Result takes the sign of a positive b, e.g. (-7, 3) gives 2 where % gives -1; b of 0 throws
   * ArithmeticException.
   */
  fun floorMod(a: Int, b: Int): Int {
    val mod = a % b
    return if (mod >= 0) mod else mod + b
  }

  /**
   * amount is not clamped: 0 gives start, 1 gives end, (0, 10, 0.25) gives 2.5, values outside
   * 0..1 extrapolate.
   */
  fun lerp(start: Float, end: Float, amount: Float): Float =
    (1.0f - amount) * start + amount * end

  fun getColumnIndexCompat(cursor: Cursor, name: String): Int {
    val index = cursor.getColumnIndex(name)

    // Retries with the name in backticks; getColumnIndexOrThrow throws IllegalArgumentException if
    // that is also absent.
    return if (index >= 0) index else cursor.getColumnIndexOrThrow("`$name`")
  }

  fun resolveThemeValue(context: Context, attributeResId: Int, fallbackColor: Int): Int =
    MaterialAttributes.resolve(context, attributeResId)?.data ?: fallbackColor

  /**
   * Converts a byte array into a hexadecimal string.
   */
  fun bytesToHex(bytes: ByteArray): String {
    val result = StringBuilder(bytes.size * 2)
    for (byte in bytes) {
      // Masking maps negative bytes to 0..255, so -1 becomes "ff" rather than a signed value.
      val intVal = byte.toInt() and 0xFF
      result.append("0123456789abcdef"[intVal shr 4]) // Extract top 4 bits
      result.append("0123456789abcdef"[intVal and 0x0F]) // Extract bottom 4 bits
    }
    return result.toString()
  }

  fun distance(startX: Float, startY: Float, endX: Float, endY: Float): Float =
    Math.hypot((endX - startX).toDouble(), (endY - startY).toDouble()).toFloat()

  /**
   * Parses a hexadecimal string into a byte array.
   *
   * @param hex The hexadecimal string to parse.
   * @return The byte array representation of the hexadecimal string.
   * @throws IllegalArgumentException If the input string has an odd length
   *                                  or contains non-hexadecimal characters.
   */
  fun hexToBytes(hex: String): ByteArray {
    // An empty string yields an empty array.
    require(hex.length % 2 == 0) { "Expected a string of even length" }

    return ByteArray(hex.length / 2) { i ->
      val high = Character.digit(hex[i * 2], 16)
      val low = Character.digit(hex[i * 2 + 1], 16)
      // Character.digit returns -1 for any character that is not a hex digit.
      require(high != -1 && low != -1) { "input is not hexadecimal" }
      ((high shl 4) + low).toByte()
    }
  }

  /**
   * Clamps a [Int] value between the given minimum and maximum values.
   *
   * @param value The value to be clamped.
   * @param minValue The minimum value.
   * @param maxValue The maximum value.
   */
  fun clamp(value: Int, minValue: Int, maxValue: Int): Int =
    if (value < minValue) minValue else if (value > maxValue) maxValue else value

  /**
   * Converts milliseconds into nanoseconds.
   *
   * @param milliseconds The time duration in milliseconds to be converted.
   * @return The equivalent time duration in nanoseconds.
   */
  fun toNanos(milliseconds: Long): Long = milliseconds * 1_000_000L

  fun encodeLong(eventTime: Long): Long {
    // Low bit 0 marks the untagged form, e.g. 5 gives 10; the top bit is lost.
    return eventTime shl 1
  }

  fun encodeTaggedLong(eventTime: Long): Long {
    // Low bit 1 marks the tagged form, e.g. 5 gives 11.
    return (eventTime shl 1) + 1
  }

  fun resolveThemeColor(view: View, resId: Int): Int {
    val context = view.context
    // Throws when the attribute does not resolve in the view's theme.
    return MaterialAttributes.resolveOrThrow(context, resId, view.javaClass.canonicalName)
  }

  fun blendColorAlpha(backgroundColor: Int, color: Int, alpha: Float): Int {
    // alpha scales the color's own alpha, e.g. 255 * 0.5 rounds to 128, before compositing over
    // the background.
    val overlayColor = ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha))
    return ColorUtils.compositeColors(overlayColor, backgroundColor)
  }

  fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
    try {
      // A handler in the context consumes the exception and the default handling is skipped.
      context[CoroutineExceptionHandler]?.also {
        it.handleException(context, exception)
        return
      }
    } catch (newException: Throwable) {

      // Report exception that is thrown when you are trying to handle an exception and something goes wrong.
        val finalException = if (exception !== newException) {
        // A failing handler is reported in a wrapper with the original attached as suppressed.
        RuntimeException("Exception while trying to handle coroutine exception", newException).apply {
          CoroutineUtils.addSuppressedSafely(this, exception)
        }
      } else {
        // If the handler rethrew the same object, it is reported unchanged.
        exception
      }

      handleCoroutineExceptionImpl(context, finalException)

      return
    }

    // With no handler in the context, the default handling receives it.
    handleCoroutineExceptionImpl(context, exception)
  }

  /**
   * Attempts to find the [NavController] of the fragment.
   *
   * Will attempt to fall back to checking the fragment's view for a NavController if none is directly found.
   *
   * This method throws [IllegalStateException] when no NavController is found.
   */
  fun findNavController(fragment: Fragment): NavController {
    // searches up the tree of fragments.
    var currentFragment: Fragment? = fragment

    while (currentFragment != null) {
      // Checked in order: the fragment itself, the primary navigation fragment of its manager,
      // then each parent.
      if (currentFragment is NavHostFragment) {
        return currentFragment.navController
      }

      val parentFragment = currentFragment.parentFragmentManager.primaryNavigationFragment

      if (parentFragment is NavHostFragment) {
        return parentFragment.navController
      }

      // move up to the parent fragment.
      currentFragment = currentFragment.parentFragment
    }

    // check fragment's view hierarchy.
    val rootView: View? = fragment.view

    if (rootView != null) {
      // Throws IllegalStateException if no NavController is set on this view or its ancestors.
      return Navigation.findNavController(rootView)
    }

    // Without a view, check the fragment being a dialog.
    var dialogDecorView: View? = null
    val dialogFragment = fragment as? DialogFragment

    if (dialogFragment != null) {
      // A dialog fragment may lack a view, so its window's decor view is searched instead.
      dialogDecorView = dialogFragment.dialog?.window?.decorView
    }

    if (dialogDecorView != null) {
      return Navigation.findNavController(dialogDecorView)
    }

    throw IllegalStateException("Fragment $fragment does not have a NavController set")
  }

  fun createLibraryVersionComponent(libraryName: String, version: String): Component<*> {
    // Wraps the two strings as a LibraryVersion and contributes it to the set of that type.
    return LibraryVersionComponent.create(libraryName, version)
  }
}
