package au.melnerix.tv

import java.util.Locale

// a tab entry: its screen, an optional filter and a display label with only the first letter capitalised
data class OdTab(
    val id: String, val label: String, val screen: String, val filter: String?,
    val netflixLabel: String = label.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
)
