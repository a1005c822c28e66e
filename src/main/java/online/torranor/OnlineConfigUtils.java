/*
 * Static helpers shared by the online-parameter classes: AES encryption of stored strings under
 * one fixed key, logging under two tags, and text file access in the app's private storage.
 * encryptPrefixed and decryptPrefixed form a pair. The first prepends AppContext's prefix to the
 * ciphertext; the second strips that prefix before decrypting and passes through any value without
 * it.
 */
package online.torranor;

import android.content.Context;
import android.text.TextUtils;

import app.common.AesCipherUtil;
import app.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import core.AppContext;
import ObfuscatedKeys.ByteStringDecoder;

/**
 *  在线参数 工具类
 */
public class OnlineConfigUtils {
    /**
     * One key serves every encrypt and decrypt call here. Changing it makes values saved earlier
     * unreadable.
     */
    private static final String cipherKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Null, empty or unprefixed input comes back unchanged, so values stored without encryption
     * are still returned as they are. For example, prefix + cipher yields the decryption of
     * cipher.
     */
    public static String decryptPrefixed(String value) {
        String prefix = AppContext.getEncryptPrefix();
        if (TextUtils.isEmpty(value) || !value.startsWith(prefix)) {
            return value;
        } else {
            String encrypted = value.substring(prefix.length());
            return AesCipherUtil.decryptString(encrypted, cipherKey, "0000000000000000");
        }
    }

    public static void logGameCallback(String message) {
        LogWriter.log("COM-NewOnlineParams_gameCallback", message);
    }

    /**
     * The file is overwritten in private mode, with text encoded in the platform default charset.
     * On any failure the file is deleted, so a later readFile does not pick up a partial write.
     */
    public static void writeFile(Context context, String fileName, String writeContent) {
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(writeContent.getBytes());
        } catch (Exception e) {
            deleteFile(context, fileName);
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike decryptPrefixed, this expects bare ciphertext with no prefix.
     */
    public static String decrypt(String value) {
        return AesCipherUtil.decryptString(value, cipherKey, "0000000000000000");
    }

    public static String encryptPrefixed(String value) {
        return AppContext.getEncryptPrefix() + AesCipherUtil.encryptStringWithKey(value, cipherKey);
    }

    public static boolean fileExists(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        return file.exists();
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Lines are joined without their line breaks, so multi-line text comes back as one line. A
     * missing file yields an empty string; a read error returns whatever was read before it.
     */
    public static String readFile(Context context, String fileName) {
        FileInputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            inputStream = context.openFileInput(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    public static void logInfo(String message) {
        LogWriter.log("COM-NewOnlineParams", message);
    }
}
