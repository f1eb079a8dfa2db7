/*
 * Plain stand-in for the outside SMS billing SDK. It answers unpaid: no SMS is ever sent and no
 * payment is ever confirmed (query returns null, getLabels returns null).
 */
package unnamed;

import com.lanmera.MyMIDlet;

public class DeviceInfo {

    public DeviceInfo(MyMIDlet midlet) {
    }

    /**
     * Billing mode: 1 asks query for the SMS command and number, 0 builds them from getLabels.
     */
    public static int getMode() {
        return 1;
    }

    /**
     * The {command, number} of an SMS for the given operation and fee; null: nothing is sent.
     */
    public String[] query(int operation, int fee) {
        return null;
    }

    public static String[] getLabels(int kind) {
        return null;
    }

    public static String getModel() {
        return "";
    }

    public static String getVendor() {
        return "";
    }

    public static String getBrand() {
        return "";
    }

    public static String getRevision() {
        return "";
    }

    public static String getBuild() {
        return "";
    }
}
