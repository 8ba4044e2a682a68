// Stand-in for the phone's messaging API, which isn't served here: only the calls GameCanvas
// makes. Nothing implements it: the emulator's Connector has no sms protocol, so open throws.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Object newMessage(String type);

    void send(TextMessage message) throws IOException;
}
