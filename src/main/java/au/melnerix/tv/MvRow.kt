/*
 * Pairs a row label and enabled flag with the action it runs.
 */
package au.melnerix.tv

class MvRow(val label: String, val enabled: Boolean, val action: () -> Unit)
