package au.melnerix.tv

import android.location.Location
import android.location.LocationListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Stores the location it is handed and releases the waiting latch. */
class DeviceLocationExternalSyntheticLambda3(
    @JvmField val result: Ref.ObjectRef<Location?>,
    @JvmField val latch: CountDownLatch,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Every call overwrites the stored location. Count-downs after the latch reaches zero have
        // no effect.
        result.element = location
        latch.countDown()
    }
}
