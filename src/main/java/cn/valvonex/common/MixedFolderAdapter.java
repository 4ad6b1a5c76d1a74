/*
 * Presents a list of other folder adapters as one folder. Each entry stands for one child adapter:
 * that adapter's title, uri and count make the entry's label, and choosing the entry returns the
 * adapter itself. The folder has no uri, name or parent of its own, and it generates no children.
 */
package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;

import java.util.List;

class MixedFolderAdapter extends FolderAdapter {
  final List items;

  /**
   * Keeps the caller's list by reference, so later changes to that list show up in the entries.
   */
  public MixedFolderAdapter(final Context context, final List items) {
    super(context, 0);
    this.items = items;
  }

  @Override
  protected boolean generateChildren() {
    return false;
  }

  @Override
  protected Object getRootUri() {
    return items;
  }


  @Override
  public Uri getUri() {
    return null;
  }

  @Override
  protected String getName() {
    return null;
  }

  @Override
  protected int getCount() {
    return items.size();
  }

  @Override
  protected String getEntryName(final int position, boolean full) {
    // Out-of-range positions and a null list give an empty label instead of throwing.
    if (items != null && position >= 0 && position < items.size()) {
      final FolderAdapter folderAdapter = (FolderAdapter) items.get(position);
      final String name = folderAdapter.getTitle();
      if (!full) return name;
      // File-backed folders show a count of 0 in the full label, while other adapters report their
      // own count.
      final int count = folderAdapter instanceof FileFolderAdapter ?
        0 : folderAdapter.getCount();
      return formatItemName(name, folderAdapter.getUri(),
          count, null, true, false);
    }

    return "";
  }

  @Override
  protected Uri getItemUri(int location) {
    Uri uri = null;
    if (items != null && location >= 0 && location < items.size())
      uri = ((FolderAdapter) items.get(location)).getUri();
    return uri;
  }

  @Override
  protected void clearEntries() {

  }

  @Override
  protected FolderAdapter getParentAdapter() {
    return null;
  }

  @Override
  protected FolderAdapter getChildAdapter(
      final int location) {
    if (items != null && location >= 0 && location < items.size()) {
      return (FolderAdapter) items.get(location);
    }
    return null;
  }

}
