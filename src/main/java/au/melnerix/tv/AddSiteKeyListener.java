/*
 * Runs the save action on a key press in the URL field and lets all other key events pass on.
 */
package au.melnerix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class AddSiteKeyListener implements View.OnKeyListener {
    public final SiteSaveAction action;

    public AddSiteKeyListener(SiteSaveAction saveAction) {
        this.action = saveAction;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        int i2 = AddSiteActivity.$r8$clinit;
        // Enter key, on key down
        if (i != 66 || keyEvent.getAction() != 0) {
            // Returning false leaves other keys, and the key-up of this key, to the view's own
            // handling.
            return false;
        }
        this.action.invoke();
        // The event is reported as handled, so the view does not process it again.
        return true;
    }
}
