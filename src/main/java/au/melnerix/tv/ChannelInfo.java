package au.melnerix.tv;

/** Extra details shown for a channel. */
public final class ChannelInfo {
    public final String sub;
    public final String backdrop;
    public final String overview;
    public final String meta;
    public final String year;
    public final String mediaType;

    /** Each set bit in [defaults] leaves the matching argument null. */
    public ChannelInfo(String sub, String backdrop, String overview, String meta, String year, String mediaType,
            int defaults) {
        this.sub = (defaults & 1) != 0 ? null : sub;
        this.backdrop = (defaults & 2) != 0 ? null : backdrop;
        this.overview = (defaults & 4) != 0 ? null : overview;
        this.meta = (defaults & 8) != 0 ? null : meta;
        this.year = (defaults & 0x10) != 0 ? null : year;
        this.mediaType = (defaults & 0x20) != 0 ? null : mediaType;
    }
}
