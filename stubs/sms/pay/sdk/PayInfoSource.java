package sms.pay.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the third-party SMS billing SDK (sms.pay.sdk), which can't be had.
 * Written from its callers (SmsPaymentScreen, GMIDlet) only: it answers as a billing
 * service that has nothing to add, so the values of /payPoint.txt stand. It sends
 * nothing and marks nothing as paid.
 */
public class PayInfoSource {

    public PayInfoSource(MIDlet midlet) {
    }

    /** Neither 0 (loadEntry) nor 1 (refreshEntry): SmsPaymentScreen keeps the file values. */
    public int getPayType() {
        return -1;
    }

    /** No pair: two empty strings. */
    public String[] loadPair(int type) {
        return new String[] { "", "" };
    }

    public String getChannelCode() {
        return "";
    }

    public String getSpCode() {
        return "";
    }

    public String getFeeCode() {
        return "";
    }

    public String getKeyword() {
        return "";
    }

    public String getExtCode() {
        return "";
    }

    /** No entry; SmsPaymentScreen.refreshEntry then uses empty strings. */
    public String[] findEntry(int type, int serviceCode) {
        return null;
    }

    /** No pay page: platformRequest("") requests nothing. */
    public String getPayUrl() {
        return "";
    }
}
