/*
 * Menu entry holding a label, optional detail, header flag and click action.
 */
package au.melnerix.tv

internal class EditMenuItem(val label: String, val detail: String? = null, val header: Boolean = false, val action: () -> Unit = {})
