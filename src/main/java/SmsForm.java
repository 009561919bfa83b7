import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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
   * OK sends the message, HELP starts a call to the number; every command then returns to the
   * previous screen.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK)
      sendSms(this.phoneField.getString(), this.messageField.getString());
    else if (command.getCommandType() == Command.HELP)
      try {
        ((MIDlet) TTPod.getInstance()).platformRequest("tel:" +
            this.phoneField.getString());
      } catch (Exception ce) {
      }
    App.getInstance().back();
  }

  public static void sendSms(String recipient, String text) {
    MessageConnection messageConnection = null;
    String address = "sms://" + recipient;
    try {
      messageConnection = (MessageConnection) Connector.open(address);

      TextMessage textMessage = (TextMessage) messageConnection.newMessage(
          "text");
      textMessage.setPayloadText(text);

      messageConnection.send(textMessage);
    } catch (Exception e) {
    } finally {
      try {
        // If opening failed the connection is null; the resulting exception is swallowed here.
        messageConnection.close();
      } catch (Exception e2) {
      }
    }
  }
}
