package au.melnerix.tv

import au.melnerix.tv.tv2.Tv2AudioLanguage
import java.util.Locale

/** Bare language tags that carry no information ("und" etc.), never a real label. Compared
 *  lowercase. */
val OD_NO_LANGUAGE = setOf("und", "undetermined", "unk", "unknown", "mis", "zxx", "none", "null")

/** ISO 639-2 bibliographic codes mapped to their terminology counterparts ("fre" -> "fra"). */
val OD_BIBLIOGRAPHIC = mapOf(
    "fre" to "fra", "ger" to "deu", "gre" to "ell", "chi" to "zho", "dut" to "nld",
    "cze" to "ces", "slo" to "slk", "rum" to "ron", "per" to "fas", "arm" to "hye",
    "baq" to "eus", "bur" to "mya", "geo" to "kat", "ice" to "isl", "mac" to "mkd",
    "mao" to "mri", "may" to "msa", "tib" to "bod", "wel" to "cym", "alb" to "sqi",
)

/**
 * True when an audio track carries Dolby Atmos: its codec string ([Triple.second]) is EAC3-JOC, or
 * its label ([Triple.third]) mentions "atmos" and the codec is EAC3 or TrueHD.
 */
@JvmName("odAtmosIndex\$atmos")
fun odAtmosIndexAtmos(index: Triple<Int, String?, String?>): Boolean {
    // A null codec or label counts as empty and cannot match. The label match ignores case on its
    // own, so only the codec is lowercased here.
    val c = index.second.orEmpty().lowercase()
    return c.contains("eac3-joc") ||
        (index.third.orEmpty().contains("atmos", ignoreCase = true) &&
            (c.contains("eac3") || c.contains("true-hd") || c.contains("truehd")))
}

/**
 * The index in [described] (language, codec, label per audio track) of the Atmos version of the
 * [selected] track's language, or null when the selected track is Atmos already or has none.
 */
fun odAtmosIndex(described: List<Triple<String?, String?, String?>>, selected: Int): Int? {
    val current = described.getOrNull(selected) ?: return null
    if (odAtmosIndexAtmos(Triple(selected, current.second, current.third))) return null
    return described.indices.firstOrNull { i ->
        i != selected && odSameLanguage(described[i].first, current.first) &&
            odAtmosIndexAtmos(Triple(i, described[i].second, described[i].third))
    }
}

/** [raw] trimmed, or null when it is empty or one of [OD_NO_LANGUAGE]. */
fun odKnownLanguage(raw: String?): String? {
    val tag = raw?.trim().orEmpty()
    if (tag.isEmpty()) return null
    // Locale.ROOT keeps the comparison independent of the device locale, such as Turkish dotless
    // i.
    val lower = tag.lowercase(Locale.ROOT)
    if (lower in OD_NO_LANGUAGE) return null
    return tag
}

/**
 * The capitalised display name of [raw]'s language, or the tag in upper case when the locale has no
 * real name for it. Null when [raw] is not a known language.
 */
fun odLanguageName(raw: String?): String? {
    val lang = odKnownLanguage(raw) ?: return null
    // Only the primary subtag is looked up, so "en-US" and "pt_BR" use "en" and "pt".
    val name = Locale(lang.substringBefore('-').substringBefore('_')).displayLanguage.trim()
    // A name whose first word is a no-language tag, such as "Unknown …", falls back to the
    // upper-cased tag.
    if (name.isEmpty() || odKnownLanguage(name.substringBefore(' ')) == null) {
        return lang.uppercase(Locale.ROOT)
    }
    // Unrecognised codes come back as their own name, so "xyz" is shown as "XYZ".
    if (name.equals(lang, ignoreCase = true)) return lang.uppercase(Locale.ROOT)
    return name.replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/** [label] trimmed, or null when it is empty or one of [OD_NO_LANGUAGE]. */
fun odMeaningfulLabel(label: String?): String? =
    label?.trim()?.takeIf { odKnownLanguage(it) != null }

/**
 * The audio language to prefer for [setting]: the first known of the given tags, falling back to
 * "en" for [Tv2AudioLanguage.ENGLISH].
 */
fun odPreferredAudioLanguage(
    setting: Tv2AudioLanguage,
    iso639: String?,
    display: String?,
): String? = when (setting) {
    Tv2AudioLanguage.ENGLISH -> odKnownLanguage(iso639) ?: "en"
    // ORIGINAL has no default and returns null when neither tag is known.
    Tv2AudioLanguage.ORIGINAL -> odKnownLanguage(iso639) ?: odKnownLanguage(display)
}

/**
 * True when two language tags name the same language, comparing their three-letter codes so that
 * "en", "eng", "fre" and "fra" style spellings match.
 */
fun odSameLanguage(a: String?, b: String?): Boolean {
    val left = odKnownLanguage(a) ?: return false
    val right = odKnownLanguage(b) ?: return false
    return odSameLanguageIso3(left) == odSameLanguageIso3(right)
}

@JvmName("odSameLanguage\$iso3")
fun odSameLanguageIso3(tag: String): String {
    val normalized = tag.lowercase(Locale.ROOT).replace('_', '-')
    val head = normalized.substringBefore('-')
    // Bibliographic codes map directly, so "fre" and "fra" both give "fra".
    OD_BIBLIOGRAPHIC[head]?.let { return it }
    // isO3Language can throw for codes with no three-letter form. Then the bare head is kept, e.g.
    // "xx-YY" gives "xx".
    val three = runCatching { Locale.forLanguageTag(head).isO3Language }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?: head
    return three
}
