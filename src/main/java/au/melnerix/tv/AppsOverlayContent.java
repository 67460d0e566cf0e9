/*
 * Stores one of four composable calls with their arguments as a two-argument function that a
 * Compose composer invokes. $r8$classId picks the call: 0 runs GtvPace.AppCard for a PinnedApp, 1
 * runs OdFocus.TrayRow for a TrayEntry, 2 runs OnDemandActivityKt.OdSearchTabIcon with a
 * Function0, and any other value runs OnDemandPlayerScreenKt.OdLookOption for a String. f$0 must
 * have the type its branch casts to, and f$1 and f$2 are passed on unchanged.
 */
package au.melnerix.tv;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class AppsOverlayContent implements Function2 {
    public final int $r8$classId;
    public final Object f$0;
    public final boolean f$1;
    public final boolean f$2;

    /**
     * The int i is not stored; i2 becomes the branch id and must match the type of obj.
     */
    public AppsOverlayContent(Object obj, boolean z, boolean z2, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = z;
        this.f$2 = z2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$r8$classId;
        Unit unit = Unit.INSTANCE;
        Object obj3 = this.f$0;
        // The second argument is unboxed but otherwise ignored.
        ComposerImpl composerImpl = (ComposerImpl) obj;
        switch (i) {
            case 0:
                ((Number) obj2).intValue();
                // Each branch passes Updater.updateChangedFlags(1) as the callee's flags, not the
                // incoming value.
                int updateChangedFlags = Updater.updateChangedFlags(1);
                GtvPace.AppCard((PinnedApp) obj3, this.f$1, this.f$2, composerImpl, updateChangedFlags);
                return unit;
            case 1:
                ((Number) obj2).intValue();
                int updateChangedFlags2 = Updater.updateChangedFlags(1);
                OdFocus.TrayRow((TrayEntry) obj3, this.f$1, this.f$2, composerImpl, updateChangedFlags2);
                return unit;
            case 2:
                ((Number) obj2).intValue();
                int updateChangedFlags3 = Updater.updateChangedFlags(1);
                OnDemandActivityKt.OdSearchTabIcon(this.f$1, this.f$2, (Function0) obj3, composerImpl, updateChangedFlags3);
                return unit;
            default:
                ((Number) obj2).intValue();
                int updateChangedFlags4 = Updater.updateChangedFlags(1);
                OnDemandPlayerScreenKt.OdLookOption((String) obj3, this.f$1, this.f$2, composerImpl, updateChangedFlags4);
                return unit;
        }
    }

    /**
     * Fixes the branch id to 2, and the trailing int is unused.
     */
    public AppsOverlayContent(boolean z, boolean z2, Function0 function0, int i) {
        this.$r8$classId = 2;
        this.f$1 = z;
        this.f$2 = z2;
        this.f$0 = function0;
    }
}
