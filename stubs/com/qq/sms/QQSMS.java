// Stand-in for the SMS billing SDK, which isn't served here. It answers "unpaid": every fee code
// and channel is empty, and the fee SMS built from them then fails in Connector.open.
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {
    public QQSMS(MIDlet midlet) {
    }

    // Not 1, so GameCanvas builds the SMS from requestSMS and the getters below.
    public int getFeeMode() {
        return 0;
    }

    // {payload, number}
    public String[] getDoFeeCode(int fee, int code) {
        return new String[] {"", ""};
    }

    // {payload, number}
    public String[] requestSMS(int count) {
        return new String[] {"", ""};
    }

    public String getChannelFirst() {
        return "";
    }

    public String getChannelSecond() {
        return "";
    }

    public String getInterChannel() {
        return "";
    }

    public String getTerm() {
        return "";
    }

    public String getQQ() {
        return "";
    }
}
