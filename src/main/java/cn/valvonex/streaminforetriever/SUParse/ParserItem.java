package cn.valvonex.streaminforetriever.SUParse;

/**
 * One parse step of a rule: applies a parser of the given type to content and stores what it
 * finds under resultKeys. key is the value the step is there to produce.
 */
public class ParserItem {
    public String key;
    public String[] resultKeys;
    public ParseType type;
    public String content;
    public String expression;
    public String[] args;

    public ParserItem(String key, String[] resultKeys, ParseType type, String content, String expression, String[] args) {
        this.key = key;
        this.resultKeys = resultKeys;
        this.type = type;
        this.content = content;
        this.expression = expression;
        this.args = args;
    }
}
