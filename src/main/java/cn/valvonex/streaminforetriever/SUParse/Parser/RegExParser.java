package cn.valvonex.streaminforetriever.SUParse.Parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ParseType.regex: args are (match, group) pairs, both counted from 1; each pair gives one result,
 * the group of that match, or null when there is none.
 */
public class RegExParser {
    private static final RegExParser instance = new RegExParser();

    public static RegExParser getInstance() {
        return instance;
    }

    public String[] parse(String expression, String content, String[] args) {
        if (expression == null || content == null || args == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(expression);
        String[] results = new String[args.length / 2];
        for (int i = 0; i < results.length; i++) {
            int match = Integer.parseInt(args[2 * i].trim());
            int group = Integer.parseInt(args[2 * i + 1].trim());
            Matcher m = pattern.matcher(content);
            int n = 0;
            while (m.find()) {
                if (++n == match) {
                    if (group <= m.groupCount()) {
                        results[i] = m.group(group);
                    }
                    break;
                }
            }
        }
        return results;
    }
}
