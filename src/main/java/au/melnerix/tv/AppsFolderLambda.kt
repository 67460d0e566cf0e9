/*
 * Captures the apps list, focused index and on-home set so that invoking it composes the folder
 * overlay's content.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable

// Content of the apps folder overlay.
private class AppsFolderLambda(
    private val apps: List<HomeApp>,
    private val appsFocus: Int,
    private val appsOnHome: Set<String>,
) {
    @Composable
    operator fun invoke() {
        AppsFolderContent(apps, appsFocus, appsOnHome)
    }
}
