package au.melnerix.tv

import au.melnerix.tv.tv2.TV2_SUBTITLE_LANGUAGES
import java.util.concurrent.ConcurrentHashMap

/**
 * A provider group's country: its leading tag ("UK | News" → "UK"), else the country whose words
 * ([countryWordsOf]) the name holds; null when neither.
 */
fun iptvGroupCountry(g: String): String? {
    genreCountryTag.find(g)?.let { tag -> return tag.value.trim { it.isWhitespace() || it == '|' || it == ':' } }
    val words = genreText(g).trim().split(' ')
    return countryWordsOf.entries.firstOrNull { (_, names) -> words.any { it in names } }?.key
}

/**
 * A provider group's language: a language the name spells out ("French Movies" → "French"), else
 * English for the countries Live TV knows ([countryWordsOf], all English-speaking), else
 * "Other / unknown".
 */
fun iptvGroupLanguage(g: String): String {
    val words = genreText(g).trim().split(' ')
    TV2_SUBTITLE_LANGUAGES.firstOrNull { (_, lang) -> lang.uppercase() in words }?.let { return it.second }
    return if (iptvGroupCountryCached(g) in countryWordsOf) "English" else "Other / unknown"
}

/** The default languages first ("English"), then every other language. */
fun iptvLangTier(lang: String): Int = if (lang == "English") 0 else 1

/** Memos by group title; "" marks a group without a country, as a ConcurrentHashMap holds no null. */
private val groupCountryMemo = ConcurrentHashMap<String, String>()
private val groupLanguageMemo = ConcurrentHashMap<String, String>()

fun iptvGroupCountryCached(g: String): String? = groupCountryMemo.getOrPut(g) { iptvGroupCountry(g) ?: "" }.ifEmpty { null }

fun iptvGroupLanguageCached(g: String): String = groupLanguageMemo.getOrPut(g) { iptvGroupLanguage(g) }
