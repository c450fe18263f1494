/*
 * Compares byte arrays by OR-accumulating XORs over every index, so equal-length inputs always run
 * the full loop.
 */
package app.crypto;

public class SecureCompare {

    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < a.length; i++) {
            result |= a[i] ^ b[i];
        }
        return result == 0;
    }
}
