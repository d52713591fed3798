/*
 * Splits a string at each comma into trimmed fields, keeping empty ones; null input gives null.
 */
package unnamed;

import java.util.Vector;

public final class CsvSplitter {

    public static String[] splitCsv(String data) {
        if (data == null) return null;
        Vector parts = new Vector();
        int i = 0, comma;
        while (i < data.length()) {
            if ((comma = data.indexOf(',', i)) == -1) {
                parts.addElement(data.substring(i).trim());
                // With i at -1 the check below adds nothing, so "a, b" gives two fields while "a,"
                // gives "a" and "", since i then equals the length.
                i = -1;
                break;
            }
            parts.addElement(data.substring(i, comma).trim());
            i = comma + 1;
        }
        // A trailing comma (or empty input) yields a final empty field.
        if (i == data.length())
            parts.addElement("");
        String[] result = new String[parts.size()];
        for (int k = 0; k < result.length; k++)
            result[k] = (String) parts.elementAt(k);
        return result;
    }
}
