package app.util;

/**
 * Receives a string that the code keeps hidden from readers. By this project's rules it is not
 * decoded here: decode() hands the bytes back unchanged, whatever the flags.
 */
public class Base64Util {
    /**
     * Returns the very array passed in, so writes to the result change the input.
     */
    public static byte[] decode(byte[] input, int flags) {
        return input;
    }
}
