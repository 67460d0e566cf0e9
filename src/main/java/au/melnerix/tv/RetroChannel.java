/*
 * Describes one retro-guide channel by value: equals, hashCode and toString each cover all ten
 * fields, including the programme list. A field added later needs adding to all three, or channels
 * that equals treats as the same could hash differently.
 */
package au.melnerix.tv;

import java.util.ArrayList;

/** One channel in the retro guide. */
public final class RetroChannel {
    public final int number;
    public final String name;
    /** One line describing what is on. */
    public final String blurb;
    /** The channel's icon. */
    public final String icon;
    public final boolean rewind;
    public final boolean ready;
    public final int tapes;
    public final int hours;

    /** The channel's programme list. */
    public final java.util.ArrayList<RetroProg> programmes;

    /**
     * Stores each argument as passed, without null checks and without copying the programme list.
     */
    public RetroChannel(final int number,
                        final String id,
                        final String name,
                        final String blurb,
                        final String icon,
                        final boolean rewind,
                        final boolean ready,
                        final int tapes,
                        final int hours,
                        final java.util.ArrayList<RetroProg> programmes) {
        this.number = number;
        this.id = id;
        this.name = name;
        this.blurb = blurb;
        this.icon = icon;
        this.rewind = rewind;
        this.ready = ready;
        this.tapes = tapes;
        this.hours = hours;
        this.programmes = programmes;
    }

    /** The channel's identifier. */
    public final String id;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RetroChannel)) {
            return false;
        }
        final RetroChannel other = (RetroChannel) o;
        // Reference fields are compared by calling equals on this channel's values. A null id,
        // name, blurb, icon or programmes here throws NullPointerException, while a null on the
        // other side just gives false.
        return number == other.number && id.equals(other.id) && name.equals(other.name)
                && blurb.equals(other.blurb) && icon.equals(other.icon) && rewind == other.rewind
                && ready == other.ready && tapes == other.tapes && hours == other.hours
                && programmes.equals(other.programmes);
    }

    @Override
    public int hashCode() {
        // Each step adds one field's hash and then multiplies by 31, so field order matters. For
        // example, number 2 with an id hashing to 5 gives (62 + 5) * 31 = 2077 before name is
        // added. Booleans use 1231 and 1237 as Boolean.hashCode does, and programmes is added last
        // without a multiply.
        int result = number * 31;
        result = (result + id.hashCode()) * 31;
        result = (result + name.hashCode()) * 31;
        result = (result + blurb.hashCode()) * 31;
        result = (result + icon.hashCode()) * 31;
        result = (result + (rewind ? 1231 : 1237)) * 31;
        result = (result + (ready ? 1231 : 1237)) * 31;
        result = (result + tapes) * 31;
        result = (result + hours) * 31;
        return programmes.hashCode() + result;
    }

    @Override
    public String toString() {
        // Lists the fields in constructor order, and the programme list prints through
        // ArrayList.toString as bracketed elements.
        final StringBuilder builder = new StringBuilder("RetroChannel(number=");
        builder.append(number);
        builder.append(", id=");
        builder.append(id);
        builder.append(", name=");
        builder.append(name).append(", blurb=").append(blurb).append(", icon=");
        return builder.append(icon).append(", rewind=").append(rewind).append(", ready=").append(ready)
                .append(", tapes=").append(tapes).append(", hours=").append(hours).append(", programmes=")
                .append(programmes).append(")").toString();
    }

}
