/*
 * Counts sends in a rolling window and flags a 30-second prohibition once a window reaches five
 * sends. checkSendRate only updates state and notifies the observer; callers read isProhibited to
 * decide whether to send.
 */
package app.chat.ui;

import android.os.CountDownTimer;

import java.util.Observer;

public class SendThrottle {

    private String groupId;
    /**
     * 0 means no send has been recorded yet. Otherwise it holds the start of the current window,
     * not the last send.
     */
    private long lastSendTime = 0;

    /**
     * Keeps rising while prohibited, but no second timer starts.
     */
    private int accumulateCount = 0;
    private boolean prohibited = false;

    private Observer observer = null;

    public SendThrottle(String markId) {
        super();
        this.groupId = markId;
    }

    public boolean isProhibited() {
        return this.prohibited;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * 发送频率接口入口
     */
    public void checkSendRate() {

        long currentTimestamp = System.currentTimeMillis();

        System.out.println("[" + groupId + "]》》【禁言[检查]程序运行中】标识更新[前]，prohibit=" + this.prohibited + ", lastSendTime=" + lastSendTime + ", currentTimestamp=" + currentTimestamp + ", 时间差：" + (currentTimestamp - lastSendTime) + ", accumulateCount=" + accumulateCount);


        // Sends at 0, 1, 2, 3 and 4 s give counts 1 to 5, and the send at 4 s sets the
        // prohibition.
        if (this.lastSendTime == 0) {
            lastSendTime = System.currentTimeMillis();
            this.accumulateCount = 1;
        } else if ((currentTimestamp - lastSendTime) > 6 * 1000) {
            lastSendTime = System.currentTimeMillis();
            this.accumulateCount = 1;

            // A send more than 6 s after the window start clears the flag even while the timer
            // still runs; its onFinish still reports {1, 0} later.
            this.prohibited = false;
        } else if (++this.accumulateCount >= 5 && !this.prohibited) {
            // The fifth send within one window prohibits sending for 30 s. The observer gets
            // {0, 30} now, {2, seconds left} each second and {1, 0} when the prohibition lifts.
            this.prohibited = true;
            notifyObserver(0, 30);
            new CountDownTimer(30 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down, so 29 999 ms left reports 29.
                    notifyObserver(2, (int) (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    prohibited = false;
                    notifyObserver(1, 0);
                }
            }.start();
        }
    }

    private void notifyObserver(int state, int seconds) {
        // The observable argument is always null.
        if (observer != null) observer.update(null, new int[]{state, seconds});
    }

}
