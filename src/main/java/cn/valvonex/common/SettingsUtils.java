/*
 * Shows a modal list for editing settings described by four parallel lists in a Map: titles,
 * types, options and newValues. Tapping a row opens a choice or text-input dialog for that index,
 * writes the result into newValues and rebuilds the row labels through SettingsArrayAdapter. OK
 * and the neutral button send message 1 or 2, carrying the same map, to the handler, and cancel
 * only closes.
 */
package cn.valvonex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsUtils {

  public static void showEditDialog(final Activity parent, final String title,
      final Map _data, final Handler hn) {
    final SettingsArrayAdapter adapter = new SettingsArrayAdapter(parent,
        android.R.layout.simple_list_item_single_choice, _data);
    // Not cancelable, so the back key and taps outside do not dismiss it.
    AlertDialog dlg = new AlertDialog.Builder(parent).setCancelable(false).setTitle(title)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> hn.obtainMessage(1, _data).sendToTarget())
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.settings_neutral_button, (dialog, which) -> hn.obtainMessage(2, _data).sendToTarget())
        .setSingleChoiceItems(adapter, -1, (dialog, which) -> {
          // All four lists must have an entry at index which.
          String _title = (String) ((List) _data.get("titles")).get(which);
          String _type = (String) ((List) _data.get("types")).get(which);
          String _opt = (String) ((List) _data.get("options")).get(which);
          // Option nn marks a value that must not be empty, and the hint is passed to the input
          // dialog.
          String _desc = "nn".equals(_opt) ? "Shall not be empty:" : "";
          String _str = (String) ((List) _data.get("newValues")).get(which);
          if ("url".equals(_type) && TextUtils.isEmpty(_str)) {
            _desc = "smb://[ip or hostname] for SMB, or https:// for WebDAV.";
            _str = "https://";
          }
          // Rows of type id are read-only, so tapping one does nothing.
          if ("id".equals(_type)) return;
          else if ("cs".equals(_type)) {
            // For cs rows, options holds newline-separated choices. A single choice is stored at
            // once; "a\nb\nc" opens a three-item picker.
            String[] _opts = _opt.split("\n");
            if (_opts.length <= 1) {
              ((List) _data.get("newValues")).set(which, _opt);
              adapter.reload();
            } else {
              Utils.showSingleChoiceDialog(new AlertDialog.Builder(parent),
                  _title, _opts, -1, true, null, null, null,
                  (DialogInterface dlg1, int which1) -> {
                    ((List) _data.get("newValues")).set(which, _opts[which1]);
                    adapter.reload();
                  }, null);
              return;
            }
          } else {
            // Any other type opens a text input, and type p passes true as the fifth argument.
            Utils.showTextInputDialog(parent, _title, _desc, _str, "p".equals(_type),
                null, false, true,
                new Handler((Handler.Callback) msg -> {
                  // Only a message with what == 1 stores the entered text; other messages leave
                  // the value unchanged.
                  if (msg.what == 1) {
                    ((List) _data.get("newValues")).set(which, msg.obj.toString());
                    adapter.reload();
                  }
                  return true;
                })
            );
          }
        }).create();

    dlg.show();
  }

  /**
   * Turns the settings map into one label per row and rebuilds the labels on demand.
   */
  public static class SettingsArrayAdapter extends ArrayAdapter {
    final Map values;

    public SettingsArrayAdapter(Context context, int layoutId, Map values) {
      super(context, layoutId);
      this.values = values;
      addAll(buildItems());
    }

    private String formatItemLabel(String title, String newValue, String type, String opts) {
      StringBuilder sb = new StringBuilder();
      sb.append(title).append(": ");
      // Type p shows * for any non-empty value. Empty values show (blank), or (shall not be blank)
      // when options is nn; for example, Host with an empty value and nn gives "Host: (shall not
      // be blank)".
      sb.append("p".equals(type) ? (TextUtils.isEmpty(newValue) ? "(blank)" : "*") :
          (TextUtils.isEmpty(newValue) ? ("nn".equals(opts) ? "(shall not be blank)" : "(blank)") : newValue));
      return sb.toString();
    }

    private List buildItems() {
      List items = new ArrayList();
      List titles = (List) values.get("titles");
      List newValues = (List) values.get("newValues");
      List types = (List) values.get("types");
      List options = (List) values.get("options");
      // Loops over the size of titles, so the other three lists must be at least that long.
      for (int i = 0; i < titles.size(); i++) {
        String _item = formatItemLabel((String) titles.get(i),
            (String) newValues.get(i),
            (String) types.get(i),
            (String) options.get(i));
        items.add(_item);
      }
      return items;
    }

    /**
     * Called after each edit to newValues so the rows show the new value.
     */
    public void reload() {
      clear();
      addAll(buildItems());
    }
  }
}
