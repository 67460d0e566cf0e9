package au.melnerix.tv

import androidx.compose.runtime.Composable

/**
 * Re-invokes WeatherForecast (classId 0) or OdProfileAvatar (classId 1) when its scope recomposes.
 */
class DashboardWeatherAvatarCall(
    /** weather ctx OR onClick lambda depending on [classId]. */
    private val payload: Any,
    /** Forecast argument for classId 0; the avatar call's change flags for classId 1. */
    private val bits: Int,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val label: String?,
    private val classId: Int = 0,
) : @Composable () -> Unit {
    /** Avatar variant — stores onClick in the [payload] slot. */
    constructor(
        label: String?,
        flagA: Boolean,
        flagB: Boolean,
        onClick: () -> Unit,
        bits: Int,
    ) : this(payload = onClick, bits = bits, flagA = flagA, flagB = flagB, label = label, classId = 1)

    @Composable
    override fun invoke() {
        // The secondary constructor always sets classId 1 and passes a lambda. The primary
        // constructor defaults to 0, and in that case payload must be a WeatherNow.
        if (classId == 0) {
            val ctx = payload as WeatherNow
            WeatherForecast(ctx, bits, flagA, flagB, label)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = payload as () -> Unit
        // bits is not passed on in the avatar branch.
        OdProfileAvatar(label, flagA, flagB, onClick)
    }
}
