package unnamed;

public final class ItemInfo {
    public int count;
    public int index;
    public String title;
    public String text;
    public String url;

    public ItemInfo() {
        this.count = 0;
        // -1 means no index has been chosen yet.
        this.index = -1;
        this.title = null;
        this.text = null;
        this.url = null;
    }
}
