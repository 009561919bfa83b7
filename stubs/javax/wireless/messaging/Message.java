package javax.wireless.messaging;

/**
 * Stand-in for the phone's JSR-120 (WMA) Message type. No member of it is called by this
 * program; the sms:// stand-in (org.microemu.cldc.sms.Connection) implements it.
 */
public interface Message {
}
