/*
 * IllegalStateException whose getCause returns the public cause field, which is null until a
 * caller assigns it.
 */
package unnamed;

public final class CauseStateException extends IllegalStateException {
    public Exception cause;

    @Override
    public final Throwable getCause() {
        return cause;
    }

    public CauseStateException(String message) {
        super(message);
    }
}
