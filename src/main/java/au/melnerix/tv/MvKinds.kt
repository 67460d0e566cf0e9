package au.melnerix.tv

/** Why a multiview pane is being started. */
enum class MvStartReason { Auto, Refresh, Resume, Retry }

/** What MvStartCoordinator.startVia did with a plan. */
enum class MvStartResult { Started, Refused, Stale }

/** Why a pane is not playing. */
enum class MvBlock { Removed, Waiting, TooMany }

/** The pre-start check's verdict. */
enum class MvStartCheck { Start, TooMany, Waiting, CheckAccount }

enum class MvDir { Left, Right, Up, Down }

enum class MvPickFocus { Groups, Channels, Search }

enum class MvPickSub { None, Search, Find, FindGroup }

/** The rect of an expanded pane: the whole 960×540 canvas. */
val MV_FULL = MvRect(0, 0, 960, 540)
