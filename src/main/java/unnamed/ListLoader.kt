/*
 * Each instance performs the one operation its kind fixes at construction. Any kind other than 0
 * or 1 falls to key listing.
 */
package unnamed

// kind 0 updates the data store for the items, 1 reads their values, 2 returns the keys of the values read.
class ListLoader(private val request: PreferenceStore, private val items: List<String>, private val kind: Int) {
    suspend fun execute(): Any? = when (kind) {
        0 -> PreferenceStores.dataStore(request.context).update(EditBlock(SuspendBlock(items, null, 2), null, 1))
        1 -> request.readValues(items)
        else -> CollectionSupport.toList(request.readValues(items).keys)
    }
}
