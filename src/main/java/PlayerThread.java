/*
 * Starts playback when AppState.playingState is 1 and otherwise closes and drops the current
 * player, on its own thread; any exception is swallowed. On device type 7 it starts first and then
 * applies a pending seek. On other devices it waits 500 ms, prefetches, restores the stored media
 * time and then starts. With fadeVolume set it starts a fade-in; on the second path it first sets
 * the volume control to 0 if there is one.
 */
import javax.microedition.media.Player;

/**
 * Starts or stops the music player off the calling thread.
 */
final class PlayerThread extends Thread {

  private AppController controller;

  PlayerThread(AppController controller) {
    this.controller = controller;
  }

  public final void run() {
    try {
      if (AppState.playingState == 1) {
        if (App.getDeviceType() == 7) {
          AppController.getPlayer(controller).start();
          if (AppController.isSeekPending(controller)) {
            AppController.setMediaTime(controller, AppController.getStoredMediaTime(controller));
            AppController.clearSeekPending(controller, false);
          }
          if (AppState.fadeVolume) {
            AppController.startFadeIn(controller, 1);
            AppController.applyFade(controller);
          }
        } else {
          Thread.sleep(500L);
          AppController.getPlayer(controller).prefetch();
          AppController.setMediaTime(controller, AppController.getStoredMediaTime(controller));
          if (AppState.fadeVolume) {
            if (AppController.getVolumeControl(controller) != null) {
              AppController.getVolumeControl(controller).setLevel(0);
            }
            AppController.startFadeIn(controller, 1);
            AppController.applyFade(controller);
          }
          AppController.getPlayer(controller).start();
        }
      } else {
        if (AppController.getPlayer(controller) != null) {
          AppController.getPlayer(controller).removePlayerListener(controller);
          AppController.getPlayer(controller).close();
          AppController.clearPlayer(controller, (Player) null);
        }
        // Set even when there was no player to close.
        AppController.setStartPending(controller, true);
      }
    } catch (Exception ex) {
      // Errors while starting or stopping are ignored
    }
  }

}
