package au.melnerix.tv

// Switch table for RiverCrash, indexed by ordinal.
internal object RiverRunActivityWhenMappings {
    /**
     * Maps RiverCrash ordinals 1, 2, 3 to branches 3, 2, 1; ordinal 0 stays 0. Reordering
     * RiverCrash changes the mapping.
     */
    val enumSwitchMapping1 = IntArray(RiverCrash.values().size).apply {
        this[3] = 1
        this[2] = 2
        this[1] = 3
    }
}
