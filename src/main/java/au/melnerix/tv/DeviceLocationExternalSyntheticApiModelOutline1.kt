/*
 * Holds static helpers for platform calls: a route discovery preference builder with active
 * scanning off, an empty method, and a one-time current-location request.
 */
package au.melnerix.tv

import android.location.LocationManager
import android.media.RouteDiscoveryPreference
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executor

abstract class DeviceLocationExternalSyntheticApiModelOutline1 {
    companion object {
        @JvmStatic
        fun m(list: ImmutableList<String>): RouteDiscoveryPreference.Builder =
            RouteDiscoveryPreference.Builder(list, false)

        @JvmStatic
        fun m() {}

        @JvmStatic
        fun m(
            manager: LocationManager,
            provider: String,
            executor: Executor,
            callback: DeviceLocationExternalSyntheticLambda2,
        ) {
            // With no cancellation signal passed, this request can't be cancelled; the callback
            // stores the location it gets, which may be null, and counts down its latch.
            manager.getCurrentLocation(provider, null, executor, callback)
        }
    }
}
