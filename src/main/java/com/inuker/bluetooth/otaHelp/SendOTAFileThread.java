package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes file to the module from startAddr in parts of partSize bytes (cmd 0x02, see
 * WriterOperation), each acknowledged before the next. Posts 0x6F with the percent done (Integer)
 * after each part, 0xDE at the end, and 0x14D status texts on a timeout or an error.
 */
public class SendOTAFileThread extends Thread {

    private static final int MSG_PROGRESS = 0x6F;
    private static final int MSG_DONE = 0xDE;
    private static final int MSG_LOG = 0x14D;
    private static final int TIMEOUT_MS = 3000;

    private final Handler handler;
    private final WriterOperation woperation;
    private final String address;
    private final File file;
    private final int startAddr;
    private final int partSize;

    public volatile byte[] recvValue;
    public volatile boolean isResultCallBack;
    public volatile boolean isRun = true;

    public SendOTAFileThread(Handler handler, WriterOperation woperation, String address, File file, int startAddr, int partSize) {
        this.handler = handler;
        this.woperation = woperation;
        this.address = address;
        this.file = file;
        this.startAddr = startAddr;
        this.partSize = partSize;
    }

    @Override
    public void run() {
        byte[] data;
        try {
            data = readFile();
        } catch (IOException e) {
            handler.obtainMessage(MSG_LOG, "读取升级文件失败").sendToTarget();
            return;
        }
        int off = 0;
        while (off < data.length) {
            int len = Math.min(partSize, data.length - off);
            isResultCallBack = false;
            MainBLEListActivity.getInstance().sendOTADataForNoRsp(address,
                    woperation.getWritePacket(startAddr + off, data, off, len));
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
            int status = woperation.getReplyStatus(WriterOperation.CMD_WRITE, recvValue);
            if (status != 0) {
                handler.obtainMessage(MSG_LOG, "升级失败，错误码：" + status).sendToTarget();
                return;
            }
            off += len;
            handler.obtainMessage(MSG_PROGRESS, Integer.valueOf(off * 100 / data.length)).sendToTarget();
        }
        handler.obtainMessage(MSG_DONE, "升级完成").sendToTarget();
    }

    private byte[] readFile() throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
