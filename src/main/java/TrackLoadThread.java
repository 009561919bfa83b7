final class TrackLoadThread extends Thread {
  private ListBoxWidget controller;

  
  TrackLoadThread(ListBoxWidget parent) {
    this.controller = parent;
  }  
  
  public final void run() {
	new LyricsSaver();
	
	boolean changed = false;
	
	if (((ListWidget)this.controller).getMode() == 2) {
	  // Starting at 1 skips row 0, so row i matches model entry i-1.
	  for (int i = 1; i < ((ListWidget)this.controller).getCount(); i++) {
	    LabeledItem item = ((ListWidget)this.controller).getItemAt(i);
	    if ((item == null) || (!item.isSelectable()) || (!item.isChecked()))
	      continue;
	    String path;
	    if (ListBoxWidget.getPath(this.controller).startsWith("file:///"))
	      path = ListBoxWidget.getPath(this.controller) + item.getLabel();
	    else {
	      
	      if (ListBoxWidget.getModel(this.controller) == null)
	        continue;
		  RecordItem rs = ListBoxWidget.getModel(this.controller).getItem(i - 1);
		  if (rs == null)
	        continue;
	      path = rs.columns[0];
	    }
	    // Without a dialog the loop stops, leaving the rows that remain.
	    if (ListBoxWidget.getDialog(this.controller) == null)
	      break;
	    
	    ListBoxWidget.getDialog(this.controller).setLines(new String[]{Strings.items[191], item.getLabel()});
	    ListBoxWidget.getDialog(this.controller).refresh();
	    
	    
	    if (LyricsSaver.isValid(path)) {
	      // The model entry leaves together with its row, so the rows after it keep their entries.
	      if (!ListBoxWidget.getPath(this.controller).startsWith("file:///"))
	        ListBoxWidget.getModel(this.controller).removeAt(i - 1);
	      ((ListWidget)this.controller).removeItem(item);
          if (ListBoxWidget.loadFile(this.controller, path, null))
            changed = true;
        // After removal the next row slides into index i, so stepping back makes the loop test it:
        // removing row 3 moves old row 4 to 3.
        i--;
      }
    }
    
  }
  else {
	  
	LabeledItem item = ((ListWidget)this.controller).getSelected();
    if ((item != null) && (item.isSelectable())) {
      String path;
      if (ListBoxWidget.getPath(this.controller).startsWith("file:///")){
        path = ListBoxWidget.getPath(this.controller) + item.getLabel();
      }
      else {
        
        if (ListBoxWidget.getModel(this.controller) == null)
          return;
        // The selected row maps to model entry index-1, as in the loop.
        RecordItem rs = ListBoxWidget.getModel(this.controller).getItem(((ListWidget)this.controller).getSelectedIndex() - 1);
        if (rs == null)
          return;
        path = rs.columns[0];
      }
      // An invalid single path opens a dialog and returns before the cleanup at the end, so
      // selection and dialog stay as they are.
      if (!LyricsSaver.isValid(path)) {
        ListBoxWidget.showDialog(this.controller, null, Strings.items[113],
            new String[]{Strings.items[195], Strings.items[196]}, 2);
        return;
      }
      // As in the checked-items loop, the model entry leaves only together with its row.
      if (!ListBoxWidget.getPath(this.controller).startsWith("file:///"))
        ListBoxWidget.getModel(this.controller).removeAt(((ListWidget)this.controller).getSelectedIndex() - 1);
      ((ListWidget)this.controller).removeItem(item);
      if (ListBoxWidget.loadFile(this.controller, path, null))
        changed = true;
    }
  }  
  
  // changed is set only when at least one loadFile call returned true.
  if (changed) {
    ListModel list = AppController.getInstance().getCurrentSong();
    if(list != null)
    	list.setModified(true);
    AppController.getInstance().setState(AppState.STATE_REFRESH);
  }
  
  
  
  
  ((ListWidget)this.controller).setSelectedIndex(0);
  ((RootScreen)ListBoxWidget.getScreen(this.controller)).hidePopup(ListBoxWidget.getDialog(this.controller), AppState.animations);
  ListBoxWidget.setDialog(this.controller, (OptionDialog)null);
}
}
