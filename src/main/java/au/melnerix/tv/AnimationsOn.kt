package au.melnerix.tv

import androidx.compose.runtime.Composable

/** Whether animations are on: false when the user turned them off on the TV (OdFocus.iptvReducedMotion). */
@Composable
fun rememberAnimationsOn(): Boolean = !OdFocus.iptvReducedMotion()
