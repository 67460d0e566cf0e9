package au.melnerix.tv.tv2

/** One named group of [Tv2AdvRow]s on the grouped ADVANCED page. */
class Tv2AdvSection(val name: String, val rows: List<Tv2AdvRow>)
