/*
 * A no-argument callback whose classId picks the action: case 0 decides whether restoring saved
 * multiview channels needs a confirmation sheet, and every other id resumes at once. Case 0 builds
 * its Resume row as a new instance with id 1, so confirming in the sheet runs the default branch.
 */
package au.melnerix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Multiview resume actions. Case 0 asks before resuming when the saved channels would stop the current one;
 *  any other case resumes straight away. */
public final class IptvMultiviewResumeLambda implements Function0 {
    public final int classId;
    public final IptvModel model;
    public final MvSaved saved;

    public IptvMultiviewResumeLambda(IptvModel iptvModel, MvSaved mvSaved, int i) {
        this.classId = i;
        this.model = iptvModel;
        this.saved = mvSaved;
    }

    @Override
    public final Object invoke() {
        switch (classId) {
            case 0: {
                IptvModel iptvModel = this.model;
                MvSaved mvSaved = this.saved;
                iptvModel.setMvEntry((MvEntrySheet)null);
                IptvChannel cur = iptvModel.getCurrent();
                String curId = cur == null ? null : cur.getId();
                int wants = mvSaved.getIds().size();
                Integer hardwareCap = OdFocus.INSTANCE.getHardwareCap();
                // Starts from the hardware cap, or 4 when that is unknown, then lowers it to the
                // learned cap if there is one.
                int limit = hardwareCap != null ? hardwareCap : 4;
                Integer learnedCap = OdFocus.INSTANCE.getLearnedCap();
                if (learnedCap != null) {
                    limit = Math.min(limit, learnedCap);
                }
                // With mv_ignore_limit set, the lineup's connection limit is dropped, but the
                // device caps still apply.
                boolean ignoreLimit = iptvModel.getPrefs().getP().getBoolean("mv_ignore_limit", false);
                Integer maxConn = null;
                IptvLineup lineup = iptvModel.getLineup();
                Integer conn = lineup == null ? null : lineup.getMaxConnections();
                if (!ignoreLimit) {
                    maxConn = conn;
                }
                // True when wants + 1 streams fit under the smallest of 4, the caps and the
                // connection limit; for example, caps 4 and 3 with maxConn 2 and wants 2 give 2 <
                // 2, which is false.
                boolean fits = wants < Math.min(4, Math.min(limit, maxConn == null ? 4 : maxConn));
                // Resumes without asking when nothing is playing, when the current channel is
                // among the saved ones, or when everything fits.
                if (cur == null || kotlin.collections.CollectionsKt.contains(mvSaved.getIds(), curId) || fits) {
                    OdFocus.INSTANCE.mvDoResume(iptvModel, mvSaved, true);
                } else {
                    MvRow cancelRow = new MvRow("Cancel", true, (kotlin.jvm.functions.Function0) new IptvModelLambda0(iptvModel, 18));
                    MvRow resumeRow = new MvRow("Resume", true, new IptvMultiviewResumeLambda(iptvModel, mvSaved, 1));
                    iptvModel.setMvEntry(new MvEntrySheet("Resume your saved channels?", "Your current channel will stop.", kotlin.collections.CollectionsKt.listOf(new MvRow[]{cancelRow
                        , resumeRow})));
                    // Resets the sheet's index to 0, and Cancel is the first row in the list.
                    iptvModel.setMvEntryIdx(0);
                }
                return Unit.INSTANCE;
            }
            default: {
                IptvModel iptvModel2 = this.model;
                MvSaved mvSaved2 = this.saved;
                iptvModel2.setMvEntry((MvEntrySheet)null);
                OdFocus.INSTANCE.mvDoResume(iptvModel2, mvSaved2, false);
                return Unit.INSTANCE;
            }
        }
    }
}
