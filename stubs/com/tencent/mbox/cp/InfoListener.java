// Stand-in for the game-center SDK, which isn't served here: the callback that receives the
// client's answers.
package com.tencent.mbox.cp;

public interface InfoListener {
    void notify(int type, ResponseInfo response);
}
