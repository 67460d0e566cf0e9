/*
 * Adapts one object to several media3 roles, each working independently of the others. It is an
 * extractor factory that always yields a single FLV extractor, a codec selector limited to
 * software decoders, and cue and metadata outputs that drop what they receive. It is also a Guava
 * Function whose behaviour is picked by the constructor's classId: id 3 passes a Track through, id
 * 4 rebuilds a Cue from a Bundle, id 5 turns a Cue into a Bundle, and any other id reads the start
 * time of CuesWithTiming. Ids 4 and 5 share the bundle keys and the span type numbers 1 to 4, so a
 * Cue bundled by 5 is read back by 4, and a change to a key or number in one needs the same change
 * in the other.
 */
package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.text.HorizontalTextInVerticalContextSpan
import androidx.media3.common.text.RubySpan
import androidx.media3.common.text.TextEmphasisSpan
import androidx.media3.common.text.VoiceSpan
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.common.util.Util
import androidx.media3.extractor.flv.FlvExtractor
import com.google.common.base.Function
import java.io.ByteArrayOutputStream

/**
 * classId is fixed at construction and steers only apply; every other interface method behaves the
 * same for any id. apply casts its argument to the type its id expects, so a mismatched argument
 * throws ClassCastException.
 */
class RetroTvCueSerializer(private val classId: Int) : Function<Any?, Any?>, MediaCodecSelector, TextOutput, MetadataOutput, ExtractorsFactory {
    /**
     * The URI and response headers are ignored: every source is read by one new FlvExtractor, so
     * no other container format is tried.
     */
    override fun createExtractors(): Array<Extractor> = arrayOf(FlvExtractor())

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>
    ): Array<Extractor> = arrayOf(FlvExtractor())

    /**
     * These configuration setters discard their argument and return this, so subtitle parser, GOP
     * dependency and text transcoding settings given to this factory never reach the extractors it
     * creates.
     */
    override fun setSubtitleParserFactory(factory: SubtitleParser.Factory): ExtractorsFactory = this

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(
        codecsToParse: Int
    ): ExtractorsFactory = this

    override fun experimentalSetTextTrackTranscodingEnabled(enabled: Boolean): ExtractorsFactory = this

    /**
     * Takes the full decoder list from MediaCodecUtil for the mime type and the secure and
     * tunneling needs, then keeps only entries flagged softwareOnly, in their original order; a
     * type with only hardware decoders yields an empty list.
     */
    override fun getDecoderInfos(
        mime: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> = MediaCodecUtil.getDecoderInfos(mime, requiresSecureDecoder, requiresTunnelingDecoder).filter { it.softwareOnly }

    override fun onCues(cueGroup: CueGroup) {}

    override fun onCues(cues: List<Cue>) {}

    override fun onMetadata(metadata: Metadata) {}

    override fun apply(option: Any?): Any? = when (this.classId) {
        // Tracks pass through unchanged
        3 -> option as Track

        // Rebuilds a Cue from its bundle, custom spans included
        4 -> {
            val bundle = option as Bundle
            var text: CharSequence? = bundle.getCharSequence(CueKeys.FIELD_TEXT)
            if (text != null) {
                // Custom spans are applied only when text exists and the bundle carries a span
                // list; without a list, text stays exactly as stored.
                val customSpans = bundle.getParcelableArrayList<Bundle>(CueKeys.FIELD_CUSTOM_SPANS)
                if (customSpans != null) {
                    val spannable = SpannableString.valueOf(text)
                    text = spannable
                    for (spanBundle in customSpans) {
                        val start = spanBundle.getInt(SpanKeys.FIELD_START_INDEX)
                        val end = spanBundle.getInt(SpanKeys.FIELD_END_INDEX)
                        val flags = spanBundle.getInt(SpanKeys.FIELD_FLAGS)
                        // A span bundle without a type reads as -1, which matches no branch below,
                        // so that span is skipped, as is any type outside 1 to 4.
                        val spanType = spanBundle.getInt(SpanKeys.FIELD_TYPE, -1)
                        val params = spanBundle.getBundle(SpanKeys.FIELD_PARAMS)
                        // Span types: 1 ruby, 2 text emphasis, 3 horizontal-in-vertical, 4 voice
                        when (spanType) {
                            // Types 1, 2 and 4 read their params bundle with !!, so a span of
                            // those types stored without params throws NullPointerException; the
                            // ruby text and voice name must also be present strings.
                            1 -> spannable.setSpan(
                                RubySpan(
                                    params!!.getString(RubyKeys.FIELD_TEXT)!!,
                                    params.getInt(RubyKeys.FIELD_POSITION)
                                ),
                                start, end, flags
                            )

                            2 -> spannable.setSpan(
                                TextEmphasisSpan(
                                    params!!.getInt(EmphasisKeys.FIELD_MARK_SHAPE),
                                    params.getInt(EmphasisKeys.FIELD_MARK_FILL),
                                    params.getInt(EmphasisKeys.FIELD_POSITION)
                                ),
                                start, end, flags
                            )

                            3 -> spannable.setSpan(HorizontalTextInVerticalContextSpan(), start, end, flags)

                            4 -> spannable.setSpan(
                                VoiceSpan(params!!.getString(VoiceKeys.FIELD_NAME)!!),
                                start, end, flags
                            )
                        }
                    }
                }
            }
            val textAlignment = bundle.getSerializable(CueKeys.FIELD_TEXT_ALIGNMENT) as Layout.Alignment?
            val multiRowAlignment = bundle.getSerializable(CueKeys.FIELD_MULTI_ROW_ALIGNMENT) as Layout.Alignment?
            var bitmap = bundle.getParcelable<Bitmap>(CueKeys.FIELD_BITMAP_PARCELABLE)
            // A parcelable bitmap takes precedence over encoded bytes, and when either is present
            // the text is dropped, so the rebuilt Cue is either a bitmap cue or a text cue. Text
            // is cleared as soon as bytes exist, even when decodeByteArray returns null for bytes
            // it cannot decode.
            if (bitmap == null) {
                val bitmapBytes = bundle.getByteArray(CueKeys.FIELD_BITMAP_BYTES)
                if (bitmapBytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                    text = null
                }
            } else {
                text = null
            }
            val line: Float
            val lineType: Int
            // Line and its type are read only as a pair: if either key is missing both become
            // unset, e.g. a bundle with FIELD_LINE 0.9 but no FIELD_LINE_TYPE yields DIMEN_UNSET
            // and TYPE_UNSET. Text size and its type follow the same rule below.
            if (bundle.containsKey(CueKeys.FIELD_LINE) && bundle.containsKey(CueKeys.FIELD_LINE_TYPE)) {
                line = bundle.getFloat(CueKeys.FIELD_LINE)
                lineType = bundle.getInt(CueKeys.FIELD_LINE_TYPE)
            } else {
                line = Cue.DIMEN_UNSET
                lineType = Cue.TYPE_UNSET
            }
            // Each remaining field falls back to the matching Cue unset constant when its key is
            // absent; a present key is taken as stored.
            val lineAnchor = if (bundle.containsKey(CueKeys.FIELD_LINE_ANCHOR)) bundle.getInt(CueKeys.FIELD_LINE_ANCHOR) else Cue.TYPE_UNSET
            val position = if (bundle.containsKey(CueKeys.FIELD_POSITION)) bundle.getFloat(CueKeys.FIELD_POSITION) else Cue.DIMEN_UNSET
            val positionAnchor = if (bundle.containsKey(CueKeys.FIELD_POSITION_ANCHOR)) bundle.getInt(CueKeys.FIELD_POSITION_ANCHOR) else Cue.TYPE_UNSET
            val textSize: Float
            val textSizeType: Int
            if (bundle.containsKey(CueKeys.FIELD_TEXT_SIZE) && bundle.containsKey(CueKeys.FIELD_TEXT_SIZE_TYPE)) {
                textSize = bundle.getFloat(CueKeys.FIELD_TEXT_SIZE)
                textSizeType = bundle.getInt(CueKeys.FIELD_TEXT_SIZE_TYPE)
            } else {
                textSize = Cue.DIMEN_UNSET
                textSizeType = Cue.TYPE_UNSET
            }
            val size = if (bundle.containsKey(CueKeys.FIELD_SIZE)) bundle.getFloat(CueKeys.FIELD_SIZE) else Cue.DIMEN_UNSET
            val bitmapHeight = if (bundle.containsKey(CueKeys.FIELD_BITMAP_HEIGHT)) bundle.getFloat(CueKeys.FIELD_BITMAP_HEIGHT) else Cue.DIMEN_UNSET
            val windowColor: Int
            val hasWindowColor: Boolean
            // Window colour defaults to Color.BLACK, and windowColorSet is true only when the flag
            // is true and a colour key exists, so a flag with no colour gives an unset black
            // window.
            if (bundle.containsKey(CueKeys.FIELD_WINDOW_COLOR)) {
                windowColor = bundle.getInt(CueKeys.FIELD_WINDOW_COLOR)
                hasWindowColor = true
            } else {
                windowColor = Color.BLACK
                hasWindowColor = false
            }
            val windowColorSet = bundle.getBoolean(CueKeys.FIELD_WINDOW_COLOR_SET, false) && hasWindowColor
            val verticalType = if (bundle.containsKey(CueKeys.FIELD_VERTICAL_TYPE)) bundle.getInt(CueKeys.FIELD_VERTICAL_TYPE) else Cue.TYPE_UNSET
            // Shear and z-index default to 0 rather than to an unset constant.
            val shearDegrees = if (bundle.containsKey(CueKeys.FIELD_SHEAR_DEGREES)) bundle.getFloat(CueKeys.FIELD_SHEAR_DEGREES) else 0.0f
            val zIndex = if (bundle.containsKey(CueKeys.FIELD_Z_INDEX)) bundle.getInt(CueKeys.FIELD_Z_INDEX) else 0
            // The Cue constructor is media3's own, so its Builder takes the same fields; the window
            // colour is set only when windowColorSet is, as an unset colour reads black.
            Cue.Builder().apply {
                if (text != null) setText(text)
                if (bitmap != null) setBitmap(bitmap)
                setTextAlignment(textAlignment)
                setMultiRowAlignment(multiRowAlignment)
                setLine(line, lineType)
                setLineAnchor(lineAnchor)
                setPosition(position)
                setPositionAnchor(positionAnchor)
                setTextSize(textSize, textSizeType)
                setSize(size)
                setBitmapHeight(bitmapHeight)
                if (windowColorSet) setWindowColor(windowColor)
                setVerticalType(verticalType)
                setShearDegrees(shearDegrees)
                setZIndex(zIndex)
            }.build()
        }

        // Bundles a Cue; a bitmap is stored as PNG bytes
        5 -> {
            val cue = option as Cue
            val bitmap = cue.bitmap
            val bundle = Bundle()
            val text = cue.text
            if (text != null) {
                bundle.putCharSequence(CueKeys.FIELD_TEXT, text)
                // Only these four span classes are exported, collected type by type: all ruby
                // spans first, then emphasis, horizontal-in-vertical and voice, each recording its
                // range and flags through CustomSpanBundler with the type id case 4 expects.
                if (text is Spanned) {
                    val customSpans = ArrayList<Bundle>()
                    for (span in text.getSpans(0, text.length, RubySpan::class.java)) {
                        val params = Bundle()
                        params.putString(RubyKeys.FIELD_TEXT, span.rubyText)
                        params.putInt(RubyKeys.FIELD_POSITION, span.position)
                        customSpans.add(spanToBundle(text, span, 1, params))
                    }
                    for (span in text.getSpans(0, text.length, TextEmphasisSpan::class.java)) {
                        val params = Bundle()
                        params.putInt(EmphasisKeys.FIELD_MARK_SHAPE, span.markShape)
                        params.putInt(EmphasisKeys.FIELD_MARK_FILL, span.markFill)
                        params.putInt(EmphasisKeys.FIELD_POSITION, span.position)
                        customSpans.add(spanToBundle(text, span, 2, params))
                    }
                    for (span in text.getSpans(0, text.length, HorizontalTextInVerticalContextSpan::class.java)) {
                        customSpans.add(spanToBundle(text, span, 3, null))
                    }
                    for (span in text.getSpans(0, text.length, VoiceSpan::class.java)) {
                        val params = Bundle()
                        params.putString(VoiceKeys.FIELD_NAME, span.name)
                        customSpans.add(spanToBundle(text, span, 4, params))
                    }
                    // The list key is written only when at least one span was found, so case 4
                    // then leaves the plain text untouched.
                    if (customSpans.isNotEmpty()) {
                        bundle.putParcelableArrayList(CueKeys.FIELD_CUSTOM_SPANS, customSpans)
                    }
                }
            }
            // Every field is written unconditionally, so when case 4 reads this bundle back each
            // containsKey check succeeds and stored values, unset constants included, come through
            // unchanged.
            bundle.putSerializable(CueKeys.FIELD_TEXT_ALIGNMENT, cue.textAlignment)
            bundle.putSerializable(CueKeys.FIELD_MULTI_ROW_ALIGNMENT, cue.multiRowAlignment)
            bundle.putFloat(CueKeys.FIELD_LINE, cue.line)
            bundle.putInt(CueKeys.FIELD_LINE_TYPE, cue.lineType)
            bundle.putInt(CueKeys.FIELD_LINE_ANCHOR, cue.lineAnchor)
            bundle.putFloat(CueKeys.FIELD_POSITION, cue.position)
            bundle.putInt(CueKeys.FIELD_POSITION_ANCHOR, cue.positionAnchor)
            bundle.putInt(CueKeys.FIELD_TEXT_SIZE_TYPE, cue.textSizeType)
            bundle.putFloat(CueKeys.FIELD_TEXT_SIZE, cue.textSize)
            bundle.putFloat(CueKeys.FIELD_SIZE, cue.size)
            bundle.putFloat(CueKeys.FIELD_BITMAP_HEIGHT, cue.bitmapHeight)
            bundle.putBoolean(CueKeys.FIELD_WINDOW_COLOR_SET, cue.windowColorSet)
            bundle.putInt(CueKeys.FIELD_WINDOW_COLOR, cue.windowColor)
            bundle.putInt(CueKeys.FIELD_VERTICAL_TYPE, cue.verticalType)
            bundle.putFloat(CueKeys.FIELD_SHEAR_DEGREES, cue.shearDegrees)
            bundle.putInt(CueKeys.FIELD_Z_INDEX, cue.zIndex)
            // A bitmap is kept only as PNG bytes, never as a parcelable, so case 4 decodes it
            // through the bytes path. PNG is lossless and Android ignores the quality argument for
            // it; check throws IllegalStateException if compress reports failure.
            if (bitmap != null) {
                val output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 0, output))
                bundle.putByteArray(CueKeys.FIELD_BITMAP_BYTES, output.toByteArray())
            }
            bundle
        }

        // Start time of timed cues, an unset time counting as zero
        else -> {
            // An unset start time (C.TIME_UNSET) becomes 0 and any other value passes through,
            // e.g. 2500000 stays 2500000.
            val startTimeUs = (option as CuesWithTiming).startTimeUs
            if (startTimeUs == C.TIME_UNSET) 0L else startTimeUs
        }
    }
}

/** The bundle keys of a Cue, as media3 writes them (Cue.toBundle / Cue.fromBundle). */
private object CueKeys {
    val FIELD_TEXT: String = Util.intToStringMaxRadix(0)
    val FIELD_CUSTOM_SPANS: String = Util.intToStringMaxRadix(17)
    val FIELD_TEXT_ALIGNMENT: String = Util.intToStringMaxRadix(1)
    val FIELD_MULTI_ROW_ALIGNMENT: String = Util.intToStringMaxRadix(2)
    val FIELD_BITMAP_PARCELABLE: String = Util.intToStringMaxRadix(3)
    val FIELD_BITMAP_BYTES: String = Util.intToStringMaxRadix(18)
    val FIELD_LINE: String = Util.intToStringMaxRadix(4)
    val FIELD_LINE_TYPE: String = Util.intToStringMaxRadix(5)
    val FIELD_LINE_ANCHOR: String = Util.intToStringMaxRadix(6)
    val FIELD_POSITION: String = Util.intToStringMaxRadix(7)
    val FIELD_POSITION_ANCHOR: String = Util.intToStringMaxRadix(8)
    val FIELD_TEXT_SIZE_TYPE: String = Util.intToStringMaxRadix(9)
    val FIELD_TEXT_SIZE: String = Util.intToStringMaxRadix(10)
    val FIELD_SIZE: String = Util.intToStringMaxRadix(11)
    val FIELD_BITMAP_HEIGHT: String = Util.intToStringMaxRadix(12)
    val FIELD_WINDOW_COLOR: String = Util.intToStringMaxRadix(13)
    val FIELD_WINDOW_COLOR_SET: String = Util.intToStringMaxRadix(14)
    val FIELD_VERTICAL_TYPE: String = Util.intToStringMaxRadix(15)
    val FIELD_SHEAR_DEGREES: String = Util.intToStringMaxRadix(16)
    val FIELD_Z_INDEX: String = Util.intToStringMaxRadix(19)
}

/** The keys of one custom span's bundle in a Cue's span list. */
private object SpanKeys {
    val FIELD_START_INDEX: String = Util.intToStringMaxRadix(0)
    val FIELD_END_INDEX: String = Util.intToStringMaxRadix(1)
    val FIELD_FLAGS: String = Util.intToStringMaxRadix(2)
    val FIELD_TYPE: String = Util.intToStringMaxRadix(3)
    val FIELD_PARAMS: String = Util.intToStringMaxRadix(4)
}

/** A ruby span's params. */
private object RubyKeys {
    val FIELD_TEXT: String = Util.intToStringMaxRadix(0)
    val FIELD_POSITION: String = Util.intToStringMaxRadix(1)
}

/** A text emphasis span's params. */
private object EmphasisKeys {
    val FIELD_MARK_SHAPE: String = Util.intToStringMaxRadix(0)
    val FIELD_MARK_FILL: String = Util.intToStringMaxRadix(1)
    val FIELD_POSITION: String = Util.intToStringMaxRadix(2)
}

/** A voice span's params. */
private object VoiceKeys {
    val FIELD_NAME: String = Util.intToStringMaxRadix(0)
}

/** One custom span of [spanned] as a bundle: its range, flags, [spanType] and optional [params]. */
private fun spanToBundle(spanned: Spanned, span: Any, spanType: Int, params: Bundle?): Bundle {
    val bundle = Bundle()
    bundle.putInt(SpanKeys.FIELD_START_INDEX, spanned.getSpanStart(span))
    bundle.putInt(SpanKeys.FIELD_END_INDEX, spanned.getSpanEnd(span))
    bundle.putInt(SpanKeys.FIELD_FLAGS, spanned.getSpanFlags(span))
    bundle.putInt(SpanKeys.FIELD_TYPE, spanType)
    if (params != null) bundle.putBundle(SpanKeys.FIELD_PARAMS, params)
    return bundle
}
