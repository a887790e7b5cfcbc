package com.evdarix

import android.os.Looper

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.mlks.core.KSApplication

import io.realm.Realm

import java.util.concurrent.CountDownLatch

import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.server.PublisherServer

/**
 * Base of the tests: one stand-in publisher server per test class, the app's KCContext pointed at
 * it and an empty realm store before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TestSupport {

    val app: KSApplication get() = RuntimeEnvironment.getApplication() as KSApplication

    val kcContext: KCContext get() = app.kcContext

    @Before
    fun pointAppAtServer() {
        Realm.getDefaultInstance().deleteAll()
        kcContext.settings.apiUrl = server.url
    }

    /**
     * The store outlives the test's application: emptied again, once the operations a screen left
     * queued (and those they queue in turn) have run, so the next application starts on an empty one.
     */
    @After
    fun emptyStore() {
        repeat(3) { drainWorkers() }
        Realm.getDefaultInstance().deleteAll()
    }

    /** Waits until each worker has run what was queued on it so far. */
    fun drainWorkers() = KCBaseOperation.Worker.values().forEach { run(Drain(kcContext, it)) }

    /**
     * Ends once its worker reaches it and [gate] is open: what was queued before it has run, and
     * what is queued after it waits for the gate.
     */
    class Drain(ctx: KCContext, worker: KCBaseOperation.Worker, private val gate: CountDownLatch = CountDownLatch(0)) :
        KCBaseOperation<Drain, Unit>(ctx, worker) {
        override fun execute() = gate.await().let { triggerSuccess(Unit) }
        override fun finish() {}
    }

    /**
     * Runs the main looper until the condition holds; background operations run on real threads.
     */
    fun awaitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Not done within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /**
     * Enqueues the operation and waits until it has ended, then once more for what it posted.
     */
    fun <O : KCBaseOperation<*, *>> run(operation: O): O {
        kcContext.enqueueOperation(operation)
        awaitUntil { operation.result != null || operation.resultError != null }
        shadowOf(Looper.getMainLooper()).idle()
        return operation
    }

    companion object {
        lateinit var server: PublisherServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = PublisherServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }
}
