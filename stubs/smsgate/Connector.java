// Stand-in for the SMS gateway, which isn't served here. There is no gateway, so open always
// throws IOException: GameCanvas then takes its own "send failed" branch and counts no fee.
package smsgate;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {
    public static Connection open(String url) throws IOException {
        throw new IOException("no SMS gateway for " + url);
    }
}
