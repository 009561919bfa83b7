import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Form for sending a text message to a typed phone number.
 */
public final class SmsForm extends Form
    implements CommandListener {
  private TextField phoneField = new TextField(Strings.items[212], null, 64, TextField.PHONENUMBER);
  /**
   * Message text is limited to 70 characters by the field.
   */
  private TextField messageField = new TextField(Strings.items[213], "", 70,
      TextField.ANY);

  public SmsForm() {
    super(Strings.items[50]);
    super.append(this.phoneField);
    super.append(this.messageField);
    addCommand(new Command(Strings.items[214], Command.OK, 0));
    addCommand(new Command(Strings.items[215], Command.HELP, 0));
    addCommand(new Command(Strings.items[3], Command.CANCEL, 1));
    setCommandListener(this);
  }

  /**
   * OK sends the message on a thread of its own (the phone may ask the user first), then returns
   * to the previous screen, or shows an error over the form when it was not sent; HELP starts a
   * call to the number and CANCEL returns.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK) {
      new Thread() {
        public void run() {
          if (sendSms(phoneField.getString(), messageField.getString()))
            App.getInstance().back();
          else
            Display.getDisplay(TTPod.getInstance()).setCurrent(new Alert(Strings.items[50], Strings.items[205], null, AlertType.ERROR), SmsForm.this);
        }
      }.start();
      return;
    }
    if (command.getCommandType() == Command.HELP)
      try {
        ((MIDlet) TTPod.getInstance()).platformRequest("tel:" +
            this.phoneField.getString());
      } catch (Exception ce) {
      }
    App.getInstance().back();
  }

  /** Sends text to recipient; false when it could not be sent. */
  public static boolean sendSms(String recipient, String text) {
    MessageConnection messageConnection = null;
    String address = "sms://" + recipient;
    try {
      messageConnection = (MessageConnection) Connector.open(address);

      TextMessage textMessage = (TextMessage) messageConnection.newMessage(
          "text");
      textMessage.setPayloadText(text);

      messageConnection.send(textMessage);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        // If opening failed the connection is null; the resulting exception is swallowed here.
        messageConnection.close();
      } catch (Exception e2) {
      }
    }
  }
}
