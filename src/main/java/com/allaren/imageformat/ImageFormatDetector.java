/*
 * Identifies the format of a file or stream by turning its leading bytes into an uppercase hex
 * string and returning the first ImageFormat, in declaration order, whose magic is a prefix of
 * that string. The File overload wraps the file in a BufferedInputStream, which supports the mark
 * and reset that readHeaderHex needs. It maps a null result to UNKNOWN, reports and rethrows
 * IOExceptions, and closes the stream in finally.
 */
package com.allaren.imageformat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.allaren.base.util.ErrorReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class ImageFormatDetector {
    /**
     * 读取文件头部数据，判断图像格式
     *
     * @param file 图片文件
     * @return 图片类型
     * @throws IOException 打开或读取文件失败
     */
    @NonNull
    @SneakyThrows
    public static ImageFormat detectImageFormat(@Nullable File file) throws IOException {
        ImageFormat imageFormat = ImageFormat.UNKNOWN;
        if (file == null) {
            return imageFormat;
        }
        BufferedInputStream bufferedInputStream = null;

        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            imageFormat = detectImageFormat(bufferedInputStream);
            return imageFormat != null ? imageFormat : ImageFormat.UNKNOWN;
        } catch (IOException e) {
            ErrorReporter.report(e);
            throw e;
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    ErrorReporter.report(e);
                }
            }
        }
    }

    /**
     * @param stream 文件流
     * @return 文件格式，即使识别成功也不保证有效，需要自行检查image是否为有效的图片文件
     */
    @Nullable
    public static ImageFormat detectImageFormat(@Nullable InputStream stream) {
        // Declaration order settles overlaps: WEBPA's magic begins with WEBP's, so the 16-digit
        // header built for that case is tried against WEBPA first.
        String headerHex = readHeaderHex(stream);
        if (headerHex != null) {
            for (ImageFormat imageFormat : ImageFormat.values()) {
                if (headerHex.toUpperCase().startsWith(imageFormat.getMagic().toUpperCase())) {
                    return imageFormat;
                }
            }
        }
        return null;
    }

    private static String bytesToHex(byte[] src) {
        String hex;
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            hex = "";
        } else {
            String hv;
            for (int i = 0; i < src.length; i++) {
                // Masking with 0xFF keeps negative bytes from sign-extending, so (byte)0xFF gives
                // "FF", and single digits are zero-padded, so 0x0A gives "0A".
                hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            hex = stringBuilder.toString();
        }
        return hex;
    }

    /**
     * 读取文件流头部信息
     *
     * @param ins InputStream，必须支持mark和reset方法
     * @return 根据stream中读取到的头部信息
     */
    @Nullable
    @SneakyThrows
    private static String readHeaderHex(@Nullable InputStream ins) {
        if (ins == null) {
            return null;
        }
        try {
            byte[] v = new byte[4];
            // Peeks at four bytes and resets, so in the plain case the stream is left at its
            // start; the special cases below skip ahead and leave it at offset 8, 30 or 4.
            ins.mark(v.length);
            ins.read(v);
            ins.reset();
            String hex = bytesToHex(v);
            // For this header the hex is replaced by bytes 8 to 11, and if those equal WEBP's
            // magic, bytes 30 to 33 are appended to give a 16-digit string.
            if ("52494646".equalsIgnoreCase(hex)) {
                byte[] temp;
                v = new byte[4];
                ins.skip(8);
                temp = v;
                ins.mark(temp.length);
                ins.read(temp);
                ins.reset();
                hex = bytesToHex(temp);

                if (hex.length() > 8) {
                    hex = hex.substring(8, hex.length());
                }

                if (ImageFormat.WEBP.getMagic().equalsIgnoreCase(hex)) {
                    temp = new byte[4];
                    ins.skip(22);
                    ins.mark(temp.length);
                    ins.read(temp);
                    ins.reset();
                    hex += bytesToHex(temp);
                }
            }

            // A header starting with three zero bytes is replaced by bytes 4 to 7.
            if (hex.startsWith("000000")) {
                byte[] temp;
                v = new byte[4]; // 跳过4个，再读取4个
                ins.skip(4);
                temp = v;
                ins.mark(temp.length);
                ins.read(temp);
                ins.reset();
                hex = bytesToHex(temp);
            }

            return hex;
        } catch (Exception e) {
            throw e;
        }
    }
}
