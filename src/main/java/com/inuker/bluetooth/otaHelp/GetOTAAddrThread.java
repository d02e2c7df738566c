/*
 * First step of an update: one exchange of the size request, after which the start address from
 * the reply goes to the handler's thread.
 */
package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

/**
 * Asks the module where to write an image of fileLength bytes (cmd 0x01, see WriterOperation).
 * Posts 0x14D status texts, and on success 0x1BC with the start address (Integer).
 */
public class GetOTAAddrThread extends OTAThread {

    private static final int MSG_SEND_FILE = 0x1BC;

    private final int fileLength;

    public GetOTAAddrThread(Handler handler, WriterOperation writerOperation, String address, int fileLength) {
        super(handler, writerOperation, address);
        this.fileLength = fileLength;
    }

    @Override
    public void run() {
        handler.obtainMessage(MSG_LOG, "正在获取升级地址...").sendToTarget();
        // exchange has already checked the reply's length, command and checksum and posted its own
        // failure text, so on false the thread simply ends.
        if (exchange(WriterOperation.CMD_GET_ADDR, writerOperation.getAddrPacket(fileLength))) {
            handler.obtainMessage(MSG_LOG, "获取升级地址成功").sendToTarget();
            handler.obtainMessage(MSG_SEND_FILE, Integer.valueOf(writerOperation.getReplyAddr(recvValue))).sendToTarget();
        }
    }
}
