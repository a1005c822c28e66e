package ObfuscatedKeys;

import java.nio.charset.StandardCharsets;

/**
 * Turns the byte arrays that stand for the code's strings into strings. It applies no key: the
 * data bytes come back as they are, read as UTF-8.
 */
public class ByteStringDecoder {

    public static String decode(byte[] data, byte[] key) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
