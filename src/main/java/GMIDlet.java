/*
 * Starts the game and keeps it repainting. The constructor creates the canvas and a thread whose
 * run loop requests a repaint and then sleeps out the rest of a fixed frame interval; startApp
 * shows that canvas. The static instance is shared by the loop and exitApp, and clearing it in
 * exitApp ends the loop. Two helpers pass a URL to platformRequest, taken from the scene's payment
 * info or from a numbered JAD property.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 主类；程序入口，负责启动画布并驱动主循环。
 */
public class GMIDlet extends MIDlet implements Runnable {
    static Runtime runtime = Runtime.getRuntime();
    static int frameCount;
    static GMIDlet instance;
    MainCanvas gameCanvas;
    Thread loopThread;
    long lastFrameTime;
    static short fpsLimit = 80;
    public static final int frameRate = 16;
    /**
     * Integer division gives 1000 / 16 = 62 ms per frame.
     */
    public static final int frameInterval = 1000 / frameRate;

    //--------------------------------------------------------------------
    // 初始化

    public GMIDlet() {
        GameMenuScreen.logMemoryDelta("begin");
        // Set before the thread starts, because run keeps looping only while instance is non-null.
        instance = this;
        gameCanvas = new MainCanvas();
        loopThread = new Thread(this);
        loopThread.start();
        GameMenuScreen.runMemoryChecks();
    }

    //--------------------------------------------------------------------

    /**
     * 打开支付信息提供的链接
     */
    public void openUrl() {
        try {
            platformRequest(gameCanvas.scene.payInfo.getPayUrl());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 根据 JAD 属性 TjNUrl 打开链接
     *
     * @param index 链接序号，从 0 开始
     */
    public void openLinkByIndex(int index) {
        try {
            // The property name is one-based: index 0 reads Tj1Url and index 2 reads Tj3Url.
            platformRequest(getAppProperty(new StringBuffer().append("Tj").append(index + 1).append("Url").toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance makes the run loop stop at its next check.
        instance = null;
    }

    //--------------------------------------------------------------------
    // 主循环

    @Override
    public void run() {
        // The loop ends once exitApp has let the MIDlet go.
        while (instance != null) {
            if (lastFrameTime == 0) {
                lastFrameTime = System.currentTimeMillis();
            }
            frameCount++;
            try {
                gameCanvas.repaint();
                long now = System.currentTimeMillis();
                long elapsed = now - lastFrameTime;
                lastFrameTime = now;
                // Sleeps out the rest of the frame and moves lastFrameTime to the planned wake-up
                // time. For example, with 20 ms elapsed it sleeps 42 ms, and the next frame is
                // measured from that point.
                if (elapsed < frameInterval) {
                    long sleep = frameInterval - elapsed;
                    lastFrameTime += sleep;
                    Thread.sleep(sleep);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
