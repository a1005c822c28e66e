/*
 * Gates calls to the shared DurationTimer behind a flag read once when the class loads: startTimer
 * and stopTimer forward their key only when the flag is on and otherwise return at once. The
 * public string fields are decoded during class initialisation, and cipherHolderN is the only one
 * read here, as the name of the online config parameter holding the flag.
 */
package app.logging;

import app.common.DurationTimer;
import app.common.ConfigIntParser;

import com.common.common.ConfigProvider;

public class LogGate {

    /**
     * Assigned only in the static initialiser, so it stays fixed for the life of the process.
     */
    private static boolean timingEnabled;

    public static String cipherHolderA = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderB = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderC = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderD = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderE = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderF = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderG = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderH = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderI = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    public static String cipherHolderJ = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});
    private static String cipherHolderN = ObfuscatedKeys.ByteStringDecoder.decode(
            new byte[] {},
            new byte[] {});

    // Timing is switched on by an online config flag.
    static {
        // The config value is parsed as an int with default 0, and any nonzero result turns timing
        // on; static field initialisers run first in textual order, so cipherHolderN is already
        // set here.
        timingEnabled = ConfigIntParser.parseInt(ConfigProvider.getOnlineConfigParams(cipherHolderN), 0) != 0;
    }

    /**
     * Keys are passed through unchanged; pairing a start with its stop is left to DurationTimer.
     */
    public static void startTimer(String key) {
        if (!timingEnabled) return;
        DurationTimer.getInstance().startTimer(key);
    }

    public static void stopTimer(String key) {
        if (!timingEnabled) return;
        DurationTimer.getInstance().stopTimer(key);
    }
}
