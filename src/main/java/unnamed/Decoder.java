/*
 * Single-method contract that turns a passphrase char array into bytes.
 */
package unnamed;

public interface Decoder {
    byte[] decode(char[] requestedPassphrase);
}
