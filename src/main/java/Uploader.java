/*
 * Sends score uploads and ranking requests over HTTP on a background thread, and opens the
 * community page through the platform. upload and fetchRanking set MainCanvas.uploadState to 0 on
 * the caller's thread, then start a new Uploader whose run fills uploadResponse and sets the final
 * state, which the UI reads from those shared statics. Each request address is the property value
 * with path appended.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 社区客户端；上传积分、获取本周排行榜、打开社区页面。
 * 服务器地址取自 MIDlet 属性 Rank-Url（应用描述符），以 "/" 结尾。
 * 结果写入 MainCanvas.uploadState（0 连接中/超时，1 成功，2 失败）和 MainCanvas.uploadResponse。
 */
public class Uploader implements Runnable {
    static final String URL_PROPERTY = "Rank-Url";
    /** Request path under the server address ("upload" or "rank"). */
    String path;
    /** Upload body "points|name" (UTF-8), or null for a GET. */
    String body;

    public Uploader() {
    }

    Uploader(String path, String body) {
        this.path = path;
        this.body = body;
    }

    /**
     * 后台上传积分；服务器的回答（上传结果文字）写入 uploadResponse。
     */
    public void upload(int points, String name) {
        MainCanvas.uploadState = 0;
        // Points and name are joined by a bar, e.g. 1200 and "Li" give "1200|Li".
        new Thread(new Uploader("upload", points + "|" + name)).start();
    }

    /**
     * 后台获取本周排行榜；回答格式为 "积分|昵称|#|积分|昵称|#|…"。
     */
    public void fetchRanking() {
        MainCanvas.uploadState = 0;
        new Thread(new Uploader("rank", null)).start();
    }

    /**
     * 打开社区页面。
     */
    public void openPage(int a, int b) {
        try {
            GMIDlet.instance.platformRequest(GMIDlet.instance.getAppProperty(URL_PROPERTY) + "page?a=" + a + "&b=" + b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void run() {
        HttpConnection conn = null;
        try {
            // Without the property the address is "null…", Connector.open throws and the
            // panel shows its failure text.
            conn = (HttpConnection) Connector.open(GMIDlet.instance.getAppProperty(URL_PROPERTY) + path, Connector.READ_WRITE, true);
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                // The length counts UTF-8 bytes, not characters, so Chinese names give a larger
                // value than body.length().
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                OutputStream out = conn.openOutputStream();
                out.write(data);
                out.close();
            }
            // Any status but 200 counts as failure without reading the body, so uploadResponse
            // keeps its earlier text.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                MainCanvas.uploadState = 2;
            } else {
                InputStream in = conn.openInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int c;
                // Bytes are collected first and decoded once, so multi-byte characters are never
                // split.
                while ((c = in.read()) != -1) {
                    buf.write(c);
                }
                in.close();
                MainCanvas.uploadResponse = new String(buf.toByteArray(), "UTF-8");
                MainCanvas.uploadState = 1;
            }
        } catch (InterruptedIOException ex) {
            // Timed out: state 0 shows "连接超时".
            MainCanvas.uploadState = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            MainCanvas.uploadState = 2;
        }
        // Runs after success and after either catch; a close error is dropped because the state is
        // already set.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
        }
    }
}
