package au.melnerix.tv;

import androidx.media3.exoplayer.source.preload.PreloadMediaSource;

import au.melnerix.tv.tv2.AvatarException;

// Load gate for the upgrade preload: keeps asking for more only until the load
// position is 15 s past the armed target, then reports it ready. Errors and
// stalls set the failed flag instead.
public final class OdUpgradeLoad implements PreloadMediaSource.PreloadControl {

  /**
   * One shared instance with static state, so every source using it shares one target and one pair
   * of flags.
   */
  public static final OdUpgradeLoad INSTANCE = new OdUpgradeLoad();

  public static volatile long targetUs;
  public static volatile boolean ready;
  public static volatile boolean failed;

  @Override
  public void onUsedByPlayer(PreloadMediaSource source) {}

  @Override
  public boolean onSourcePrepared(PreloadMediaSource source) {
    return true;
  }

  @Override
  public boolean onContinueLoadingRequested(PreloadMediaSource source, long loadPositionUs) {
    // 15_000_000 µs is 15 s; with targetUs at 30_000_000, loading stops at 45_000_000.
    var areReady = loadPositionUs >= targetUs + 15_000_000L;
    if (areReady) ready = true; // stop loading, but say "done" not "unable"
    return !areReady;
  }

  @Override
  public boolean onTracksSelected(PreloadMediaSource source) {
    return true;
  }

  @Override
  public boolean onLoadingUnableToContinue(PreloadMediaSource source) {
    // Nothing in this class clears failed or ready once they are set.
    failed = true;
    return false;
  }

  @Override
  public void onLoadedToTheEndOfSource(PreloadMediaSource source) {
    ready = true;
  }

  @Override
  public void onPreloadError(AvatarException error, PreloadMediaSource source) {
    failed = true;
  }
}
