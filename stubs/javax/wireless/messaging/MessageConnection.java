package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's JSR-120 (WMA) MessageConnection: only the members this program calls.
 * Under MicroEmulator, Connector.open("sms://...") yields org.microemu.cldc.sms.Connection.
 */
public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
