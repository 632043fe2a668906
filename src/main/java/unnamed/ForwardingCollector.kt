/*
 * Routes each value by kind. Kind 0 holds values back until the predicate first returns false,
 * then forwards that value and all later ones. Kind 1 turns each preference snapshot into a
 * Double, and kind 2 emits through an undispatched context switch. The private constructor's four
 * untyped slots mean different things per kind, so each public constructor must place its objects
 * in the slots that emit casts them from.
 */
package unnamed

// Collector whose behaviour depends on [kind]:
// 0 starts forwarding from the first value the predicate rejects, 1 maps a preference snapshot to a Double,
// 2 emits in a fixed context without dispatching.
class ForwardingCollector<T> private constructor(
    val kind: Int,
    val source: Any?,
    val sink: Any?,
    val helper: Any?,
) : ValueCollector<T> {

    // kind=2: emits through the downstream collector in the given context
    constructor(downstream: ValueCollector<*>, context: ExecutionContext) : this(
        2,
        context,
        ThreadContextSupport.threadContextElements(context),
        EmitBlock(downstream, null, 8),
    )

    // kind=0: drops values while the predicate holds
    constructor(flag: BooleanFlag, downstream: ValueCollector<*>, predicate: SuspendBlock) : this(0, flag, downstream, predicate)

    // kind=1: reads the key from each snapshot, falling back to the store's default
    constructor(downstream: ValueCollector<Double>, key: PreferenceKey, store: PreferenceStore) : this(1, key, downstream, store)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        when (kind) {
            0 -> {
                val flag = source as BooleanFlag
                val target = sink as ValueCollector<T>
                // Once the flag is true, values go straight to the target without consulting the
                // predicate.
                if (flag.value) {
                    target.emit(value)
                } else {
                    val predicate = helper as SuspendBlock
                    // With predicate x < 3 and values 1, 2, 5, 1, only 5 and the last 1 reach the
                    // target.
                    val matches = predicate(value) as Boolean
                    if (!matches) {
                        flag.value = true
                        target.emit(value)
                    }
                }
            }
            1 -> {
                val snapshot = value as PreferenceSnapshot
                val key = source as PreferenceKey
                val store = helper as PreferenceStore
                // A missing key yields the store's default, and the cast requires that result to
                // be a Double.
                val result = PreferenceStores.valueOrDefault(snapshot[key], store.defaultValue) as Double
                val target = sink as ValueCollector<Double>
                target.emit(result)
            }
            else -> {
                val context = source as ExecutionContext
                val block = helper as EmitBlock
                UndispatchedSupport.withContextUndispatched(context, value, sink, block)
            }
        }
    }
}
