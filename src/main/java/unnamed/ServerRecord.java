/*
 * Turns a text response into server list entries, each holding a title, a text and a URL taken
 * from one line; parse builds them, and count and index keep the defaults the constructor sets.
 */
package unnamed;

import java.util.Vector;

public final class ServerRecord {
    public int count;
    public int index;
    public String title;
    public String text;
    public String url;

    public ServerRecord() {
        this.count = 0;
        this.index = -1;
        this.title = null;
        this.text = null;
        this.url = null;
    }

    /**
     * One record per line as "title,text,url", fields split by CsvSplitter; lines with fewer
     * fields are skipped. Null when no line holds a record.
     */
    public static ServerRecord[] parse(String response) {
        Vector records = new Vector();
        // Each pass takes one line: for "a\nb", start 0 gives end 1, then start 2 finds no
        // newline, so end is the length 3 and the loop stops.
        for (int start = 0, end; start < response.length(); start = end + 1) {
            if ((end = response.indexOf('\n', start)) == -1) {
                end = response.length();
            }
            String[] fields = CsvSplitter.splitCsv(response.substring(start, end));
            // Any fields after the third are ignored.
            if (fields.length >= 3) {
                ServerRecord record = new ServerRecord();
                record.title = fields[0];
                record.text = fields[1];
                record.url = fields[2];
                records.addElement(record);
            }
        }
        // An empty response never enters the loop, so it gives null as well.
        if (records.size() == 0) {
            return null;
        }
        ServerRecord[] result = new ServerRecord[records.size()];
        records.copyInto(result);
        return result;
    }
}
