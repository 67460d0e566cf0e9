package au.melnerix.tv

/** Predicates that pick out pop and label effects that have run their course. */
class PopExpiry(private val fx: GemsFx) : (GemsPop) -> Boolean {
    /**
     * Pops last a fixed 330 ms, while labels carry their own life.
     */
    override fun invoke(p: GemsPop) = fx.now - p.start > 330L
}

class LabelExpiry(private val fx: GemsFx) : (GemsLabel) -> Boolean {
    override fun invoke(l: GemsLabel) = fx.now - l.start > l.life
}
