// Stand-in for the game-center client, which isn't served here. With no server behind it,
// startMBox opens nothing, and uploadUserData answers "no service" (a non-zero code) as the type 3
// answer that GameCanvas.notify reads, so no message is shown and the score stays local.
package com.tencent.mbox;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class MBoxClient {
    private final InfoListener listener;

    public MBoxClient(MIDlet midlet, Display display, InfoListener listener, Displayable screen,
            int width, int height, int leftSoftKey, int rightSoftKey, int channel, int gameId,
            String extra) {
        this.listener = listener;
    }

    public void startMBox(int page, int type) {
    }

    public void uploadUserData(int score, String a, int b, int c, String d, String e, String f) {
        listener.notify(3, new ResponseInfo(-1, "no game-center service"));
    }
}
