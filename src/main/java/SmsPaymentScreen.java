/*
 * Holds the SMS pay-point table and drives the confirmation dialog for it. The constructor builds
 * the pay-info source and loads one entry per data line of /payPoint.txt into parallel static
 * arrays, then fills each entry's command and SMS text according to the pay type. selectEntry
 * records the chosen index and switches the canvas state. After that, drawPayDialog and handleKey
 * both branch on the static sendState: startSendTimer sets it to 1, and the dialog treats 0, 2 and
 * 3 as prompt, success and failure. All arrays, selectedIndex and sendState are static, so every
 * instance shares them.
 */
import java.util.Timer;

/**
 * 短信支付界面；负责短信支付点数据、浮层显示和发送定时器。
 */
public class SmsPaymentScreen {
    sms.pay.sdk.PayInfoSource payInfo;
    static String provinceCode;
    static String serviceCode = "83";
    static String portCode = "153";
    static String productCode = "Z600";
    static String channelCode;
    static String spCode;
    static String feeCode;
    static String keyword;
    static String extCode;
    static String cmdCode;
    static String seqNo;
    static String reservedCode;
    static String signText;
    /**
     * Chooses how entries are finished after loading: 0 builds texts with loadEntry, 1 uses
     * refreshEntry, and any other value keeps the texts read from the file.
     */
    int payType;
    /**
     * Per-entry action code; it picks the command code or lookup key and is passed to the
     * MainCanvas handlers.
     */
    static byte[] keyCodes;
    /**
     * Messages still to send for each entry. It starts at totalFee / unitFee and drops by one on
     * each acknowledged success; reaching zero applies the entry's action.
     */
    static byte[] sentCount;
    static String[] featureNames;
    static String[] promptTexts;
    static byte[] totalFee;
    static byte[] unitFee;
    static String[] cmdTexts;
    static String[] smsTexts;
    /**
     * A non-zero value lets resetFee refill the entry's remaining count.
     */
    static byte[] autoFlag;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static int selectedIndex;
    public static final byte CODE_0_ALT1 = 0;
    public static final byte CODE_1_ALT1 = 1;
    public static final byte CODE_2_ALT1 = 2;
    public static final byte CODE_3_ALT1 = 3;
    public static final byte CODE_4_ALT1 = 4;
    public static final byte CODE_5_ALT1 = 5;
    public static final byte CODE_6_ALT1 = 6;
    public static final byte CODE_7_ALT1 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;
    public static final byte CODE_30 = 30;
    public static final byte CODE_31 = 31;
    public static final byte CODE_32 = 32;
    public static final byte CODE_33 = 33;
    public static final byte CODE_34 = 34;
    public static final byte CODE_35 = 35;
    public static final byte CODE_36 = 36;
    public static final byte CODE_37 = 37;
    public static final byte CODE_38 = 38;
    public static final byte CODE_39 = 39;
    public static final byte CODE_40 = 40;
    public static final byte CODE_41 = 41;
    public static final byte CODE_42 = 42;
    public static final byte CODE_43 = 43;
    public static final byte CODE_44 = 44;
    public static final byte CODE_45 = 45;
    public static final byte CODE_46 = 46;
    public static final byte CODE_47 = 47;
    public static final byte CODE_48 = 48;
    public static final byte CODE_49 = 49;
    public static final byte CODE_50 = 50;
    public static final byte CODE_51 = 51;
    public static final byte CODE_52 = 52;
    public static final byte CODE_53 = 53;
    public static final byte CODE_54 = 54;
    public static final byte CODE_55 = 55;
    public static final byte CODE_56 = 56;
    public static final byte CODE_57 = 57;
    public static final byte CODE_58 = 58;
    public static final byte CODE_59 = 59;
    public static final byte CODE_60 = 60;
    public static final byte CODE_61 = 61;
    public static final byte CODE_62 = 62;
    public static final byte CODE_63 = 63;
    public static final byte CODE_64 = 64;
    public static final byte CODE_70 = 70;
    public static final byte CODE_71 = 71;
    public static final byte CODE_72 = 72;
    public static final byte CODE_73 = 73;
    public static final byte CODE_74 = 74;
    public static final byte CODE_80 = 80;
    public static final byte CODE_81 = 81;
    public static final byte CODE_82 = 82;
    public static final byte CODE_83 = 83;
    public static final byte CODE_84 = 84;
    public static final byte CODE_85 = 85;
    public static final byte CODE_86 = 86;
    public static final byte CODE_87 = 87;
    public static final byte CODE_88 = 88;
    public static final byte CODE_89 = 89;
    private int menuX = 10;
    private int menuY = 11;
    static final byte CODE_0_ALT2 = 0;
    static final byte CODE_1_ALT2 = 1;
    static final byte CODE_2_ALT2 = 2;
    static final byte CODE_3_ALT2 = 3;
    /**
     * Dialog state read by drawPayDialog and handleKey; startSendTimer sets it to 1.
     */
    static int sendState = 0;

    /**
     * 创建支付信息源并加载短信支付点配置。
     */
    public SmsPaymentScreen() {
        payInfo = new sms.pay.sdk.PayInfoSource(GMIDlet.instance);
        payType = payInfo.getPayType();
        loadConfig();
    }

    /**
     * Routes an entry to loadEntry or refreshEntry by payType; other pay types leave the entry
     * untouched.
     */
    private void dispatchEntry(int pos) {
        switch (payType) {
            case 0:
                loadEntry(pos);
                break;

            case 1:
                refreshEntry(pos);
                break;
        }
    }

    /**
     * Maps the entry's key code to a two-digit command code and builds a space-separated command
     * string from the pay-info fields. For example, code 11 gives "01", and any code not listed
     * gives "17".
     */
    void loadEntry(int pos) {
        switch (keyCodes[pos]) {
            case CODE_0_ALT1:
                cmdCode = "13";
                break;

            case CODE_1_ALT1:
                cmdCode = "14";
                break;

            case CODE_2_ALT1:
                cmdCode = "02";
                break;

            case CODE_3_ALT1:
                cmdCode = "09";
                break;

            case CODE_4_ALT1:
                cmdCode = "10";
                break;

            case CODE_5_ALT1:
                cmdCode = "15";
                break;

            case CODE_6_ALT1:
                cmdCode = "06";
                break;

            case CODE_10:
            case CODE_11:
                cmdCode = "01";
                break;

            case CODE_20:
                cmdCode = "11";
                break;

            case CODE_30:
                cmdCode = "04";
                break;

            case CODE_80:
                cmdCode = "10";
                break;

            case CODE_82:
                cmdCode = "10";
                break;

            default:
                cmdCode = "17";
                break;
        }

        // The pair's first element becomes provinceCode and its second becomes the entry's SMS
        // text.
        String[] arriveId = payInfo.loadPair(2);
        provinceCode = arriveId[0];
        signText = arriveId[1];
        channelCode = payInfo.getChannelCode();
        spCode = payInfo.getSpCode();
        feeCode = payInfo.getFeeCode();
        keyword = payInfo.getKeyword();
        extCode = payInfo.getExtCode();
        // Pads the sequence number to two digits: position 7 gives "07" and position 12 gives
        // "12".
        if (pos < 10) {
            seqNo = "0".concat(Integer.toString(pos));
        } else {
            seqNo = Integer.toString(pos);
        }

        smsTexts[pos] = signText;
        // Twelve fields joined by single spaces; productCode appears twice, as the fourth field
        // and the last.
        cmdTexts[pos] = new StringBuffer()
            .append(provinceCode).append(" ")
            .append(serviceCode).append(" ")
            .append(portCode).append(" ")
            .append(productCode).append(" ")
            .append(channelCode).append(" ")
            .append(spCode).append(" ")
            .append(feeCode).append(" ")
            .append(keyword).append(" ")
            .append(extCode).append(" ")
            .append(cmdCode).append(" ")
            .append(seqNo).append(" ")
            .append(productCode)
            .toString();
    }

    /**
     * Makes the entry a single message carrying the whole fee by copying totalFee into unitFee and
     * setting the count to 1. It then fetches the texts from the pay-info source using a lookup
     * number chosen by key code: 5 gives 4, 6 or 40 give 2, 10 gives 1, and anything else gives 3.
     */
    void refreshEntry(int pos) {
        unitFee[pos] = totalFee[pos];
        sentCount[pos] = (byte) 1;
        int i1;
        switch (keyCodes[pos]) {
            case CODE_5:
                i1 = 4;
                break;

            case CODE_6:
            case CODE_40:
                i1 = 2;
                break;

            case CODE_10:
                i1 = 1;
                break;

            default:
                i1 = 3;
                break;
        }

        // serviceCode parses to 83 here; a missing entry leaves both texts empty rather than null.
        String[] entry = payInfo.findEntry(i1, Integer.parseInt(serviceCode));
        if (entry == null) {
            cmdTexts[pos] = "";
            smsTexts[pos] = "";
        } else {
            cmdTexts[pos] = entry[0];
            smsTexts[pos] = entry[1];
        }
    }

    /**
     * Skips the file's first two lines and parses each remaining line, split on '#', into at least
     * eight fields. In order these are unit fee, command text, SMS text, key code, total fee, auto
     * flag, feature name and prompt prefix. Fees are parsed with Byte.parseByte, so they must fit
     * in -128..127.
     */
    private void loadConfig() {
        String[] fileConfig = Config.split(Config.readResource("/payPoint.txt"), "\n");
        int length = fileConfig.length - 2;
        sentCount = new byte[length];
        unitFee = new byte[length];
        cmdTexts = new String[length];
        smsTexts = new String[length];
        keyCodes = new byte[length];
        totalFee = new byte[length];
        autoFlag = new byte[length];
        featureNames = new String[length];
        promptTexts = new String[length];
        for (int i1 = 0; i1 < length; i1++) {
            String[] fields = Config.split(fileConfig[i1 + 2], "#");
            unitFee[i1] = Byte.parseByte(fields[0]);
            cmdTexts[i1] = fields[1];
            smsTexts[i1] = fields[2];
            keyCodes[i1] = Byte.parseByte(fields[3]);
            totalFee[i1] = Byte.parseByte(fields[4]);
            autoFlag[i1] = Byte.parseByte(fields[5]);
            featureNames[i1] = fields[6];
            // Integer division, so total 6 with unit 2 gives 3 messages. A unit fee of 0 throws
            // ArithmeticException and stops loading.
            sentCount[i1] = (byte) (totalFee[i1] / unitFee[i1]);
            // Runs after the count is computed, so refreshEntry's single-message values are the
            // ones the prompt below reports. For example, total 6 then reads as 6 yuan in 1
            // message at 6 yuan each.
            dispatchEntry(i1);
            String unitText = new StringBuffer()
                .append("需支付信息费").append(totalFee[i1])
                .append("元，需发送").append(sentCount[i1]).append("条短信，")
                .append(unitFee[i1]).append("元/条（不含通信费），是否发送？")
                .toString();
            promptTexts[i1] = new StringBuffer()
                .append(fields[7]).append(unitText)
                .toString();
        }
    }

    /**
     * 选中支付点并切换到支付确认状态。
     *
     * @param index 索引；选择或状态项位置。
     * @return 布尔结果；标记当前条件或操作是否成立。
     */
    public boolean selectEntry(int index) {
        // A negative index is rejected and leaves the canvas state and selection unchanged.
        if (index < 0) {
            return false;
        }
        // 切换页面或菜单状态
        MainCanvas.setState((byte) 99);
        selectedIndex = index;
        return true;
    }

    /**
     * Returns true when the remaining count still equals the full count, that is, when no message
     * of the current purchase has been sent yet.
     */
    private boolean isFullySent() {
        return sentCount[selectedIndex] == totalFee[selectedIndex] / unitFee[selectedIndex];
    }

    /**
     * 可自动重置的支付点，恢复剩余短信条数。
     */
    static void resetFee() {
        // Only entries with a non-zero auto flag are refilled; the others keep their current
        // count.
        if (autoFlag[selectedIndex] != 0) {
            sentCount[selectedIndex] = (byte) (totalFee[selectedIndex] / unitFee[selectedIndex]);
        }
    }

    /**
     * Returns false in demo mode whatever the count; otherwise it returns true while messages
     * remain.
     */
    static boolean canSend(int index) {
        // 条件不满足时直接返回，避免继续处理无效分支
        if (MainCanvas.demoMode) {
            return false;
        }
        return sentCount[index] > 0;
    }

    private void startSendTimer() {
        // Set before scheduling, so the dialog shows the sending state straight away. The zero
        // delay runs the task on the Timer's own thread as soon as possible.
        sendState = 1;
        new Timer().schedule(new SendTimerTask(this), 0L);
        Object obj = null;
    }

    /**
     * 绘制短信支付确认弹框及发送状态。
     *
     * @param viewX 场景坐标 x；通常是世界坐标，计算相对绘制偏移时作为基准。
     * @param viewY 场景坐标 y；通常是世界坐标，计算相对绘制偏移时作为基准。
     * @param alpha 透明度；传给绘制层决定整体显示透明程度。
     */
    public void drawPayDialog(int viewX, int viewY, int alpha) {
        int dialogWidth = 138;
        int dialogHeight = 159;
        // Centres the 138-pixel box on viewX + 88, so left = viewX + 19.
        int left = viewX + 88 - dialogWidth / 2;
        int top = viewY + 23;
        GameScreen.drawFrame(viewX, viewY, 10000);
        GameScreen.drawTopBar(viewX, viewY, 10000);
        switch (sendState) {
            case 0:
                String info = promptTexts[selectedIndex];
                // 已发送过部分短信时显示续发提示
                if (!isFullySent()) {
                    // Continuation example: total 6 and unit 2 give totalCount 3. With 2 still
                    // remaining, the text says 1 was sent and asks whether to send message 2.
                    int totalCount = totalFee[selectedIndex] / unitFee[selectedIndex];
                    info = new StringBuffer()
                            .append("您选择了[")
                            .append(featureNames[selectedIndex])
                            .append("]功能，需要花费")
                            .append(totalFee[selectedIndex])
                            .append("元，发送")
                            .append(totalCount)
                            .append("条短信, ")
                            .append(unitFee[selectedIndex])
                            .append("元/条（不含通信费）。您已经发送了")
                            .append(totalCount - sentCount[selectedIndex])
                            .append("条短信，是否继续发送第")
                            .append((totalCount - sentCount[selectedIndex]) + 1)
                            .append("条？")
                            .toString();
                }
                GameScreen.drawScrollList(new String[]{info}, left, top, dialogWidth, dialogHeight, 19, 10000);
                GameScreen.drawScrollArrows(GameScreen.flagHover, true);
                break;

            case 1:
                String sending = "正在发送";
                // frameCount % 8 runs 0..7, and halving it gives 0,0,1,1,2,2,3,3, so the trailing
                // dots grow every two frames.
                int dots = (GMIDlet.frameCount % 8) / 2;
                for (int i = 1; i <= dots; i++) {
                    sending = sending.concat(".");
                }
                GameScreen.drawWrappedText(sending, viewX + 88, viewY + 102, 25, 0x561202, alpha, 10, (byte) 4);
                break;

            case 2:
                String success = "发送成功！";
                GameScreen.drawWrappedText(success, viewX + 88, viewY + 102, 25, 0x561202, alpha, 10, (byte) 4);
                GameScreen.drawScrollArrows(true, false);
                break;

            case 3:
                String fail = "发送失败";
                GameScreen.drawWrappedText(fail, viewX + 88, viewY + 102, 25, 0x561202, alpha, 10, (byte) 4);
                GameScreen.drawScrollArrows(true, false);
                break;
        }
    }

    /**
     * Keys matter only in states 0, 2 and 3; in state 1, while sending, every key is ignored. In
     * state 0, -7 passes the entry's key code to handleKeyReleaseAction, -6 starts sending only
     * when GameScreen.flagHover is set, and -2 and -1 set actionState to 1 and -1.
     */
    public void handleKey(int keyCode) {
        switch (sendState) {
            case 0:
                switch (keyCode) {
                    case -7:
                        MainCanvas.handleKeyReleaseAction(keyCodes[selectedIndex]);
                        break;

                    case -6:
                        if (GameScreen.flagHover) {
                            startSendTimer();
                        }
                        break;

                    case -2:
                        GameScreen.actionState = 1;
                        break;

                    case -1:
                        GameScreen.actionState = -1;
                        break;
                }
                break;

            case 2:
                // 所需短信全部发送后，执行该支付点对应的功能
                if (--sentCount[selectedIndex] == 0) {
                    MainCanvas.applyMenuAction(keyCodes[selectedIndex]);
                }
                sendState = 0;
                SaveStore.saveGameData();
                break;

            case 3:
                // 用户确认提示失败界面后再返回交易界面。
                MainCanvas.handleKeyReleaseAction(keyCodes[selectedIndex]);
                sendState = 0;
                break;
        }
    }
}
