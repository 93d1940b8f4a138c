@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs the block on the calling thread and passes a thrown exception or a direct return value to
 * the completion.
 */
fun <R> startCoroutine(
  block: Function2<Any?, Continuation<R>, Any?>,
  receiver: Any?,
  completion: Continuation<R>) {
  val probeCompletion = probeCoroutineCreated(completion)

  // runs the block right here with the completion's thread context installed
  val result = try {
    val coroutineContext = completion.context
    // The completion's thread context is installed only while the block runs and is restored
    // before the completion is resumed.
    val oldValue = updateThreadContext(coroutineContext, null)
    try {
      block(receiver, probeCompletion)
    } finally {
      restoreThreadContext(coroutineContext, oldValue)
    }
  } catch (exception: Throwable) {
    // A throw from the block completes the coroutine with that failure.
    probeCompletion.resumeWithException(exception)
    return
  }

  // On suspension, the block resumes the completion itself later.
  if (result !== COROUTINE_SUSPENDED) {
    probeCompletion.resume(result as R)
  }
}

// Runs the block directly with the scope coroutine as its continuation and completes the scope
// with the result, unless the block suspended
internal fun <R, T> executeInScope(
  c: ScopeCoroutine<T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result = try {
    (block as Function2<R, Continuation<T>, Any?>)(receiver, c)
  } catch (e: Throwable) {
    CompletedExceptionally(e)
  }
  if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
  val state = c.makeCompletingOnce(result)
  return when (state) {
    // COMPLETING_WAITING_CHILDREN means the scope is still waiting for children, so its result
    // comes later and the caller is told it suspended.
    COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
    is CompletedExceptionally -> throw state.cause
    else -> state.unboxState()
  }
}
