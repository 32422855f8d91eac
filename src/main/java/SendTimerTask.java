import java.util.TimerTask;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送任务；为当前选中的支付点发送一条短信，然后设置发送结果（2 成功，3 失败）。
 */
public class SendTimerTask extends TimerTask {

    public SendTimerTask(SmsPaymentScreen screen) {
    }

    public void run() {
        // Read when the task runs, not when it was created.
        int i = SmsPaymentScreen.selectedIndex;
        MessageConnection conn = null;
        try {
            // smsTexts holds the destination number and cmdTexts the message body
            // (loadEntry builds them from the arrive id and the command fields).
            conn = (MessageConnection) Connector.open("sms://" + SmsPaymentScreen.smsTexts[i]);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(SmsPaymentScreen.cmdTexts[i]);
            conn.send(msg);
            // 2 is set only after send returned without throwing.
            SmsPaymentScreen.sendState = 2;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, in opening, building or sending, ends in 3.
            SmsPaymentScreen.sendState = 3;
        }
        try {
            // Closed after either outcome. A close failure is ignored, so sendState stays as set.
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
        }
    }
}
