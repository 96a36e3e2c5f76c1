/*
 * Privileged action that reads propertyName as a java.security.Security property when kind is 0
 * and as a system property otherwise, returning null when it is unset.
 */
package unnamed;

import java.security.PrivilegedAction;
import java.security.Security;

public final class PropertyReader implements PrivilegedAction<Object> {
    public final int kind;
    public final String propertyName;

    public PropertyReader(int kind, String propertyName) {
        super();
        this.kind = kind;
        this.propertyName = propertyName;
    }

    @Override
    public final Object run() {
        switch (kind) {
            case 0:
                return Security.getProperty(propertyName);
            default:
                return System.getProperty(propertyName);
        }
    }
}
