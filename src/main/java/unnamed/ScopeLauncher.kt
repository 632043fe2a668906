/*
 * The run method casts owner according to kind, so each instance's kind and owner must match.
 * The result is Unit for kind 0 and the value of the context call otherwise.
 */
package unnamed

// kind 0 runs the completion task; kind 1 runs a block in the scope's context unless the scope is closed.
class LambdaListener(private val kind: Int, private val owner: Any?) {

    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                (owner as CompletionTask).run()
                Unit
            }
            else -> {
                val action = owner as ClosableScope
                // The closed flag is read once, before entering the scope's context.
                if (!action.closed.get()) {
                    CoroutineSupport.withContext(action.context, ScopeBlock(action, null, 1))
                } else {
                    Failures.fail("This scope has already been closed.")
                }
            }
        }
    }
}
