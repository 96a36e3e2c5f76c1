/*
 * Looks up a string by key and returns the first non-null of three sources: a privileged
 * PropertyReader read with mode 0, then the calling thread's map in threadStrings, then a
 * privileged read with mode 1.
 */
package unnamed;

import java.security.AccessController;
import java.util.Map;

public abstract class PropertyLookup
{
    public static final ThreadLocal<Map<String, String>> threadStrings = new ThreadLocal<>();
    
    public static String getProperty(final String key)
    {
        String systemValue = (String) AccessController.doPrivileged(new PropertyReader(0, key));
        if (systemValue != null)
        {
            return systemValue;
        }
        
        Map<String, String> tlsMap = threadStrings.get();
        if (tlsMap != null)
        {
            String tlsValue = tlsMap.get(key);
            if (tlsValue != null)
            {
                return tlsValue;
            }
        }
        
        // The result is null only when all three sources give null.
        return (String) AccessController.doPrivileged(new PropertyReader(1, key));
    }
}
