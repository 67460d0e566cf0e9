/*
 * Keeps CalmPrefs behavior unchanged and passes the context and string straight to it.
 */
package au.melnerix.tv;

import android.content.Context;

public final class BricksPrefs extends CalmPrefs {
    public BricksPrefs(Context context, String str) {
        super(context, str);
    }
}
