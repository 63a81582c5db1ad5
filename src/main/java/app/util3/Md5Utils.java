/*
 * Computes MD5 digests of UTF-8 text or of a file's bytes. Each call gets a fresh MessageDigest
 * from newDigest, feeds it, and renders the 16-byte result through hex.
 */
package app.util3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex characters; null when a file cannot be read. */
public final class Md5Utils {
    private Md5Utils() {
    }

    public static String md5(String text) {
        MessageDigest digest = newDigest();
        // Null text is hashed as the empty string, so md5(null) equals md5("").
        digest.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    public static String md5OfPath(String path) {
        return path == null ? null : md5OfFile(new File(path));
    }

    public static String md5OfFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // read returns -1 at the end of the file, which ends the loop; the file is streamed in
            // 8 KB pieces rather than loaded whole.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing algorithm is treated as a state
            // that cannot occur.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks strip the sign extension of negative bytes: byte -1 (0xff) gives the
            // digits 15 and 15, written "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
