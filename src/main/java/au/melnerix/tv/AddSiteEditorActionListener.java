/*
 * Runs the save action for any editor action on the URL field.
 */
package au.melnerix.tv;

import android.view.KeyEvent;
import android.widget.TextView;

public final class AddSiteEditorActionListener implements TextView.OnEditorActionListener {
    public final SiteSaveAction action;

    public AddSiteEditorActionListener(SiteSaveAction saveAction) {
        this.action = saveAction;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = AddSiteActivity.$r8$clinit;
        this.action.invoke();
        // Returns true for every action id, so each action is reported as handled.
        return true;
    }
}
