package au.melnerix.tv.tv2

/**
 * One row in the settings form. [section]/[row] are indices.
 */
data class Tv2SettingsEntry(val section: Int, val row: Int, val sectionName: String, val title: String, val help: String)
