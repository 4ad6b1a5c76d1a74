/*
 * Backs a list view with the saved web folder settings. It loads them once when built and again on
 * reload, and shows each entry by its title. getSettings gives callers the full settings object
 * behind a row.
 */
package cn.valvonex.storage;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;

public class WebFolderArrayAdapter extends ArrayAdapter {
    public WebFolderArrayAdapter(Context context, int resource) {
        super(context, resource);
        addAll(WebFolderUtils.loadWebFolders(context));
    }
    @Override
    public Object getItem(int i) {
        WebFolderSettings settings = getSettings(i);
        return settings != null ? settings.title : null;
    }
    public WebFolderSettings getSettings(int i) {
        // Returns null for an index past the end or for an item that is not a WebFolderSettings.
        if (i < getCount()) {
            Object settings = super.getItem(i);
            if (settings instanceof WebFolderSettings) {
                return (WebFolderSettings) settings;
            }
        }
        return null;
    }
    public void reload() {
        // The list is cleared before loading, so entries are not duplicated.
        clear();
        addAll(WebFolderUtils.loadWebFolders(getContext()));
    }
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }
}
