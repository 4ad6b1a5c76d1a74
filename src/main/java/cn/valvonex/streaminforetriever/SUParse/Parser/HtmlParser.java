package cn.valvonex.streaminforetriever.SUParse.Parser;

/**
 * Parser for ParseType.html. No rule extracts anything with it: ParserItemExecutor only takes the
 * instance and yields no results.
 */
public class HtmlParser {
    private static final HtmlParser instance = new HtmlParser();

    public static HtmlParser getInstance() {
        return instance;
    }
}
