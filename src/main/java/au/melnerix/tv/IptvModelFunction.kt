/*
 * Serves a set of small two-argument callbacks from one Function2, picked by classId. Cases 2, 7,
 * 9, 10, 11 and 14 turn Compose text styles into lists of saved fields for a SaverScope; cases 1,
 * 3 to 5, 12, 13 and 15 unwrap a single value; others return an item's key, run a composable, or
 * take a stream callback's arguments and do nothing. The file-level suppression lets it call
 * Compose text internals such as save and the Saver objects.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.text.*
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextMotion

/**
 * classId is fixed at construction and selects the branch on every call.
 */
internal class IptvModelFunction(
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        arg0: Any?,
        arg1: Any?,
    ): Any? {
        when (classId) {
            // Stream failure callback that checks its argument types and does nothing.
            0 -> {
                arg0 as IptvStream
                arg1 as IptvFailKind
                return Unit
            }
            // A Locale is saved as its BCP 47 language tag.
            1 -> return (arg1 as Locale).platformLocale.toLanguageTag()
            2 -> {
                val scope = arg0 as SaverScope
                val style = arg1 as LineHeightStyle
                // Each nested value goes through its own saver, so the list holds only savable
                // values, in this fixed order.
                return arrayListOf(
                    save(style.alignment, LineHeightStyleAlignmentSaver, scope),
                    save(style.trim, LineHeightStyleTrimSaver, scope),
                    save(style.mode, LineHeightStyleModeSaver, scope),
                )
            }
            3 -> return (arg1 as LineHeightStyle.Alignment).topRatio
            4 -> return (arg1 as LineHeightStyle.Trim).value
            5 -> return (arg1 as LineHeightStyle.Mode).value
            6 -> return (arg1 as VerbatimTtsAnnotation).verbatim
            7 -> {
                val scope = arg0 as SaverScope
                val style = arg1 as ParagraphStyle
                // Nine paragraph fields, each through its matching saver, in a fixed order.
                return arrayListOf(
                    save(style.textAlign, TextAlignSaver, scope),
                    save(style.textDirection, TextDirectionSaver, scope),
                    save(style.lineHeight, TextUnitSaver, scope),
                    save(style.textIndent, TextIndentSaver, scope),
                    save(style.platformStyle, PlatformParagraphStyleSaver, scope),
                    save(style.lineHeightStyle, LineHeightStyleSaver, scope),
                    save(style.lineBreak, LineBreakSaver, scope),
                    save(style.hyphens, HyphensSaver, scope),
                    save(style.textMotion, TextMotionSaver, scope),
                )
            }
            8 -> return (arg1 as UrlAnnotation).url
            9 -> {
                val scope = arg0 as SaverScope
                val style = arg1 as SpanStyle
                // Span fields in a fixed order, colours through ColorSaver and units through
                // TextUnitSaver.
                return arrayListOf(
                    save(style.textForegroundStyle.color, ColorSaver, scope),
                    save(style.fontSize, TextUnitSaver, scope),
                    save(style.fontWeight, FontWeightSaver, scope),
                    save(style.fontStyle, FontStyleSaver, scope),
                    save(style.fontSynthesis, FontSynthesisSaver, scope),
                    // The font family is not saved; a fixed placeholder keeps the slot.
                    -1,
                    style.fontFeatureSettings,
                    save(style.letterSpacing, TextUnitSaver, scope),
                    save(style.baselineShift, BaselineShiftSaver, scope),
                    save(style.textGeometricTransform, TextGeometricTransformSaver, scope),
                    save(style.localeList, LocaleListSaver, scope),
                    save(style.background, ColorSaver, scope),
                    save(style.textDecoration, TextDecorationSaver, scope),
                    save(style.shadow, ShadowSaver, scope),
                )
            }
            10 -> {
                val scope = arg0 as SaverScope
                val styles = arg1 as TextLinkStyles
                // The four link states are each saved as a whole span style.
                return arrayListOf(
                    save(styles.style, SpanStyleSaver, scope),
                    save(styles.focusedStyle, SpanStyleSaver, scope),
                    save(styles.hoveredStyle, SpanStyleSaver, scope),
                    save(styles.pressedStyle, SpanStyleSaver, scope),
                )
            }
            11 -> {
                val scope = arg0 as SaverScope
                val style = arg1 as PlatformParagraphStyle
                return arrayListOf(
                    style.includeFontPadding,
                    save(style.emojiSupportMatch, emojiSupportMatchSaver, scope),
                )
            }
            12 -> return (arg1 as EmojiSupportMatch).value
            13 -> return (arg1 as LineBreak).mask
            14 -> {
                val scope = arg0 as SaverScope
                val motion = arg1 as TextMotion
                return arrayListOf(
                    save(motion.linearity, TextMotionLinearitySaver, scope),
                    motion.subpixelTextPositioning,
                )
            }
            15 -> return (arg1 as TextMotion.Linearity).value
            16 -> {
                // Key callbacks: the Int argument is read only as a cast, and the key comes from
                // the item alone, so it stays the same when the item moves.
                arg0 as Int
                return (arg1 as RetroGame).romPath
            }
            17 -> {
                arg0 as Int
                return ((arg1 as Pair<*, *>).first as RetroSystem).key
            }
            18 -> {
                // Runs the composable with the Composer and a changed-flags value from
                // updateChangedFlags(1).
                GtvPace.DeepHowTo(updateChangedFlags(1), arg0 as Composer)
                return Unit
            }
            19 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            20 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            21 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            22 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            23 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            24 -> {
                arg0 as Int
                return (arg1 as IptvChannel).id
            }
            25 -> {
                Scrim(updateChangedFlags(1), arg0 as Composer)
                return Unit
            }
            26 -> {
                arg0 as IptvStream
                arg1 as IptvFailKind
                return Unit
            }
            27 -> {
                OdFocus.MvScrim(updateChangedFlags(1), arg0 as Composer)
                return Unit
            }
            28 -> {
                arg0 as IptvStream
                arg1 as IptvFailKind
                return Unit
            }
            else -> {
                arg0 as IptvStream
                arg1 as Boolean
                return Unit
            }
        }
    }
}
