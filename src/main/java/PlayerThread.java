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
      if (AppState.playingState == 1) {
        // Platform 7 starts the player at once; other platforms wait 500 ms and prefetch first, so
        // the volume is set before playback begins.
        if (App.getDeviceType() == 7) {
          AppController.getPlayer(player).start();
          if (AppController.isSeekPending(player)) {
            AppController.setMediaTime(player, AppController.getStoredMediaTime(player));
            AppController.clearSeekPending(player, false);
          }
          if (AppState.fadeVolume) {
            AppController.startFadeIn(player, 1);
            AppController.applyFade(player);
          }
        } else {
          Thread.sleep(500L);
          AppController.getPlayer(player).prefetch();
          AppController.setMediaTime(player, AppController.getStoredMediaTime(player));
          if (AppState.fadeVolume) {
            if (AppController.getVolumeControl(player) != null) {
              AppController.getVolumeControl(player).setLevel(0);
            }
            AppController.startFadeIn(player, 1);
            AppController.applyFade(player);
          }
          AppController.getPlayer(player).start();
        }
      } else {
        if (AppController.getPlayer(player) != null) {
          AppController.getPlayer(player).removePlayerListener(player);
          // The listener is removed before close so the closing player does not call back into the
          // controller.
          AppController.getPlayer(player).close();
          AppController.clearPlayer(player, (Player) null);
        }
        AppController.setStartPending(player, true);
      }
    } catch (Exception ex) {
      // Errors while starting or stopping are ignored
    }
  }

}
