package cn.valvonex.streaminforetriever.SUParse;

/**
 * Selects which parser ParserItemExecutor.parse applies to an item's content.
 */
public enum ParseType {
    regex,
    json,
    html,
    xml,
    zip,
}
