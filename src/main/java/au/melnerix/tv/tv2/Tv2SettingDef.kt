package au.melnerix.tv.tv2

/**
 * One model-driven setting: pure data carrying its value↔index mapping.
 */
class Tv2SettingDef<T, V>(
    unused: String,
    val section: String,
    val title: String,
    val help: String,
    val options: List<T>,
    val indexOf: (V) -> Int,
    val apply: (V, Int) -> V,
)
