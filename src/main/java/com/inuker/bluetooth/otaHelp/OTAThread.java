/*
 * Base for the two OTA threads: each run calls exchange once per packet; exchange writes through
 * MainBLEListActivity and then polls the volatile fields set from another thread, so the waiting
 * happens off the UI thread.
 */
package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;

/**
 * What both OTA threads share: a packet sent to the module and its reply awaited. SetValueActivity
 * hands the reply over through recvValue and isResultCallBack; isRun = false ends the thread.
 */
public abstract class OTAThread extends Thread {

    static final int MSG_LOG = 0x14D;
    private static final int TIMEOUT_MS = 3000;

    final Handler handler;
    final WriterOperation writerOperation;
    private final String address;

    /**
     * Volatile so writes from the receiving thread reach the polling loop without locking;
     * recvValue must be set before isResultCallBack, because the loop reads recvValue as soon as
     * the flag turns true.
     */
    public volatile byte[] recvValue;
    public volatile boolean isResultCallBack;
    public volatile boolean isRun = true;

    OTAThread(Handler handler, WriterOperation writerOperation, String address) {
        this.handler = handler;
        this.writerOperation = writerOperation;
        this.address = address;
    }

    /**
     * Sends packet and waits at most 3 s for the reply to cmd. True when the module accepted it;
     * otherwise a failure is posted (0x14D), unless the thread was stopped.
     */
    boolean exchange(int cmd, byte[] packet) {
        // Cleared before sending, so a reply left over from the previous packet is not taken as
        // the answer to this one.
        isResultCallBack = false;
        MainBLEListActivity.getInstance().sendOTADataForNoRsp(address, packet);
        // 等模块应答，最多3秒
        try {
            // Polls every 20 ms, at most 150 times (3000 ms), and stops early when a reply arrives
            // or isRun is cleared.
            for (int t = 0; isRun && !isResultCallBack && t < TIMEOUT_MS; t += 20) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            return false;
        }
        if (!isRun) {
            return false;
        }
        if (!isResultCallBack) {
            handler.obtainMessage(MSG_LOG, "模块无应答，升级失败").sendToTarget();
            return false;
        }
        int status = writerOperation.getReplyStatus(cmd, recvValue);
        // A reply that fails validation makes getReplyStatus return -1, so it is reported as error
        // code -1.
        if (status != 0) {
            handler.obtainMessage(MSG_LOG, "升级失败，错误码：" + status).sendToTarget();
            return false;
        }
        return true;
    }
}
