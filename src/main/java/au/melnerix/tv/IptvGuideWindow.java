package au.melnerix.tv;

import java.util.HashSet;

/** Ids tracked for the programme guide window. */
public final class IptvGuideWindow {
    /**
     * Starts empty and is filled in place; the set reference never changes.
     */
    public final HashSet<String> ids = new HashSet<>();
}
