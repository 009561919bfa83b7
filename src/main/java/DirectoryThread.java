/**
 * Background worker that saves through LyricsSaver to the controller's path. On success it hides
 * and clears the controller's dialog, then cuts the path back to its folder.
 */
final class DirectoryThread extends Thread {
  private ListBoxWidget controller;

  
  DirectoryThread(ListBoxWidget parent) {
    this.controller = parent;
  }

  
  public final void run() {
    LyricsSaver saver = new LyricsSaver();
    if (saver.save(ListBoxWidget.getPath(this.controller), ListBoxWidget.getDialog(this.controller))) {
      ((RootScreen)ListBoxWidget.getScreen(this.controller)).hidePopup(ListBoxWidget.getDialog(this.controller), false);
      ListBoxWidget.setDialog(this.controller, (OptionDialog)null);
    }
    // This keeps the text up to the last '/': "a/b/c" becomes "a/b/".
    ListBoxWidget.setPath(this.controller, ListBoxWidget.getPath(this.controller).substring(0, ListBoxWidget.getPath(this.controller).lastIndexOf('/') + 1));
  }
}
