/*
 * Vault error carrying a numeric code that is never zero; a code of 0 is stored as 1.
 */
package unnamed;

public final class VaultException extends Exception {
    public final int code;

    public VaultException(int errorCode, String message, Exception cause) {
        super(message, cause);
        this.code = errorCode == 0 ? 1 : errorCode;
    }

    public VaultException(String message) {
        this(1, message, null);
    }
}
