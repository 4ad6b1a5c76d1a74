package cn.valvonex.streaminforetriever.SUParse.Parser;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.List;
import java.util.Map;

/**
 * ParseType.json: each path gives one result, in order (null where it finds nothing). Paths are
 * JSONPath, with or without the leading "$." and with numeric steps ("tv.0.res") as array
 * indexes. A filter's first match counts; objects and arrays come back as JSON text.
 */
public class JsonParser {
    private static final JsonParser instance = new JsonParser();
    private final Configuration configuration = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);

    public static JsonParser getInstance() {
        return instance;
    }

    public String[] parse(String content, String[] paths) {
        if (content == null || paths == null) {
            return null;
        }
        DocumentContext document;
        try {
            document = JsonPath.using(configuration).parse(content);
        } catch (Exception e) {
            return null;
        }
        String[] results = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            try {
                JsonPath path = JsonPath.compile(toJsonPath(paths[i]));
                Object value = document.read(path);
                if (!path.isDefinite() && value instanceof List) {
                    List<?> list = (List<?>) value;
                    value = list.isEmpty() ? null : list.get(0);
                }
                if (value instanceof Map || value instanceof List) {
                    results[i] = configuration.jsonProvider().toJson(value);
                } else if (value != null) {
                    results[i] = value.toString();
                }
            } catch (Exception e) {
                results[i] = null;
            }
        }
        return results;
    }

    private static String toJsonPath(String path) {
        String p = path.replaceAll("\\.(\\d+)(?=\\.|\\[|$)", "[$1]");
        if (p.startsWith("$")) {
            return p;
        }
        return p.startsWith("[") ? "$" + p : "$." + p;
    }
}
