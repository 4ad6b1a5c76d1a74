package cn.valvonex.streaminforetriever.SUParse;

import cn.valvonex.common.Utils;
import cn.valvonex.streaminforetriever.SUParse.Parser.HtmlParser;
import cn.valvonex.streaminforetriever.SUParse.Parser.JsonParser;
import cn.valvonex.streaminforetriever.SUParse.Parser.RegExParser;
import cn.valvonex.streaminforetriever.SUParse.Parser.RegExReplaceParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one ParserItem. It resolves the item's "@" references against collected data, parses once
 * and caches the results. done tells the driving loop to skip it.
 */
public class ParserItemExecutor {
    private ParserItem item;
    private HashMap results = null;
    public boolean done = false;
    private String content;
    private String expression;
    private String[] args;

    public ParserItemExecutor(ParserItem i) {
        this.item = i;
        this.content = i.content;
        this.expression = i.expression;
        if (i.args == null) {
            this.args = null;
        } else {
            // The args are copied because resolve() overwrites entries in place. The ParserItem's
            // own array stays untouched for later runs.
            this.args = new String[i.args.length];
            for (int j = 0; j < i.args.length; j++) {
                args[j] = i.args[j];
            }
        }
    }

    private static String[] parse(ParseType type, String content, String expression, String[] args) {
        String[] results = null;

        switch (type) {
            case json: {
                // For json, a non-empty expression replaces args entirely and becomes the single
                // path.
                if (!Utils.isEmpty2(expression)) {
                    args = new String[1];
                    args[0] = expression;
                }
                results = JsonParser.getInstance().parse(content, args);
            }
            break;
            case regex:
                results = RegExParser.getInstance().parse(expression, content, args);
                break;
            case html: {
                HtmlParser.getInstance();
                results = null;
            }
            break;
            case zip:
                results = RegExReplaceParser.getInstance().parse(content, args);
                break;
        }
        return results;
    }

    private String applyReplacements(String s, Map<String, String> reps) {
        String result = s;
        if (reps != null && reps.size() > 0) {
            for (String key : reps.keySet()) {
                result = result.replace(key, reps.get(key));
            }
        }
        return result;
    }

    /**
     * Returns true only when every "@" arg, the content and an "@" expression were resolved.
     * Partial substitutions stay stored, so a later call continues from them.
     */
    public boolean resolve(HashMap<String, String> d) {
        // prepare content, expression/paths, and args
        boolean everythingDone = true;
        if (this.args != null) {
            for (int i = 0; i < this.args.length; i++) {
                String arg = this.args[i];
                if (arg.startsWith("@")) {
                    String s = d.get(arg);
                    if (s == null) {
                        everythingDone = false;
                    } else {
                        this.args[i] = s;
                    }
                }
            }
        }
        if (everythingDone) {
            if (this.content != null && this.content.contains("@")) {
                String s = d.get(this.content);
                if (s != null) {
                    this.content = s;
                } else {
                    // Content shaped like "@name@" with no inner "@" is one unknown key, so wait
                    // for it. Anything else, such as "@a@b@", is treated as a template and has
                    // each known key substituted even if some stay unresolved.
                    if ((!this.content.startsWith("@")) ||
                            (!this.content.endsWith("@")) ||
                            (this.content.indexOf("@", 2) < this.content.length() - 2)) {
                        this.content = applyReplacements(this.content, d);
                    } else {
                        everythingDone = false;
                    }
                }
            }
        }
        if (everythingDone) {
            if (this.expression != null) {
                if (this.expression.startsWith("@")) {
                    String s = d.get(this.expression);
                    if (s == null) {
                        everythingDone = false;
                    } else {
                        this.expression = s;
                    }
                }
            }
        }
        return everythingDone;
    }

    public String getKey() {
        if (item != null) {
            return item.key;
        }
        return null;
    }

    /**
     * Parses at most once: a second call returns the cached map. Null content returns null without
     * marking done.
     */
    public HashMap parseResults() {
        if (this.content == null || this.results != null) {
            return this.results;
        }
        this.results = new HashMap();
        String[] results = parse(item.type, this.content, this.expression, this.args);
        if (results != null && results.length > 0) {
            String[] rk = this.item.resultKeys;
            // A single result key ending in "s@" receives all values joined by newlines, e.g.
            // ["a","b"] -> "a\nb".
            if (rk.length == 1 && rk[0].endsWith("s@")) {
                this.results.put(rk[0], Utils.joinWithSeparator(results, '\n'));
            } else {
                // Otherwise keys take values by position, and empty values are skipped. A key
                // already set still consumes one slot.
                int j = 0;
                for (String key : rk) {
                    if (j >= results.length) {
                        break;
                    }
                    if (this.results.get(key) == null) {
                        while (true) {
                            String rest = results[j++];
                            if (Utils.isEmpty2(rest) && j < results.length) {
                                continue;
                            }
                            if (!Utils.isEmpty2(rest)) {
                                this.results.put(key, rest);
                            }
                            break;
                        }
                    } else {
                        j++;
                    }
                }
            }
        }
        // Set even when parsing produced nothing, so the item is not retried.
        this.done = true;
        return this.results;
    }
}
