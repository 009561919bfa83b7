/**
 * One entry of a PopupMenu; an entry holding a sub-menu (its last child) is a group.
 */
public final class MenuItem extends Widget {

  private boolean dirty = false, focusable = true, expanded = false;

  /**
   * Construct an unnamed group.
   *
   * @param name label of this group
   **/
  public MenuItem(String name) {
    // This group has no sub-menu, because addItem(null) adds nothing.
    init(null, name, null);
  }

  /**
   * Construct group with a sub-menu.
   *
   * @param groupName name of this group
   * @param label     label of this group
   * @param c         sub-menu of this group, or null
   **/
  public MenuItem(String groupName, String label, PopupMenu c) {
    init(groupName, label, c);
  }

  private void init(String groupName, String label, PopupMenu c) {
    setTitle(groupName);
    setLabel(label);
    addItem(c);
  }

  /**
   * Add an item to group if it has no owner yet.
   *
   * @param item item to add
   **/
  public final void addItem(PopupMenu item) {
    // Items that already have an owner are skipped, so an item belongs to one group only.
    if (item != null && item.getOwner() == null) {
      item.attachTo(this);
      appendChild(item);
      item.activate();
      // Added items are activated but start hidden.
      item.setVisible(false);
    }
  }

  public final PopupMenu getParentMenu() {
    // This returns the group's owner cast to PopupMenu, not a child, so the owner must be a
    // PopupMenu.
    return (PopupMenu) getOwner();
  }

  public final PopupMenu getLastItem() {
    // The sub-menu is the last child, so a later addItem changes what getSubMenu returns.
    return (PopupMenu) getLastChild();
  }

  public final void setText(String text) {
    setLabel(text);
  }

  public final PopupMenu getSubMenu() {
    return getLastItem();
  }

  /**
   * True while the sub-menu is open; set by the menu holding this group.
   */
  public final boolean isExpanded() {
    return expanded;
  }

  public final void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * The field is never set to false in this class, so every entry reports focusable.
   */
  public final boolean isFocusable() {
    return focusable;
  }

  // Consume this paint request
  protected final void paint(GraphicsPainter g) {
  }

}
