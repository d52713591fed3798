package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The network session and resource loader, and the server list shown before it connects.
 *
 * The socket link carries framed messages both ways: int payload length, byte kind, payload.
 * Server to client:
 *   1 SCRIPT    a script (short id, then opcodes), kept for runScript
 *   2 RUN       a script, run at the next frame
 *   3 DEFER     a script, run once the map is idle
 *   4 RESOURCE  a record: byte kind, byte colour (fonts), short id, int version, int code, then
 *               zlib data. Kinds 1 image and 2 object type fill the ResourceCache slot claimed
 *               for the id, a font (4; the server sends them unasked) claims its own, and each
 *               counts one release; every record also goes to the resource table and the archive,
 *               where requestResource finds it again, in this run or the next.
 *   5 VALUE     int, the engine's waitValue
 * Client to server:
 *   20 REQUEST  byte kind, short id, int version
 *   21 SAVE     short request id (-1 for none), then the data
 *   22 BEGIN    byte kind: a batch of requests follows
 *   23 END      the batch is complete
 *   24 LOADED   every resource of the batches has arrived
 *   30 CHAT     UTF-8 text; 31 FORM: the text typed in a form
 */
public final class Session implements Runnable {
    /**
     * Indexed by status, which starts at 0, "Connecting...".
     */
    private static final String[] STATUS = {"Connecting...", "No server list", "Disconnected"};
    public Menu menu;
    public final Object lock = new Object();
    public HttpPostTask activeRequest;
    public ServerRecord[] records;
    /**
     * The selected entry of the server list.
     */
    public int selectedEntry;
    public SocketLink link;
    public ItemList serverList = new ItemList();
    private final EngineState engine;
    private final FontSet form;
    private DataOutputStream out;
    private int status;

    public Session(EngineState engine) {
        this.engine = engine;
        this.form = (FontSet) AppContext.container.get(ServiceContainer.INPUT);
        this.form.game = engine;
        this.form.view = engine.screen;
    }

    /**
     * Connects to the descriptor's Game-Server, or else fetches the server list from Lobby-URL.
     */
    public final void open() {
        // Game-Server wins over Lobby-URL when both are set.
        final String server = AppContext.messenger.getAppProperty("Game-Server");
        if (server != null) {
            this.connect(server);
        } else {
            final String lobby = AppContext.messenger.getAppProperty("Lobby-URL");
            this.activeRequest = new HttpPostTask(lobby, "list=1", this, 0, 1);
        }
    }

    /**
     * Opens the link to a socket:// address and starts the reader; the game phase (3) begins.
     */
    public final void connect(String address) {
        try {
            this.link = (SocketLink) AppContext.connector.openConnection(address);
            this.out = new DataOutputStream(this.link.openOutput());
            // The phase turns 3 only once the link and its output are open. A failure keeps the
            // phase and shows "Disconnected".
            this.engine.phase = 3;
            new Thread(this).start();
        } catch (Exception e) {
            this.notifyStatus(2);
            this.show(this.selectedEntry, false);
        }
    }

    /**
     * The reader: hands each message to its consumer until the link closes.
     */
    public final void run() {
        try {
            final DataInputStream in = this.link.openDataInput();
            while (true) {
                // A frame is the length, the kind, then the payload. A negative length or end of
                // stream throws and ends the reader as a disconnect.
                final byte[] payload = new byte[in.readInt()];
                final byte kind = in.readByte();
                in.readFully(payload);
                // Each message gets its own stream, so a consumer that reads less than the payload
                // cannot shift the framing.
                final DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
                if (kind == 1) {
                    // Scripts to keep take the raw bytes. Unknown kinds are skipped, as their
                    // payload is already read.
                    this.engine.scriptPlayer.loadScript(payload);
                } else if (kind == 2) {
                    this.engine.scriptPlayer.queueStream(data);
                } else if (kind == 3) {
                    this.engine.scriptPlayer.deferStream(data);
                } else if (kind == 4) {
                    this.store(data, payload);
                } else if (kind == 5) {
                    this.engine.waitValue = data.readInt();
                }
            }
        } catch (Exception e) {
            this.notifyStatus(2);
            this.show(this.selectedEntry, false);
        }
    }

    private void store(DataInputStream header, byte[] record) throws IOException {
        // Header: kind, colour, id, version and the int code, 12 bytes in all. The code is not
        // read.
        final int kind = header.readUnsignedByte();
        final int colour = header.readUnsignedByte();
        final short id = header.readShort();
        final int version = header.readInt();
        final ResourceCache cache = this.engine.cache;
        // Images and types fill only a slot already claimed for the id, while fonts claim one on
        // arrival. With -1 the record is only stored.
        final int slot = kind == 1 ? cache.indexOfImage(id) : kind == 2 ? cache.indexOfPotype(id)
                : kind == 4 ? cache.acquireFont(id, colour) : -1;
        // This must precede the arraycopy below, which overwrites the header in this same array.
        this.engine.resources.put(kind, id, version, record, true);
        if (slot == -1) {
            return;
        }
        // Shifts the zlib data to the front in place. The last 12 bytes are stale and fall outside
        // the length passed on.
        System.arraycopy(record, 12, record, 0, record.length - 12);
        final byte[] data = GameMode.inflate(record, record.length - 12);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (kind == 1) {
            cache.images[slot] = AppContext.imageFactory.decodeBitmap(data, data.length);
        } else if (kind == 2) {
            cache.potypes[slot] = new ObjectType(this.engine, id, in);
        } else {
            final ItemLoader font = new ItemLoader(this.engine, colour, id);
            font.load(in);
            cache.fonts[slot] = font;
        }
        // One release per filled slot, then wake any process() waiting for it.
        cache.tryFlushPending();
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Waits up to 20 ms for the reader to bring in a resource.
     */
    public final void process() {
        synchronized (this.lock) {
            try {
                // The wait is bounded because the notify can come before the wait starts.
                this.lock.wait(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends one message; without a link, or once it closed, the message is dropped.
     */
    private synchronized void write(int kind, byte[] payload) {
        // Synchronized so messages from several threads never interleave on the stream. Before
        // connect, out is null and the message is dropped.
        try {
            this.out.writeInt(payload.length);
            this.out.writeByte(kind);
            this.out.write(payload);
            this.out.flush();
        } catch (Exception e) {
        }
    }

    public final void loadsComplete() {
        this.write(24, new byte[0]);
    }

    /**
     * A record held, or archived by an earlier run, with this version is loaded here instead.
     */
    public final void requestResource(int kind, int id, int version) {
        final int index = this.engine.resources.find(kind, id);
        final byte[] record = index == -1 ? this.engine.archive.readRecords(ResourceKeys.keyFor(kind, id))[0]
                : this.engine.resources.get(index);
        try {
            final DataInputStream header = new DataInputStream(new ByteArrayInputStream(record));
            // Skips kind, colour and id to reach the version at offset 4.
            header.skipBytes(4);
            if (header.readInt() == version) {
                // The stream's mark is at 0, so store reads the header from the start.
                header.reset();
                // The record is stored again, which refreshes the table and the archive.
                this.store(header, record);
                return;
            }
        } catch (Exception e) {
        }
        // Kind at 0, id at 1-2, version at 3-6.
        final byte[] payload = new byte[7];
        payload[0] = (byte) kind;
        GameMode.writeShortAt(id, payload, 1);
        GameMode.writeIntAt(version, payload, 3);
        this.write(20, payload);
    }

    public final void beginLoad(int kind) {
        this.write(22, new byte[] {(byte) kind});
    }

    public final void endLoad() {
        this.write(23, new byte[0]);
    }

    public final void send(int kind, String text) {
        try {
            this.write(kind, text.getBytes("UTF-8"));
        } catch (IOException e) {
        }
    }

    public final void save(int requestId, byte[] data) {
        // A request id of -1 goes out as 0xFFFF.
        final byte[] payload = new byte[data.length + 2];
        GameMode.writeShortAt(requestId, payload, 0);
        System.arraycopy(data, 0, payload, 2, data.length);
        this.write(21, payload);
    }

    public final void save(byte[] data) {
        this.save(-1, data);
    }

    public final FontSet getTouchState() {
        return this.form;
    }

    public final void onShow() {
        this.engine.renderThread.refresh();
    }

    /**
     * Another screen came up, so no key stays held.
     */
    public final void onHide() {
        this.engine.resetState();
    }

    /**
     * Form commands: OK (0) sends the typed text and hands it on; both return to the game view.
     */
    public final void handleCommand(int command) {
        if (command == 0) {
            this.send(31, this.engine.renderThread.getInputText());
            this.form.reset();
        }
        // Both commands return to the game view, cancel included.
        AppContext.instance.showCanvas();
    }

    /**
     * Lists the records as lines, title left and text right, selecting that entry.
     */
    public final void rebuild(int selectedEntry) {
        final ItemList list = new ItemList();
        list.screen = this.engine.screen;
        list.visibleHeight = this.engine.screen.height;
        // Needs records. serverList is replaced only when the list is complete, so paint never
        // sees a partial one.
        for (int i = 0; i < this.records.length; ++i) {
            final ServerRecord record = this.records[i];
            list.addItem(new TextLine(this.engine.screen, record.title, record.text));
        }
        list.select(selectedEntry);
        this.serverList = list;
    }

    /**
     * Shows the server list (phase 2), or else the status line (phase 1).
     */
    public final void show(int selectedEntry, boolean visible) {
        this.selectedEntry = selectedEntry;
        this.engine.phase = visible ? 2 : 1;
    }

    /**
     * Codes index the status line: 0 connecting, 1 no server list, 2 disconnected.
     */
    public final void notifyStatus(int code) {
        this.status = code;
    }

    /**
     * The list line at y, or -1.
     */
    public final int hitTest(int x, int y) {
        for (int i = 0, bottom = 0; i < this.serverList.items.size(); ++i) {
            bottom += ((TextLine) this.serverList.items.elementAt(i)).itemHeight + 2;
            if (y < bottom) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the page shown outside the game. On the server list up and down move the selection,
     * and fire, or a tap (GameView raises 0x4000), connects to the chosen entry.
     */
    public final void paint() {
        // Fire also comes from the flags, where a tap raises it.
        final int keys = this.engine.pollKeys() | this.engine.getFlags() & 0x4000;
        this.engine.clearFlags(~0x4000);
        final Canvas2 canvas = this.engine.screen.currentSurface;
        canvas.setColor(0);
        canvas.fillRect(0, 0, this.engine.screen.width, this.engine.screen.height);
        canvas.setColor(0xFFFFFF);
        if (this.engine.phase != 2) {
            canvas.drawText(STATUS[this.status], 2, 2);
            return;
        }
        if ((keys & 0x8000) != 0) {
            this.serverList.selectPrevious();
        }
        if ((keys & 0x10000) != 0) {
            this.serverList.selectNext();
        }
        // Kept in step with the list, so a failed connect brings back the same entry.
        this.selectedEntry = this.serverList.selected;
        final int chosen = this.serverList.selectionFor(keys);
        if (chosen != -1) {
            // Shows "Connecting..." in phase 1. A successful connect then moves to phase 3.
            this.notifyStatus(0);
            this.show(chosen, false);
            this.connect(this.records[chosen].url);
        }
        // Each line takes its height plus a 2 px gap, matching hitTest.
        for (int i = 0, top = 0; i < this.serverList.items.size(); ++i) {
            final TextLine line = (TextLine) this.serverList.items.elementAt(i);
            if (line.selected) {
                canvas.setColor(0x3050A0);
                canvas.fillRect(0, top, line.lineWidth, line.itemHeight);
                canvas.setColor(0xFFFFFF);
            }
            canvas.drawText(line.title, line.margin, top + line.offset);
            canvas.drawText(line.text, line.position, top + line.offset);
            top += line.itemHeight + 2;
        }
    }
}
