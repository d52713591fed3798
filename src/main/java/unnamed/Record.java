/*
 * Plain holder of an int code, a label and a short array. The no-argument form uses code -1 and
 * nulls.
 */
package unnamed;

public final class Record {

    public int code;
    public String label;
    public short[] data;

    public Record() {
        code = -1;
        label = null;
        data = null;
    }

    public Record(int code, String label, short[] data) {
        this.code = code;
        this.label = label;
        this.data = data;
    }
}
