/*
 * Packs many unrelated roles into one class: the integer kind, fixed by the constructor used,
 * decides what the two untyped slots primary and secondary hold, and each method casts those slots
 * to the types its role expects. Some constructors fill the slots themselves, for example by
 * creating a channel and registering this object as its handler, or by installing a text watcher
 * and a shared editable factory on an edit text. The roles include forwarding key events as field
 * maps, reporting and setting camera zoom, opening a camera, relaying session callbacks, adapting
 * flows, answering keyboard-state calls and building or posting a notification. A method only
 * works on an instance built for its kind; on any other kind its casts throw.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.util.Range
import android.view.KeyEvent
import android.widget.EditText
import java.io.Closeable
import java.lang.annotation.Annotation
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.function.Supplier
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * primary and secondary are var because constructors and methods replace them later: onCancel
 * clears primary, s stores the event sink there, and p caches the keyboard map there.
 */
class ProxyHandler(
    @JvmField val kind: Int,
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
) : sa1, zu, b8, d8, k30, ux, va0, kg0 {

    companion object {
        /**
         * Shared kind 0 instance holding the points (0,0) and (1,1); it is created once with the
         * companion, so every reader sees the same object and its mutable slots.
         */
        @JvmField val DEFAULT: ProxyHandler = ProxyHandler(0, PointF(0.0f, 0.0f), PointF(1.0f, 1.0f))

        // Deletes a whole span touched by a delete key at a collapsed selection.
        @JvmStatic
        fun handleDeleteKey(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
            // Any modifier such as shift or alt makes the method return false, so the key keeps
            // its normal handling.
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                // Only a collapsed cursor counts; -1 means there is no selection, and a ranged
                // selection is left to default deletion.
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, l41::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            // Example with a span over 5..9: forward delete at 5 removes it,
                            // backspace at 9 removes it, and a cursor at 7 removes it either way,
                            // but backspace at 5 does not match because 5 is not strictly inside.
                            if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart
                                || selectionStart > spanStart && selectionStart < spanEnd) {
                                // The whole span range goes at once and the first matching span
                                // wins; true tells the caller the key was consumed.
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }

    /**
     * Only kinds 9, 13, 14 and 15 get slot values here; any other kind keeps both slots null. Kind
     * 14 nests a kind 13 instance as secondary, and both state flows start from au.V.
     */
    constructor(kind: Int) : this(kind, null, null) {
        val baseValue = au.V
        when (kind) {
            9 -> { primary = ReentrantLock(); secondary = LinkedHashMap<Any, Any>() }
            13 -> { primary = dp0(); secondary = MutableStateFlow(baseValue) }
            14 -> { primary = he().also { it.a = MutableStateFlow(baseValue) }; secondary = ProxyHandler(13) }
            15 -> { primary = cu.V; secondary = bu.V }
        }
    }

    /**
     * Arguments arrive as secondary, primary, kind; the trailing Boolean only separates this
     * overload from the primary constructor, as x uses for its kind 7 replies.
     */
    constructor(secondary: Any?, primary: Any?, kind: Int, @Suppress("UNUSED_PARAMETER") marker: Boolean) : this(kind, primary, secondary)

    constructor(name: String, primary: db1, @Suppress("UNUSED_PARAMETER") marker: kd2) : this(3, primary, name)

    /**
     * Kind 6 registers itself on a new channel; primary stays null until s stores the event
     * consumer, and onCancel clears it again.
     */
    constructor(messenger: f8) : this(6, null, null) {
        val channel = av(messenger, "dev.example.mobile_scanner/scanner/event", 0)
        secondary = channel
        channel.c(this)
    }

    constructor(channel: zq0) : this(27, channel, wc())

    /**
     * Kind 28 starts primary as an empty map, which p replaces with the keyboard state and returns
     * when no keyboard manager exists.
     */
    constructor(keyboard: v00) : this(28, HashMap<Any, Any>(), keyboard)

    /**
     * The builder must be in secondary before updateNotification runs, because that method casts
     * secondary; false configures the builder without posting.
     */
    constructor(context: Context, options: k10) : this(5, context, null) {
        secondary = pi0(context, "geolocator_channel_01").also { it.h = 1 }
        updateNotification(options, false)
    }

    /**
     * The handler is registered only after primary holds the channel.
     */
    constructor(messenger: jo) : this(29, null, null) {
        val handler = zq0(24, this)
        val channel = av(messenger, "flutter/localization", p72.a0)
        primary = channel
        channel.b(handler)
    }

    constructor(primary: jd, secondary: qd) : this(12, primary, secondary)
    constructor(cameraManagerProvider: Supplier<CameraManager>, threads: d31) : this(11, cameraManagerProvider, threads)
    /**
     * Kind 19 keeps glyphChecker in secondary, where canDisplayRange reads it.
     */
    constructor(primary: x0, @Suppress("UNUSED_PARAMETER") codec: p72, glyphChecker: xp) : this(19, primary, glyphChecker)

    /**
     * Kind 20 keeps the name in primary; addAnnotation fills secondary and createConfig reads
     * both.
     */
    constructor(name: String) : this(20, name, null)

    constructor(editText: EditText) : this(18, editText, null) {
        val watcher = vt(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        // The check is repeated inside the lock on pt.a so only one factory is created when
        // several edit texts are built at once.
        if (pt.b == null) {
            synchronized(pt.a) {
                if (pt.b == null) {
                    val factory = pt()
                    try {
                        // A failed lookup leaves pt.c unset but the factory is still published.
                        pt.c = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false, pt::class.java.classLoader)
                    } catch (_: Throwable) {
                    }
                    pt.b = factory
                }
            }
        }
        // Every edit text built this way shares the same factory instance.
        editText.setEditableFactory(pt.b)
    }

    override fun a(event: KeyEvent, callback: dh) {
        val action = event.action
        // Other actions, such as multiple-key events, are answered false at once without sending
        // anything.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) { callback.c(false); return }
        val character = (secondary as wc).a(event.unicodeChar)
        // Past the check above, any action that is not ACTION_DOWN must be ACTION_UP.
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val channel = primary as zq0
        val replyCallback = rm(8, callback)
        (channel.W as x0).g(HashMap<String, Any>().apply {
            put("type", if (isKeyUp) "keyup" else "keydown")
            put("keymap", "android")
            put("flags", event.flags)
            // plainCodePoint is computed with meta state 0, ignoring shift and similar keys, while
            // codePoint uses the event's own meta state.
            put("plainCodePoint", event.getUnicodeChar(0))
            put("codePoint", event.unicodeChar)
            put("keyCode", event.keyCode)
            put("scanCode", event.scanCode)
            put("metaState", event.metaState)
            put("character", character.toString())
            put("source", event.source)
            put("deviceId", event.deviceId)
            put("repeatCount", event.repeatCount)
        }, rm(9, replyCallback))
    }

    /**
     * b and o read the upper and lower ends of the zoom range in secondary, and z checks requested
     * ratios against them.
     */
    override fun b(): Float = ((secondary as Range<*>).upper as Number).toFloat()
    override fun o(): Float = ((secondary as Range<*>).lower as Number).toFloat()
    override fun onCancel() { primary = null }

    /**
     * A copy is wrapped, so annotations added later do not change a config already returned; no
     * annotations gives an empty map.
     */
    fun createConfig(): ww {
        val map = secondary as HashMap<*, *>?
        val annotations = if (map == null) Collections.EMPTY_MAP else Collections.unmodifiableMap(HashMap(map))
        return ww(primary as String, annotations)
    }

    /**
     * If the target's flag g is already set, the closeable is closed at once; otherwise it is
     * handed to target.b together with two wrappers that hold it.
     */
    override fun d(o: Any?) {
        val output = o as Closeable
        val target = (secondary as x6).V
        if (target.g.get()) output.close()
        else target.b(x2(16, target, output), e5(6, output))
    }

    /**
     * rasterizer.c caches the answer: 0 means not yet checked, 1 means no glyph, 2 means the glyph
     * exists. A second call with c already 1 or 2 returns without checking again.
     */
    fun canDisplayRange(sequence: CharSequence, start: Int, end: Int, rasterizer: st): Boolean {
        if (rasterizer.c == 0) {
            val checker = secondary as xp
            val metadata = rasterizer.b()
            val offset = metadata.a(8)
            if (offset != 0) {
                metadata.Y.getShort(offset + metadata.V)
            }
            // The per-holder builder is cleared and reused, so no new StringBuilder is made per
            // check.
            val builderHolder = xp.b
            if (builderHolder.get() == null) builderHolder.set(StringBuilder())
            val sb = builderHolder.get()
            sb.setLength(0)
            for (i in start until end) sb.append(sequence[i])
            rasterizer.c = if (checker.a.hasGlyph(sb.toString())) 2 else 1
        }
        return rasterizer.c == 2
    }

    /**
     * Forwards to every callback in secondary's list with the session held in primary.
     */
    fun notifyClosed(name: String) {
        for (callback in (secondary as d5).a) callback.onClosed(primary as dp0)
    }

    /**
     * Reads the sensor active array rectangle from the camera characteristics in primary.
     */
    override fun i(): Rect {
        val cameraInfo = primary as pe
        val key = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
        return cameraInfo.b.c(key) as Rect
    }

    fun notifyConfigureFailed(name: String) {
        for (callback in (secondary as d5).a) callback.onConfigureFailed(primary as dp0)
    }

    // Flow behaviour selected by kind.
    override suspend fun k(collector: FlowCollector<Any?>) {
        when (kind) {
            21 -> {
                val action = secondary as bp
                try {
                    (primary as v00).k(collector)
                } catch (e: Throwable) {
                    // Runs the action with the upstream failure, then rethrows it
                    ky1.a(e31(e), action, e)
                    throw e
                }
                // The action runs only after upstream completes normally, through a wrapped
                // collector that m releases even if the action throws.
                val safeCollector = mr0(collector, coroutineContext)
                try {
                    action.d(safeCollector, null)
                } finally {
                    safeCollector.m()
                }
            }
            // Everything primary emits reaches the collector before secondary starts, so
            // secondary's values always follow.
            22 -> {
                val safeCollector = mr0(collector, coroutineContext)
                try {
                    (primary as ap).e(safeCollector)
                } finally {
                    safeCollector.m()
                }
                (secondary as ux).k(collector)
            }
            23 -> {
                val failure = gy1.b(primary as ProxyHandler, collector)
                // A null result means collection ended without failure, and nothing more runs.
                if (failure == null) return
                (secondary as pk0).d(collector, failure)
            }
            24 -> {
                (primary as ux).k(fy(Ref.ObjectRef(), collector, secondary as v20))
            }
            25 -> {
                val owner = v9(2, secondary as e1, collector)
                try {
                    (primary as ProxyHandler).k(owner)
                } catch (e: AbortFlowException) {
                    // Identity comparison means only the abort raised for this collection's owner
                    // is caught; aborts from other nested collections propagate, and ensureActive
                    // still rethrows if the coroutine was cancelled.
                    if (e.V !== owner) throw e
                    coroutineContext.ensureActive()
                }
            }
            else -> {
                (primary as ok0).k(v9(4, collector, secondary as s9))
            }
        }
    }

    fun notifyConfigured(name: String) {
        for (callback in (secondary as d5).a) callback.onConfigured(primary as dp0)
    }

    /**
     * Both outcomes run on the executor in secondary: a nonzero status is passed on as is, and
     * zero passes the value a.
     */
    fun dispatchResult(result: d10) {
        val executor = secondary as Executor
        val callback = primary as ok0
        val status = result.b
        if (status != 0) {
            executor.execute(y1(callback, status))
        } else {
            executor.execute(m30(1, callback, result.a))
        }
    }

    override fun p(call: xf0, result: fj) {
        val keyboardManager = (secondary as v00).W as i4?
        if (keyboardManager == null) {
            result.d(primary as Map<*, *>?)
            return
        }
        if (call.W != "getKeyboardState") {
            result.b()
            return
        }
        try {
            // unmodifiableMap wraps the manager's map as a read-only view, so later changes to
            // that map show through; on IllegalStateException primary keeps its old value.
            primary = Collections.unmodifiableMap(keyboardManager.W[0].W)
        } catch (e: IllegalStateException) {
            result.a("error", e.message, null)
            return
        }
        result.d(primary as Map<*, *>?)
    }

    override fun s(o: Any?, events: Consumer<Any?>) { primary = events }

    override fun t(o: Any?) {
        // For kind 7 replies, secondary is the handler that received the message, and its
        // channel's codec X encodes the reply before the binary reply in primary sends it.
        val codec = ((secondary as ProxyHandler).secondary as x0).X
        (primary as no).a(codec.a(o))
    }

    override fun u(e: Throwable) {
        val target = (primary as z01).f
        // Target 2 with a CancellationException logs a short message without the throwable; every
        // other case logs the target text from d42.a along with the exception.
        if (target == 2 && e is CancellationException) {
            h12.a("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
        } else {
            h12.l("DualSurfaceProcessorNode", "Downstream node failed to provide Surface. Target: ".plus(d42.a(target)), e)
        }
    }

    override fun x(byteBuffer: ByteBuffer, binaryReply: no) {
        val channel = secondary as x0
        try {
            val message = channel.X.b(byteBuffer)
            // Each message gets its own kind 7 reply object, pairing this handler with that
            // message's binary reply.
            val reply = ProxyHandler(this, binaryReply, 7, false)
            (primary as a8).k(message, reply)
        } catch (e: RuntimeException) {
            Log.e("BasicMessageChannel#" + channel.V, "Failed to handle message", e)
            // Even after a decoding or handling failure the sender still gets a reply, with null
            // content.
            binaryReply.a(null)
        }
    }

    fun addAnnotation(annotation: Annotation) {
        // The map is created on first use and keyed by annotation type, so a second annotation of
        // the same type replaces the first.
        if (secondary == null) secondary = HashMap<Any, Any>()
        (secondary as HashMap<Any, Any>).put(annotation.annotationType(), annotation)
    }

    override fun z(f: Float, request: a61): Deferred<Unit> {
        val minZoom = o()
        val maxZoom = b()
        // With a range of 1.0 to 8.0, a ratio of 10 throws IllegalArgumentException, while 2.5
        // passes.
        require(f <= maxZoom && minZoom <= f)
        val entry = Pair(CaptureRequest.CONTROL_ZOOM_RATIO, f)
        val parameters = LinkedHashMap<Any, Any>(jf0.b(1))
        parameters.put(entry.first, entry.second)
        // The settings override is only added on API 34 and later, and only when value 1 is among
        // the camera's available overrides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val characteristics = (primary as pe).b
            val key = CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES
            val overrides = characteristics.c(key) as IntArray?
            if (overrides != null && overrides.contains(1)) parameters.put(CaptureRequest.CONTROL_SETTINGS_OVERRIDE, 1)
        }
        return a61.f(request, parameters)
    }

    override fun q(request: a61): Deferred<Unit> {
        // Clears the same keys z may set, adding the override key under the same API 34 check.
        val list = mutableListOf(CaptureRequest.CONTROL_ZOOM_RATIO as CaptureRequest.Key<Any?>)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) list.add(CaptureRequest.CONTROL_SETTINGS_OVERRIDE as CaptureRequest.Key<Any?>)
        return request.l(list, z51.DEFAULT)
    }

    @Throws(CameraAccessException::class)
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
        val threads = secondary as d31
        val manager = (primary as Supplier<CameraManager>).get()
        // The trace section wraps only the open call, and endSection sits in finally so a thrown
        // CameraAccessException still closes it.
        val sectionName = xd.b(cameraId) + "#openCamera"
        try {
            Trace.beginSection(sectionName)
            // From API 28 the executor-based overload is used; earlier versions pass the handler
            // from threads.a().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val executor = threads.h.value
                manager.openCamera(cameraId, executor, callback)
            } else {
                manager.openCamera(cameraId, callback, threads.a())
            }
        } finally {
            Trace.endSection()
        }
    }

    fun postToMainThread(map: Map<*, *>) {
        // The post lets callers on any thread have the map handled on the main thread later.
        Handler(Looper.getMainLooper()).post(x2(1, this, map))
    }

    fun updateNotification(options: k10, notify: Boolean) {
        val iconData = options.d
        val iconName = iconData.primary as String
        val iconType = iconData.secondary as String
        val context = primary as Context
        var resId = context.resources.getIdentifier(iconName, iconType, context.packageName)
        // An icon name that does not resolve falls back to the app's ic_launcher mipmap.
        if (resId == 0) {
            resId = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
        }

        val builder = secondary as pi0
        builder.e = pi0.b(options.a)
        builder.p.icon = resId
        builder.f = pi0.b(options.b)

        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Without a launch intent, builder.g is set to null; otherwise tapping reopens the app's
        // task. From Android 12 a PendingIntent must state its mutability, and FLAG_UPDATE_CURRENT
        // keeps the existing intent but replaces its extras.
        val pendingIntent = if (intent != null) {
            intent.setPackage(null)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else null
        builder.g = pendingIntent

        val notification = builder.p
        // options.g sets or clears only the ongoing flag and leaves the other flags as they are.
        if (options.g) notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        else notification.flags = notification.flags and Notification.FLAG_ONGOING_EVENT.inv()

        val color = options.h
        // A null color leaves whatever color the builder already had.
        if (color != null) {
            builder.m = color
        }

        // Both paths use the same fixed id 75415, so each post replaces the earlier notification.
        if (notify) {
            val notificationManager = ui0(context)
            val built = builder.a()
            val extras = built.extras
            // When the extras ask for the side channel, the notification goes through a queued
            // task and any copy posted directly under that id is cancelled.
            if (extras == null || !extras.getBoolean("android.support.useSideChannel")) {
                notificationManager.a.notify(null, 75415, built)
            } else {
                val notifyTask = qi0(context.packageName, 75415, built)
                // The shared side-channel sender is created on first use under lock ui0.e from the
                // application context.
                synchronized(ui0.e) {
                    if (ui0.f == null) ui0.f = ti0(context.applicationContext)
                    ui0.f.b.obtainMessage(0, notifyTask).sendToTarget()
                }
                notificationManager.a.cancel(null, 75415)
            }
        }
    }

}
