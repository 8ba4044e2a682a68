// Stand-in for the phone's messaging API, which isn't served here: a text SMS, with only the call
// GameCanvas makes.
package javax.wireless.messaging;

public interface TextMessage {
    void setPayloadText(String text);
}
