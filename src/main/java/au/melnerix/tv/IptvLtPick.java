package au.melnerix.tv;

/** An entry paired with the lineup channel picked for it. */
public final class IptvLtPick {
    public final IptvLtEntry entry;
    public final IptvLtCandidate channel;

    /**
     * Keeps both references as given. Neither is checked for null.
     */
    public IptvLtPick(IptvLtEntry entry, IptvLtCandidate channel) {
        this.entry = entry;
        this.channel = channel;
    }
}
