/*
 * Holds an optional title, required body text and a list of rows.
 */
package au.melnerix.tv

class MvEntrySheet(
    val title: String?,
    val body: String,
    val rows: List<MvRow>,
)
