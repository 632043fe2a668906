/*
 * The in-memory preference store behind PreferenceWriter and ListLoader: one data store a
 * context, its snapshots and keys, and the blocks that edit a snapshot.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

typealias PreferenceSnapshot = Map<PreferenceKey, Any?>

// A key of a snapshot, equal to any key of the same name.
data class PreferenceKey(val name: String)

// The preferences of one context; defaultValue stands in where a snapshot lacks a key.
class PreferenceStore(val context: Any, val defaultValue: Any? = null) {
    // The given keys that the current snapshot holds, with their values.
    fun readValues(items: List<String>): Map<String, Any?> {
        val snapshot = PreferenceStores.dataStore(context).data.value
        return items.filter { PreferenceKey(it) in snapshot }.associateWith { snapshot[PreferenceKey(it)] }
    }
}

// The current snapshot of one context, replaced whole by each update.
class PreferenceDataStore {
    val data = MutableStateFlow<PreferenceSnapshot>(emptyMap())

    suspend fun update(block: EditBlock) = data.update { block(it) }
}

// The data stores, one a context, kept for the life of the process.
object PreferenceStores {
    private val stores = ConcurrentHashMap<Any, PreferenceDataStore>()

    fun dataStore(context: Any): PreferenceDataStore = stores.computeIfAbsent(context) { PreferenceDataStore() }

    fun valueOrDefault(value: Any?, default: Any?): Any? = value ?: default
}

// Kind 1: applies block to a mutable copy of the snapshot and returns the copy.
class EditBlock(private val block: (Any?) -> Any?, completion: Any?, kind: Int) {
    operator fun invoke(snapshot: PreferenceSnapshot): PreferenceSnapshot = snapshot.toMutableMap().also { block(it) }
}

// Puts value under key in the map it is applied to.
class KeyValueWrite(private val key: PreferenceKey, private val value: Any?, completion: Any?) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(map: Any?): Any? = (map as MutableMap<PreferenceKey, Any?>).put(key, value)
}

// Kind 2 removes the keys named in target from the map it is applied to; any other kind calls target with the value.
class SuspendBlock(private val target: Any?, completion: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? = when (kind) {
        2 -> (target as List<String>).forEach { (value as MutableMap<PreferenceKey, Any?>).remove(PreferenceKey(it)) }
        else -> (target as (Any?) -> Any?).invoke(value)
    }
}

// Collection helpers for the loaders.
object CollectionSupport {
    fun toList(collection: Collection<*>): List<Any?> = collection.toList()
}
