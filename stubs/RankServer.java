import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the game's community server (score upload, weekly ranking, community page),
 * which can't be had. A desktop program, not part of the MIDlet; it listens on loopback only:
 *
 *   java -cp target/classes RankServer 8765
 *
 * The game reads the address from the MIDlet property Rank-Url (e.g. http://127.0.0.1:8765/).
 *   POST /upload  body "points|name" (UTF-8) -> keeps the week's best points of that name,
 *                 answers a one-line result text
 *   GET  /rank    -> this week's top 10 as "points|name|#|points|name|#|..."
 *   GET  /page    -> the same ranking as a plain HTML page (the "community page")
 * Data lives in memory and is cleared when the week changes.
 */
public class RankServer implements HttpHandler {
    /** name -> Integer points, for the week in {@link #week} */
    static Hashtable points = new Hashtable();
    static int week = -1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RankServer handler = new RankServer();
        server.createContext("/upload", handler);
        server.createContext("/rank", handler);
        server.createContext("/page", handler);
        server.start();
        System.out.println("RankServer on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String text;
            String type = "text/plain; charset=UTF-8";
            synchronized (points) {
                Calendar cal = Calendar.getInstance();
                int now = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.WEEK_OF_YEAR);
                if (now != week) {
                    points.clear();
                    week = now;
                }
                if (path.startsWith("/upload")) {
                    text = upload(new String(readAll(ex.getRequestBody()), "UTF-8"));
                } else if (path.startsWith("/rank")) {
                    text = ranking();
                } else {
                    text = page();
                    type = "text/html; charset=UTF-8";
                }
            }
            byte[] out = text.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        }
        ex.close();
    }

    /** body "points|name"; an empty name is kept as "匿名". */
    static String upload(String body) {
        int bar = body.indexOf('|');
        int value = Integer.parseInt((bar < 0 ? body : body.substring(0, bar)).trim());
        String name = clean(bar < 0 ? "" : body.substring(bar + 1));
        Integer old = (Integer) points.get(name);
        if (old == null || old.intValue() < value) {
            points.put(name, new Integer(value));
        }
        Vector order = sorted();
        int best = ((Integer) points.get(name)).intValue();
        return "上传成功！" + name + "本周积分" + best + "，排名第" + (order.indexOf(name) + 1) + "名。";
    }

    /** Top 10 of the week, "points|name|#|" per entry. */
    static String ranking() {
        Vector order = sorted();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < order.size() && i < 10; i++) {
            String name = (String) order.elementAt(i);
            sb.append(points.get(name)).append('|').append(name).append("|#|");
        }
        return sb.toString();
    }

    static String page() {
        Vector order = sorted();
        StringBuffer sb = new StringBuffer("<html><head><meta charset=\"UTF-8\"><title>本周排行榜</title></head><body><h1>本周排行榜</h1><ol>");
        for (int i = 0; i < order.size(); i++) {
            String name = (String) order.elementAt(i);
            sb.append("<li>").append(points.get(name)).append(' ').append(name).append("</li>");
        }
        return sb.append("</ol></body></html>").toString();
    }

    /** Names by points, highest first. */
    static Vector sorted() {
        Vector order = new Vector();
        for (Enumeration e = points.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            int v = ((Integer) points.get(name)).intValue();
            int at = 0;
            while (at < order.size() && ((Integer) points.get(order.elementAt(at))).intValue() >= v) {
                at++;
            }
            order.insertElementAt(name, at);
        }
        return order;
    }

    /** The ranking format uses '|' and '#', so they are dropped from names. */
    static String clean(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '|' && c != '#' && c >= ' ') {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? "匿名" : sb.toString();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[256];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
