/*
 * Records one day's delivery tally as nine int counts that the constructor sets once and that
 * nothing can change afterwards.
 */
package au.melnerix.tv;

/** End-of-day delivery tally. */
public final class PaperDaySummary {
    public final int day;
    public final int subscribers;
    public final int delivered;
    public final int mailboxes;
    public final int doorsteps;
    public final int lawns;
    public final int windows;
    public final int papersLeft;
    public final int bonus;

    /**
     * Copies each argument unchanged with no range checks. All nine parameters are ints, so
     * arguments passed in the wrong order still compile and land in the wrong field.
     */
    public PaperDaySummary(
            final int day,
            final int subscribers,
            final int delivered,
            final int mailboxes,
            final int doorsteps,
            final int lawns,
            final int windows,
            final int papersLeft,
            final int bonus) {
        this.day = day;
        this.subscribers = subscribers;
        this.delivered = delivered;
        this.mailboxes = mailboxes;
        this.doorsteps = doorsteps;
        this.lawns = lawns;
        this.windows = windows;
        this.papersLeft = papersLeft;
        this.bonus = bonus;
    }
}
