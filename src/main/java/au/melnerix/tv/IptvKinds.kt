package au.melnerix.tv

/** The page the new look shows. */
enum class IptvSurface { Browser, Guide, Search, Settings, Categories, Languages, Link, Sports, Watching }

/** Test-stream mode; this build has no test streams, so it is always off. */
enum class IptvDevMode {
    OFF;

    val on: Boolean get() = this != OFF
}

/** Browser panes. Ordinal 2 is the group filter (IptvModel.runBrowserOk). */
enum class IptvPane { Groups, Toolbar, FindGroup, Channels, Recovery }

enum class IptvGuideFocus { Cells, Label, Retry, Tools }

enum class IptvSportFocus { Leagues, Events, Channels }

enum class IptvSearchFocus { Keys, Results, Recovery }

enum class IptvPickKind { Group, GuideGroup, Category, HiddenGroup }

/** The rows of the channel actions list. */
enum class IptvAct { ToggleFavourite, Multiview, Watch, Details, Retry, Guide, Tune, Hide, ClearRecent, Search, Jump, Categories }

/** Ordinal 1 opens the channel actions, ordinal 2 is OK (IptvModel.runOk). */
enum class IptvOkEvent { None, Long, Press }

/** Ordinals 1 and 2 pick the offline and provider messages (IptvStream.fail). */
enum class IptvFailKind { Generic, Offline, ProviderRefused, Network, DeviceCant }

enum class IptvGuideOkAction { Fullscreen, ConfirmPending, Preview }
