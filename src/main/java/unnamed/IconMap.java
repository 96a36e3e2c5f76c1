/*
 * Maps icon keys to short display glyphs. The static block fills the map once, and the map keeps
 * its insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public abstract class IconMap
{
    public static final LinkedHashMap<String, String> ICONS = new LinkedHashMap<>();
    
    static {
        ICONS.put("terminal", ">_");
        ICONS.put("key", "◆");
        ICONS.put("server", "▣");
        ICONS.put("cloud", "☁");
        ICONS.put("sync", "↻");
        ICONS.put("lightning", "ϟ");
    }
    
    public static String iconFor(String key)
    {
        // Any missing key, null included, falls back to the terminal glyph.
        return ICONS.getOrDefault(key, ICONS.get("terminal"));
    }
}
