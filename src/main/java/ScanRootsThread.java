import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class ScanRootsThread extends Thread {

  private AppController owner;
  private final boolean silent;

  ScanRootsThread(AppController owner, boolean silent) {
    this.owner = owner;
    this.silent = silent;
  }

  public final void run() {
    // A silent scan adds to the existing list; otherwise the list is cleared first and sorted at
    // the end.
    if (!silent) {
      owner.getTtpodDb().clear();
    }

    Enumeration rootListEnum = FileSystemRegistry.listRoots();
    while (rootListEnum.hasMoreElements()) {
      // Each file system root is scanned in turn under the file URL scheme.
      AppController.scanDirectory(owner, "file:///" + rootListEnum.nextElement(), silent);
    }

    owner.getTtpodDb().setModified(true);
    if (!silent) {
      owner.getTtpodDb().sort();
    }

    // The list is stored once the scan is done, before the status dialog is switched to its
    // single-button mode.
    LyricsSaver.saveList(owner.getTtpodDb());

    AppController.getAboutBox(owner).setLabel(Strings.items[110]);
    AppController.getAboutBox(owner).setButtonMode(1);
    AppState.listSize = owner.getTtpodDb().size();
    AppState.listIndex = 0;
    AppController.reloadLibrary(owner);
    AppController.getAboutBox(owner).refresh();
  }

}
