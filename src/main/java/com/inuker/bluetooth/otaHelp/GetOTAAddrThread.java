package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;

/**
 * Asks the module where to write an image of fileLength bytes (cmd 0x01, see WriterOperation).
 * Posts 0x14D status texts, and on success 0x1BC with the start address (Integer).
 */
public class GetOTAAddrThread extends Thread {

    private static final int MSG_LOG = 0x14D;
    private static final int MSG_SEND_FILE = 0x1BC;
    private static final int TIMEOUT_MS = 3000;

    private final Handler handler;
    private final WriterOperation woperation;
    private final String address;
    private final int fileLength;

    public volatile byte[] recvValue;
    public volatile boolean isResultCallBack;
    public volatile boolean isRun = true;

    public GetOTAAddrThread(Handler handler, WriterOperation woperation, String address, int fileLength) {
        this.handler = handler;
        this.woperation = woperation;
        this.address = address;
        this.fileLength = fileLength;
    }

    @Override
    public void run() {
        isResultCallBack = false;
        handler.obtainMessage(MSG_LOG, "正在获取升级地址...").sendToTarget();
        MainBLEListActivity.getInstance().sendOTADataForNoRsp(address, woperation.getAddrPacket(fileLength));
        // 等模块应答，最多3秒
        try {
            for (int t = 0; isRun && !isResultCallBack && t < TIMEOUT_MS; t += 20) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (!isRun) {
            return;
        }
        if (!isResultCallBack) {
            handler.obtainMessage(MSG_LOG, "模块无应答，升级失败").sendToTarget();
            return;
        }
        int status = woperation.getReplyStatus(WriterOperation.CMD_GET_ADDR, recvValue);
        if (status != 0) {
            handler.obtainMessage(MSG_LOG, "升级失败，错误码：" + status).sendToTarget();
            return;
        }
        handler.obtainMessage(MSG_LOG, "获取升级地址成功").sendToTarget();
        handler.obtainMessage(MSG_SEND_FILE, Integer.valueOf(woperation.getReplyAddr(recvValue))).sendToTarget();
    }
}
