package au.melnerix.tv

import androidx.compose.runtime.Composable

// Re-invokes DashboardFooter when its scope recomposes; [items] is not used.
class DashboardFooterCall(
    items: Int,
    private val visible: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only visible is forwarded to DashboardFooter.
        DashboardFooter(
            visible,
        )
    }
}
