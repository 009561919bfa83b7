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
      owner.getMediaList().clear();
    }

    Enumeration rootListEnum = FileSystemRegistry.listRoots();
    while (rootListEnum.hasMoreElements()) {
      // Each file system root is scanned in turn under the file URL scheme.
      owner.scan("file:///" + (String) rootListEnum.nextElement(), silent);
    }

    owner.getMediaList().setChanged(true);
    if (!silent) {
      owner.getMediaList().sort();
    }

    // The list is stored once the scan is done, before the status dialog is switched to its
    // single-button mode.
    LyricsSaver.store(owner.getMediaList());

    owner.getStatusDialog().setLabel(Strings.text[110]);
    owner.getStatusDialog().setButtonMode(1);
    AppState.listSize = owner.getMediaList().size();
    AppState.listIndex = 0;
    owner.showList();
    owner.getStatusDialog().refresh();
  }

}
