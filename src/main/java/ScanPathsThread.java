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
      owner.getMediaList().clear();
    }

    for (int index = 0; index < paths.length; index++) {
      owner.scan(paths[index], silent);
      // A cancel request ends the scan after the current path; the list is still marked changed
      // and shown.
      if (owner.isScanCancelled()) break;
    }

    owner.getMediaList().setChanged(true);
    if (!silent) {
      owner.getMediaList().sort();
    }

    owner.getStatusDialog().setLabel(Strings.text[110]);
    owner.getStatusDialog().setButtonMode(1);
    AppState.listSize = owner.getMediaList().size();
    AppState.listIndex = 0;
    owner.showList();
    owner.getStatusDialog().refresh();
  }

}
