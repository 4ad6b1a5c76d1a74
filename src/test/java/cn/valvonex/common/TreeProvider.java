package cn.valvonex.common;

import android.content.pm.ProviderInfo;

import cn.valvonex.player2.provider.FileProvider;

import org.robolectric.Robolectric;

/**
 * A document provider whose folders can be granted as trees, as the system's external-storage
 * provider's can (Robolectric has none): the app's FileProvider over files/tree, with the
 * descendant check that tree grants need.
 */
public class TreeProvider extends FileProvider {
    static final String AUTHORITY = "test.tree.documents";

    static TreeProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(TreeProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        tag = title = "Tree";
        return initDirectory("tree");
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
