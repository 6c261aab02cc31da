// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/MutableText: the one Text implementation: content, style and siblings, changed in place.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** text/MutableText */
public class class_5250 implements class_2561 {
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private static volatile Function<String, String> keybindNames = key -> Language.get(key);
    private final Kind kind;
    private final String content;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(Kind kind, String content, Object[] args) { this.kind = kind; this.content = content; this.args = args; }

    /** append: adds a sibling and returns this text. */
    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    /** formatted: applies a formatting to this text's style and returns this text. */
    public class_5250 method_27692(class_124 f) { style = style.withFormatting(f); return this; }
    /** Sets the whole style and returns this text. */
    public class_5250 setStyle(class_2583 s) { style = s; return this; }

    /** Lets the client name the keys bound to key bindings (default: the key's translation). */
    public static void setKeybindResolver(Function<String, String> resolver) { keybindNames = resolver; }

    @Override public class_2583 getStyle() { return style; }
    @Override public List<class_2561> getSiblings() { return Collections.unmodifiableList(siblings); }
    @Override public String contentString() {
        return switch (kind) {
            case LITERAL -> content;
            case KEYBIND -> keybindNames.apply(content);
            case TRANSLATABLE -> Language.format(Language.get(content), args);
        };
    }

    @Override public String toString() { return getString(); }
}

/** The en_us translations of every assets/<namespace>/lang/en_us.json on the class path (minecraft and each mod's id). */
final class Language {
    private static Map<String, String> map;
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    static String get(String key) { return load().getOrDefault(key, key); }

    static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index beyond the arguments becomes an empty string in this stub, while the
                // game rejects the pattern and shows it unformatted.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                rep = a instanceof class_2561 t ? t.getString() : String.valueOf(a);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The stub reads only en_us files from the class path, for minecraft and then each
     * fabric.mod.json id, and caches them for the whole run. The game instead loads the chosen
     * language through its resource manager.
     */
    private static synchronized Map<String, String> load() {
        if (map != null) return map;
        Map<String, String> m = new HashMap<>();
        ClassLoader cl = class_5250.class.getClassLoader();
        try {
            Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
            for (Enumeration<URL> e = cl.getResources("fabric.mod.json"); e.hasMoreElements(); ) {
                try (Reader r = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonElement id = JsonParser.parseReader(r).getAsJsonObject().get("id");
                    if (id != null) namespaces.add(id.getAsString());
                }
            }
            for (String ns : namespaces) {
                for (Enumeration<URL> e = cl.getResources("assets/" + ns + "/lang/en_us.json"); e.hasMoreElements(); ) {
                    try (Reader r = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> en : o.entrySet()) m.put(en.getKey(), en.getValue().getAsString());
                    }
                }
            }
        } catch (Exception ex) {
            org.slf4j.LoggerFactory.getLogger("Language").warn("could not read the language files", ex);
        }
        map = m;
        return m;
    }
}
