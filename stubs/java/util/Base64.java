// Stand-in for the small util.Base64 codec: hands on to java.util.Base64 (MIME encoder when
// line separators are asked for). Not the original library.
package util;

public class Base64 {

    public static byte[] encodeToByte(byte[] data, boolean lineSep) {
        return encoder(lineSep).encode(data);
    }

    public static String encodeToString(byte[] data, boolean lineSep) {
        return encoder(lineSep).encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    // The MIME encoder breaks lines at 76 characters with "\r\n".
    private static java.util.Base64.Encoder encoder(boolean lineSep) {
        return lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
    }
}
