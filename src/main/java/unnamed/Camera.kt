// dp0 stands in for a camera device's capture session, which is not here: it captures nothing.
package unnamed

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface
import java.util.concurrent.Executor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Zoom contract as the test drives it: o() and b() give the lowest and highest ratio (1 and 8 for
 * a 1..8 range), i() the sensor's active array, z applies a ratio and q clears it.
 */
interface sa1 {
    fun b(): Float
    fun o(): Float
    fun i(): Rect
    fun z(f: Float, request: a61): Deferred<Unit>
    fun q(request: a61): Deferred<Unit>
}

/** Camera threads: a() the handler, h an executor on it. */
class d31(@JvmField val V: Handler) {
    /**
     * Built on first use; each task is posted to V, so tasks run one at a time on V's looper
     * thread in posting order, never inline on the caller's stack.
     */
    @JvmField val h: Lazy<Executor> = lazy { Executor { V.post(it) } }
    fun a() = V
}

object xd {
    /**
     * For camera id "0" this gives "Camera:0".
     */
    @JvmStatic fun b(cameraId: String) = "Camera:$cameraId"
}

class d5(@JvmField val a: List<CameraCaptureSession.StateCallback>)

/**
 * Every capture call returns 0 without queuing anything and getDevice always throws, so code
 * handed a dp0 can pass it to session callbacks but must not ask it for its device.
 */
class dp0 : CameraCaptureSession() {
    override fun getDevice(): CameraDevice = throw IllegalStateException("No camera device")
    override fun prepare(surface: Surface) {}
    override fun prepare(maxCount: Int, surface: Surface) {}
    override fun tearDown(surface: Surface) {}
    override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) {}
    override fun capture(r: CaptureRequest, l: CaptureCallback?, h: Handler?) = 0
    override fun captureBurst(r: List<CaptureRequest>, l: CaptureCallback?, h: Handler?) = 0
    override fun setRepeatingRequest(r: CaptureRequest, l: CaptureCallback?, h: Handler?) = 0
    override fun setRepeatingBurst(r: List<CaptureRequest>, l: CaptureCallback?, h: Handler?) = 0
    override fun stopRepeating() {}
    override fun abortCaptures() {}
    override fun isReprocessable() = false
    override fun getInputSurface(): Surface? = null
    override fun close() {}
}

class pe(@JvmField val b: ma)

class ma(@JvmField val V: CameraCharacteristics) {
    /**
     * Returns null when the characteristics hold no value for key.
     */
    fun c(key: CameraCharacteristics.Key<*>): Any? = V.get(key)
}

/** Request control: V the current request parameters. */
class a61 {
    @JvmField val V = LinkedHashMap<Any, Any>()

    /**
     * Drops the keys from V and answers with an already completed Deferred, so awaiting it never
     * suspends.
     */
    fun l(keys: List<Any>, priority: z51): Deferred<Unit> {
        V.keys.removeAll(keys)
        return CompletableDeferred(Unit)
    }

    companion object {
        @JvmStatic fun f(control: a61, parameters: Map<Any, Any>): Deferred<Unit> {
            // Later entries overwrite earlier values stored under the same key.
            control.V.putAll(parameters)
            return CompletableDeferred(Unit)
        }
    }
}

enum class z51 { DEFAULT }

object jf0 {
    /**
     * Divides by 0.75 and adds one after truncating: b(6) = 8 + 1 = 9, and b(0) = 1.
     */
    @JvmStatic fun b(n: Int) = (n / 0.75f).toInt() + 1
}
