package unnamed;

// Reads the "line.separator" system property as a privileged action.
public final class LineSeparatorAction implements java.security.PrivilegedAction {
    @Override
    public final Object run() {
        // Returns null if the property is unset; intended for AccessController.doPrivileged.
        return System.getProperty("line.separator");
    }
}
