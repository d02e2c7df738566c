// Stand-in for the real BMS with its BLE module (the B40), for runs and tests without hardware:
// the stand-in BluetoothClient hands every call for its address to it.
package com.inuker.bluetooth.standin;

import android.bluetooth.BluetoothAdapter;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One BMS: 256 16-bit registers behind the D2 frames on fff0, and the module's service fe00 (AT
 * commands on ff04, the key on ff05, OTA on ff01/ff02, see WriterOperation for the OTA protocol).
 * It is used on the main thread only (the client posts every call there).
 */
public class StandInBms {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID REPLY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");//notify
    public static final UUID REQUEST = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");//write
    public static final UUID SERVICE_B40 = UUID.fromString("02f00000-0000-0000-0000-00000000fe00");
    public static final UUID AT = UUID.fromString("02f00000-0000-0000-0000-00000000ff04");//write + notify
    public static final UUID KEY = UUID.fromString("02f00000-0000-0000-0000-00000000ff05");//write, read
    public static final UUID OTA_WRITE = UUID.fromString("02f00000-0000-0000-0000-00000000ff01");
    public static final UUID OTA_NOTIFY = UUID.fromString("02f00000-0000-0000-0000-00000000ff02");

    public static final int OTA_START = 0x00008000;//升级镜像的起始地址

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Map<String, StandInBms> DEVICES = new HashMap<String, StandInBms>();

    public final String address;
    public final String name;
    public final int[] registers = new int[256];
    public int major = 2;
    public int minor = 1;
    public int patch = 4;
    public BleGattProfile profile;
    public boolean refuseConnect = false;
    public boolean otaSilent = false;
    public int otaMaxLength = 0x40000;//更大的镜像答 3
    public final List<String> requests = new ArrayList<String>();//写到 fff2 的帧（大写hex）
    public byte[] otaImage = null;//收到的镜像，0x01 宣布的长度

    private BluetoothClient client = null;//已连接的客户端
    private boolean keyOk = false;
    private int otaNext = 0;

    public StandInBms(String address, String name) {
        this.address = address;
        this.name = name;
        putText(0xC9, "123456");//默认控制密码
        profile = new BleGattProfile(new ArrayList<BleGattService>(Arrays.asList(
                new BleGattService(SERVICE, new ArrayList<BleGattCharacter>(Arrays.asList(
                        new BleGattCharacter(REPLY), new BleGattCharacter(REQUEST)))),
                new BleGattService(SERVICE_B40, new ArrayList<BleGattCharacter>(Arrays.asList(
                        new BleGattCharacter(AT), new BleGattCharacter(KEY),
                        new BleGattCharacter(OTA_WRITE), new BleGattCharacter(OTA_NOTIFY)))))));
        DEVICES.put(address, this);
    }

    public static StandInBms find(String address) {
        return DEVICES.get(address);
    }

    /** Forgets every device and clears the clients' listeners. */
    public static void forgetAll() {
        DEVICES.clear();
        BluetoothClient.forgetAll();
    }

    /** Switches Bluetooth: the adapter, links dropped when off, the clients' state listeners. */
    public static void setBluetoothEnabled(boolean on) {
        if (on) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
            for (StandInBms d : DEVICES.values()) {
                d.dropLink();
            }
        }
        BluetoothClient.bluetoothStateChanged(on);
    }

    // ASCII 文本放进寄存器，每寄存器两字节，高字节在前
    public void putText(int addr, String text) {
        byte[] b = text.getBytes(ASCII);
        for (int i = 0; i < b.length; i += 2) {
            int lo = i + 1 < b.length ? b[i + 1] & 0xFF : 0;
            registers[addr + i / 2] = (b[i] & 0xFF) << 8 | lo;
        }
    }

    // 广播包: 02 01 06 | 04 FF maj min pat | len 09 name
    public byte[] scanRecord() {
        byte[] n = name.getBytes(Charset.forName("UTF-8"));
        byte[] r = new byte[10 + n.length];
        byte[] head = {0x02, 0x01, 0x06, 0x04, (byte) 0xFF, (byte) major, (byte) minor, (byte) patch,
                (byte) (n.length + 1), 0x09};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(n, 0, r, head.length, n.length);
        return r;
    }

    public boolean isConnected() {
        return client != null;
    }

    /** Drops the link from the device side: the client's connect-status listeners hear 32. */
    public void dropLink() {
        if (client != null) {
            BluetoothClient c = client;
            disconnect();
            c.onDeviceDisconnected(address);
        }
    }

    // ---- the client's side ----

    /** A connection from client; false when refused (flag, or Bluetooth off). */
    public boolean connect(BluetoothClient c) {
        if (refuseConnect || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        client = c;
        return true;
    }

    public void disconnect() {
        client = null;
        keyOk = false;
    }

    public boolean hasCharacter(UUID service, UUID character) {
        for (BleGattService s : profile.getServices()) {
            if (s.getUUID().equals(service)) {
                for (BleGattCharacter c : s.getCharacters()) {
                    if (c.getUuid().equals(character)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void write(UUID service, UUID character, byte[] value) {
        if (character.equals(REQUEST)) {
            onRequest(value);
        } else if (character.equals(KEY)) {
            keyOk = new String(value, ASCII).equals("HiLink");
        } else if (character.equals(AT)) {
            if (new String(value, ASCII).equals("AT+VER=?\r\n")) {
                send(SERVICE_B40, AT, ("+VER=" + major + "." + minor + "." + patch + "\r\n").getBytes(ASCII));
            }
        } else if (character.equals(OTA_WRITE)) {
            onOta(value);
        }
    }

    public byte[] read(UUID service, UUID character) {
        if (character.equals(KEY)) {
            return new byte[]{(byte) (keyOk ? 1 : 0), 0};
        }
        return new byte[0];
    }

    // ---- inside ----

    // 通知，每包最多20字节
    private void send(UUID service, UUID character, byte[] value) {
        for (int i = 0; i < value.length; i += 20) {
            client.onDeviceNotify(address, service, character,
                    Arrays.copyOfRange(value, i, Math.min(value.length, i + 20)));
        }
    }

    // Modbus CRC-16: init 0xFFFF, poly 0xA001 (reflected)
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    // 帧尾写CRC，低字节在前
    private static byte[] withCrc(byte[] body) {
        byte[] f = Arrays.copyOf(body, body.length + 2);
        int crc = crc16(body, body.length);
        f[body.length] = (byte) crc;
        f[body.length + 1] = (byte) (crc >> 8);
        return f;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static int u32(byte[] b, int i) {
        return u16(b, i) << 16 | u16(b, i + 2);
    }

    // fff2 上的请求帧: D2 03 / D2 06 / D2 10，坏CRC不应答
    private void onRequest(byte[] f) {
        StringBuilder hex = new StringBuilder();
        for (byte b : f) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        requests.add(hex.toString());
        int n = f.length;
        if (n < 8 || (f[0] & 0xFF) != 0xD2) {
            return;
        }
        int crc = crc16(f, n - 2);
        if ((f[n - 2] & 0xFF) != (crc & 0xFF) || (f[n - 1] & 0xFF) != crc >> 8) {
            return;
        }
        int addr = u16(f, 2);
        int v = u16(f, 4);
        byte[] reply;
        if (f[1] == 0x03) {
            reply = new byte[3 + 2 * v];
            reply[0] = (byte) 0xD2;
            reply[1] = 0x03;
            reply[2] = (byte) (2 * v);
            for (int i = 0; i < v; i++) {
                reply[3 + 2 * i] = (byte) (registers[addr + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[addr + i];
            }
            reply = withCrc(reply);
        } else if (f[1] == 0x06) {
            registers[addr] = v;
            reply = Arrays.copyOf(f, 8);//原样回显
        } else if (f[1] == 0x10) {
            for (int i = 0; i < v; i++) {
                registers[addr + i] = u16(f, 6 + 2 * i);
            }
            reply = withCrc(Arrays.copyOf(f, 6));
        } else {
            return;
        }
        send(SERVICE, REPLY, reply);
    }

    // OTA 请求: cmd | addr(4) | len(2) | data | sum；应答: cmd | status | addr(4) | sum
    private void onOta(byte[] p) {
        if (otaSilent) {
            return;
        }
        int cmd = p[0] & 0xFF;
        int addr = u32(p, 1);
        int len = u16(p, 5);
        int sum = 0;
        for (int i = 0; i < p.length - 1; i++) {
            sum += p[i] & 0xFF;
        }
        if (cmd != 0x01 && cmd != 0x02) {
            return;
        }
        int status = 0;
        if ((sum & 0xFF) != (p[p.length - 1] & 0xFF)) {
            status = 1;
        } else if (cmd == 0x01) {
            if (u32(p, 7) > otaMaxLength) {
                status = 3;
            } else {
                otaImage = new byte[u32(p, 7)];
                otaNext = OTA_START;
            }
        } else if (otaImage == null || addr != otaNext || addr - OTA_START + len > otaImage.length) {
            status = 2;
        } else {
            System.arraycopy(p, 7, otaImage, addr - OTA_START, len);
            otaNext += len;
        }
        otaReply(cmd, status, cmd == 0x01 ? OTA_START : otaNext);//0x02 答下一个期望地址
    }

    private void otaReply(int cmd, int status, int addr) {
        byte[] r = {(byte) cmd, (byte) status, (byte) (addr >> 24), (byte) (addr >> 16), (byte) (addr >> 8), (byte) addr, 0};
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += r[i] & 0xFF;
        }
        r[6] = (byte) sum;
        send(SERVICE_B40, OTA_NOTIFY, r);
    }
}
