package au.melnerix.tv

/** Orders slot indices by their target position when looping, otherwise by the index itself. */
class PremiumBrowseComparator(private val looping: Boolean, private val target: FloatArray) : Comparator<Number?> { override fun compare(a: Number?, b: Number?): Int {

    // Null elements throw; when looping, every index must lie within target. Equal keys compare as
    // 0.
    var i = a!!.toInt()
    val sec2: Float
    val fs = target
    val useTarget = looping
    val sec1: Float
    if (useTarget) {
        sec1 = fs[i] } else { sec1 = i.toFloat() }
    i = b!!.toInt()
    if (useTarget) {
        sec2 = fs[i] } else { sec2 = i.toFloat() }
    return compareValues(sec1, sec2)
}
}
