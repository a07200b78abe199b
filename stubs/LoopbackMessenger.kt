// Stand-in for the engine's side of the platform channels, which is not here: a loopback messenger.
// Each send goes to the handler registered under that channel name on the peer V (itself, unless
// made with a peer), so a test or the README example can play the other side.
package unnamed

import java.nio.ByteBuffer

/**
 * Peers link both ways; a missing handler or null message replies null.
 */
class LoopbackMessenger(peer: LoopbackMessenger? = null) : jo {
    @JvmField var V: LoopbackMessenger = peer ?: this
    @JvmField val W = HashMap<String, d8>()

    init { peer?.V = this }

    override fun send(channel: String, message: ByteBuffer?, reply: no?) {
        val handler = V.W[channel]
        if (handler == null || message == null) reply?.a(null) else handler.x(message, reply ?: no {})
    }

    override fun setMessageHandler(channel: String, handler: d8?) {
        if (handler == null) W.remove(channel) else W[channel] = handler
    }
}
