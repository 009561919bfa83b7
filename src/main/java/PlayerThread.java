import javax.microedition.media.Player;

/**
 * Starts or stops the music player off the calling thread.
 */
final class PlayerThread extends Thread {

  private AppController player;

  PlayerThread(AppController p) {
    this.player = p;
  }

  public final void run() {
    try {
      // Command 1 starts playback; any other value closes and clears the player.
      if (AppState.playerCommand == 1) {
        // Platform 7 starts the player at once; other platforms wait 500 ms and prefetch first, so
        // the volume is set before playback begins.
        if (App.getPlatform() == 7) {
          player.alphaMusicPlayer().start();
          if (player.hasBackgroundChanged()) {
            player.useAutoContrast(player.getAutoContrast());
            player.onBackgroundChanged(false);
          }
          if (AppState.muted) {
            player.setJumpTarget(1);
            player.updateFeatureUI();
          }
        } else {
          Thread.sleep(500L);
          player.alphaMusicPlayer().prefetch();
          player.useAutoContrast(player.getAutoContrast());
          if (AppState.muted) {
            if (player.getPlayerControl() != null) {
              player.getPlayerControl().setLevel(0);
            }
            player.setJumpTarget(1);
            player.updateFeatureUI();
          }
          player.alphaMusicPlayer().start();
        }
      } else {
        if (player.alphaMusicPlayer() != null) {
          player.alphaMusicPlayer().removePlayerListener(player);
          // The listener is removed before close so the closing player does not call back into the
          // controller.
          player.alphaMusicPlayer().close();
          player.setAlphaMusicPlayer((Player) null);
        }
        player.setStopped(true);
      }
    } catch (Exception ex) {
      // Errors while starting or stopping are ignored
    }
  }

}
