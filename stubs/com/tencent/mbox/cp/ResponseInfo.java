// Stand-in for the game-center SDK, which isn't served here: one answer, a result code (0 is
// success) and a message.
package com.tencent.mbox.cp;

public class ResponseInfo {
    private final int code;
    private final String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
