// ti0 stands in for the side channel to other apps' notification listener services: binding to
// them is the host's part, so it keeps the tasks handed to its handler b in a.
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

/** Notification options: a title, b text, d icon (primary name, secondary type), g ongoing, h colour. */
class k10(
    @JvmField val a: String?,
    @JvmField val b: String?,
    @JvmField val d: ProxyHandler,
    @JvmField val g: Boolean,
    @JvmField val h: Int?,
)

/** Notification builder: e title, f text, g content intent, h priority, m colour, p icon and flags. */
class pi0(@JvmField val V: Context, @JvmField val W: String) {
    @JvmField var e: CharSequence? = null
    @JvmField var f: CharSequence? = null
    @JvmField var g: PendingIntent? = null
    @JvmField var h = 0
    @JvmField var m = 0
    @JvmField val p = Notification()

    /**
     * W is used as the notification channel id; title, text, intent, priority, colour and icon are
     * copied from the fields at call time, so they must be set before a() is called.
     */
    fun a(): Notification {
        val n = Notification.Builder(V, W).setContentTitle(e).setContentText(f).setContentIntent(g)
            .setPriority(h).setColor(m).setSmallIcon(p.icon).build()
        // build() sets flags of its own, so p's flags, such as ongoing, are ORed in rather than
        // assigned.
        n.flags = n.flags or p.flags
        return n
    }

    companion object {
        /**
         * Texts longer than 5120 characters are cut to the first 5120, so a 6000-character text
         * loses its last 880; null and shorter texts pass unchanged.
         */
        @JvmStatic fun b(s: CharSequence?) = if (s != null && s.length > 5120) s.subSequence(0, 5120) else s
    }
}

/** Notification manager of the context: a the system one; e guards f, the side channel. */
class ui0(context: Context) {
    @JvmField val a = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * Lock to take before reading or setting f.
         */
        @JvmField val e = Any()
        // Platform-typed, like the Java field that callers test against null before first use.
        @JvmField var f = ti0::class.java.cast(null)
    }
}

/** A notification queued for the side channel: a package, b id, c the notification. */
class qi0(@JvmField val a: String, @JvmField val b: Int, @JvmField val c: Notification)

/**
 * Queues side-channel work on the main thread instead of sending it anywhere.
 */
class ti0(@JvmField val V: Context) : Handler.Callback {
    @JvmField val a = ArrayList<Any?>()
    /**
     * Set up after a, because handleMessage writes to a and runs on the main looper, so a is only
     * changed on that thread.
     */
    @JvmField val b = Handler(Looper.getMainLooper(), this)

    /**
     * ArrayList.add always returns true, so every message counts as handled and the handler does
     * no further work on it.
     */
    override fun handleMessage(msg: Message): Boolean = a.add(msg.obj)
}
