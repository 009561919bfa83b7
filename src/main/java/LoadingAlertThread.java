/*
 * Shows a modal progress alert whose gauge follows FileCopy.progress() while the controller has a
 * loader, then fills the gauge.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

final class LoadingAlertThread extends Thread {
private ListBoxWidget controller;

LoadingAlertThread(ListBoxWidget parent) {
this.controller = parent;
}

public final void run() {
Alert a = new Alert(Strings.items[112], Strings.items[192], null, AlertType.INFO);
a.setTimeout(Alert.FOREVER);
Gauge gauge = new Gauge(null, false, 100, 0);
a.setIndicator(gauge);
a.setCommandListener(this.controller);

App.getInstance().show(a);

// The loop ends once the loader becomes null, as after ResultAlertThread calls clearLoader.
while (ListBoxWidget.getLoader(this.controller) != null) {
gauge.setValue(FileCopy.progress());
}
gauge.setValue(100);
}
}
