/*
 * Runs the shared save action when the save button is clicked.
 */
package au.melnerix.tv;

import android.view.View;

public final class AddSiteClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; only 0 has a branch, so a click with any other value does
     * nothing.
     */
    public final int $r8$classId;
    public final Object f$0;

    public AddSiteClickListener(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.$r8$classId;
        Object obj = this.f$0;
        switch (i) {
            case 0:
                int i2 = AddSiteActivity.$r8$clinit;
                ((SiteSaveAction) obj).invoke();
                return;
        }
    }
}
