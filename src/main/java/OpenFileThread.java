/**
 * Copies the file at the given path to a fixed temporary output file in the application's data
 * folder, keeping the source extension when the last dot comes after the last slash, then opens
 * the copy for playback. A LyricsSaver is installed as the controller's copier for the copy and
 * cleared afterwards. If opening throws and the current song has more than one entry, it plays the
 * next one with play mode 0, then restores the mode. Finally it hides the about-box popup.
 */
final class OpenFileThread extends Thread {

  private AppController owner;
  private final String filePath;

  OpenFileThread(AppController owner, String url) {
    this.owner = owner;
    this.filePath = url;
  }

  public final void run() {
    AppController.setBufferCopier(owner, new LyricsSaver());
    String tempPath;
    int i = filePath.lastIndexOf('.');
    int j = filePath.lastIndexOf('/');
    tempPath = AppState.rootPath + "data/" + "_PLAYER_TEMP_OUTPUT";
    if (i > j) {
      tempPath = tempPath + filePath.substring(i);
    }

    // Only a positive copyFile result leads to opening the output file.
    int result = AppController.getBufferCopier(owner).copyFile(filePath, tempPath, true);
    if (result > 0) {
      // Open the output file for playback
      try {
        AppController.openMedia(owner, tempPath);
      } catch (Exception e) {
        Logger.log(
            "OPEN ERROR:" + e.getMessage(), false
        );
        if (owner.getCurrentPlaylistItem() != null) {
          System.out.println("URL: " + owner.getCurrentPlaylistItem().paths[0]);
        }
        if (owner.getCurrentSong() != null && owner.getCurrentSong().size() > 1) {
          int savedPlayMode = AppState.playMode;
          AppState.playMode = 0;
          owner.playNext();
          AppState.playMode = savedPlayMode;
          System.out.println("GOTO NEXT");
        }
      }
    }
    AppController.setBufferCopier(owner, (LyricsSaver) null);
    if (owner.getCurrentPanel() != null) {
      owner.getCurrentPanel().hidePopup(AppController.getAboutBox(owner), AppState.animations);
    }
  }

}
