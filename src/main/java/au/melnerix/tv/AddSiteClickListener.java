package au.melnerix.tv;

import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters$Builder;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerControlView$SettingViewHolder;
import androidx.media3.ui.PlayerControlView$SettingsAdapter;
import androidx.media3.ui.PlayerControlView$TextTrackSelectionAdapter;
import androidx.media3.ui.PlayerControlViewLayoutManager;

import kotlin.text.SiteSaveAction;

/**
 * One click listener shared by several unrelated handlers. $r8$classId picks the branch, and f$0
 * must be the type that branch casts to or the click throws ClassCastException.
 */
public final class AddSiteClickListener implements View.OnClickListener {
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
        DefaultTrackSelector$Parameters$Builder buildUpon;
        switch (i) {
            case 0:
                int i2 = AddSiteActivity.$r8$clinit;
                ((SiteSaveAction) obj).invoke();
                return;
            case 1:
                PlayerControlView playerControlView = (PlayerControlView) obj;
                playerControlView.updateIsFullscreen(!playerControlView.isFullscreen);
                return;
            // Runs only when a player exists and command 29 is available; otherwise the click does
            // nothing and the settings window stays open.
            case 2:
                PlayerControlView$TextTrackSelectionAdapter textTrackSelectionAdapter = (PlayerControlView$TextTrackSelectionAdapter) obj;
                PlayerControlView playerControlView2 = textTrackSelectionAdapter.this$0;
                Player currentPlayer = playerControlView2.player;
                if (currentPlayer != null && ((CalmPrefs) currentPlayer).isCommandAvailable(29)) {
                    TrackSelectionParameters trackSelectionParameters = ((ExoPlayerImpl) playerControlView2.player).getTrackSelectionParameters();
                    Player player = playerControlView2.player;
                    DefaultTrackSelector$Parameters defaultTrackSelector$Parameters = (DefaultTrackSelector$Parameters) trackSelectionParameters;
                    // Throws NullPointerException here if the current parameters are null, before
                    // any builder is made.
                    defaultTrackSelector$Parameters.getClass();
                    buildUpon = new DefaultTrackSelector$Parameters$Builder(defaultTrackSelector$Parameters);
                    buildUpon.clearOverridesOfType(1);
                    buildUpon.setTrackTypeDisabled(1, false);
                    TrackSelectionParameters build = buildUpon.build();
                    ((ExoPlayerImpl) player).setTrackSelectionParameters(build);
                    // The settings row at index 1 shows the automatic-selection label, to match
                    // the cleared overrides.
                    PlayerControlView$SettingsAdapter settingsAdapter = playerControlView2.settingsAdapter;
                    String string = playerControlView2.getResources().getString(R.string.exo_track_selection_auto);
                    settingsAdapter.subTexts[1] = string;
                    playerControlView2.settingsWindow.dismiss();
                    return;
                }
                return;
            // Row position 0 opens the speed list and position 1 opens the audio track list. Any
            // other position, including an unbound row, just closes the window.
            case 3:
                PlayerControlView$SettingViewHolder settingViewHolder = (PlayerControlView$SettingViewHolder) obj;
                PlayerControlView playerControlView3 = settingViewHolder.this$0;
                int bindingAdapterPosition = settingViewHolder.getBindingAdapterPosition();
                View view2 = playerControlView3.settingsButton;
                if (bindingAdapterPosition == 0) {
                    playerControlView3.displaySettingsWindow(playerControlView3.playbackSpeedAdapter, view2);
                    return;
                } else if (bindingAdapterPosition == 1) {
                    playerControlView3.displaySettingsWindow(playerControlView3.audioTrackSelectionAdapter, view2);
                    return;
                } else {
                    playerControlView3.settingsWindow.dismiss();
                    return;
                }
            // Same guard as branch 2. Clears type 3 overrides and resets the text preferences,
            // then closes the window.
            case 4:
                PlayerControlView$TextTrackSelectionAdapter textTrackSelectionAdapter2 = (PlayerControlView$TextTrackSelectionAdapter) obj;
                PlayerControlView playerControlView4 = textTrackSelectionAdapter2.this$0;
                Player currentPlayer2 = playerControlView4.player;
                if (currentPlayer2 != null && ((CalmPrefs) currentPlayer2).isCommandAvailable(29)) {
                    TrackSelectionParameters trackSelectionParameters2 = ((ExoPlayerImpl) playerControlView4.player).getTrackSelectionParameters();
                    Player player2 = playerControlView4.player;
                    DefaultTrackSelector$Parameters defaultTrackSelector$Parameters2 = (DefaultTrackSelector$Parameters) trackSelectionParameters2;
                    defaultTrackSelector$Parameters2.getClass();
                    buildUpon = new DefaultTrackSelector$Parameters$Builder(defaultTrackSelector$Parameters2);
                    buildUpon.clearOverridesOfType(3);
                    buildUpon.setIgnoredTextSelectionFlags();
                    buildUpon.setPreferredTextLanguage();
                    buildUpon.setPreferredTextRoleFlags();
                    TrackSelectionParameters build2 = buildUpon.build();
                    ((ExoPlayerImpl) player2).setTrackSelectionParameters(build2);
                    playerControlView4.settingsWindow.dismiss();
                    return;
                }
                return;
            // The hide timer restarts on every click, even for ids that match neither overflow
            // button.
            default:
                PlayerControlViewLayoutManager playerControlViewLayoutManager = (PlayerControlViewLayoutManager) obj;
                playerControlViewLayoutManager.resetHideCallbacks();
                if (view.getId() == R.id.exo_overflow_show) {
                    playerControlViewLayoutManager.overflowShowAnimator.start();
                    return;
                } else {
                    if (view.getId() == R.id.exo_overflow_hide) {
                        playerControlViewLayoutManager.overflowHideAnimator.start();
                        return;
                    }
                    return;
                }
        }
    }
}
