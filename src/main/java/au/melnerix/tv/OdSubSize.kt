package au.melnerix.tv

import androidx.media3.ui.SubtitleView

/**
 * Subtitle size, stored by name (`sub_size`). [fraction] is the text height as a fraction of the
 * view (SubtitleView.setFractionalTextSize); Medium is media3's own default size.
 */
enum class OdSubSize(val label: String, val fraction: Float) {
    Small("Small", SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 0.8f),
    Medium("Medium", SubtitleView.DEFAULT_TEXT_SIZE_FRACTION),
    Large("Large", SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.25f),
    ExtraLarge("Extra large", SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.5f),
}
