package cn.valvonex.mplayer;

import java.util.AbstractMap;
import java.util.Map;

public class MapEntries {
    /** A badge: its label and the paths it stands for. */
    public static Map.Entry<String, String[]> newEntry(String key, String[] values) {
        return new AbstractMap.SimpleImmutableEntry<>(key, values);
    }
}
