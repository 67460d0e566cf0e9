/*
 * Mutable holder for a nullable Integer bound and two boolean flags, all public and
 * unsynchronized.
 */
package au.melnerix.tv;

import java.io.Serializable;

public final class MvKickLearner {
    public Integer bound;
    public boolean suppressing;
    public boolean recoveryOwed;
}
