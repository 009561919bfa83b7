/**
 * Contract for widgets that hold a LayoutData style, apply it and release resources.
 */
public interface Themed {

  void applyStyle();

  void release();

  LayoutData getStyle();

  void setStyle(LayoutData style);
}
