/*
 * Wraps a timeout write under a key made from path in an edit block, then updates the data store
 * of the request's context with it.
 */
package unnamed

class PreferenceWriter(private val path: String, private val request: PreferenceStore, private val timeout: Long) {
    suspend fun write() {
        val key = PreferenceKey(path)
        val store = PreferenceStores.dataStore(request.context)
        val write = KeyValueWrite(key, timeout, null)
        store.update(EditBlock(write, null, 1))
    }
}
