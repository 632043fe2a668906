/*
 * The types behind LambdaListener: the completion task, the closable scope and its block, the
 * context call and the failure it raises on a closed scope.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

typealias CompletionTask = Runnable

// A context and the block to run in it, until closed is set.
class ClosableScope(val context: ExecutionContext, val block: suspend () -> Any?) {
    val closed = AtomicBoolean()
}

// Kind 1: runs the scope's block and returns its value.
class ScopeBlock(private val scope: ClosableScope, completion: Any?, kind: Int) {
    suspend operator fun invoke(): Any? = scope.block()
}

// Coroutine calls for the listeners.
object CoroutineSupport {
    suspend fun withContext(context: ExecutionContext, block: ScopeBlock): Any? =
        kotlinx.coroutines.withContext(context) { block() }
}

// Raises the listeners' failures.
object Failures {
    fun fail(message: String): Nothing = error(message)
}
