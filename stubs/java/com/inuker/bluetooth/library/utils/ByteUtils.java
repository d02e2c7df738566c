// Stand-in for BluetoothKit's ByteUtils (the library is not in any registry).
package com.inuker.bluetooth.library.utils;

public class ByteUtils {

    // 每字节两位hex，如 {0x01, 0x00} -> "0100"；失败的读给 null -> ""
    public static String byteToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
