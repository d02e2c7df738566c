/*
 * Builds request packets and checks replies for the module's OTA exchange: OTAThread sends what
 * getAddrPacket and getWritePacket return and checks each reply with getReplyStatus, and
 * GetOTAAddrThread reads the start address with getReplyAddr.
 */
package com.inuker.bluetooth.otaHelp;

/**
 * 模块(B40) OTA 协议：包的组装与应答的校验。
 *
 * Request, app -> module, written to ff01:
 *   cmd(1) | addr(4, big-endian) | len(2, big-endian) | data(len) | checksum(1)
 *   checksum = sum of all preceding bytes & 0xFF.
 *   cmd 0x01 "where do I write an image of this size": addr 0, len 4, data = image length (4 bytes BE).
 *   cmd 0x02 write: addr = where, data = up to one part of the image.
 * Reply, module -> app, notified on ff02:
 *   cmd(1) | status(1) | addr(4, big-endian) | checksum(1)
 *   status 0 = ok, 1 = bad checksum, 2 = wrong address, 3 = image too large.
 *   For 0x01 addr = the start address of the image, for 0x02 addr = the next address it expects.
 */
public class WriterOperation {

    public static final int CMD_GET_ADDR = 0x01;
    public static final int CMD_WRITE = 0x02;

    public WriterOperation() {
    }

    /**
     * Byte layout is 1 command, 4 address, 2 length, len data and 1 checksum, hence 8 + len; len
     * must fit in two bytes.
     */
    private byte[] packet(int cmd, int addr, byte[] data, int off, int len) {
        byte[] p = new byte[8 + len];
        p[0] = (byte) cmd;
        p[1] = (byte) (addr >> 24);
        p[2] = (byte) (addr >> 16);
        p[3] = (byte) (addr >> 8);
        p[4] = (byte) addr;
        p[5] = (byte) (len >> 8);
        p[6] = (byte) len;
        System.arraycopy(data, off, p, 7, len);
        // The checksum covers every byte before it, the header included.
        p[7 + len] = (byte) sum(p, 7 + len);
        return p;
    }

    private static int sum(byte[] b, int len) {
        int s = 0;
        for (int i = 0; i < len; i++) {
            // & 0xFF reads each byte as unsigned, so 0x80 adds 128 rather than -128; only the low
            // byte of the total is kept.
            s += b[i] & 0xFF;
        }
        return s & 0xFF;
    }

    // 0x01：询问镜像写到哪里
    public byte[] getAddrPacket(int fileLength) {
        // Example: fileLength 0x1234 gives 01 00000000 0004 00001234 followed by checksum
        // 0x01+0x04+0x12+0x34 = 0x4B, 12 bytes in all.
        byte[] len = {(byte) (fileLength >> 24), (byte) (fileLength >> 16), (byte) (fileLength >> 8), (byte) fileLength};
        return packet(CMD_GET_ADDR, 0, len, 0, 4);
    }

    // 0x02：把 data[off, off+len) 写到 addr
    public byte[] getWritePacket(int addr, byte[] data, int off, int len) {
        return packet(CMD_WRITE, addr, data, off, len);
    }

    /**
     * The status of a reply to cmd (0 = ok), or -1 when it is no reply to cmd (length, cmd or
     * checksum wrong).
     */
    public int getReplyStatus(int cmd, byte[] reply) {
        // Example: the reply 01 00 00010000 with checksum 02 passes for cmd 1, with status 0 and
        // address 0x10000 from getReplyAddr.
        if (reply.length != 7 || (reply[0] & 0xFF) != cmd || (reply[6] & 0xFF) != sum(reply, 6)) {
            return -1;
        }
        return reply[1] & 0xFF;
    }

    public int getReplyAddr(byte[] reply) {
        // Unlike getReplyStatus, this checks nothing, so call it only on a reply that has already
        // been validated.
        return (reply[2] & 0xFF) << 24 | (reply[3] & 0xFF) << 16 | (reply[4] & 0xFF) << 8 | (reply[5] & 0xFF);
    }
}
