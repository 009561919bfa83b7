package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's sms:// connection (JSR-120) under MicroEmulator 2.0.4, whose
 * Connector loads "org.microemu.cldc.<protocol>.Connection" and calls openConnection(url, ..).
 * Nothing is sent to a network: each message is appended as one line "address<TAB>text" (UTF-8;
 * a line break in the text is written as \n, a missing payload as empty text) to the file named
 * by the system property "ttpod.sms", default "sms-sent.txt" in the working directory. Only text
 * messages are supported. An address without a phone number ("sms://") is refused with an
 * IllegalArgumentException on open, as the phone refuses it.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name.length() <= 6 || name.charAt(6) == ':') {
            throw new IllegalArgumentException("no phone number: " + name);
        }
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        String text = ((Text) message).text;
        if (text == null) {
            text = "";
        }
        StringBuffer line = new StringBuffer(address).append('\t');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                line.append("\\n");
            } else if (ch != '\r') {
                line.append(ch);
            }
        }
        line.append('\n');
        synchronized (Connection.class) {
            Writer out = new OutputStreamWriter(
                    new FileOutputStream(System.getProperty("ttpod.sms", "sms-sent.txt"), true), "UTF-8");
            try {
                out.write(line.toString());
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
