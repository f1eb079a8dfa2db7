/*
 * Plain stand-in for the outside SMS billing SDK. It answers unpaid: no SMS is ever sent and no
 * payment is ever confirmed (query returns null).
 */
package unnamed;

import com.lanmera.MyMIDlet;

public class Manage extends DeviceInfo {

    public Manage(MyMIDlet midlet) {
        super(midlet);
    }
}
