/*
 * One test a job: the store through PreferenceWriter and ListLoader, ForwardingCollector
 * collecting kotlinx flows, and LambdaListener.
 */
package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

class LibraryTest {
    @Test
    fun writesReadsListsAndRemovesKeysPerContext() = runBlocking {
        val store = PreferenceStore("test context")
        PreferenceWriter("retry", store, 10L).write()
        // The second write to the same key replaces the first, so the loaders below expect 30 for
        // "retry".
        PreferenceWriter("retry", store, 30L).write()
        PreferenceWriter("poll", store, 1500L).write()
        // "absent" is never written, so it must be left out of every result.
        val keys = listOf("retry", "poll", "absent")
        assertEquals(mapOf<String, Any?>("retry" to 30L, "poll" to 1500L), ListLoader(store, keys, 1).execute())
        assertEquals(listOf<Any?>("retry", "poll"), ListLoader(store, keys, 2).execute())
        // Kind 0 removes the listed keys, and listing "absent", which the store lacks, must not
        // fail.
        ListLoader(store, listOf("retry", "absent"), 0).execute()
        assertEquals(mapOf<String, Any?>("poll" to 1500L), ListLoader(store, keys, 1).execute())
        // Each context has its own data store, so a store of another context sees none of these
        // writes.
        assertEquals(emptyMap<String, Any?>(), ListLoader(PreferenceStore("other context"), keys, 1).execute())
    }

    @Test
    fun forwardsFromTheFirstRejectedValue() = runBlocking {
        val got = mutableListOf<Int>()
        val predicate = SuspendBlock({ x: Any? -> (x as Int) < 3 }, null, 0)
        // With predicate x < 3, the values 1 and 2 are dropped; 5 sets the flag, so the later 1
        // and 7 pass without the predicate.
        flowOf(1, 2, 5, 1, 7).collect(ForwardingCollector<Int>(BooleanFlag(), FlowCollector<Int> { got += it }, predicate))
        assertEquals(listOf(5, 1, 7), got)
    }

    @Test
    fun mapsSnapshotsToTheStoredDoubleOrTheDefault() = runBlocking {
        val got = mutableListOf<Double>()
        val key = PreferenceKey("rate")
        val collector = ForwardingCollector<PreferenceSnapshot>(FlowCollector { got += it }, key, PreferenceStore("rates", 0.25))
        // The empty snapshot lacks the key, so the store's default 0.25 is emitted instead of a
        // stored value.
        flowOf(mapOf(key to 0.5), emptyMap()).collect(collector)
        assertEquals(listOf(0.5, 0.25), got)
    }

    @Test
    fun emitsInTheContextOnTheCallersThread() = runBlocking {
        val got = mutableListOf<Pair<String?, Thread>>()
        val downstream = FlowCollector<Int> { got += currentCoroutineContext()[CoroutineName]?.name to Thread.currentThread() }
        // ThreadContextSupport strips the dispatcher from the context, so Dispatchers.IO is
        // dropped and the emit runs on the runBlocking thread, still named "emit".
        flowOf(1).collect(ForwardingCollector<Int>(downstream, Dispatchers.IO + CoroutineName("emit")))
        assertEquals(listOf<Pair<String?, Thread>>("emit" to Thread.currentThread()), got)
    }

    @Test
    fun runsTheTaskOnEachCall() = runBlocking {
        var runs = 0
        val listener = LambdaListener(0, Runnable { runs++ })
        assertEquals(Unit, listener.run())
        listener.run()
        // Each call to run runs the task again, so two calls give two runs.
        assertEquals(2, runs)
    }

    @Test
    fun runsTheBlockInTheScopesContextUntilClosed() = runBlocking {
        var runs = 0
        // The block counts its runs and returns the coroutine name it sees, which shows that it
        // ran inside the scope's context.
        val scope = ClosableScope(CoroutineName("job")) { runs++; currentCoroutineContext()[CoroutineName]?.name }
        assertEquals("job", LambdaListener(1, scope).run())
        scope.closed.set(true)
        val error = assertFailsWith<IllegalStateException> { LambdaListener(1, scope).run() }
        assertEquals("This scope has already been closed.", error.message)
        // The count stays at 1, so the closed scope failed without running its block.
        assertEquals(1, runs)
    }
}
