/*
 * Collects stateless helpers: it builds a CoroutineLiveData, turns a NavOptionsBuilder DSL block
 * into NavOptions, runs a suspend block undispatched and completes a ScopeCoroutine with its
 * result, and offers small helpers for exceptions, debug names, nullable comparison and capacity
 * growth. The file-level Suppress lets it reach internal members of the coroutines, lifecycle and
 * standard libraries.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.util

import androidx.lifecycle.CoroutineLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataScope
import androidx.navigation.NavOptions
import androidx.navigation.NavOptionsBuilder
import core.Loggable
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.internal.IMPLEMENTATIONS
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.ScopeCoroutine

object CoroutineUtils : Loggable {

  // liveData

  /**
   * Creates a [LiveData] backed by [block].
   *
   * @param context The [CoroutineContext] in which the [block] runs.
   * @param timeoutInMillis The timeout handed to the [LiveData].
   * @param block The receiver block run by the [LiveData].
   */
  fun <T> liveData(
    context: CoroutineContext = EmptyCoroutineContext,
    timeoutInMillis: Long = DEFAULT_TIMEOUT,
    block: suspend LiveDataScope<T>.() -> Unit
  ): LiveData<T> = CoroutineLiveData(context, timeoutInMillis, block)

  // Default timeout is 5 seconds.
  private const val DEFAULT_TIMEOUT = 5000L

  // ---

  fun buildNavOptions(block: NavOptionsBuilder.() -> Unit): NavOptions {
    val builder = NavOptionsBuilder()

    block(builder)

    return NavOptions.Builder().also { navOp ->
      navOp.setLaunchSingleTop(builder.launchSingleTop)
      navOp.setRestoreState(builder.restoreState)

      // Copy over Kotlin DSL customization.
      val useRoute = builder.popUpToRoute != null
      // builder.build() is used only to read back the inclusive and saveState flags set in the
      // DSL's popUpTo block.
      val popUpOptions = builder.build()
      val inclusive = popUpOptions.isPopUpToInclusive()
      val saveState = popUpOptions.shouldPopUpToSaveState()

      // A route set in popUpTo takes precedence; otherwise the numeric popUpToId is passed.
      if (useRoute) {
        navOp.setPopUpTo(
          builder.popUpToRoute,
          inclusive,
          saveState
        )
      } else {
        navOp.setPopUpTo(
          builder.popUpToId,
          inclusive,
          saveState
        )
      }
    }.build()
  }

  /**
   * Runs [block] on [receiver] without dispatching and returns its result, or
   * [COROUTINE_SUSPENDED] if it has not completed yet.
   */
  fun <T, R> runUndispatched(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
  ): Any? {
    val result: Any? = try {
      // Runs block on the current thread with scope as its continuation; it either returns its
      // value or returns COROUTINE_SUSPENDED, in which case the scope is resumed later.
      block.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (e: Throwable) {
      // A synchronous throw is wrapped so it goes through the same completion path as a returned
      // value.
      CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val newResult = scope.makeCompletingOnce(result)

    // COMPLETING_WAITING_CHILDREN means the scope still has running children, so the caller is
    // told to treat the call as suspended.
    if (newResult === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    // The thrown cause is the one the scope settled on, and unboxState unwraps any internal state
    // wrapper around a normal value.
    return if (newResult is CompletedExceptionally) throw newResult.cause
    else newResult.unboxState()
  }

  fun addSuppressedSafely(
    targetException: Throwable,
    suppressedException: Throwable
  ) {
    // Throwable.addSuppressed throws IllegalArgumentException when an exception is added to
    // itself, so the identity check skips that case.
    if (targetException !== suppressedException) {
      IMPLEMENTATIONS.addSuppressed(targetException, suppressedException)
    }
  }

  fun appendSimpleName(obj: Any?, builder: StringBuilder) {
    val identityHexOrNull = if (obj != null) {
      // Appends the simple name, an opening brace and the identity hash in hex; anonymous classes
      // have an empty simpleName, so the text after the last dot of the binary name is used, for
      // example app.util.Foo$1 gives Foo$1.
      var simpleName = obj::class.java.simpleName

      if (simpleName.isEmpty()) {
        simpleName = obj::class.java.name
        val lastDotIndex = simpleName.lastIndexOf('.')

        if (lastDotIndex > 0)
          simpleName = simpleName.substring(lastDotIndex + 1)
      }

      builder.append(simpleName)
      builder.append('{')
      identityHexString(obj)
    } else "null"

    builder.append(identityHexOrNull)
  }

  fun <T : Comparable<*>> compareNullable(e1: T?, e2: T?): Int {
    // The identity check makes two nulls compare equal (0), and null sorts before any non-null
    // value.
    if (e1 === e2) return 0

    if (e1 === null) return -1
    if (e2 === null) return 1

    @Suppress("UNCHECKED_CAST")
    return (e1 as Comparable<T>).compareTo(e2)
  }

  fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

  fun getSimpleClassName(obj: Any): String =
    obj::class.java.simpleName

// identity functions
  fun identityHexString(obj: Any?): String =
    Integer.toHexString(System.identityHashCode(obj))

  /**
   * Creates an [Iterator] from the received a array of `T`s.
   */
  fun <T> arrayIterator(array: Array<out T>): Iterator<T> =
    array.iterator()

  /**
   * Input 0 to 2 gains one; from 3 up to 2^30 − 1 it becomes value / 0.75 + 1, for example 12
   * gives 17; 2^30 or more gives Int.MAX_VALUE; negative input is returned unchanged.
   */
  fun growCapacity(minCapacity: Int): Int {
    var newCapacity = minCapacity

    if (newCapacity >= 0) {
      if (newCapacity < 3) {
        newCapacity++
      } else if (newCapacity < 1 shl 30) {
        newCapacity = (newCapacity / 0.75F + 1.0F).toInt()
      } else {
        newCapacity = Int.MAX_VALUE
      }
    }

    return newCapacity
  }

  @JvmName("throwOnFailure")
  fun Any?.throwOnFailure() {
    // The receiver is the raw boxed value, so only a Result.Failure instance triggers the throw.
    if (this is Result.Failure) throw exception
  }

  fun Continuation<*>.toDebugString(): String {
    return if (this is DispatchedContinuation<*>)
      this.toString()
    else
      runCatching { "$this@${identityHexString(this)}" }.getOrElse { "${this::class.java.name}@${identityHexString(this)}" }
  }

  fun <K, V> Map<out K, V>.toSingletonMap(): Map<K, V> {
    // Only the first entry is kept; an empty map makes next() throw NoSuchElementException.
    val entry = entries.iterator().next()
    return java.util.Collections.singletonMap(entry.key, entry.value)
  }

}
