/*
 * A plain stand-in for the game server and the lobby, for running the client locally. It is NOT
 * the real server: it serves one small world built by its own code below, in the formats the
 * client's readers define (Session, ScriptPlayer, ClickListener, ObjectType, Menu, ItemLoader).
 * It listens on loopback only and never calls any other address.
 *
 * Lobby: an HTTP server the client reaches as its HTTP proxy; every request gets the server list.
 * Game: framed messages (int length, byte kind, payload). On connect it sends a font, a sound, a
 * few scripts and the main script (settings, a drawn screen, the map, a walk, a dialog); it answers
 * resource requests (20), and records data replies (21), chat (30) and form text (31), answering
 * the last three with a visible change on the map.
 *
 * Usage: java standin.StandInServer [gamePort [httpPort]]   (defaults 7077 and 7078)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public final class StandInServer implements Runnable, HttpHandler {
    /** What the clients sent: requests as "kind/id/version", data replies, chat and form text. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<byte[]> dataReplies = new CopyOnWriteArrayList<byte[]>();
    public final List<String> chats = new CopyOnWriteArrayList<String>();
    public final List<String> forms = new CopyOnWriteArrayList<String>();

    static final int HERO = 100, SAGE = 101, CHEST = 102, DIALOG = 1, FONT = 0, IMAGE = 1, SOUND = 5;
    // Shared sprite table of every sprite set: imageX, imageY, w, h, offsetX, offsetY. 0-3 tiles
    // (grass, water, path, flowers), 4 tree, 5-6 cursors, 7 path dot, 8 path end, 9-12 hero
    // facing left, right, up, down, 13 sage, 14 chest, 15 compass.
    static final int[] SPRITES = {0, 0, 16, 16, 0, 0, 16, 0, 16, 16, 0, 0, 32, 0, 16, 16, 0, 0,
            48, 0, 16, 16, 0, 0, 64, 0, 16, 32, -8, -28, 80, 0, 16, 16, -8, -8, 96, 0, 16, 16, -8, -8,
            112, 0, 16, 16, -8, -8, 0, 16, 16, 16, -8, -8, 16, 16, 16, 16, -8, -12, 32, 16, 16, 16, -8, -12,
            48, 16, 16, 16, -8, -12, 80, 16, 16, 16, -8, -12, 96, 16, 16, 16, -8, -12,
            112, 16, 16, 16, -8, -12, 0, 32, 16, 16, -18, 2};
    static final String[] MAP = {"gggggggggfg", "gfggggggggg", "ggggggggggg", "gggggggfggg",
            "ggggggggggg", "ggggggppppg", "ggggggpgggg", "gwwwggpgggg", "gwwwwgpgfgg", "ggwwggpgggg",
            "ggggggpgggg", "gppppppgggg", "ggggfgggggg"};

    private final Map<Integer, byte[]> resources = new HashMap<Integer, byte[]>();
    private ServerSocket game;
    private HttpServer lobby;
    private int port;

    public StandInServer() {
        try {
            for (int id = 11; id <= 18; id++) {
                this.resources.put(2 << 16 | id, record(2, 0, id, type(id)));
            }
            this.resources.put(1 << 16 | IMAGE, record(1, 0, IMAGE, sheet()));
            this.resources.put(4 << 16 | FONT, record(4, FONT, FONT, font()));
            this.resources.put(3 << 16 | SOUND, record(3, 0, SOUND, wav()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 7077,
                args.length > 1 ? Integer.parseInt(args[1]) : 7078);
    }

    /** Starts both listeners on 127.0.0.1; port 0 picks a free one (see getPort). */
    public StandInServer start(int port, int httpPort) throws IOException {
        this.game = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        this.port = this.game.getLocalPort();
        this.lobby = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        this.lobby.createContext("/", this);
        this.lobby.start();
        Thread t = new Thread(this, "stand-in");
        t.setDaemon(true);
        t.start();
        System.out.println("stand-in: game port " + this.port + ", lobby (HTTP proxy) port "
                + this.lobby.getAddress().getPort());
        return this;
    }

    public int getPort() {
        return this.port;
    }

    public void stop() throws IOException {
        this.lobby.stop(0);
        this.game.close();
    }

    /** The lobby: any request, whatever URL it names, gets the list "title,text,url" per line. */
    public void handle(HttpExchange ex) throws IOException {
        System.out.println("stand-in: lobby " + ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body = ("Stand-in world,local," + "socket://127.0.0.1:" + this.port
                + "\nClosed realm,offline,socket://127.0.0.1:9\nFar realm,full,socket://127.0.0.1:9\n").getBytes("UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Accepts game clients, each served by its own thread. */
    public void run() {
        try {
            while (true) {
                final Socket s = this.game.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            System.out.println("stand-in: client connected");
            send(out, 4, this.resources.get(4 << 16 | FONT));
            send(out, 4, this.resources.get(3 << 16 | SOUND));
            // Scripts kept for later: the dialog's items 20-23 and 25 (chat, form, data and dialog
            // state, back to the map, the message box) and 24, which a tap on the map's cursor runs (soft key action [2]).
            send(out, 1, new Out().s(20).op(124).utf("Hello, Sage!").op(51).b(27).op(0).get());
            send(out, 1, new Out().s(21).op(51).b(25).utf("Your name").utf("OK").s(0).utf("Back").s(0, 16).i(0).op(0).get());
            send(out, 1, new Out().s(22).op(114).s(9).i(12).raw("chest opened".getBytes("UTF-8")).op(115).s(10).op(0).get());
            send(out, 1, new Out().s(23).op(51).b(19).op(41).b(FONT, 1).utf("Tap the cursor to talk").s(88, 60, 88, 40, 3000).op(0).get());
            send(out, 1, new Out().s(24).op(52).s(DIALOG).op(0).get());
            // 25: the message box; the left soft key sends what was typed (chat) and closes it.
            send(out, 1, new Out().s(25).op(51).b(21).op(102).op(104).i(0x1000).op(51).b(27).op(51).b(22).op(0).get());
            send(out, 2, world());
            while (true) {
                byte[] payload = new byte[in.readInt()];
                int kind = in.readByte();
                in.readFully(payload);
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
                if (kind == 20) {
                    int rkind = p.readByte(), id = p.readShort(), version = p.readInt();
                    this.requests.add(rkind + "/" + id + "/" + version);
                    System.out.println("stand-in: request kind " + rkind + " id " + id);
                    byte[] r = this.resources.get(rkind << 16 | id);
                    if (r != null) {
                        send(out, 4, r);
                    }
                } else if (kind == 21) {
                    this.dataReplies.add(payload);
                    int id = p.readShort();
                    System.out.println("stand-in: data reply " + id + ": " + new String(payload, 2, payload.length - 2, "ISO-8859-1"));
                    if (id == 9) {
                        send(out, 2, answer(CHEST, "Open!", "Data received"));
                    }
                } else if (kind == 30 || kind == 31) {
                    String text = new String(payload, "UTF-8");
                    (kind == 30 ? this.chats : this.forms).add(text);
                    System.out.println("stand-in: " + (kind == 30 ? "chat: " : "form: ") + text);
                    send(out, 2, kind == 30 ? answer(SAGE, "Sage :)", "You said: " + text)
                            : answer(HERO, text, "Welcome, " + text + "!"));
                } else {
                    System.out.println("stand-in: message " + kind);
                }
            }
        } catch (IOException e) {
            System.out.println("stand-in: client gone (" + e + ")");
        }
    }

    private static void send(DataOutputStream out, int kind, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeInt(payload.length);
            out.writeByte(kind);
            out.write(payload);
            out.flush();
        }
    }

    /** A RESOURCE record: kind, colour, id, version 1, code 0, then the zlib data. */
    static byte[] record(int kind, int colour, int id, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(b);
        z.write(data);
        z.close();
        return new Out().b(kind, colour).s(id).i(1, 0).raw(b.toByteArray()).get();
    }

    /** The main script: settings, a drawn screen, the map, a walk along a path, then the dialog. */
    static byte[] world() {
        Out o = new Out().s(1);
        // Settings (op 123): variable ids, chat slots, default name, clamp, then the keypad modes
        // (multi-tap letters on the digit keys, and direct input of capitals and digits), the input
        // flags (taps and keys move the cursor; a tap or fire on the cursor runs soft key action
        // [2], script 24), the soft key actions and no touch bounds.
        o.op(123).shorts(10, 11, 12, 13, 14, 15, 16, 17, 18, 19).bytes(20, 21, 22, 23).utf("Guest").b(0)
                .strs("abc", "ABC")
                .shorts('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
                .strs(" 0", ".,!?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9")
                .shorts().strs(" .,!?", "AZ09")
                .i(0x7C000).shorts(-1, -1, 24, -1, -1).shorts(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        o.op(121).b(1, 30).utf("stand-in world");
        o.op(114).s(7).i(5).raw(new byte[] {'r', 'e', 'a', 'd', 'y'});
        // Sound (op 46): two channels, load the WAV into channel 0, prefetch, play once.
        o.op(46).b(0, 2).op(46).b(1, 0).s(SOUND).b(1).utf("audio/x-wav").op(46).b(8, 0).op(46).b(5, 0, 1);
        // A drawn screen, shown for about three seconds.
        o.op(8).op(16).i(0x102040).op(19).s(0, 0, 176, 220).op(16).i(0xF0C040).op(27).s(124, 20, 36, 36, 0, 360);
        o.op(16).i(0x2E7D32).op(22).s(8, 140, 160, 70, 16, 16).op(16).i(0xFFFFFF).op(20).s(4, 4, 167, 211);
        o.op(29).b(FONT).utf("Stand-in world").s(88, 80).b(1, 1).op(29).b(FONT).utf("entering the meadow...").s(88, 176).b(1, 1);
        o.op(111).op(91).b(1).op(91).b(150);
        // The map: view and bounds, a draw buffer of whole tiles, then the map stream (op 60).
        o.op(2).s(0, 0, 176, 220).op(71).s(0, 0, 176, 208).op(3).s(192, 224);
        // Op 60: square level, scroll speed, title slots, then the map's object type.
        o.op(60).b(0).i(1000).b(1, 2, 3, 4);
        o.raw(map()).op(91).b(50);
        // The hero walks 5 right and 6 up (2 bits per step: 0 L, 1 R, 2 U, 3 D), seen by op 103 waiting
        // until the map is idle again; the same wait shows each popup for its duration.
        o.op(81).i(-1).b(0, 0, -2, 0, 0, -2, -1).s(1).i(HERO).s(0x100)
                .bytes(11, 0, 0, 0, 0, 0, 1, 11, 2, 0x55, 0xA9, 0x2A);
        o.op(77).i(HERO).s(24, 184).b(1).i(350).op(91).b(1).op(103).i(0x400000);
        o.op(41).b(FONT, 1).utf("Welcome, traveller!").s(88, 60, 88, 40, 2500).op(91).b(1).op(103).i(0x400000);
        return o.op(50).s(DIALOG).b(1 | 2 | 4).raw(dialog("The Sage")).op(0).get();
    }

    /** The map stream of op 60: its type table, then the objects hero, sage and chest. */
    static byte[] map() {
        Out m = new Out().s(-1).i(1).shorts().s(0).shorts().shorts().shorts(11, 12, 13, 14, 15, 16, 17, 18)
                .ints(1, 1, 1, 1, 1, 1, 1, 1).b(2 | 4 | 8 | 16);
        m.b(7).bytes(0, 1, 2, 3, 4).bytes(5, 6, 7).bytes(0, 0, 0).bytes(4, 1, 1).bytes(-1, -1, -1).bytes().bytes();
        m.b(3).shorts(3, 0, 1, 9, 1, FONT).shorts(24, 152, 152).shorts(184, 88, 152);
        m.b(1).ints(HERO, SAGE, CHEST).b(3).strs("Hero", "Sage", "Chest").strs("", "", "").strs("", "", "");
        return m.get();
    }

    /** A dialog body: length, title, no type, the items with their scripts. */
    static byte[] dialog(String title) {
        byte[] body = new Out().utf(title).s(-1).b(5).utf("Say hello").s(20).utf("Tell your name").s(21)
                .utf("Send data").s(22).utf("Write a message").s(25).utf("Back to map").s(23).get();
        return new Out().i(body.length).raw(body).get();
    }

    /** The visible answer: back to the map, a new label for the object, a popup, then the dialog. */
    static byte[] answer(int object, String label, String popup) {
        return new Out().s(40).op(50).s(DIALOG).b(2 | 4).raw(dialog(popup)).op(51).b(19)
                .op(81).i(-1).b(0, 0, -2, 0, 0, -2, -1).s(1).i(object).s(0x4).utf(label)
                .op(121).b(1, 31).utf(popup).op(41).b(FONT, 1).utf(popup).s(88, 60, 88, 30, 3000)
                .op(91).b(1).op(103).i(0x400000).op(52).s(DIALOG).op(0).get();
    }

    /** Object types 11-18: map, tileset, cursor, path arrows, layers, hero, sage, chest. */
    static byte[] type(int id) {
        Out o = new Out().s(IMAGE).i(1).shorts(SPRITES).s(0).shorts().shorts().shorts().ints();
        if (id == 11) {
            byte[] tiles = new byte[11 * 13];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = (byte) "gwpf".indexOf(MAP[i / 11].charAt(i % 11));
            }
            o.b(1 | 2 | 4 | 8 | 16).shorts(16, 16, 11, 13, 11, 13, 16, 16, 1, -1, -1, -1, -1, -1, -1, 0);
            o.b(3).s(tiles.length).raw(tiles).bytes().bytes(0, 1);
            o.b(6).shorts().shorts().shorts().shorts(4, 4, 4).shorts(152, 56, 24).shorts(44, 60, 92);
            return o.b(1).ints(44, 60, 92).b(1).strs("Meadow", "a stand-in world").get();
        } else if (id == 12) {
            return o.b(1 | 2).shorts(0, 1, 2, 3).b(1).bytes(0, 1, 0, 0).get();
        } else if (id == 13 || id == 14) {
            return (id == 13 ? o.b(1).shorts(5, 6) : o.b(1).shorts(7, 7, 7, 7, 8, 7)).get();
        } else if (id == 15) {
            return o.b(8).b(2).ints(0x1000000 | 3 << 16 | 0xFFFF).ints(9 << 16 | 15).get();
        }
        int s = id == 16 ? -1 : id == 17 ? 13 : 14;
        return o.b(1).shorts(s < 0 ? new int[] {12, 9, 10, 11, 12, 9, 10, 11, 12} : new int[] {s, s, s, s, s, s, s, s, s}).get();
    }

    /** The sprite sheet (image 1), drawn here and written as PNG. */
    static byte[] sheet() throws IOException {
        BufferedImage im = new BufferedImage(128, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        int[] ground = {0x3A8F3A, 0x2D5FC8, 0xD2B46E, 0x3A8F3A};
        for (int t = 0; t < 4; t++) {
            g.setColor(new Color(ground[t]));
            g.fillRect(t * 16, 0, 16, 16);
            g.setColor(new Color(t == 1 ? 0x9CC4FF : t == 2 ? 0xB09050 : 0x58B058));
            g.drawLine(t * 16 + 3, 4, t * 16 + (t == 1 ? 8 : 3), 4);
            g.drawLine(t * 16 + 9, 11, t * 16 + (t == 1 ? 14 : 9), 11);
        }
        g.setColor(Color.RED);
        g.fillRect(51, 5, 2, 2);
        g.setColor(Color.YELLOW);
        g.fillRect(58, 10, 2, 2);
        g.setColor(new Color(0x6B4226));
        g.fillRect(70, 18, 4, 12);
        g.setColor(new Color(0x1E6B1E));
        g.fillOval(64, 2, 16, 18);
        g.setColor(new Color(0xFFE040));
        g.drawRect(80, 0, 15, 15);
        g.setColor(Color.RED);
        g.drawRect(96, 0, 15, 15);
        g.drawLine(0, 16, 15, 31);
        g.drawLine(15, 16, 0, 31);
        g.setColor(Color.WHITE);
        g.fillOval(118, 6, 4, 4);
        int[] heroX = {16, 32, 48, 80}, eye = {-2, 2, 9, 0};
        for (int d = 0; d < 4; d++) {
            int x = heroX[d];
            g.setColor(new Color(0x2040C0));
            g.fillRect(x + 4, 24, 8, 8);
            g.setColor(new Color(0xF0C8A0));
            g.fillOval(x + 4, 17, 8, 8);
            g.setColor(Color.BLACK);
            if (eye[d] != 9) {
                g.fillRect(x + 6 + eye[d], 20, 1, 2);
                g.fillRect(x + 9 + eye[d], 20, 1, 2);
            } else {
                g.fillRect(x + 4, 17, 8, 3);
            }
        }
        g.setColor(new Color(0x7030A0));
        g.fillPolygon(new int[] {98, 110, 104}, new int[] {32, 32, 20}, 3);
        g.setColor(Color.WHITE);
        g.fillOval(100, 16, 8, 8);
        g.setColor(new Color(0x8B5A2B));
        g.fillRect(113, 22, 14, 10);
        g.setColor(Color.YELLOW);
        g.fillRect(113, 26, 14, 2);
        g.setColor(Color.WHITE);
        g.fillOval(1, 33, 14, 14);
        g.setColor(Color.RED);
        g.fillPolygon(new int[] {6, 10, 8}, new int[] {40, 40, 34}, 3);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /**
     * Font 0: glyphs of '!' to '~' drawn white with a black shadow on a palette image; the stream
     * carries the metrics, the char map and the PNG chunks IHDR, PLTE, tRNS, IDAT.
     */
    static byte[] font() throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(f);
        int h = fm.getAscent() + fm.getDescent(), n = 94, x = 0, y = 0;
        byte[] r = {-1, -1, 0x20}, gr = {0, -1, 0x20}, bl = {-1, -1, 0x20};
        BufferedImage im = new BufferedImage(160, 6 * (h + 1), BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3, r, gr, bl, 0));
        Graphics2D g = im.createGraphics();
        g.setFont(f);
        Out gx = new Out(), gy = new Out(), w = new Out(), map = new Out().b(0, 0, 0);
        for (int c = 0; c < 128; c++) {
            map.b(c > 32 && c < 127 ? c - 33 : -3);
        }
        for (int c = 33; c < 127; c++) {
            int cw = fm.charWidth(c) + 1;
            if (x + cw > 160) {
                x = 0;
                y += h + 1;
            }
            g.setColor(new Color(0x202020));
            g.drawString(String.valueOf((char) c), x + 1, y + fm.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), x, y + fm.getAscent());
            gx.s(x);
            gy.s(y);
            w.b(cw);
            x += cw;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        Out o = new Out().b(n).raw(gx.get()).raw(gy.get()).raw(w.get()).b(h, 4, 0);
        byte[] m = map.get();
        o.s(m.length).raw(m);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png.toByteArray(), 8, png.size() - 8));
        Map<String, ByteArrayOutputStream> chunks = new HashMap<String, ByteArrayOutputStream>();
        while (in.available() > 0) {
            byte[] type = new byte[4], data = new byte[in.readInt()];
            in.readFully(type);
            in.readFully(data);
            in.readInt();
            String name = new String(type, "ISO-8859-1");
            if (!chunks.containsKey(name)) {
                chunks.put(name, new ByteArrayOutputStream());
            }
            chunks.get(name).write(data);
        }
        chunks.put("tRNS", new ByteArrayOutputStream());
        chunks.get("tRNS").write(0);
        for (String name : new String[] {"IHDR", "PLTE", "tRNS", "IDAT"}) {
            o.i(chunks.get(name).size()).raw(chunks.get(name).toByteArray());
        }
        return o.get();
    }

    /** Sound 5: a short two-tone beep, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        byte[] pcm = new byte[3200];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + 60 * Math.signum(Math.sin(i * Math.PI * 2 * (i < 1600 ? 660 : 880) / 8000.0)));
        }
        return new Out().raw("RIFF".getBytes()).i(Integer.reverseBytes(36 + pcm.length)).raw("WAVEfmt ".getBytes())
                .i(Integer.reverseBytes(16)).s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 1))
                .i(Integer.reverseBytes(8000), Integer.reverseBytes(8000)).s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 8))
                .raw("data".getBytes()).i(Integer.reverseBytes(pcm.length)).raw(pcm).get();
    }

    /** A DataOutputStream into memory with short names; counted arrays have a 2-byte count. */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(this.buf);

        byte[] get() {
            return this.buf.toByteArray();
        }

        Out op(int op) {
            return b(op);
        }

        Out b(int... v) {
            for (int x : v) {
                this.buf.write(x);
            }
            return this;
        }

        Out s(int... v) {
            for (int x : v) {
                b(x >> 8, x);
            }
            return this;
        }

        Out i(int... v) {
            for (int x : v) {
                s(x >> 16, x);
            }
            return this;
        }

        Out raw(byte[] v) {
            this.buf.write(v, 0, v.length);
            return this;
        }

        Out utf(String v) {
            try {
                this.d.writeUTF(v);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out bytes(int... v) {
            return s(v.length).b(v);
        }

        Out shorts(int... v) {
            return s(v.length).s(v);
        }

        Out ints(int... v) {
            return s(v.length).i(v);
        }

        Out strs(String... v) {
            s(v.length);
            for (String x : v) {
                utf(x);
            }
            return this;
        }
    }
}
