/*
 * Builds and handles the dialogs for choosing, creating, editing and removing saved web folders.
 * Form data travels as parallel six-slot lists (id, title, scheme, url, login, password) inside a
 * map passed to SettingsUtils.showEditDialog. The answer comes back through a Handler, where it is
 * checked, given an id, stored, and followed by a reload of the WebFolderArrayAdapter. Passwords
 * can be moved into an encrypted secrets file, leaving only their numeric key in the settings
 * path.
 */
package cn.valvonex.storage;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import cn.valvonex.common.SettingsUtils;
import cn.valvonex.common.Utils;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebFolderUIUtils {
    public static WebFolderSettings createSettingsFromList(int id, List<String> list) {
        // Slot 0 is ignored in favour of the id argument. Note that the constructor takes the
        // scheme before the title, while the list has the title first.
        String title = list.get(1);
        String schema = list.get(2);
        String url = list.get(3);
        String user = list.get(4);
        String pass = list.get(5);
        return new WebFolderSettings(id, schema, title, url, user, pass);
    }
    public static void showCreateDialog(Activity activity, WebFolderArrayAdapter adapter) {
        showSettingsDialog(activity, "Create web folder settings", buildDialogData(null), true, adapter);
    }
    public static Map buildDialogData(WebFolderSettings settings) {
        Map map = new HashMap();
        // Each list in the map is read by index against these six titles, so all lists must keep
        // the same order and length.
        map.put("titles", Arrays.asList("id", "title", "schema", "url", "login", "password"));
        List<String> values = settings == null ?
                Arrays.asList("", "", "webdav", "", "", "\n") :
                Arrays.asList(String.valueOf(settings.id), settings.title, settings.scheme, settings.url, settings.user, "\n" + settings.path);
        map.put("values", values);
        Objects.requireNonNull(values);
        // newValues starts as a copy, so edits do not change the original values; the original id
        // in values is read back later.
        map.put("newValues", new ArrayList(values));
        List<String> types = Arrays.asList("id", "t", "cs", "url", "t", "p");
        map.put("types", types);
        // The scheme slot lists both schemes the factories accept, separated by a newline.
        List<String> options = Arrays.asList("", "nn", "webdav\nsmb", "nn", "nn", "");
        map.put("options", options);
        return map;
    }
    private static void showSettingsDialog(Activity activity, String title, Map dialogData, boolean create, WebFolderArrayAdapter adapter) {
        Handler callback = new Handler(msg -> {
            try {
                // A message with what 2 is acted on only for an existing entry. After
                // confirmation, the entry whose id is in the original values is removed, and the
                // list is saved and reloaded.
                if (msg.what == 2) {
                    if (!create)
                        Utils.showConfirmDialog(activity, null, () -> {
                            List<WebFolderSettings> folders = WebFolderUtils.loadWebFolders(activity);
                            List newValues = (List) dialogData.get("values");
                            applyFormValues(newValues, folders);
                            WebFolderUtils.saveFolders(activity, folders);
                            adapter.reload();
                        });
                } else if (msg.what == 1) {
                    Object response = msg.obj;
                    if (response instanceof Map) {
                        Map map = (Map) response;
                        List<String> newValues = (List<String>) map.get("newValues");
                        if (validateFormValues(newValues)) {
                            List<WebFolderSettings> folders = WebFolderUtils.loadWebFolders(activity);
                            Map secrets = null;
                            if (Build.VERSION.SDK_INT >= 19)
                                secrets = loadSecrets(activity);
                            int id = 0;
                            if (create) {
                                // A new id is chosen from the existing folders and the highest
                                // stored secret key, so both are passed to nextId; with no secrets
                                // the bound is 0.
                                id = WebFolderSettings.nextId(folders, secrets != null ? Utils.getMaxKey(secrets) : 0);
                            } else {
                                // On edit, the id comes from slot 0 of the original values, not
                                // from the edited copy.
                                response = msg.obj;
                                if (response instanceof Map) {
                                    Map responseValues = (Map) response;
                                    if (responseValues.get("values") instanceof List) {
                                        List<String> values = (List<String>) responseValues.get("values");
                                        if (!values.isEmpty() && values.get(0) instanceof String)
                                            id = Utils.parseInt(values.get(0));
                                    }
                                }
                            }
                            if (WebFolderSettings.isUnique(create, id, newValues.get(1), folders)) {
                                WebFolderSettings settings = createSettingsFromList(id, newValues);
                                // idRef is the new id on create and -1 on edit. saveEntry can
                                // write the key it used back into idRef[0], which then replaces
                                // the password in settings.path.
                                int[] idRef = new int[] { create ? id : -1 };
                                if (Build.VERSION.SDK_INT >= 19 && WebFolderUtils.saveEntry(activity, secrets, idRef, settings.path))
                                    settings.path = String.valueOf(idRef[0]);
                                if (!WebFolderUtils.addFolder(activity, settings, folders)) {
                                    Utils.showToastRes(activity, 2131886111, true);
                                }
                                adapter.reload();
                            } else {
                                Utils.showToastMessage(activity, "Please make sure the title is unique", true);
                                // After a failed check the same dialog opens again with the same
                                // data.
                                showSettingsDialog(activity, title, dialogData, create, adapter);
                            }
                        } else {
                            Utils.showToastMessage(activity, "Please make sure fields are not empty and url is valid", true);
                            showSettingsDialog(activity, title, dialogData, create, adapter);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToastRes(activity, 2131886111, true);
            }
            // Returning true marks every message as handled, including failures, which end in the
            // stack trace and toast above.
            return true;
        });
        SettingsUtils.showEditDialog(activity, title, dialogData, callback);
    }
    public static File getSecretsFile(Context activity) {
        // Secrets are kept in the app files directory under the fixed name "WebFolderSecrets".
        return new File(Utils.getFilesDirectory(activity), "WebFolderSecrets");
    }
    public static Map loadSecrets(Context activity) {
        File f = getSecretsFile(activity);
        if (f.exists()) {
            try {
                // The file is decrypted first, and the result is parsed into a map keyed by index.
                return Utils.parseIndexedMap(Utils.decryptCredentials(activity, new FileInputStream(f)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing file or any read or decrypt failure gives the shared empty map, which cannot
        // be changed.
        return Collections.EMPTY_MAP;
    }
    public static void showSelectDialog(Activity activity, WebFolderArrayAdapter adapter) {
        // The single-choice rows come from the adapter, so they show folder titles. Selecting a
        // row only marks it; the buttons act on it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(2131886601)
                .setSingleChoiceItems(adapter, -1, (d, w) -> {
                })
                .setPositiveButton(2131886145, null)
                .setNegativeButton(2131886463, null)
                .setNeutralButton(2131886266, null)
                .create();
        Utils.overrideButtonClicks(dialog, (d, w) -> {
            // The neutral button opens an empty create form. The negative button edits the checked
            // row, and nothing happens when no row is checked (position -1). A positive press is
            // not acted on here.
            if (w == DialogInterface.BUTTON_NEUTRAL) {
                showCreateDialog(activity, adapter);
            } else if (w == DialogInterface.BUTTON_NEGATIVE) {
                int position = dialog.getListView().getCheckedItemPosition();
                if (position >= 0) {
                    showEditDialog(activity, adapter.getSettings(position), adapter);
                }
            }
        }, false, true, true);
        dialog.show();
    }
    public static void showEditDialog(Activity activity, WebFolderSettings settings, WebFolderArrayAdapter adapter) {
        // A null entry, such as from an out-of-range row, opens no dialog.
        if (settings == null)
            return;
        showSettingsDialog(activity, activity.getString(2131886603), buildDialogData(settings), false, adapter);
    }
    public static void applyFormValues(List<String> newValues, List<WebFolderSettings> folders) {
        // Removes the folder whose id is in slot 0. A null or empty list leaves folders as they
        // are.
        if (newValues != null && !newValues.isEmpty()) {
            WebFolderUtils.removeById(Utils.parseInt(newValues.get(0)), folders);
        }
    }
    public static boolean validateFormValues(List<String> values) {
        // Fewer than six slots, or a null list, fails the check before any field is read.
        if (values != null && values.size() >= 6) {
            String title = values.get(1);
            String scheme = values.get(2);
            String url = values.get(3);
            String user = values.get(4);
            String pass = values.get(5);
            return WebFolderSettings.isValid(scheme, title, url, user, pass);
        }
        return false;
    }
}
