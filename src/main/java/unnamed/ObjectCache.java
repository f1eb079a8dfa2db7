package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache of objects under int keys (tables, scripts, images).
 */
public class ObjectCache {
    private Hashtable table = new Hashtable();

    public Object get(int key) {
        return table.get(new Integer(key));
    }

    /**
     * A null value removes the key, since a Hashtable holds no null values.
     */
    public void put(int key, Object value) {
        if (value == null) {
            table.remove(new Integer(key));
        } else {
            table.put(new Integer(key), value);
        }
    }

    public void remove(int key) {
        table.remove(new Integer(key));
    }

    /**
     * The keys held, for log lines, e.g. "[3, 101]".
     */
    public String describe() {
        StringBuffer text = new StringBuffer();
        text.append('[');
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
            text.append(keys.nextElement());
            if (keys.hasMoreElements()) {
                text.append(", ");
            }
        }
        text.append(']');
        return text.toString();
    }
}
