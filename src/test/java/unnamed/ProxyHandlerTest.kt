/*
 * Drives ProxyHandler through each of its constructor shapes under Robolectric and checks what a
 * caller sees. It covers messages over loopback messengers, key events and keyboard state,
 * notifications, camera opening and zoom, and the hand-off of surface outputs and results. It also
 * checks the flow operators and their failure paths, emoji deletion and marking, and glyph checks.
 * Work posted to the main looper only runs when idle() drains it.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.*
import android.graphics.*
import android.hardware.camera2.*
import android.hardware.camera2.CameraCharacteristics.*
import android.os.Handler
import android.os.Looper
import android.text.*
import android.util.Range
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.widget.EditText
import java.io.Closeable
import java.nio.*
import java.util.concurrent.*
import java.util.function.Supplier
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Each job as a caller runs it; LoopbackMessenger plays the engine. */
@RunWith(RobolectricTestRunner::class)
class ProxyHandlerTest {
    private val codec = p72.a0
    private val emoji = "😀"
    private val backspace = KeyEvent(ACTION_DOWN, KEYCODE_DEL)

    // Runs every task queued on the main looper; needed after anything posted through a handler.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends a method call the engine's way; gives the decoded reply envelope as text. */
    private fun call(m: f8, channel: String, method: String, args: Any? = null): String {
        var reply: Any? = null
        // The reply is only seen if the messenger answers during send; otherwise the result is the
        // text "null".
        m.send(channel, codec.a(mapOf("method" to method, "args" to args))) { reply = codec.b(it) }
        return reply.toString()
    }

    // The handler listens through the app-side messenger and events reach the engine side as
    // one-element lists. An event posted after cancel must not arrive, so only the first one is
    // expected.
    @Test fun scannerEventsGoToTheListenerUntilCancelled() {
        val app = LoopbackMessenger()
        val engine = LoopbackMessenger(app)
        val channel = "dev.example.mobile_scanner/scanner/event"
        val events = ArrayList<String>()
        engine.setMessageHandler(channel) { m, _ -> events.add(codec.b(m).toString()) }
        val handler = ProxyHandler(app as f8)
        assertEquals("[null]", call(engine, channel, "listen"))
        handler.postToMainThread(mapOf("code" to "42"))
        // The event goes through the main looper, so it must be drained before cancel, or it would
        // count as late.
        idle()
        call(engine, channel, "cancel")
        handler.postToMainThread(mapOf("code" to "late"))
        idle()
        assertEquals(listOf("[{\"code\":\"42\"}]"), events)
    }

    // The engine answers handled only for the first event. A key-up with a flagged acute accent
    // goes out as the accent itself, and the following e merges into é. The ACTION_MULTIPLE event
    // is answered false without being sent, which gives three answers for two sent events.
    @Test fun keyEventGoesOutWithDeadKeysCombinedAndTheAnswerComesBack() {
        val m = LoopbackMessenger()
        val sent = ArrayList<JSONObject>()
        m.setMessageHandler("flutter/keyevent") { b, r ->
            sent.add(codec.b(b) as JSONObject)
            r.a(codec.a(mapOf("handled" to (sent.size == 1))))
        }
        val handler = ProxyHandler(zq0(27, x0(m, "flutter/keyevent", codec)))
        val answers = ArrayList<Boolean>()
        handler.a(object : KeyEvent(ACTION_UP, KEYCODE_APOSTROPHE) {
            override fun getUnicodeChar() = 0xB4 or KeyCharacterMap.COMBINING_ACCENT
        }) { answers.add(it) }
        handler.a(KeyEvent(ACTION_DOWN, KEYCODE_E)) { answers.add(it) }
        handler.a(KeyEvent(0, 0, ACTION_MULTIPLE, KEYCODE_E, 2)) { answers.add(it) }
        assertEquals(listOf(true, false, false), answers)
        assertEquals("[keyup \u00b4, keydown \u00e9]", "${sent.map { it.getString("type") + " " + it.getString("character") }}")
    }

    // The keyboard state channel answers with the single ua0 map, other methods with null, and a
    // handler with no keyboard manager with an empty map.
    @Test fun keyboardStateAnswersThePressedKeys() {
        val m = LoopbackMessenger()
        av(m, "flutter/keyboard", codec).b(ProxyHandler(v00(i4(arrayOf(ua0(mapOf("65" to 97)))))))
        av(m, "none", codec).b(ProxyHandler(v00(null)))
        assertEquals("[{\"65\":97}]", call(m, "flutter/keyboard", "getKeyboardState"))
        assertEquals("null", call(m, "flutter/keyboard", "other"))
        assertEquals("[{}]", call(m, "none", "getKeyboardState"))
    }

    @Test fun localizationAnswersFromTheProvider() {
        val m = LoopbackMessenger()
        // The provider is set after construction and is still used when the call arrives.
        ProxyHandler(m).secondary = { key: String, locale: String? -> "$key@$locale" }
        val args = mapOf("key" to "title", "locale" to "fr")
        assertEquals("[\"title@fr\"]", call(m, "flutter/localization", "Localization.getStringResource", args))
        assertEquals("null", call(m, "flutter/localization", "other"))
    }

    @Test fun basicMessageIsAnsweredAndBadInputWithNull() {
        val handler = ProxyHandler(0, a8 { message, reply -> reply.t("got $message") }, x0(LoopbackMessenger(), "msg", codec))
        val replies = ArrayList<Any?>()
        handler.x(codec.a("hi")!!) { replies.add(codec.b(it)) }
        // The reply is taken raw here, so the null buffer for malformed "{" shows up directly; one
        // log line under the channel's tag is expected for it.
        handler.x(ByteBuffer.wrap("{".toByteArray())) { replies.add(it) }
        assertEquals(listOf("got hi", null), replies)
        assertEquals(1, ShadowLog.getLogsForTag("BasicMessageChannel#msg").size)
    }

    // The unknown icon name falls back to the app's launcher icon. The first post has no content
    // intent because no launcher activity is registered, and the update replaces the notification
    // under the same id. A null colour keeps red and ongoing is turned off.
    @Test fun notificationIsPostedThenReplaced() {
        val context = getApplication()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val iconData = ProxyHandler(0, "no_such_icon", "drawable")
        val handler = ProxyHandler(context, k10("Title", "Text", iconData, true, Color.RED))
        handler.updateNotification(k10("Title", "Text", iconData, true, Color.RED), true)
        fun posted() = manager.getNotification(75415).run {
            listOf(manager.size(), "${extras.get(Notification.EXTRA_TITLE)} ${extras.get(Notification.EXTRA_TEXT)}", flags and Notification.FLAG_ONGOING_EVENT != 0, color, context.resources.getResourceEntryName(icon), contentIntent != null)
        }
        assertEquals(listOf(1, "Title Text", true, Color.RED, "ic_launcher", false), posted())

        val launcher = ComponentName(context, "unnamed.Main")
        // Registering a launcher activity is what lets the next update carry a content intent.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        handler.updateNotification(k10("Again", "Text", iconData, false, null), true)
        assertEquals(listOf(1, "Again Text", false, Color.RED, "ic_launcher", true), posted())
    }

    @Test fun openCameraOpensThroughTheExecutor() {
        val manager: CameraManager = getApplication().getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Opening goes through d31's executor on the main looper, so the camera only opens after
        // idle().
        val handler = ProxyHandler(Supplier { manager }, d31(Handler(Looper.getMainLooper())))
        val opened = ArrayList<String>()
        val callback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { opened.add(camera.id) }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }
        handler.openCamera("0", callback)
        idle()
        assertEquals(listOf("0"), opened)
        // An unknown id throws at once, and no trace section may be left open after the failure.
        assertThrows(IllegalArgumentException::class.java) { handler.openCamera("9", callback) }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
    }

    @Test fun sessionEventsReachEveryCallbackInOrder() {
        val session = dp0()
        val calls = ArrayList<String>()
        fun callback(name: String) = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) { calls.add("$name ok ${s === session}") }
            override fun onConfigureFailed(s: CameraCaptureSession) { calls.add("$name no ${s === session}") }
            override fun onClosed(s: CameraCaptureSession) { calls.add("$name end ${s === session}") }
        }
        val handler = ProxyHandler(0, session, d5(listOf(callback("1"), callback("2"))))
        handler.notifyConfigured("s")
        handler.notifyConfigureFailed("s")
        handler.notifyClosed("s")
        // Each event goes to both callbacks in list order, and each is given the dp0 session.
        assertEquals("[1 ok true, 2 ok true, 1 no true, 2 no true, 1 end true, 2 end true]", "$calls")
    }

    // The range is 1..8 over a 40×30 active array. The ratio alone is set at first; once the
    // characteristics list a settings override, the override is set too. 10 lies outside the range
    // and throws, and q leaves the request map empty.
    @Test fun zoomSetsAndClearsTheRatio() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 40, 30))
        val handler = ProxyHandler(0, pe(ma(characteristics)), Range(1f, 8f))
        assertEquals(listOf(1f, 8f, Rect(0, 0, 40, 30)), listOf(handler.o(), handler.b(), handler.i()))
        val control = a61()
        handler.z(2.5f, control)
        assertEquals(mapOf(CaptureRequest.CONTROL_ZOOM_RATIO to 2.5f), control.V)
        shadowOf(characteristics).set(CONTROL_AVAILABLE_SETTINGS_OVERRIDES, intArrayOf(1))
        handler.z(2f, control)
        assertEquals(mapOf(CaptureRequest.CONTROL_ZOOM_RATIO to 2f, CaptureRequest.CONTROL_SETTINGS_OVERRIDE to 1), control.V)
        assertThrows(IllegalArgumentException::class.java) { handler.z(10f, control) }
        handler.q(control)
        assertTrue(control.V.isEmpty())
    }

    // The inline executor adds the output and closes nothing. Once g is set the output is closed
    // instead, and a refusing executor closes it as well, so two closes are counted and one output
    // stays registered.
    @Test fun outputGoesToTheProcessorUnlessReleasedOrRefused() {
        val processor = ms { it.run() }
        var closed = 0
        val output = Closeable { closed++ }
        val handler = ProxyHandler(0, z01(1), x6(processor))
        handler.d(output)
        assertEquals(listOf(listOf(output), 0), listOf(processor.W, closed))
        processor.g.set(true)
        handler.d(output)
        ProxyHandler(0, z01(1), x6(ms { throw RejectedExecutionException() })).d(output)
        assertEquals(listOf(1, 2), listOf(processor.W.size, closed))
    }

    // Target 2 logs the VideoCapture message at debug level 3, while target 5 logs at error level
    // 6 with its targets named by d42.
    @Test fun surfaceFailuresAreLoggedByTarget() {
        ProxyHandler(0, z01(2), null).u(CancellationException())
        ProxyHandler(0, z01(5), null).u(CancellationException())
        val logs = ShadowLog.getLogsForTag("DualSurfaceProcessorNode").map { "${it.type} ${it.msg}" }
        assertEquals(listOf("3 Downstream VideoCapture failed to provide Surface.",
            "6 Downstream node failed to provide Surface. Target: PREVIEW|IMAGE_CAPTURE"), logs)
    }

    // Failures are recorded as negative statuses, so status 3 shows as -3 next to success values.
    private fun source(vararg items: Any?, calls: MutableList<Any?> = ArrayList()) = object : ok0 {
        override fun a(value: Any?) { calls.add(value) }
        override fun b(status: Int) { calls.add(-status) }
        override suspend fun k(collector: FlowCollector<Any?>) { for (item in items) collector.emit(item) }
    }

    @Test fun resultGoesToSuccessOrFailureOnTheExecutor() {
        val calls = ArrayList<Any?>()
        val queued = ArrayList<Runnable>()
        // The executor only queues, so nothing is delivered until the queue runs. Status 0
        // delivers the value and status 3 reports failure.
        val handler = ProxyHandler(0, source(calls = calls), Executor { queued.add(it) })
        handler.dispatchResult(d10("font", 0))
        handler.dispatchResult(d10("font", 3))
        assertTrue(calls.isEmpty())
        queued.forEach { it.run() }
        assertEquals(listOf("font", -3), calls)
    }

    private val numbers = ProxyHandler(0, source(1, 2, 2, 3), s9 { it })

    private fun collect(flow: ux) = ArrayList<Any?>().also { out -> runBlocking { flow.k { out.add(it) } } }

    // Kind 0 maps, 22 puts 0 first, and 24 drops repeats, where an always-equivalent test still
    // emits the first null. Kind 25 stops before 3, 21 runs its action with a null cause after the
    // values, and 23 passes everything when nothing fails.
    @Test fun eachFlowKindShapesItsUpstream() {
        assertEquals(listOf(2, 4, 4, 6), collect(ProxyHandler(0, source(1, 2, 2, 3), s9 { (it as Int) * 2 })))
        assertEquals(listOf(0, 1, 2, 2, 3), collect(ProxyHandler(22, ap { it.emit(0) }, numbers)))
        assertEquals(listOf(1, 2, 3), collect(ProxyHandler(24, numbers, v20 { old, new -> old == new })))
        assertEquals(listOf(null), collect(ProxyHandler(24, ProxyHandler(0, source(null, 1), s9 { it }), v20 { _, _ -> true })))
        assertEquals(listOf(1, 2, 2), collect(ProxyHandler(25, numbers, e1 { (it as Int) < 3 })))
        assertEquals(listOf("v", "done null"), collect(ProxyHandler(21, v00("v"), bp { c, e -> c.emit("done $e") })))
        assertEquals(listOf(1, 2, 2, 3), collect(ProxyHandler(23, numbers, pk0 { c, e -> c.emit(e) })))
    }

    // An upstream failure at 2 is caught after 1 is emitted. A failure thrown by the collector
    // skips the catch action and is rethrown, while completion actions see it as cause; a new
    // failure from the action carries it as suppressed. An abort owned by someone else is
    // rethrown.
    @Test fun flowFailuresTakeTheirPaths() {
        val boom = IllegalStateException("boom")
        val failing = ProxyHandler(0, source(1, 2, 3), s9 { if (it == 2) throw boom else it })
        assertEquals(listOf(1, "boom"), collect(ProxyHandler(23, failing, pk0 { c, e -> c.emit(e.message) })))
        val causes = ArrayList<Throwable?>()
        fun fail(flow: ux) = assertThrows(Exception::class.java) { runBlocking { flow.k { throw boom } } }
        assertSame(boom, fail(ProxyHandler(23, numbers, pk0 { _, e -> causes.add(e) })))
        assertSame(boom, fail(ProxyHandler(21, v00("v"), bp { _, e -> causes.add(e) })))
        val actionFailure = fail(ProxyHandler(21, v00("v"), bp { _, e -> causes.add(e); throw Exception() }))
        assertEquals(listOf(boom, boom), causes)
        assertEquals(listOf(boom), actionFailure.suppressed.toList())
        assertThrows(AbortFlowException::class.java) { runBlocking { ProxyHandler(25, numbers, e1 { true }).k { throw AbortFlowException("other") } } }
    }

    private fun delete(start: Int, forward: Boolean, end: Int = start, event: KeyEvent = backspace): String {
        // The span covers the surrogate pair at 1..3 of the four-character text.
        val text = SpannableStringBuilder("a${emoji}b").apply { setSpan(l41(), 1, 3, 0) }
        Selection.setSelection(text, start, end)
        return "${ProxyHandler.handleDeleteKey(text, event, forward)} $text"
    }

    @Test fun deleteKeyRemovesAWholeEmoji() {
        val kept = "false a${emoji}b"
        // Backspace after the emoji, forward delete before it and backspace inside it all remove
        // the whole pair.
        assertEquals(listOf("true ab", "true ab", "true ab"), listOf(delete(3, false), delete(1, true), delete(2, false)))
        // Backspace before the emoji, forward delete at 0 and a selection over the emoji are left
        // to the default handling, as is shift with backspace below.
        assertEquals(listOf(kept, kept, kept), listOf(delete(1, false), delete(0, true), delete(1, false, 3)))
        assertEquals(kept, delete(3, false, event = KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DEL, 0, META_SHIFT_ON)))
    }

    @Test fun editTextMarksTypedEmoji() {
        val edit = EditText(getApplication())
        ProxyHandler(edit)
        val factory = pt.b
        // A second EditText must reuse the one factory set up by the first.
        ProxyHandler(EditText(getApplication()))
        assertSame(factory, pt.b)
        assertNotNull(pt.c)
        edit.setText("ab")
        edit.text.append(emoji)
        assertEquals(1, edit.text.getSpans(0, 4, l41::class.java).size)
        edit.setSelection(4)
        assertTrue(ProxyHandler.handleDeleteKey(edit.text, backspace, false))
        assertEquals("ab", edit.text.toString())
    }

    @Test fun glyphCheckIsAskedOnceAndKept() {
        var asked = 0
        val paint = object : TextPaint() {
            override fun hasGlyph(string: String): Boolean { asked++; return string == emoji }
        }
        val handler = ProxyHandler(x0(LoopbackMessenger(), "emoji", codec), codec, xp(paint))
        // A flatbuffers table at 4; its vtable, at 0, lists no fields.
        val table = MetadataTable(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(4).putShort(4).putInt(4), 4)
        val shown = st(table)
        val missing = st(table)
        // Each st is checked once: the first lookup asks the paint and stores the result, and the
        // third call reuses it even for text the paint lacks, so the paint is asked twice in all.
        assertTrue(handler.canDisplayRange("x$emoji", 1, 3, shown))
        assertFalse(handler.canDisplayRange("xy", 0, 1, missing))
        assertTrue(handler.canDisplayRange("xy", 0, 1, shown))
        assertEquals(listOf(2, 1, 2), listOf(shown.c, missing.c, asked))
    }

    @Test fun configAndHolders() {
        val handler = ProxyHandler("config")
        assertTrue(handler.createConfig().W.isEmpty())
        // Three distinct annotations taken from Retention's own meta-annotations.
        val (first, second, third) = Retention::class.java.annotations.map { it as java.lang.annotation.Annotation }
        handler.addAnnotation(first)
        handler.addAnnotation(second)
        val config = handler.createConfig()
        handler.addAnnotation(third)
        // The config built earlier keeps only the first two annotations, keyed by type; the one
        // added afterwards does not show up in it.
        assertEquals(listOf("config", mapOf(first.annotationType() to first, second.annotationType() to second)), listOf(config.V, config.W))
        assertEquals(PointF(1f, 1f), ProxyHandler.DEFAULT.secondary)
        assertSame(au.V, ((ProxyHandler(14).primary as he).a as MutableStateFlow<*>).value)
        assertEquals(listOf(null, null), ProxyHandler(16).let { listOf(it.primary, it.secondary) })
    }
}
