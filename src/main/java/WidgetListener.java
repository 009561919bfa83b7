/**
 * Receives widget events: menu picks and dialog results (type -1), keys (0 pressed, 1 released,
 * 2 repeated) and pointer events (3 down, 4 up, 5 drag); see ColorBuffer.
 */
public interface WidgetListener {

    /**
     * One call per event of any kind; the type code in the buffer tells menu, key and pointer
     * events apart.
     */
    void handleEvent(ColorBuffer event);
}
