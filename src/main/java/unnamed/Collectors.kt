/*
 * The types behind ForwardingCollector: its collector and context types, the flag of the forwarding
 * kind, and the undispatched emit of kind 2.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

typealias ValueCollector<T> = FlowCollector<T>

typealias ExecutionContext = CoroutineContext

// A flag that starts false.
class BooleanFlag {
    var value: Boolean = false
}

// Kind 8: emits the value to downstream.
class EmitBlock(private val downstream: ValueCollector<*>, completion: Any?, kind: Int) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(value: Any?) = (downstream as ValueCollector<Any?>).emit(value)
}

// What a context switch takes from a context.
object ThreadContextSupport {
    // The context without its dispatcher, so that switching to it dispatches nothing.
    fun threadContextElements(context: ExecutionContext): ExecutionContext = context.minusKey(ContinuationInterceptor)
}

// Context switches that stay on the caller's thread.
object UndispatchedSupport {
    suspend fun withContextUndispatched(context: ExecutionContext, value: Any?, elements: Any?, block: EmitBlock): Any? =
        withContext(elements as ExecutionContext) { block(value) }
}
