import java.util.Vector;

/**
 * Runs timed effect animations and the action scripts that spawn them.
 */
public final class ScheduleManager {

    // Kinds
    public static final byte kindNone = 0;
    public static final byte kindSpawn = 1;
    public static final byte kindMove = 2;
    public static final byte kindWait = 3;
    public static final byte kindBranch = 4;
    public static final byte kindLoop = 5;
    public static final byte kindJump = 6;
    public static final byte kindSound = 7;
    public static final byte kindEffect = 8;
    public static final byte kindCamera = 9;
    public static final byte kindStop = 10;

    // Sub types
    public static final byte subNone = 0;
    public static final byte subOnce = 1;
    public static final byte subRepeat = 2;
    public static final byte subTimed = 3;
    public static final byte subLoop = 4;
    public static final byte subFast = 5;
    public static final byte subSlow = 6;
    public static final byte subDelayed = 7;
    public static final byte subChain = 8;
    public static final byte subFinal = 9;

    // Active jobs: each row = { x, y, frame, effectId, flip, drawDepth,
    // frameTicks, repeats, group, startDelay, minFrames }.
    public static Vector activeSchedules = new Vector();
    // Pending scripts: { x, y, frame, scriptId, flip, carry }
    public static Vector pendingSchedules = new Vector();

    private static final byte flagNone = 0;
    private static final byte flagOnce = 1;
    private static final byte flagRepeat = 2;
    private static final byte flagTimed = 3;
    private static final byte flagLoop = 4;
    private static final byte flagFast = 5;
    private static final byte flagSlow = 6;
    private static final byte flagDone = 7;

    // Runtime states
    public static final byte stateIdle = 0;
    public static final byte stateRunning = 1;
    public static final byte stateFinished = 2;

    /**
     * Ends one pass of an effect. A repeat count of -1 rewinds forever. Otherwise the count drops,
     * and at 0 the record is removed and idx - 1 is returned, so the caller's +1 lands on the
     * element that moved into its place. A count that starts at 0 becomes -1 and then repeats
     * endlessly.
     */
    private static int consumeRepeat(int[] record, int idx) {
        if (record[7] == -1) {
            record[2] = 0;
        } else {
            record[7]--;
            if (record[7] == 0) {
                activeSchedules.removeElementAt(idx);
                idx--;
            } else {
                record[2] = 0;
            }
        }
        return idx;
    }

    // Advances every active effect animation by one tick and draws it.
    public static void runSchedules() {
        int i = 0;
        while (i < activeSchedules.size()) {
            int[] record = (int[]) activeSchedules.elementAt(i);
            // The start delay counts down only while GameView.updating is set. The record is not
            // drawn until the delay reaches 0.
            if (record[9] > 0) {
                if (GameView.updating) {
                    record[9]--;
                }
                i++;
                continue;
            }
            short fx = (short) record[3];
            byte[][] anim;
            // Ids of 1000 and above use animation set 3 of effect id % 1000, so 1012 plays set 3
            // of effect 12. Other ids use set 0.
            if (fx >= 1000) {
                fx = (short) (fx % 1000);
                anim = PakLoader.effectMotions[fx][3];
            } else {
                anim = PakLoader.effectMotions[fx][0];
            }
            // Past the last frame nothing is drawn, but the frame counter keeps rising until
            // minFrames. With 6 frames and minFrames 10, frames 6 to 9 are an invisible hold.
            if (record[2] >= anim.length) {
                record[2]++;
                if (record[2] >= record[10]) {
                    i = consumeRepeat(record, i) + 1;
                    continue;
                } else {
                    i++;
                }
                continue;
            }
            // Effects 12, 35 and 50 use the images of 11, 34 and 49. This must match the remap in
            // dispatchEffect.
            int color = fx;
            if (!(fx == 12)) {
                if (!(fx == 35)) {
                    if (fx == 50) {
                        color = 49;
                    }
                } else {
                    color = 34;
                }
            } else {
                color = 11;
            }
            if (Painter.getImage(3, color) == null) {
                // A record whose image is not loaded is dropped. i stays put because the next
                // record moves into that position.
                activeSchedules.removeElementAt(i);
                continue;
            }
            dispatchEffect(3, fx, record[2],
                    record[4], record[0], record[1],
                    record[5], PakLoader.effectClips[fx],
                    PakLoader.effectFrames[fx],
                    anim);
            // A tick count of 0 means the frame has just started, so its duration is read from
            // field 2 of the frame data.
            if (record[6] <= 0) {
                record[6] = Painter.readValue(anim[record[2]], 2);
            }
            // When updating is false the loop ends here. This record is drawn but not advanced, and
            // later records are skipped for this tick.
            if (!GameView.updating) {
                break;
            }
            record[6]--;
            if (record[6] <= 0) {
                record[2]++;
                // A pass ends at whichever comes later, the animation's end or minFrames.
                if (record[2] >= Math.max(record[10], anim.length)) {
                    i = consumeRepeat(record, i) + 1;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Queues an effect that plays once.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param id effect id
     * @param flip flip flags
     * @param drawDepth draw depth
     */
    public static void scheduleOnce(int x, int y, int id,
            int flip, int drawDepth) {
        // Plays once: repeat count 1, group -1, no start delay and no minimum frame count.
        queueSchedule(x, y, id, flip, drawDepth, 1,
                -1, 0, 0);
    }

    // x, y, effectId, flip, drawDepth, repeat count (-1 = forever), group, start delay, minimum frames
    public static void queueSchedule(int x, int y, int effectId,
            int flip, int drawDepth,
            int repeats, int group, int startDelay, int minFrames) {
        // Frame and tick count start at 0, so the first drawn tick loads the first frame's
        // duration.
        activeSchedules.addElement(new int[]{x, y, 0,
                    effectId, flip, drawDepth, 0, repeats, group, startDelay, minFrames});
    }

    public static void cancelSchedules(int groupId) {
        // Walks backwards so that a removal does not skip the element that shifts down.
        int i = activeSchedules.size() - 1;
        while (i >= 0) {
            if (((int[]) activeSchedules.elementAt(i))[8] == groupId) {
                activeSchedules.removeElementAt(i);
            }
            i--;
        }
    }

    public static void queueScript(int baseX, int baseY,
            int groupId, int flip, int carry) {
        // The third argument is stored as the script id used to index PakLoader.actionScripts. The
        // script starts at frame 0.
        pendingSchedules.addElement(new int[]{baseX, baseY,
                    0, groupId, flip, carry});
    }

    // Steps every pending action script by one frame and runs the commands due on it.
    public static void fireQueued() {
        int i = 0;
        while (i < pendingSchedules.size()) {
            int[] queued = (int[]) pendingSchedules.elementAt(i);
            short[][] instructions = PakLoader.actionScripts[queued[3]];
            int flip = queued[4] == 1 ? 1 : 0;
            int carry = queued[5];
            // Every command whose frame equals the script's current frame runs, in array order.
            for (int k = 0; k < instructions.length; k++) {
                short cmd = instructions[k][0];
                short checkFrame = instructions[k][1];
                if (queued[2] != checkFrame) {
                    continue;
                }
                switch (cmd) {
                    case 0:
                        short currentFrame = instructions[k][2];
                        // Flipping mirrors the x offset and toggles the command's flip flag. For
                        // example, base x 100 with offset 20 spawns at 80 when flipped. The
                        // drawDepth is the carry plus the command's value.
                        scheduleOnce(queued[0] + instructions[k][3]
                                * (flip != 0 ? -1 : 1),
                                queued[1] + instructions[k][4],
                                currentFrame,
                                ((instructions[k][5] == 1 ? 1 : 0) ^ flip) != 0 ? 1 : 0,
                                carry + instructions[k][6]);
                        break;
                    case 1:
                        currentFrame = instructions[k][2];
                        queueSchedule(queued[0] + instructions[k][3] * (flip != 0 ? -1 : 1),
                                queued[1] + instructions[k][4],
                                currentFrame,
                                ((instructions[k][5] == 1 ? 1 : 0) ^ flip) != 0 ? 1 : 0,
                                carry + instructions[k][6],
                                instructions[k][7],
                                instructions[k][8],
                                instructions[k][9],
                                instructions[k][10]);
                        break;
                    case 2:
                    case 4:
                    default:
                        break;
                    case 3:
                        cancelSchedules(instructions[k][2]);
                        break;
                    case 5:
                        GameView.startScreenFlash(instructions[k][3], instructions[k][2]);
                        break;
                    case 6:
                        GameView.shockFrames = instructions[k][2];
                        GameView.SWAY_AMP = instructions[k][3];
                        break;
                    case 7:
                        // Removes the script, and the i-- cancels the i++ below. Later commands on
                        // the same frame still run.
                        pendingSchedules.removeElementAt(i);
                        i--;
                        break;
                }
            }
            // The frame advances on every call, whether or not any command was due.
            queued[2]++;
            i++;
        }
    }

    /**
     * Draws one frame of an effect.
     *
     * @param layer draw layer
     * @param effect effect id
     * @param frame current frame
     * @param flip flip flags
     * @param x X coordinate
     * @param y Y coordinate
     * @param drawDepth draw depth
     * @param clipRects per-frame clip data, or null
     * @param frameRects frame data, or null
     * @param anim frame table
     */
    static void dispatchEffect(int layer, int effect, int frame,
            int flip, int x,
            int y, int drawDepth,
            byte[][] clipRects, byte[][] frameRects, byte[][] anim) {

        // The frame wraps around the animation length.
        int j = frame % anim.length;
        int k = Painter.readValue(anim[j], 0);
        byte l = (byte) (flip ^ Painter.readValue(anim[j], 1));
        int m = Painter.readValue(anim[j], 3) * -1;
        int n = Painter.readValue(anim[j], 4) * -1;
        int yA = Painter.readValue(anim[j], 5) * -1;
        int yB = Painter.readValue(anim[j], 6) * -1;
        
        if (effect == 12) {
            effect = 11;
        } else if (effect == 35) {
            effect = 34;
        } else if (effect == 50) {
            effect = 49;
        }
        
        if (clipRects == null) {
            // Without clip data the whole effect image is drawn. With clips only, clip k is drawn.
            // With both, the frame data is used. Even flip values use the first x offset and odd
            // ones the second.
            Painter.drawImage(layer, effect, x + (flip % 2 == 0 ? m : n), y + (l / 2 == 0 ? yA : yB), (byte) 2, l, drawDepth);
        } else if (frameRects == null) {
            Painter.drawImageRegion(layer, effect, x + (flip % 2 == 0 ? m : n), y + (l / 2 == 0 ? yA : yB), clipRects[k], (byte) 2, l, drawDepth);
        } else {
            Painter.drawFrame(layer, effect, frameRects, clipRects, x + (flip % 2 == 0 ? m : n), y + (l / 2 == 0 ? yA : yB), k, l, (byte) 2, drawDepth);
        }
    }
}
