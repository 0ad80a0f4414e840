/*
 * Computes a file's MD5 by feeding the file to the digest in 1 KB reads, so it is never held whole
 * in memory.
 */
package ru.brisavex.alehublogictester.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

public class Hash
{
    /**
     * MD5 of the file's bytes as lower-case hex.
     */
    public static String md5OfFile(String path) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(path)) {
            byte[] b = new byte[1024];
            int r;
            while ((r = is.read(b)) > -1) {
                md.update(b, 0, r);
            }
        }
        // Two lower-case hex digits per byte give 32 characters for MD5's 16 bytes.
        return HexFormat.of().formatHex(md.digest());
    }
}
