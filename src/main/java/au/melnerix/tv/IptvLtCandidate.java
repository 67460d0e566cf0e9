package au.melnerix.tv;

/** A lineup channel: its id, number, name and group. */
public final class IptvLtCandidate {
    public final String id;
    public final int num;
    public final String name;
    public final String group;

    /**
     * Takes num before id, unlike the field order, so arguments must follow this signature.
     */
    public IptvLtCandidate(int num, String id, String name, String group) {
        this.id = id;
        this.num = num;
        this.name = name;
        this.group = group;
    }
}
