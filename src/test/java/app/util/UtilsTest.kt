/*
 * Robolectric tests that pin down the behaviour of the MiscUtils and CoroutineUtils helpers, from
 * arithmetic, hex, theme lookups and cursor columns to coroutine exception routing, navigation
 * options, liveData, undispatched starts, debug naming, results and comparisons. The file-level
 * suppression lets the tests reach members that Kotlin visibility would otherwise hide. launch and
 * settle come from GameTest, so the tests that need an activity get the real launcher activity
 * with its looper drained.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.database.MatrixCursor
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.util.CoroutineUtils.throwOnFailure
import app.util.CoroutineUtils.toDebugString
import app.util.CoroutineUtils.toSingletonMap
import com.bottonshark.sharktreasure.launch
import com.bottonshark.sharktreasure.settle
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
  @Test
  fun numbers(): Unit = with(MiscUtils) {
    // floorMod takes the sign of the divisor: -7 = 3 × -3 + 2 gives 2, where % would give -1.
    assertEquals(listOf(2, 1), listOf(floorMod(-7, 3), floorMod(7, 3)))
    assertEquals(2.5f, lerp(0f, 10f, 0.25f))
    assertEquals(listOf(0, 2, 3), listOf(clamp(-1, 0, 3), clamp(2, 0, 3), clamp(9, 0, 3)))
    // A 3-4-5 triangle: dx 3 and dy 4 give a distance of 5.
    assertEquals(5f, distance(1f, 1f, 4f, 5f))
    // 3 becomes 3 × 1,000,000, so the argument is read as milliseconds.
    assertEquals(3_000_000L, toNanos(3))
    // encodeLong(5) gives 10, twice the value, and encodeTaggedLong(5) gives one more, 11.
    assertEquals(listOf(10L, 11L), listOf(encodeLong(5), encodeTaggedLong(5)))
    // Negative input stays as it is, 2 grows to 3 and 12 to 17, and the largest input is capped at
    // Int.MAX_VALUE.
    assertEquals(listOf(-1, 3, 17, Int.MAX_VALUE), listOf(-1, 2, 12, 1 shl 30).map(CoroutineUtils::growCapacity))
  }

  @Test
  fun hex(): Unit = with(MiscUtils) {
    val bytes = byteArrayOf(0, -1, 0x1f)
    // Lowercase with two digits per byte, so 0 is 00 and -1 is ff.
    assertEquals("00ff1f", bytesToHex(bytes))
    assertTrue(bytes.contentEquals(hexToBytes("00FF1f")))
    // An odd length and a non-hex digit both throw, while mixed case parses, as 00FF1f shows.
    assertThrows(IllegalArgumentException::class.java) { hexToBytes("abc") }
    assertThrows(IllegalArgumentException::class.java) { hexToBytes("0g") }
  }

  @Test
  fun themeColours() {
    val activity = launch()
    val primary = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.colorPrimary, it, true) }.data
    val unset = android.R.attr.label
    assertEquals(primary, MiscUtils.resolveThemeValue(activity, android.R.attr.colorPrimary, 7))
    // label is an attribute the theme leaves unset, so the default passed in, 7, comes back.
    assertEquals(7, MiscUtils.resolveThemeValue(activity, unset, 7))
    val view = View(activity)
    assertEquals(primary, MiscUtils.resolveThemeColor(view, android.R.attr.colorPrimary))
    // resolveThemeColor has no default, so an unset attribute throws instead.
    assertThrows(IllegalArgumentException::class.java) { MiscUtils.resolveThemeColor(view, unset) }
    // White over black at 0.5 is 255 × 0.5 = 127.5 per channel, which ends up as 127, so the
    // fraction is not rounded up.
    assertEquals(Color.rgb(127, 127, 127), MiscUtils.blendColorAlpha(Color.WHITE, Color.BLACK, 0.5f))
  }

  @Test
  fun cursorColumns() {
    val cursor = MatrixCursor(arrayOf("plain", "`quoted`"))
    assertEquals(0, MiscUtils.getColumnIndexCompat(cursor, "plain"))
    // A column stored with backticks is found by its bare name; a name that matches in neither
    // form throws.
    assertEquals(1, MiscUtils.getColumnIndexCompat(cursor, "quoted"))
    assertThrows(IllegalArgumentException::class.java) { MiscUtils.getColumnIndexCompat(cursor, "missing") }
  }

  @Test
  fun coroutineExceptions() {
    val original = IOException("original")
    var handled: Throwable? = null
    // With a working handler, the very same exception object reaches it.
    MiscUtils.handleCoroutineException(CoroutineExceptionHandler { _, e -> handled = e }, original)
    assertSame(original, handled)

    val thread = Thread.currentThread()
    val previous = thread.uncaughtExceptionHandler
    thread.setUncaughtExceptionHandler { _, e -> handled = e }
    // When the handler itself throws, the thread's uncaught handler gets an exception caused by
    // that failure and carrying the original as suppressed; finally restores the previous handler
    // so later tests are unaffected.
    try {
      MiscUtils.handleCoroutineException(CoroutineExceptionHandler { _, _ -> error("handler failed") }, original)
    } finally {
      thread.uncaughtExceptionHandler = previous
    }
    val reported = handled!!
    assertEquals("handler failed", reported.cause!!.message)
    assertTrue(original in reported.suppressed)
  }

  @Test
  fun navigation() {
    val activity = launch()
    val host = NavHostFragment()
    activity.supportFragmentManager.beginTransaction().add(host, "nav").commitNow()
    val inside = Fragment()
    host.childFragmentManager.beginTransaction().add(inside, "inside").commitNow()
    // A fragment nested in a NavHostFragment gets that host's controller.
    assertSame(host.navController, MiscUtils.findNavController(inside))
    val outside = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
    // The GameFragment that MainActivity put in android.R.id.content sits under no nav host, so
    // the lookup throws.
    assertThrows(IllegalStateException::class.java) { MiscUtils.findNavController(outside) }

    val byRoute = CoroutineUtils.buildNavOptions { launchSingleTop = true; restoreState = true; popUpTo("home") { saveState = true; inclusive = true } }
    assertTrue(byRoute.shouldLaunchSingleTop() && byRoute.shouldPopUpToSaveState())
    assertTrue(byRoute.isPopUpToInclusive() && byRoute.shouldRestoreState())
    assertEquals("home", byRoute.popUpToRoute)
    val byId = CoroutineUtils.buildNavOptions { popUpTo(42) {} }
    assertEquals(42, byId.popUpToId)
    // A builder that only sets popUpTo leaves single-top, save-state and inclusive at false.
    assertFalse(byId.shouldLaunchSingleTop() || byId.shouldPopUpToSaveState() || byId.isPopUpToInclusive())
  }

  @Test
  fun coroutines() {
    var started = false
    val data = CoroutineUtils.liveData<Int> { started = true; emit(1); emit(2) }
    settle()
    // The liveData block does not run until the data is observed; after that, both emits arrive in
    // order.
    assertFalse(started)
    val seen = mutableListOf<Int>()
    data.observeForever { seen += it }
    settle()
    assertEquals(listOf(1, 2), seen)

    // A ScopeCoroutine with a do-nothing completion is enough as the receiver for runUndispatched.
    fun scope() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Int>(EmptyCoroutineContext) {})
    // runUndispatched returns the block's value when the block finishes at once, returns
    // COROUTINE_SUSPENDED when it suspends, and throws what the block throws.
    assertEquals(5, CoroutineUtils.runUndispatched(scope(), Unit) { 5 })
    assertSame(COROUTINE_SUSPENDED,
      CoroutineUtils.runUndispatched(scope(), Unit) { suspendCoroutineUninterceptedOrReturn<Int> { COROUTINE_SUSPENDED } })
    assertThrows(IOException::class.java) { CoroutineUtils.runUndispatched(scope(), Unit) { throw IOException() } }
  }

  @Test
  fun naming(): Unit = with(CoroutineUtils) {
    val text = "x"
    // identityHexString is the identity hash code in hex, unaffected by any hashCode override.
    assertEquals(Integer.toHexString(System.identityHashCode(text)), identityHexString(text))
    // appendSimpleName writes the simple name, a brace and the identity hex; an anonymous object
    // uses the tail of its binary name, and null writes just null.
    assertEquals("String{" + identityHexString(text), StringBuilder().also { appendSimpleName(text, it) }.toString())
    val anonymous = object {}
    assertEquals(anonymous.javaClass.name.substringAfterLast('.') + "{" + identityHexString(anonymous),
      StringBuilder().also { appendSimpleName(anonymous, it) }.toString())
    assertEquals("null", StringBuilder().also { appendSimpleName(null, it) }.toString())
    assertEquals("String", getSimpleClassName(text))
    val continuation = object : Continuation<Unit> {
      override val context = EmptyCoroutineContext
      override fun resumeWith(result: Result<Unit>) {}
      override fun toString() = "step"
    }
    // A continuation's debug string is its toString, then @, then its identity hex.
    assertEquals("step@" + identityHexString(continuation), continuation.toDebugString())
  }

  @Test
  fun results() {
    val failure = IOException()
    // throwOnFailure rethrows the exact exception wrapped by createFailure and lets a plain value
    // pass.
    assertSame(failure, assertThrows(IOException::class.java) { CoroutineUtils.createFailure(failure).throwOnFailure() })
    with(CoroutineUtils) { 42.throwOnFailure() }
  }

  @Test
  fun comparingAndCollections(): Unit = with(CoroutineUtils) {
    // null sorts first: two nulls give 0, null against 1 gives -1, 1 against null gives 1, and
    // values otherwise keep their natural order.
    assertEquals(listOf(0, -1, 1, -1), listOf(compareNullable<Int>(null, null), compareNullable(null, 1),
      compareNullable(1, null), compareNullable(1, 2)))
    assertEquals(listOf("a", "b"), arrayIterator(arrayOf("a", "b")).asSequence().toList())
    // Only the first entry in iteration order is kept; an empty map throws NoSuchElementException.
    assertEquals(mapOf(1 to "a"), linkedMapOf(1 to "a", 2 to "b").toSingletonMap())
    assertThrows(NoSuchElementException::class.java) { emptyMap<Int, String>().toSingletonMap() }
  }

  @Test
  fun firebaseComponent() {
    val component = MiscUtils.createLibraryVersionComponent("library", "1.2")
    assertTrue(component.providedInterfaces.single().toString().endsWith("LibraryVersion"))
    // The factory accepts a null container and renders the name and version.
    assertEquals("LibraryVersion{libraryName=library, version=1.2}", component.factory.create(null).toString())
  }
}
