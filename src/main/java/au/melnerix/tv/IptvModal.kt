package au.melnerix.tv

/** The modal currently shown; only one at a time. */
sealed interface IptvModal {
    /**
     * Stands for no modal being shown; as a data object it compares equal to itself and prints
     * readably.
     */
    data object None : IptvModal
    /**
     * Two pickers are equal whenever their kind is equal, because data class equality uses only
     * constructor properties.
     */
    data class Picker(val kind: IptvPickKind) : IptvModal
    data object LookPicker : IptvModal
    data object Leave : IptvModal
    data class Confirm(val kind: IptvConfirm) : IptvModal

    /** [awaitingGuide] marks details opened while the guide is not yet available. */
    data class Details(
        val channel: IptvChannel,
        val programme: IptvProgram?,
        val event: IptvLiveEvent?,
        val awaitingGuide: Boolean,
    ) : IptvModal

    /** [explicitProgramme] is true when [programme] was chosen explicitly. */
    data class Actions(
        val channel: IptvChannel?,
        val group: String?,
        val items: List<IptvAct>,
        val programme: IptvProgram?,
        val explicitProgramme: Boolean,
    ) : IptvModal
}
