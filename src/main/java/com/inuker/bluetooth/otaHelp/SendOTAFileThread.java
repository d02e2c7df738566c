/*
 * Second step of an update: reads the whole file into memory, then sends it part by part through
 * exchange at startAddr plus each part's offset; a failed exchange ends the thread without the
 * done message.
 */
package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Writes file to the module from startAddr in parts of partSize bytes (cmd 0x02, see
 * WriterOperation), each acknowledged before the next. Posts 0x6F with the percent done (Integer)
 * after each part, 0xDE at the end, and 0x14D status texts on a timeout or an error.
 */
public class SendOTAFileThread extends OTAThread {

    private static final int MSG_PROGRESS = 0x6F;
    private static final int MSG_DONE = 0xDE;

    private final File file;
    private final int startAddr;
    private final int partSize;

    public SendOTAFileThread(Handler handler, WriterOperation writerOperation, String address, File file, int startAddr, int partSize) {
        super(handler, writerOperation, address);
        this.file = file;
        this.startAddr = startAddr;
        this.partSize = partSize;
    }

    @Override
    public void run() {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            handler.obtainMessage(MSG_LOG, "读取升级文件失败").sendToTarget();
            return;
        }
        // With 1000 bytes and partSize 256, the parts are 256, 256, 256 and 232 bytes at offsets
        // 0, 256, 512 and 768. An empty file posts done at once, and partSize must be above zero
        // for off to advance.
        for (int off = 0; off < data.length; ) {
            int len = Math.min(partSize, data.length - off);
            if (!exchange(WriterOperation.CMD_WRITE, writerOperation.getWritePacket(startAddr + off, data, off, len))) {
                return;
            }
            off += len;
            // Integer percent of the bytes sent: 256 of 1000 gives 25, and the last part always
            // gives 100.
            handler.obtainMessage(MSG_PROGRESS, Integer.valueOf(off * 100 / data.length)).sendToTarget();
        }
        handler.obtainMessage(MSG_DONE, "升级完成").sendToTarget();
    }
}
