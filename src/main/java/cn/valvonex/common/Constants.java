/*
 * Holds shared static values: compiled regex patterns for text and URL checks, integer codes,
 * action and key strings, timing values in milliseconds, and a map from URL patterns to extra
 * request headers.
 */
package cn.valvonex.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Constants {
    // 定义常量pattern
    public static final Pattern ASCII_PRINTABLE_PATTERN = Pattern.compile("^[\\x20-\\x7e]+$");
    /**
     * Matches a whole string only if it holds at least one character in U+4E00–U+9FFF or
     * U+3001–U+3002, every other character coming from the listed punctuation, full-width and
     * printable ASCII ranges.
     */
    public static final Pattern CJK_TEXT_PATTERN = Pattern.compile("^[\\u4E00-\\u9FFF,\\u2013-\\u2027,\\u3001-\\u3015,\\uFF01-\\uFF65,\\x20-\\x7e,\\u00b7]*[\\u4E00-\\u9FFF\\u3001-\\u3002]+[\\u4E00-\\u9FFF,\\u2013-\\u2027,\\u3001-\\u3015,\\uFF01-\\uFF65,\\x20-\\x7e,\\u00b7]*$");
    /**
     * Group 1 captures the digits after /subject/, and matches() needs the whole URL to fit the
     * pattern.
     */
    public static final Pattern DOUBAN_SUBJECT_PATTERN= Pattern.compile("http[s]*://.+.douban.com.*/subject/(\\d+)/.*");
    public static int CODE_BASE=100;
    public static int CODE_NEXT=101;
    public static int CODE_THIRD=102;
    public static int CODE_LARGE=1003;
    public static int CODE_LARGE_NEXT=1004;
    public static String STOP_MESSAGING_SERVICE="StopMessagingService";
    public static String START_MESSAGING_SERVICE="StartMessagingService";
    public static String STOP_WEB_SERVICE="StopWebService";
    public static String QUERY_MESSAGING_SERVICE="QueryMessagingService";
    public static String WEB_FILE_UPLOADED="web_file_uploaded";
    public static String FONT_FILE= "fontfile";
    public static String SUB_FILE = "subfile";
    public static long DELAY_MS=1000L;
    /**
     * 20*1000L gives 20000 ms, which is twenty seconds.
     */
    public static long TIMEOUT_MS=20*1000L;


    public static class Activity{
    }

    public static class GetMsgActivity{
    }

    public static class ShowMsgActivity{

    }


    public static final String[] CHAR_TABLE = {"a", "b", "5", "w", "v", "t", "r", "x", "h", "1", "s", "k", "z", "y", "u", "q", "n", "o", "p", "0", "g", "c", "d", "e", "f", "i", "j", "l", "m", "2", "3", "4", "6", "7", "8", "9"};

    /**
     * Keys are compiled Patterns and values are header name/value maps; the single entry pairs
     * raw-path URLs on the listed host with a Referer header, built through double-brace anonymous
     * HashMap subclasses.
     */
    public static final Map REFERER_HEADERS = new HashMap<Pattern, Map<String, String>>() {{
        put(Pattern.compile(".+.douban.*.com/.+/raw/.+"), new HashMap<String, String>() {{ put("Referer", "https://movie.douban.com/"); }});
    }};
}
