package javax.wireless.messaging;

/**
 * Stand-in for the phone's JSR-120 (WMA) TextMessage: only the member this program calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
