package au.melnerix.tv.tv2

/** An open choice picker: where it is (section, row, current option) and the skin and custom colours from before it opened. */
data class Tv2AdvPicker(val section: Int, val row: Int, val index: Int, val skinBefore: Tv2Skin, val customBefore: Tv2Custom)
