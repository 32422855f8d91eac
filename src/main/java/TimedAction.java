/*
 * As a TimerTask, run() executes on the thread of whatever Timer schedules it, and performs one
 * GameView step chosen by the type byte fixed at construction. Most branches call one owner method
 * and then switch MainCanvas to a fixed state or to owner.pendingMode, read at run time.
 */
import java.util.TimerTask;

// 定时器任务：按 type 字节分发到 GameView 的对应回调。
// 无论哪种 type，run() 结束时都会把 GameView.taskDone 置为 true。
class TimedAction extends TimerTask {
    private final byte type;
    private final GameView owner;

    /**
     * The type is final and the task is not reset, so each instance always performs the same step.
     */
    TimedAction(GameView gv, byte type) {
        owner = gv;
        this.type = type;
    }

    /**
     * 根据动作类型分发到对应的定时回调处理。
     */
    public void run() {
        switch (type) {
            case 0:
                // 加载图片资源
                owner.loadImages();
                break;
            case 1:
                // 加载特效资源
                owner.loadEffects();
                MainCanvas.setState((byte) 2);
                break;
            case 2:
                // 展示状态信息
                owner.showStatus();
                MainCanvas.setState(owner.pendingMode);
                break;
            case 3:
                // 关闭菜单
                owner.closeMenu();
                MainCanvas.setState(owner.pendingMode);
                break;
            case 4:
                owner.retryLevel();
                MainCanvas.setState((byte) 13);
                break;

            case 5:
                owner.leaveLevel();
                MainCanvas.setState(owner.pendingMode);
                break;
            case 6:
                owner.restartLevel();
                MainCanvas.setState((byte) 13);
                break;

            case 9:
                owner.onPause();
                MainCanvas.setState(owner.pendingMode);
                break;
            case 10:
                {
                    owner.onResume();
                    MainCanvas.setState(owner.pendingMode);
                    break;
                }

            // Type 12 leaves the MainCanvas state unchanged and instead resets MainCanvas.textMode
            // to 0.
            case 12:
                owner.prepareLevel();
                MainCanvas.textMode = 0;
                break;
            // Type 13 only loads data and changes no state.
            case 13:
                owner.loadData();
                break;
            // Types 7, 8, 11, any value above 13 and any negative byte call no owner method and
            // only switch to pendingMode.
            default:
                MainCanvas.setState(owner.pendingMode);
                break;
        }

        GameView.taskDone = true;
    }

}
