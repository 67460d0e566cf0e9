/*
 * Maps lower-case genre names to one or two mood words through one static map built when the class
 * is loaded.
 */
package au.melnerix.tv;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt__CollectionsJVMKt;
import kotlin.collections.CollectionsKt__CollectionsKt;
import kotlin.collections.MapsKt__MapsKt;

/**
 * Genre → small mood-word lookup.
 */
public abstract class RatingsKt {
/**
 * Keys must match exactly, so a lookup with "Comedy" or "Sci-Fi" finds nothing unless the genre is
 * lower-cased first, and a genre without an entry gives null from get. The field is typed Object,
 * so callers cast it to a Map before use. Some words are shared: both "sci-fi" and "science
 * fiction" give Mind-bending, and both "music" and "musical" give Toe-tapping. Kotlin's mapOf
 * keeps the pairs in the order written, so iterating the map yields comedy first and sport last.
 */
public static final Object MOOD_WORDS
= MapsKt__MapsKt
.mapOf(
(Pair) TuplesKt
.to(
"comedy",
CollectionsKt__CollectionsKt.listOf(new String[]{"Playful", "Light"})),
(Pair) TuplesKt.to("romance", CollectionsKt__CollectionsJVMKt.listOf("Romantic")),
(Pair) TuplesKt
.to(
"action",
CollectionsKt__CollectionsKt.listOf(new String[]{"Thrilling", "Explosive"})),
(Pair) TuplesKt.to("adventure", CollectionsKt__CollectionsJVMKt.listOf("Adventurous")),
(Pair) TuplesKt.to("animation", CollectionsKt__CollectionsJVMKt.listOf("Whimsical")),
(Pair) TuplesKt
.to(
"family",
CollectionsKt__CollectionsKt.listOf(new String[]{"Heartfelt", "Sweet"})),
(Pair) TuplesKt.to("drama", CollectionsKt__CollectionsJVMKt.listOf("Moving")),
(Pair) TuplesKt
.to(
"horror",
CollectionsKt__CollectionsKt.listOf(new String[]{"Scary", "Dark"})),
(Pair) TuplesKt
.to(
"thriller",
CollectionsKt__CollectionsKt.listOf(new String[]{"Tense", "Gripping"})),
(Pair) TuplesKt.to("mystery", CollectionsKt__CollectionsJVMKt.listOf("Intriguing")),
(Pair) TuplesKt.to("crime", CollectionsKt__CollectionsJVMKt.listOf("Gritty")),
(Pair) TuplesKt.to("sci-fi", CollectionsKt__CollectionsJVMKt.listOf("Mind-bending")),
(Pair) TuplesKt.to(
"science fiction",
CollectionsKt__CollectionsJVMKt.listOf("Mind-bending")),
(Pair) TuplesKt.to("fantasy", CollectionsKt__CollectionsJVMKt.listOf("Magical")),
(Pair) TuplesKt
.to("documentary", CollectionsKt__CollectionsJVMKt.listOf("Eye-opening")),
(Pair) TuplesKt.to("war", CollectionsKt__CollectionsJVMKt.listOf("Harrowing")),
(Pair) TuplesKt.to("history", CollectionsKt__CollectionsJVMKt.listOf("Sweeping")),
(Pair) TuplesKt.to("music", CollectionsKt__CollectionsJVMKt.listOf("Toe-tapping")),
(Pair) TuplesKt.to("musical", CollectionsKt__CollectionsJVMKt.listOf("Toe-tapping")),
(Pair) TuplesKt.to("western", CollectionsKt__CollectionsJVMKt.listOf("Rugged")),
(Pair) TuplesKt.to("biography", CollectionsKt__CollectionsJVMKt.listOf("Inspiring")),
(Pair) TuplesKt.to("sport", CollectionsKt__CollectionsJVMKt.listOf("Rousing")));
}
