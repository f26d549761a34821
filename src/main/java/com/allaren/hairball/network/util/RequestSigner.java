/*
 * Signs request parameters. sign adds a server-time timestamp, joins each key and value in sorted
 * key order, hashes that text with HMAC-SHA256 as lowercase hex, and stores a rearranged form
 * under "sign". The rearranging reads the hex in columns of a random width from 2 to 9 and puts
 * that width in front.
 */
package com.allaren.hairball.network.util;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ServerClock;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner
{

    private static int randomSegmentCount()
    {
        return new Random().nextInt(8) + 2;
    }

    // Splits the source into segments of a random length, reads them column by column
    // and prefixes the result with the segment length.
    public static String obfuscate(String source)
    {
        // Example: 64 hex characters at width 3 give 21 full segments plus one of length 1, so 22
        // segments and 66 slots; slot i takes character i/22 of segment i%22.
        int segmentLength = randomSegmentCount();
        int sourceLength = source.length();
        int remainder = sourceLength % segmentLength;
        int fullSegmentCount = sourceLength / segmentLength;
        int segmentCount = fullSegmentCount + (remainder > 0 ? 1 : 0);
        int total = segmentCount * segmentLength;

        String[] segments = new String[segmentCount];

        int offset = 0;
        for (int i = 0; i < segmentCount; i++)
        {
            if (i + 1 <= fullSegmentCount)
            {
                segments[i] = source.substring(offset, offset + segmentLength);
                offset += segmentLength;
            }
            else
            {
                segments[i] = source.substring(offset, offset + remainder);
                offset += remainder;
            }
        }

        String target = "";

        for (int i = 0; i < total; i++)
        {
            int segmentIndex = i % segmentCount;
            int charIndex = i / segmentCount;

            // With 64 characters, widths 2 to 8 keep charIndex below fullSegmentCount; width 9 has
            // only 7 full segments, and the width check keeps positions 7 and 8.
            if (segmentIndex < fullSegmentCount && (charIndex < fullSegmentCount || segmentLength == 9))
                target += segments[segmentIndex].charAt(charIndex);
            else if (segmentIndex == fullSegmentCount && charIndex < remainder)
                target += segments[segmentIndex].charAt(charIndex);
        }

        target = segmentLength + target;

        return target;
    }

    private static String hmacSha256(String value, String key)
    {
        String signature = "";
        try
        {
            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256Hmac.init(secretKey);
            signature = toHex(sha256Hmac.doFinal(value.getBytes()));
        }
        catch (Exception e)
        {
            // On failure the error is printed and an empty string is returned.
            System.out.println("Error HmacSHA256 ===========" + e.getMessage());
        }

        return signature;
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++)
        {
            // Masking with 0xFF avoids sign extension, and single digits are padded, so byte -1
            // gives "ff" and 10 gives "0a".
            String str = Integer.toHexString(bytes[i] & 0XFF);
            if (str.length() == 1)
                sb.append('0');

            sb.append(str);
        }

        return sb.toString().toLowerCase();
    }

    public static void sign(@NonNull JSONObject param)
    {
        // The timestamp goes in before the keys are read, so it is covered by the signature.
        param.put("timestamp", ServerClock.getInstance().getServerTime());

        Set<String> keySet = new TreeSet<>(param.keySet());

        StringBuilder valueSB = new StringBuilder();
        valueSB.append("[");

        for (String key : keySet)
        {
            valueSB.append(key).append(":");

            Object value = param.get(key);

            // List and Map values contribute only "key:;", so their contents are not signed; a
            // null value appends "null".
            if (value instanceof List || value instanceof Map)
            {
                valueSB.append("");
            }
            else
            {
                valueSB.append(value);
            }

            valueSB.append(";");
        }

        valueSB.append("]");

        String sign = hmacSha256(valueSB.toString(), "YOUR_SIGN_SECRET_KEY");

        // "sign" is added after hashing, so it is not itself part of the signed text.
        param.put("sign", obfuscate(sign));
    }
}
