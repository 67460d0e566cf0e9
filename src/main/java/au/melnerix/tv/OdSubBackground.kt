package au.melnerix.tv

/**
 * Subtitle style, stored by name (`sub_bg`): a drop shadow, a box behind the text (see-through or
 * solid), yellow text, or plain text.
 */
enum class OdSubBackground(val label: String) {
    Shadow("Shadow"),
    BlackBox("Black box"),
    Yellow("Yellow"),
    Box("Solid box"),
    None("Plain"),
}
