package app.watch;

import java.util.LinkedHashMap;

/**
 * Word replacements for spoken instructions.
 */
public abstract class VoiceReplacements {

    /**
     * Maps lower-case written words to their spoken form. The keys are matched without , . ( ) /
     * and are then used as regular expressions, so they hold letters only.
     */
    public static LinkedHashMap<String, String> createVoiceReplacements() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("km", "kilometers");
        map.put("m", "meters");
        map.put("mi", "miles");
        map.put("ft", "feet");
        map.put("yd", "yards");
        map.put("mph", "miles per hour");
        map.put("st", "street");
        map.put("rd", "road");
        map.put("ave", "avenue");
        map.put("blvd", "boulevard");
        map.put("hwy", "highway");
        return map;
    }
}
