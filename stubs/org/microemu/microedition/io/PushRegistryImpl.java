package org.microemu.microedition.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.Implementation;

/**
 * Stand-in for the phone's push registry (MIDP 2.0 PushRegistry) under MicroEmulator 2.0.4, whose
 * own implementation refuses every alarm. It is found first on the classpath under the same name.
 * registerAlarm keeps one alarm per MIDlet class as the phone does (returning the one it replaces,
 * 0 for none; time 0 clears it) and appends each registration as a line "midlet<TAB>time" (time in
 * ms since the epoch) to the file named by the system property "ttpod.push", default
 * "push-alarms.txt" in the working directory, where a run can read it. Nothing launches the MIDlet
 * at that time. Connections are not supported, as before.
 */
public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

    private static final Hashtable alarms = new Hashtable();

    public long registerAlarm(String midlet, long time) throws ClassNotFoundException,
            ConnectionNotFoundException {
        Class.forName(midlet);
        Long old;
        synchronized (alarms) {
            old = (Long) (time == 0 ? alarms.remove(midlet) : alarms.put(midlet, new Long(time)));
            try {
                Writer out = new OutputStreamWriter(
                        new FileOutputStream(System.getProperty("ttpod.push", "push-alarms.txt"), true), "UTF-8");
                try {
                    out.write(midlet + "\t" + time + "\n");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new ConnectionNotFoundException(e.getMessage());
            }
        }
        return old == null ? 0 : old.longValue();
    }

    public void registerConnection(String connection, String midlet, String filter) {
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String[] listConnections(boolean available) {
        return new String[0];
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }
}
