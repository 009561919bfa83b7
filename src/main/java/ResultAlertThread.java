/*
 * Waits half a second, then finishes the controller's loader with the WMA or the general FileCopy
 * routine, chosen by the file suffix. Next it turns the alert on screen into a result message and
 * clears the loader.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class ResultAlertThread extends Thread {
private ListBoxWidget controller;
private final String filePath;

ResultAlertThread(ListBoxWidget parent, String filePath) {
this.controller = parent;
this.filePath = filePath;
}

public final void run() {
try {
sleep(500L);
} catch (Exception ignored) {}
boolean ok;  
if (this.filePath.endsWith(".wma"))
ok = FileCopy.completeWma(ListBoxWidget.getLoader(this.controller));
	else
ok = FileCopy.complete(ListBoxWidget.getLoader(this.controller));
	
Alert a = null;
Displayable current = App.getDisplay().getCurrent();
// Only an alert already on screen, such as LoadingAlertThread's, is changed. Otherwise the result
// is not shown.
if (current instanceof Alert) {
a = (Alert)current;
a.setIndicator(null);
if (ok) {
a.setType(AlertType.CONFIRMATION);
a.setString(Strings.items[204]);
// On success the alert closes after 2000 ms; on failure it stays until dismissed.
a.setTimeout(2000);
} else {
a.setString(Strings.items[205]);
a.setType(AlertType.ERROR);
a.setTimeout(Alert.FOREVER);
}
}
// Clearing the loader ends LoadingAlertThread's polling loop.
ListBoxWidget.clearLoader(this.controller);
}
}
