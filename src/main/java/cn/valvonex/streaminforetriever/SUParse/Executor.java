package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;
import java.util.Set;

public class Executor {
    /**
     * A value starting with "@" is looked up as one whole key, and an unknown key comes back
     * unchanged. Any other value has every map key substituted as text, stopping once no "@" is
     * left. Null passes through.
     */
    protected static String resolvePlaceholder(String placeholder, HashMap<String, String> kv) {
        if (placeholder != null) {
            if (placeholder.startsWith("@")) {
                String r = kv.get(placeholder);
                if (r != null) {
                    return r;
                }
            } else if (placeholder.contains("@")) {
                Set<String> keys = kv.keySet();
                for (String key:keys) {
                    String v = kv.get(key);
                    if (v != null) {
                        placeholder = placeholder.replace(key, v);
                        if (!placeholder.contains("@"))
                            break;
                    }
                }
            }
        }
        return placeholder;
    }
    protected boolean resolveMapValues(HashMap<String, String> rst, HashMap<String, String> kv)
    {
        boolean done = true;
        if (rst != null) {
            Set<String> keys = rst.keySet();
            for (String key : keys) {
                if (rst.get(key) == null) continue;
                String r = resolvePlaceholder(rst.get(key), kv);
                rst.put(key, r);
                // A value that still holds "@" after substitution marks the map as not fully
                // resolved, so callers can retry once more data exists.
                if (r.contains("@")) {
                    done = false;
                }
            }
        }
        return done;
    }
    protected boolean resolveArray(String[] vars, HashMap<String, String> kv) {
        boolean done = true;
        if (vars != null) {
            for (int j = 0; j < vars.length; j++) {
                if (vars[j] == null) continue;
                String r = resolvePlaceholder(vars[j], kv);
                vars[j] = r;
                if (vars[j].contains("@"))
                    done = false;
            }
        }
        return done;
    }
}
