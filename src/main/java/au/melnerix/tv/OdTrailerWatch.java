/*
 * Mutable holder of an insertion-ordered LinkedHashSet, a long fromMs and a playing string that
 * starts null.
 */
package au.melnerix.tv;

import java.util.LinkedHashSet;

public final class OdTrailerWatch {
    public final LinkedHashSet counted = new LinkedHashSet();
    public long fromMs;
    public java.lang.String playing;
}
