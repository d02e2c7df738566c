/*
 * Small helpers for formatting the SOC and reading assets; getFileLength and copyAssetGetFilePath
 * both read the whole asset through getFileArrayFromAssetsByFileName, so any IO failure surfaces
 * as a RuntimeException.
 */
package com.inuker.bluetooth.circleprogress.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MiscUtil {

    // SOC 百分比，一位小数，如 87.5f -> "87.5"
    public static String getSOCData(float value) {
        // Locale.US keeps the decimal point a dot whatever the device locale, and 87.54f rounds to
        // "87.5".
        return String.format(Locale.US, "%.1f", value);
    }

    // assets 里文件的全部字节；缺文件是打包错误，直接抛出
    public static byte[] getFileArrayFromAssetsByFileName(String name, Context ctx) {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; each chunk holds up
            // to 4096 bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the entire asset into memory just to measure its length.
     */
    public static int getFileLength(String name, Context ctx) {
        return getFileArrayFromAssetsByFileName(name, ctx).length;
    }

    // 把 asset 复制到 getFilesDir()，返回绝对路径
    public static String copyAssetGetFilePath(String name, Context ctx) {
        // An existing file with this name in getFilesDir() is overwritten, because
        // FileOutputStream truncates it by default.
        File file = new File(ctx.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(getFileArrayFromAssetsByFileName(name, ctx));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file.getAbsolutePath();
    }
}
