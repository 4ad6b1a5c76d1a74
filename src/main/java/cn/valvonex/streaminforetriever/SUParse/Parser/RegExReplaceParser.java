package cn.valvonex.streaminforetriever.SUParse.Parser;

/**
 * ParseType.zip: args are (pattern, replacement) pairs applied in turn to the content with
 * replaceAll; the single result is the rewritten content.
 */
public class RegExReplaceParser {
    private static final RegExReplaceParser instance = new RegExReplaceParser();

    public static RegExReplaceParser getInstance() {
        return instance;
    }

    public String[] parse(String content, String[] args) {
        if (content == null) {
            return null;
        }
        String result = content;
        if (args != null) {
            for (int i = 0; i + 1 < args.length; i += 2) {
                result = result.replaceAll(args[i], args[i + 1]);
            }
        }
        return new String[]{result};
    }
}
