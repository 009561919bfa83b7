import java.util.Vector;

/**
 * This dispatcher fans events out to listeners. A call made on the event thread runs inline. A
 * call from any other thread is queued with callSerially and delivered later in run().
 */
final class ListenerDispatcher implements Runnable {

    /**
     * This is created lazily by the first addListener. removeListener does not check it for null,
     * so removing before any add throws.
     */
    private Vector listeners;
    private Object[] pendingTargets;
    private Object pendingArg;

    /**
     * Adding the same listener twice has no effect; the contains check keeps the list free of
     * duplicates.
     */
    public final synchronized void addListener(Object listener) {

        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }

    public final synchronized void removeListener(Object listener) {
        this.listeners.removeElement(listener);
    }

    public final void dispatchEvent(ColorBuffer event) {
        // The size is read outside the lock, which allows a cheap early exit when nobody is
        // registered. The snapshot below is taken under the lock, so it may see a different count.
        if (this.listeners != null && this.listeners.size() != 0) {
            WidgetListener[] targets;
            synchronized (this) {
                // The listeners are copied under the lock so they can be notified without holding
                // it. Every element must be a WidgetListener, or the cast throws
                // ClassCastException.
                targets = new WidgetListener[this.listeners.size()];

                for (int i = 0; i < targets.length; ++i) {
                    targets[i] = (WidgetListener) this.listeners.elementAt(i);
                }
            }

            if (App.getInstance().isEventThread()) {
                notifyListeners(targets, event);
            } else {
                // deliver later on the event thread via run() of a dispatcher of its own, so a
                // second call before it runs does not overwrite this one
                ListenerDispatcher pending = new ListenerDispatcher();
                pending.pendingTargets = targets;
                pending.pendingArg = event;
                App.getInstance().callSerially(pending);
            }
        }
    }

    private static void notifyListeners(WidgetListener[] targets, ColorBuffer event) {
        for (int i = 0; i < targets.length; ++i) {
            targets[i].handleEvent(event);
        }
    }

    public final void dispatchCallback(Widget item) {
        if (this.listeners != null && this.listeners.size() != 0) {
            Marker2[] targets;
            synchronized (this) {
                targets = new Marker2[this.listeners.size()];

                for (int i = 0; i < targets.length; ++i) {
                    targets[i] = (Marker2) this.listeners.elementAt(i);
                }
            }

            // A call on the event thread does nothing. A call from another thread is queued, but
            // run() returns without notifying Marker2 targets.
            if (!App.getInstance().isEventThread()) {
                ListenerDispatcher pending = new ListenerDispatcher();
                pending.pendingTargets = targets;
                pending.pendingArg = item;
                App.getInstance().callSerially(pending);
            }
        }
    }

    public final void run() {
        if (!App.getInstance().isEventThread()) {
            throw new IllegalStateException("This method should not be invoked by external code!");
        } else {
            // The pending slot's array type picks the delivery path. Only WidgetListener targets
            // are ever notified.
            if (this.pendingTargets instanceof WidgetListener[]) {
                notifyListeners((WidgetListener[]) this.pendingTargets, (ColorBuffer) this.pendingArg);
            } else if (this.pendingTargets instanceof Marker2[]) {
                return;
            } else if (this.pendingTargets instanceof Marker[]) {
                return;
            }
        }
    }
}
