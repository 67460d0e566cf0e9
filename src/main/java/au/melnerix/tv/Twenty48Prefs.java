/*
 * Subclass of CalmPrefs that adds nothing; it hands context and person straight through.
 */
package au.melnerix.tv;

import android.content.Context;

/** Twenty48's own prefs file. */
public final class Twenty48Prefs extends CalmPrefs {
    public Twenty48Prefs(Context context, String person) {
        super(context, person);
    }
}
