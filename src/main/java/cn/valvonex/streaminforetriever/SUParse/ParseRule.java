package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

/**
 * Describes one parse: sources to fetch, captchas, parser items and post operations. requiredKeys
 * are the keys that must all be present before the result counts as complete.
 */
public class ParseRule {
    public String ruleName;
    public String[] requiredKeys;
    public String[] outputKeys;
    public HashMap<String, String> variables;
    public SourceHttp[] sources;
    public SourceCaptcha[] captchas;
    public ParserItem[] parserItems;
    /**
     * Read as (key, pattern, replacement) triples, optionally followed by one trailing expression
     * that yields the final value.
     */
    public String[] postOps;
    public String webUrlTemplate;
    String urlTemplate;

    public ParseRule(String ruleName, String[] requiredKeys, String[] outputKeys, HashMap<String, String> variables,
                     SourceHttp[] sources, SourceCaptcha[] captchas, ParserItem[] parserItems,
                     String[] postOps, String webUrlTemplate, String urlTemplate) {
        this.ruleName = ruleName;
        this.requiredKeys = requiredKeys;
        this.outputKeys = outputKeys;
        this.variables = variables;
        this.sources = sources;
        this.captchas = captchas;
        this.parserItems = parserItems;
        this.postOps = postOps;
        this.webUrlTemplate = webUrlTemplate;
        this.urlTemplate = urlTemplate;
    }

    /**
     * Variant without captchas. captchas stays null, which the parser treats as having none.
     */
    public ParseRule(String ruleName, String[] requiredKeys, String[] outputKeys, HashMap<String, String> variables,
                     SourceHttp[] sources, ParserItem[] parserItems,
                     String[] postOps, String webUrlTemplate, String urlTemplate) {
        this(ruleName, requiredKeys, outputKeys, variables, sources, null, parserItems, postOps, webUrlTemplate, urlTemplate);
    }
}
