package au.melnerix.tv

import android.location.Location
import java.util.concurrent.CountDownLatch
import java.util.function.Consumer
import kotlin.jvm.internal.Ref

/** Stores the one location it is handed and releases the waiting latch. */
class DeviceLocationExternalSyntheticLambda2(
    @JvmField val result: Ref.ObjectRef<Location?>,
    @JvmField val latch: CountDownLatch,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        // A null location is stored as well, and the latch is released either way so the waiting
        // thread wakes.
        result.element = location
        latch.countDown()
    }
}
