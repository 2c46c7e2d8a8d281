// Stand-in for the operator SMS billing API: it sends nothing and always answers unpaid.
// Operator SMS billing is not rebuilt; only a test may set nextResult to make it answer paid.
package app.engine;

import javax.microedition.rms.RecordStore;

public class SmsSender {

    /** Paid messages not yet spent on an item (a credit), kept in the "smscount" record store. */
    public static int sentCount;

    /** What the next send() answers (0 = paid). Nothing in the game sets it; only a test does. */
    public static int nextResult = 1;

    private static int lastResult = 1;

    public static int loadSentCount() {
        try {
            RecordStore rs = RecordStore.openRecordStore("smscount", true);
            int count = 0;
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                count = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
            }
            rs.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void saveSentCount(int count) {
        byte[] b = {(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
        try {
            RecordStore rs = RecordStore.openRecordStore("smscount", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, 4);
            } else {
                rs.addRecord(b, 0, 4);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Sends nothing: answers nextResult, and counts the messages only when that means paid. */
    public void send(int count, String number, String body) {
        lastResult = nextResult;
        if (lastResult == 0) {
            sentCount += count;
        }
    }

    public static boolean isSending() {
        return false;
    }

    public static int getLastResult() {
        return lastResult;
    }
}
