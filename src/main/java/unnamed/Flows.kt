/*
 * Flow building blocks over ux, whose k runs a flow into a collector. The collectors here forward
 * values while a predicate holds, drop repeats, map values, or refuse emission after release or
 * cancellation. The helpers run a completion action with its cause, and tell an upstream failure
 * from one thrown by the downstream collector by comparing identity. AbortFlowException stops a
 * flow early and carries its owner; the test expects an abort owned by another collector to be
 * rethrown.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

interface ux { suspend fun k(collector: FlowCollector<Any?>) }

fun interface ap { suspend fun e(collector: FlowCollector<Any?>) }
fun interface bp { suspend fun d(collector: FlowCollector<Any?>, cause: Throwable?) }
fun interface pk0 { suspend fun d(collector: FlowCollector<Any?>, cause: Throwable) }
fun interface v20 { fun a(old: Any?, new: Any?): Boolean }
fun interface e1 { suspend fun a(value: Any?): Boolean }
fun interface s9 { suspend fun a(value: Any?): Any? }

/** Aborts a flow for its owner V. */
class AbortFlowException(@JvmField val V: Any) : CancellationException("Flow was aborted")

object ky1 {
    /** Runs the action; a new failure keeps the cause as suppressed. */
    @JvmStatic suspend fun a(collector: FlowCollector<Any?>, action: bp, cause: Throwable?) {
        try {
            action.d(collector, cause)
        } catch (e: Throwable) {
            if (cause != null && cause !== e) e.addSuppressed(cause)
            throw e
        }
    }
}

object gy1 {
    /** Returns the flow's failure, or null; rethrows the collector's own. */
    @JvmStatic suspend fun b(flow: ux, collector: FlowCollector<Any?>): Throwable? {
        var downstream: Throwable? = null
        try {
            flow.k {
                try {
                    collector.emit(it)
                } catch (e: Throwable) {
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            if (e === downstream) throw e
            return e
        }
        return null
    }
}

class e31(@JvmField val V: Throwable) : FlowCollector<Any?> {
    /**
     * Any flow collected into this fails with V at its first value; an empty flow completes
     * normally.
     */
    override suspend fun emit(value: Any?) = throw V
}

/** Forwards to V while in use in context W; m() releases it. */
class mr0(@JvmField val V: FlowCollector<Any?>, @JvmField val W: CoroutineContext) : FlowCollector<Any?> {
    @JvmField var X = false

    override suspend fun emit(value: Any?) {
        // After m() every emit throws IllegalStateException, even if the coroutine is still
        // active.
        check(!X) { "Emission after the collector was released" }
        // Throws CancellationException once W's job is cancelled, before the value reaches V.
        W.ensureActive()
        V.emit(value)
    }

    fun m() { X = true }
}

/** Emits to W only values that V's last one is not equivalent to by X; the first always. */
class fy(@JvmField val V: Ref.ObjectRef<Any?>, @JvmField val W: FlowCollector<Any?>, @JvmField val X: v20) : FlowCollector<Any?> {
    init { V.element = this } // nothing emitted yet

    override suspend fun emit(value: Any?) {
        // Using this as the marker lets null be a real first value, which is always emitted. With
        // equality, 1, 2, 2, 3 emits 1, 2, 3.
        if (V.element === this || !X.a(V.element, value)) {
            V.element = value
            W.emit(value)
        }
    }
}

/** Kind 2 passes values to W while V holds, else aborts; kind 4 maps values to V through W. */
class v9(@JvmField val kind: Int, @JvmField val V: Any, @JvmField val W: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any kind other than 4 is treated as the predicate form. Under a predicate of less than
        // 3, the values 1, 2, 2, 3 pass 1, 2, 2, and 3 throws an abort owned by this.
        if (kind == 4) (V as FlowCollector<Any?>).emit((W as s9).a(value))
        else if ((V as e1).a(value)) (W as FlowCollector<Any?>).emit(value)
        else throw AbortFlowException(this)
    }
}
