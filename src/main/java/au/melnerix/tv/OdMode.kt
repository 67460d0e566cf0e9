package au.melnerix.tv

/** What the on-demand player shows: the picture only, the controls, the tracks panel or the subtitle look page. */
enum class OdMode { Clean, Controls, Panel, Look }
