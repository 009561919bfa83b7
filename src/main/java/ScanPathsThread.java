/**
 * Scans each given directory into the controller's library and stops early if the scan is
 * cancelled. A non-silent scan clears the library first and sorts it afterwards. It then marks the
 * library modified, resets the list position, reloads the library and sets the about box to its
 * finished label with one button.
 */
final class ScanPathsThread extends Thread {

  private AppController owner;
  private final boolean silent;
  private final String[] paths;

  ScanPathsThread(AppController owner, boolean silent, String[] paths) {
    this.owner = owner;
    this.silent = silent;
    this.paths = paths;
  }

  public final void run() {
    if (!silent) {
      owner.getTtpodDb().clear();
    }

    for (int index = 0; index < paths.length; index++) {
      AppController.scanDirectory(owner, paths[index], silent);
      if (AppController.isScanCancelled(owner)) break;
    }

    owner.getTtpodDb().setModified(true);
    if (!silent) {
      owner.getTtpodDb().sort();
    }

    AppController.getAboutBox(owner).setLabel(Strings.items[110]);
    AppController.getAboutBox(owner).setButtonMode(1);
    AppState.listSize = owner.getTtpodDb().size();
    AppState.listIndex = 0;
    AppController.reloadLibrary(owner);
    AppController.getAboutBox(owner).refresh();
  }

}
