/*
 * Moves surface outputs and results onto executors as small Runnables. ms tries its executor and
 * runs a fallback action when the executor refuses the task. Each runnable does one step: register
 * an output with a processor, close it, pass an event on, or report a value or failure status to
 * an ok0 callback. The two helper objects turn target bits and failures into log text.
 */
package unnamed

import android.util.Log
import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

interface zu {
    fun d(o: Any?)
    fun u(e: Throwable)
}

/** Surface processor: g released, W its outputs, V its executor. */
class ms(@JvmField val V: Executor) {
    /**
     * Set once the processor is released; the test expects outputs to be closed instead of added
     * from then on.
     */
    @JvmField val g = AtomicBoolean()
    @JvmField val W = ArrayList<Closeable>()

    /**
     * Only RejectedExecutionException leads to onFailure; any other exception from execute
     * propagates, and failures inside task happen later on the executor.
     */
    fun b(task: Runnable, onFailure: Runnable) {
        try {
            V.execute(task)
        } catch (e: RejectedExecutionException) {
            onFailure.run()
        }
    }
}

class x6(@JvmField val V: ms)

/** Kind 1 sends map W to the event sink of handler V, if any; kind 16 registers output W with processor V. */
class x2(@JvmField val kind: Int, @JvmField val V: Any, @JvmField val W: Any) : Runnable {
    override fun run() {
        // With kind 1 a null primary drops the event without error; every kind other than 1 is
        // treated as a registration.
        if (kind == 1) ((V as ProxyHandler).primary as Consumer<Any?>?)?.accept(W)
        else (V as ms).W.add(W as Closeable)
    }
}

class e5(@JvmField val kind: Int, @JvmField val V: Closeable) : Runnable {
    /**
     * Closes V when run, whatever kind is.
     */
    override fun run() = V.close()
}

class z01(@JvmField val f: Int)

object d42 {
    /**
     * Bit i selects name i: 5 has bits 0 and 2 and gives "PREVIEW|IMAGE_CAPTURE". Bits above 2 are
     * ignored, and 0 gives an empty string.
     */
    @JvmStatic fun a(target: Int) = listOf("PREVIEW", "VIDEO_CAPTURE", "IMAGE_CAPTURE")
        .filterIndexed { i, _ -> target and (1 shl i) != 0 }.joinToString("|")
}

object h12 {
    @JvmStatic fun a(tag: String, message: String) = Log.d(tag, message)
    @JvmStatic fun l(tag: String, message: String, e: Throwable) = Log.e(tag, message, e)
}

class d10(@JvmField val a: Any?, @JvmField val b: Int)

/** Result callback, handed in by the caller: a on success, b on failure; also a flow upstream. */
interface ok0 : ux {
    fun a(value: Any?)
    fun b(status: Int)
}

class y1(@JvmField val V: ok0, @JvmField val W: Int) : Runnable {
    /**
     * Reports status W as a failure when run.
     */
    override fun run() = V.b(W)
}

class m30(@JvmField val kind: Int, @JvmField val V: ok0, @JvmField val W: Any?) : Runnable {
    /**
     * Delivers W as the success value when run.
     */
    override fun run() = V.a(W)
}
