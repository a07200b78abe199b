/*
 * Carries method calls and messages between the app and the engine over a byte messenger f8, as
 * JSON text encoded by p72. An av channel decodes each incoming object into an xf0 holding method
 * name and arguments, and hands it to a va0 handler together with an fj that encodes the answer
 * back onto the same reply. av.c builds a listen/cancel event stream on top of that, while x0
 * sends one-off messages and decodes their replies. The rest serve key events and localization,
 * combine dead-key accents, and emit keyboard state as a flow.
 */
package unnamed

import android.view.KeyCharacterMap
import android.view.KeyEvent
import java.nio.ByteBuffer
import java.util.function.Consumer
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** Binary messenger, handed in by the caller. */
interface f8 {
    /**
     * reply may be null when no answer is wanted, as the event sink in av.c sends.
     */
    fun send(channel: String, message: ByteBuffer?, reply: no?)
    fun setMessageHandler(channel: String, handler: d8?)
}

interface jo : f8

fun interface no { fun a(reply: ByteBuffer?) }
fun interface b8 { fun t(o: Any?) }
fun interface d8 { fun x(byteBuffer: ByteBuffer, binaryReply: no) }
fun interface a8 { fun k(message: Any?, reply: b8) }
fun interface va0 { fun p(call: xf0, result: fj) }
fun interface dh { fun c(handled: Boolean) }
interface k30 { fun a(event: KeyEvent, callback: dh) }
/**
 * s starts a stream with the listen arguments and a sink for events; onCancel ends it.
 */
interface kg0 { fun s(o: Any?, events: Consumer<Any?>); fun onCancel() }

/** Message codec: a encodes, b decodes; bad input throws a RuntimeException. */
interface of0 {
    fun a(o: Any?): ByteBuffer?
    fun b(byteBuffer: ByteBuffer?): Any?
}

class p72 : of0 {
    override fun a(o: Any?): ByteBuffer? {
        // Written inside an array, then unwrapped, so that a plain value is quoted as JSON.
        val s = JSONArray().put(JSONObject.wrap(o)).toString()
        // For "hi" the array text is ["hi"], and cutting the brackets leaves "hi" with its quotes;
        // null becomes JSON null, so the text is null. Kotlin's toByteArray uses UTF-8, matching
        // String(bytes) in b.
        return ByteBuffer.wrap(s.substring(1, s.length - 1).toByteArray())
    }

    override fun b(byteBuffer: ByteBuffer?): Any? {
        if (byteBuffer == null) return null
        // Reads all remaining bytes and so moves the buffer's position to its limit; the same
        // buffer decodes only once.
        val bytes = ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) }
        try {
            // JSON null comes back as Kotlin null, and malformed text such as "{" throws
            // IllegalArgumentException wrapping the JSONException.
            return JSONTokener(String(bytes)).nextValue().takeIf { it != JSONObject.NULL }
        } catch (e: JSONException) {
            throw IllegalArgumentException(e)
        }
    }

    companion object {
        @JvmField val a0 = p72()
    }
}

/** Method call: W the method name, X its arguments. */
class xf0(@JvmField val W: String, @JvmField val X: Any?)

/** Answers a method call through W: [result], or [code, message, details]. */
class fj(@JvmField val V: of0, @JvmField val W: no) {
    /**
     * A success is wrapped in a one-element list: d(null) sends [null], which is what a listen
     * call is answered with.
     */
    fun d(o: Any?) = W.a(V.a(listOf(o)))
    /**
     * A null reply means the method is not known here; the caller decodes it as null.
     */
    fun b() = W.a(null)
    /**
     * Errors go out as a three-element list, so a receiver tells them from success by length.
     */
    fun a(code: String, message: String?, details: Any?) = W.a(V.a(listOf(code, message, details)))
}

/** Method channel named W on messenger V; X is its codec, or 0 for the JSON one. */
class av(@JvmField val V: f8, @JvmField val W: String, @JvmField val X: Any) {
    /**
     * Any X that is not an of0, such as 0, falls back to the shared JSON codec.
     */
    private val codec = X as? of0 ?: p72.a0

    fun b(handler: va0) = V.setMessageHandler(W) { message, reply ->
        val call = codec.b(message) as JSONObject
        handler.p(xf0(call.getString("method"), call.opt("args")), fj(codec, reply))
    }

    // "listen" hands the stream handler a sink that sends on this channel, "cancel" ends it.
    fun c(handler: kg0) = b { call, result ->
        when (call.W) {
            "listen" -> { handler.s(call.X, Consumer { V.send(W, codec.a(listOf(it)), null) }); result.d(null) }
            "cancel" -> { handler.onCancel(); result.d(null) }
            else -> result.b()
        }
    }
}

/** Basic message channel: V its name, X its codec, W the messenger. */
class x0(@JvmField val W: f8, @JvmField val V: String, @JvmField val X: of0) {
    /**
     * The reply buffer is decoded before reply.t is called, so a null reply reaches the caller as
     * null.
     */
    fun g(message: Any?, reply: b8) = W.send(V, X.a(message)) { reply.t(X.b(it)) }
}

/** Kind 27 holds in W the key-event channel; kind 24 answers the localization channel for plugin W. */
class zq0(@JvmField val kind: Int, @JvmField val W: Any?) : va0 {
    override fun p(call: xf0, result: fj) {
        // Only this one method is served; any other name gets the null not-implemented reply.
        if (call.W != "Localization.getStringResource") { result.b(); return }
        // Read at call time, so a provider set on the ProxyHandler after this was built is still
        // used; it must be a two-argument function.
        val provider = (W as ProxyHandler).secondary as (String, String?) -> Any?
        val args = call.X as JSONObject
        // "key" is required, while "locale" may be absent and then passes as null; the test
        // answers key "title" with locale "fr" as ["title@fr"].
        result.d(provider(args.getString("key"), args.optString("locale", null)))
    }
}

/** Key-event reply: kind 9 reads "handled" from the reply into the kind 8 in W, which tells the dh in W. */
class rm(@JvmField val kind: Int, @JvmField val W: Any) : b8 {
    override fun t(o: Any?) {
        // A reply that is missing or not a JSON object counts as not handled; kind 8 expects o to
        // be a Boolean and throws on anything else.
        if (kind == 9) (W as b8).t((o as? JSONObject)?.optBoolean("handled") == true)
        else (W as dh).c(o as Boolean)
    }
}

/** Combines a dead key's accent with the next character. */
class wc {
    @JvmField var V = 0

    /**
     * Zero means no character and gives null. A flagged character is masked and stored in V as a
     * pending accent and returned as itself; the next plain character is merged with it through
     * getDeadChar, keeping the plain one if they don't combine, and V is cleared. For example, a
     * flagged acute accent followed by e gives the accent, then é.
     */
    fun a(unicodeChar: Int): Char? {
        if (unicodeChar == 0) return null
        var c = unicodeChar
        if (c and KeyCharacterMap.COMBINING_ACCENT != 0) {
            c = c and KeyCharacterMap.COMBINING_ACCENT_MASK
            // Two accents in a row are merged; if they don't combine, getDeadChar gives 0, which
            // leaves no accent pending.
            V = if (V != 0) KeyCharacterMap.getDeadChar(V, c) else c
        } else if (V != 0) {
            val combined = KeyCharacterMap.getDeadChar(V, c)
            if (combined > 0) c = combined
            V = 0
        }
        return c.toChar()
    }
}

/** Keyboard state: W the keyboard manager (i4), if any; as a flow it emits W. */
class v00(@JvmField val W: Any?) : ux {
    /**
     * Emits W once and completes, so collectors see exactly one value, even when it is null.
     */
    override suspend fun k(collector: FlowCollector<Any?>) = collector.emit(W)
}

class i4(@JvmField val W: Array<ua0>)

/**
 * W is the map the keyboard state answer carries, such as {"65":97} in the test.
 */
class ua0(@JvmField val W: Map<String, Any>)
