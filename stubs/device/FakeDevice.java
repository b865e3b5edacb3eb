// Stand-in for the WiFi skin camera that LiteCamera drives: commands and status
// lines on TCP 5000, MJPEG stream and snapshots on 8080, white_cal.jpg and aplist.txt on 80.
// Run: java stubs/device/FakeDevice.java [--host 127.0.0.2] [SERIAL]
// stdin: "camera", "mode", "up" or "down" presses that key; "bt <level> <charge>" sets the battery.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * Plays the camera's side of the command socket and its two HTTP servers from one process, but
 * every frame, snapshot and white target is painted at random instead of captured by a sensor, the
 * moisture readings are random numbers, and the version reply is fixed at 4.0.2.
 */
public class FakeDevice {
    static final String CONNECTED = "FFFFFFFF,CB:0,AU:0,MU:0,MD:0,AF:0,FU:0,FD:0,SF:0,CO:0,MS:0";
    static final List<String> KEYS = List.of("camera", "mode", "up", "down");
    static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    static final Random random = new Random();
    static String serial = null;
    static volatile Conn holder, pending;
    static int status = 1000, powerOff = 20, battery = 4, charge = 1, moistureRun = 0, idle = 0;
    static String apSsid = "LabAP";

    static class Conn {
        final Socket socket;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            System.out.println("-> " + line);
            try {
                out.write((line + "\n").getBytes());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String host = "127.0.0.2";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host")) {
                host = args[++i];
            } else {
                serial = args[i];
            }
        }
        InetAddress address = InetAddress.getByName(host);
        ServerSocket server = new ServerSocket(5000, 50, address);
        http(address, 8080, FakeDevice::camera);
        http(address, 80, FakeDevice::files);
        timer.scheduleAtFixedRate(() -> send(battery()), 10, 10, TimeUnit.SECONDS);
        new Thread(FakeDevice::console).start();
        System.out.println("fake device on " + host + " (5000, 8080, 80), serial: " + serial);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Conn c;
        PushbackInputStream in;
        try {
            c = new Conn(socket);
            in = new PushbackInputStream(socket.getInputStream());
            // a client reconnecting closes its old socket first: let both closes be seen
            Thread.sleep(300);
            socket.setSoTimeout(1);
            try {
                int b = in.read();
                if (b < 0) {
                    c.close();
                    return;
                }
                in.unread(b);
            } catch (SocketTimeoutException e) {
            }
            socket.setSoTimeout(0);
        } catch (Exception e) {
            return;
        }
        synchronized (FakeDevice.class) {
            if (holder == null) {
                holder = c;
                c.send(CONNECTED);
                c.send(battery());
            } else {
                if (pending != null) {
                    pending.close();
                }
                pending = c;
                c.send("AAAAAAAA");
                holder.send("BBBBBBBB");
                moistureRun++; // the holder's user stops measuring when asked to yield
            }
        }
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // queries have no terminator: each starts with an 8-digit number and a comma
                for (String query : new String(buffer, 0, n).split("(?=\\d{8},)")) {
                    query(c, query);
                }
            }
        } catch (IOException e) {
        }
        synchronized (FakeDevice.class) {
            c.close();
            leave(c);
        }
        System.out.println("-- client gone");
    }

    static synchronized void query(Conn c, String query) {
        System.out.println("<- " + query);
        if (query.length() < 9 || query.charAt(8) != ',' || query.endsWith(",ACK")) {
            return;
        }
        String n = query.substring(0, 8);
        String command = query.substring(9);
        c.send(n + ",ACK");
        if (command.equals("VERSION_REQ")) {
            c.send(n + ",VER:4.0.2");
        } else if (command.equals("GET_VAR:SERIAL")) {
            if (serial != null) {
                c.send(n + ",RSP_VAR:SERIAL," + serial);
            }
        } else if (command.equals("GET_VAR:poweroff_timer")) {
            c.send(n + ",RSP_VAR:poweroff_timer," + powerOff);
        } else if (command.startsWith("SET_VAR:poweroff_timer,")) {
            powerOff = Integer.parseInt(command.substring(23).trim());
        } else if (command.equals("APINFO_REQ")) {
            c.send(n + ",APINFO_RSP:SSID:" + apSsid + ",MAC:00:11:22:33:44:55");
        } else if (command.equals("APSCAN_REQ")) {
            timer.schedule(() -> c.send(n + ",AP_COUNT:4"), 1, TimeUnit.SECONDS);
        } else if (command.startsWith("SET_APINFO:")) {
            apSsid = command.substring(11).split(",")[0];
        } else if (command.equals("CONNECT_REQ")) {
            // the newcomer takes over, or the holder denies the newcomer
            boolean takeOver = c == pending;
            Conn other = takeOver ? holder : pending;
            if (other != null && (takeOver || c == holder)) {
                holder = c;
                pending = null;
                other.send("00000000,CLOSE_BY_CONNECT_REQ");
                other.close();
                c.send(takeOver ? CONNECTED : "CCCCCCCC");
            }
        } else if (command.equals("DISCONNECT_REQ")) {
            leave(c);
            c.close();
        } else if (command.startsWith("MD:")) {
            String[] f = command.split(",");
            String pv = f[1].substring(3);
            String ms = f[3].substring(3);
            int run = ++moistureRun;
            if (ms.equals("2")) {
                idle = 55000 + random.nextInt(15000);
                timer.schedule(() -> moisture(c, run, idle), 500, TimeUnit.MILLISECONDS);
            } else if (ms.equals("1")) {
                timer.schedule(() -> moisture(c, run, idle - 8000 - random.nextInt(20000)), 1500, TimeUnit.MILLISECONDS);
            } else if (pv.equals("1")) {
                timer.schedule(() -> c.send(n + ",CAM_READY"), 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    static synchronized void moisture(Conn c, int run, int value) {
        if (run == moistureRun) {
            c.send(statusLine(-1, value));
        }
    }

    static synchronized String statusLine(int key, int ms) {
        int[] k = new int[4];
        if (key >= 0) {
            k[key] = 1;
        }
        return String.format("%08d,CB:%d,AU:%d,MU:%d,MD:%d,MS:%d", ++status, k[0], k[1], k[2], k[3], ms);
    }

    static synchronized String battery() {
        return String.format("%08d,BT:%d,CH:%d", 0, battery, charge);
    }

    /** The holder gives way to the newcomer, or the newcomer cancels. */
    static synchronized void leave(Conn c) {
        if (c == holder) {
            holder = pending;
            pending = null;
            if (holder != null) {
                holder.send(CONNECTED);
            }
        } else if (c == pending) {
            pending = null;
            holder.send("CCCCCCCC");
        }
    }

    static void send(String line) {
        Conn c = holder;
        if (c != null) {
            c.send(line);
        }
    }

    static void console() {
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] w = in.nextLine().trim().toLowerCase().split("\\s+");
            int key = KEYS.indexOf(w[0]);
            if (key >= 0) {
                send(statusLine(key, 0));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                send(statusLine(-1, 0));
            } else if (w[0].equals("bt") && w.length == 3) {
                synchronized (FakeDevice.class) {
                    battery = Integer.parseInt(w[1]);
                    charge = Integer.parseInt(w[2]);
                }
                send(battery());
            } else {
                System.out.println("keys: camera, mode, up, down; battery: bt <level> <charge>");
            }
        }
    }

    static void http(InetAddress address, int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void camera(HttpExchange ex) throws IOException {
        String action = String.valueOf(ex.getRequestURI().getQuery());
        System.out.println("<- GET :8080" + ex.getRequestURI());
        if (action.equals("action=stream")) {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                while (true) {
                    byte[] jpeg = jpeg(skin(640, 480));
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                    out.write(jpeg);
                    out.write("\r\n".getBytes());
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("-- stream closed");
            }
        } else if (action.equals("action=snapshot")) {
            reply(ex, "image/jpeg", jpeg(skin(640, 480)));
        } else if (action.equals("action=2msnapshot")) {
            reply(ex, "image/jpeg", jpeg(skin(1600, 1200)));
        } else {
            reply(ex, null, null);
        }
    }

    static void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("<- GET :80" + path);
        if (path.equals("/white_cal.jpg")) {
            reply(ex, "image/jpeg", jpeg(white()));
        } else if (path.equals("/aplist.txt")) {
            StringBuilder s = new StringBuilder("wlan0     Scan completed :\n");
            String[][] aps = {{"LabAP", "WPA2 PSK (CCMP)"}, {"Office-Guest", "off"}, {"HomeNet", "WPA PSK (TKIP)"}, {"OldRouter", "WEP"}};
            for (int i = 0; i < aps.length; i++) {
                s.append(String.format("          Cell %02d - Address: 00:11:22:33:44:%02X\n", i + 1, 0x55 + i))
                        .append("                    ESSID: \"").append(aps[i][0]).append("\"\n")
                        .append("                    Signal: -").append(40 + random.nextInt(40))
                        .append(" dBm  Quality: ").append(20 + random.nextInt(50)).append("/70\n")
                        .append("                    Encryption: ").append(aps[i][1]).append("\n");
            }
            reply(ex, "text/plain", s.toString().getBytes());
        } else {
            reply(ex, null, null);
        }
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // A new random piece of skin each call: tone, red patches, brown spots, lines, pores, grain.
    static BufferedImage skin(int w, int h) {
        Random r = new Random();
        double s = w / 640.0;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(215 + r.nextInt(20), 165 + r.nextInt(20), 140 + r.nextInt(20)));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 30; i++) {
            spot(g, r, w, h, s * (60 + r.nextInt(120)), r.nextBoolean() ? new Color(245, 200, 180, 50) : new Color(185, 125, 105, 50));
        }
        for (int i = 2 + r.nextInt(6); i > 0; i--) {
            spot(g, r, w, h, s * (20 + r.nextInt(60)), new Color(200, 60, 60, 90 + r.nextInt(110)));
        }
        for (int i = 5 + r.nextInt(35); i > 0; i--) {
            spot(g, r, w, h, s * (4 + r.nextInt(18)), new Color(115, 70, 45, 120 + r.nextInt(130)));
        }
        for (int i = 2 + r.nextInt(9); i > 0; i--) {
            g.setStroke(new BasicStroke((float) (s * (1 + 2 * r.nextFloat()))));
            g.setColor(new Color(140, 85, 75, 90 + r.nextInt(120)));
            double x = r.nextInt(w), y = r.nextInt(h), len = s * (100 + r.nextInt(300)), a = r.nextDouble() * Math.PI;
            g.draw(new QuadCurve2D.Double(x, y, x + len / 2 * Math.cos(a) + s * (r.nextInt(80) - 40), y + len / 2 * Math.sin(a) + s * (r.nextInt(80) - 40),
                    x + len * Math.cos(a), y + len * Math.sin(a)));
        }
        g.setColor(new Color(140, 90, 75, 170));
        for (int i = 150 + r.nextInt(500); i > 0; i--) {
            double d = s * (2 + r.nextInt(4));
            g.fill(new Ellipse2D.Double(r.nextInt(w), r.nextInt(h), d, d));
        }
        g.dispose();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = (int) (r.nextGaussian() * 6), p = image.getRGB(x, y);
                image.setRGB(x, y, clamp((p >> 16 & 255) + n) << 16 | clamp((p >> 8 & 255) + n) << 8 | clamp((p & 255) + n));
            }
        }
        return image;
    }

    static void spot(Graphics2D g, Random r, int w, int h, double radius, Color c) {
        float x = r.nextInt(w), y = r.nextInt(h);
        g.setPaint(new RadialGradientPaint(x, y, (float) radius, new float[] {0f, 1f}, new Color[] {c, new Color(c.getRed(), c.getGreen(), c.getBlue(), 0)}));
        g.fill(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius));
    }

    // White calibration target: near white, slightly darker towards the corners.
    static BufferedImage white() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int v = clamp((int) (250 - Math.hypot(x - 320, y - 240) / 400 * 25 + random.nextGaussian() * 2));
                image.setRGB(x, y, v << 16 | v << 8 | v);
            }
        }
        return image;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
