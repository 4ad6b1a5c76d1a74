/*
 * Backs a list dialog that first shows UPnP devices found on the network and, once a media server
 * is entered, its ContentDirectory folders and files. At the device level a registry listener
 * rebuilds the sorted device list whenever a device appears or disappears. Entering a server
 * removes that listener and fills the list from asynchronous Browse replies that are posted to the
 * UI thread. Two parallel stacks record the path of container ids and labels, so the header row
 * can step back up one level at a time. Choosing a renderer sends it to the handler, while checked
 * file rows are read back through getCheckedItems and getSelectedItems.
 */
package cn.valvonex.dmr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.valvonex.dmr.service.BLAndroidUpnpService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

public class DlnaDeviceListAdapter extends ArrayAdapter {
    /**
     * Container ids from the server root down to the folder shown now; kept in step with
     * titleStack, and the two are always pushed and popped together.
     */
    private final Stack idStack = new Stack();
    /**
     * Display labels matching idStack entry for entry; the top one becomes the dialog title while
     * browsing.
     */
    private final Stack titleStack = new Stack();
    /**
     * Receives the chosen renderer device as a message whose what field is 1.
     */
    final Handler handler;
    BLAndroidUpnpService upnpService;
    RegistryListener registryListener;
    /**
     * ContentDirectory of the last server entered; nested containers are browsed through it, so it
     * only changes when a device row is clicked.
     */
    Service contentService;
    /**
     * True while the device list is shown and false while browsing, which also adds the header
     * row; it starts false until start() runs.
     */
    private boolean atRoot;

    /**
     * Number of synthetic rows before the stored entries: the parent-folder row exists only while
     * browsing, so a list position equals the stored index plus this value.
     */
    private int headerCount() {
        return atRoot ? 0 : 1;
    }

    /**
     * 绑定服务.
     *
     * @param service upnp服务
     */
    public void update(BLAndroidUpnpService service, boolean restart) {
        // Discovery restarts when at the device level or when asked to; while browsing with
        // restart false, only the service reference changes and the folder listing stays.
        this.upnpService = service;
        if (upnpService != null && (atRoot || restart)) {
            start();
        }
    }

    public void start() {
        // Set before clear and addAll so the header count is already 0 when the list refreshes.
        atRoot = true;
        // Registered before the device snapshot below, so devices found afterwards still trigger a
        // full reload through the listener.
        upnpService.getRegistry().addListener(getRegistryListener());
        clear();
        addAll(sortDevices(upnpService.getRegistry().getDevices()));
        // Sends a new discovery search; the replies arrive later through the registry listener.
        upnpService.getControlPoint().search();
    }

    /**
     * After this, nothing that uses upnpService may run until update() supplies one again.
     */
    public void release() {
        if (upnpService != null) {
            // getRegistryListener hands out one lazily created instance, so this removes exactly
            // the listener that start() added.
            upnpService.getRegistry().removeListener(getRegistryListener());
        }
        clear();
        upnpService = null;
    }

    public DlnaDeviceListAdapter(Context context, int textViewResourceId, BLAndroidUpnpService upnpService, Handler handler) {
        super(context, textViewResourceId);
        this.handler = handler;
        update(upnpService, true);
    }


    /**
     * Handles a tap at dialog position which, counting the header row. The header pops the current
     * container: with ids [0, 12] it pops 12 and browses 0, and with [0] the stack empties and the
     * device list returns. A renderer is sent to the handler and closes the dialog, a server or
     * container is browsed, and a plain item is ignored here.
     */
    public void onItemClicked(DialogInterface dialog, int which) {
        if (which < headerCount()) { // 返回上一级
            if (!idStack.empty()) {
                idStack.pop();
                titleStack.pop();
                if (!idStack.empty()) {
                    browseContainer((AlertDialog) dialog, which, (String) idStack.peek());
                    return;
                }
            }
            start(); // Top navi
            return;
        }

        // Reads the stored model object, not the display label that this class's getItem returns.
        final Object item = super.getItem(which - headerCount());
        if (item instanceof Device && "MediaRenderer".equalsIgnoreCase(((Device) item).getType().getType())) { // got player, choose it
            handler.obtainMessage(1, item).sendToTarget();
            dialog.dismiss();
            return;
        }

        String id;
        if (item instanceof Device) { // browse content
            // 0 is the ContentDirectory root container id.
            id = "0";
            // A device without a ContentDirectory leaves this null, so the check below ignores the
            // click.
            contentService = findContentDirectory((Device) item);
        } else if (item instanceof Container) {
            id = ((Container) item).getId();
        } else { // just ignore
            return;
        }

        if (contentService != null) {
            idStack.push(id);
            // Stores the display label, including any prefix, and getTitle() shows it
            // later.
            titleStack.push(getItem(which));
            browseContainer((AlertDialog) dialog, which, id);
        }
    }

    /**
     * Replaces the list with the direct children of container id, sorted ascending by dc:title.
     * The list is cleared at once and refilled only when the reply arrives; on failure it stays
     * empty apart from the header row.
     */
    private void browseContainer(final AlertDialog dialog, final int which, String id) {
        // This also turns the header row on, so every position shifts by one from here.
        stopDiscovery(); // 开始获取多媒体信息, 不再执行搜索

        final ListView listView = dialog.getListView();
        // Drops the check the tapped row received, because the rows are about to be replaced.
        listView.setItemChecked(which, false);

        clear(); // clear from top ListView

        // The filter * requests all properties, starting at index 0 with no explicit maximum
        // count.
        upnpService.getControlPoint().execute(new Browse(contentService, id, BrowseFlag.DIRECT_CHILDREN, "*", 0, null,
            new SortCriterion(true, "dc:title")) {

            @Override
            public void updateStatus(Status status) {
                /** 当前无UI */
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                /** 当前无UI */
            }

            // Called off the UI thread, so the adapter changes are moved there before touching the
            // list.
            @Override
            public void received(ActionInvocation actionInvocation, final DIDLContent content) {
                /** {@link DlnaDeviceListAdapter#addAll} 此方法, 全部转移到 UI 线程去做. */
                ((Activity) getContext()).runOnUiThread(() -> showContent(content, listView));
            }

            // Containers are added before items, so rows run header, folders, then files. Example:
            // 2 folders and 3 files give header 0, folders 1-2 and files 3-5; multiple mode
            // unchecks 0-2 and checks 3-5, so all files start selected. With one file or none,
            // single mode is used and every row is unchecked.
            private void showContent(DIDLContent content, ListView listView) {
                addAll(content.getContainers()); // 填充文件夹列表
                addAll(content.getItems()); // 填充文件列表

                int mode;
                if (content.getItems().size() > 1) { // 多个文件 (组分别选中列表)
                    mode = ListView.CHOICE_MODE_MULTIPLE;
                } else {
                    mode = ListView.CHOICE_MODE_SINGLE;
                }

                listView.setChoiceMode(mode);
                if (mode == ListView.CHOICE_MODE_MULTIPLE) {
                    // Header plus folder count is the position of the first file row; the same
                    // value is computed again below.
                    final int containers = getHeaderCount(DlnaDeviceListAdapter.this) + content.getContainers().size();
                    for (int forward = 0; forward < containers; forward++) {
                        listView.setItemChecked(forward, false);
                    }
                    final int first = getHeaderCount(DlnaDeviceListAdapter.this) + content.getContainers().size();
                    final int end = getCount();
                    for (int fwd = first; fwd < end; fwd++) {
                        listView.setItemChecked(fwd, true);
                    }
                } else {
                    final int end = getCount();
                    for (int fwd = 0; fwd < end; fwd++) {
                        listView.setItemChecked(fwd, false);
                    }
                }
            }
        });
    }

    private void stopDiscovery() { // 停止搜索. 列表内容将被改变.
        atRoot = false;
        // Without this, a device callback would overwrite the folder listing with devices.
        upnpService.getRegistry().removeListener(getRegistryListener());
    }

    /**
     * Created once and reused, so addListener and removeListener always receive the same object.
     */
    private RegistryListener getRegistryListener() {
        if (registryListener == null) {
            // Callbacks come from registry threads, so each posts to the UI thread and rebuilds
            // the whole sorted list from the registry rather than inserting one device, which
            // keeps the order from sortDevices.
            registryListener = new DefaultRegistryListener() {

                @Override
                public void deviceAdded(Registry registry, Device device) { // 发现设备. Activity.runOnUiThread
                    super.deviceAdded(registry, device);
                    ((Activity) getContext()).runOnUiThread(() -> reloadAdded(registry));
                }

                private void reloadAdded(Registry registry) {
                    clear();
                    addAll(sortDevices(registry.getDevices()));
                }

                @Override
                public void deviceRemoved(Registry registry, Device device) { // 关闭设备. Activity.runOnUiThread
                    super.deviceRemoved(registry, device);
                    ((Activity) getContext()).runOnUiThread(() -> reloadRemoved(registry));
                }

                private void reloadRemoved(Registry registry) {
                    clear();
                    addAll(sortDevices(registry.getDevices()));
                }

            };
        }
        return registryListener;
    }

    /**
     * At the device list the neutral button stops the renderer; while browsing it leaves the
     * folders, which drops the checked files.
     */
    public boolean isStopMode() {
        return atRoot;
    }

    /**
     * Acts only while browsing with a bound service: it forgets the folder path and returns to the
     * device list. At the device list it does nothing.
     */
    public void toggleMode() {
        if (!atRoot && upnpService != null) {
            idStack.clear();
            titleStack.clear();
            start();
        }
    }

    /**
     * At the device list this is a fixed string resource; while browsing it is the label of the
     * folder or server last entered, or an empty string when no path exists.
     */
    public String getTitle() {
        if (atRoot) {
            return this.getContext().getString(R.string.cling);
        }
        return titleStack.empty() ? "" : titleStack.peek().toString();
    }

    /** SingleChoice or MultipleChoice */
    public List getCheckedItems(SparseBooleanArray checked) {
        // Null or empty input returns null rather than an empty list; otherwise the result may be
        // empty. Only Item rows count, so folders and the header never appear. Example with the
        // header present: checked keys 0 and 4 map to -1, which is skipped, and to stored entry 3.
        if (checked == null || checked.size() == 0) {
            return null;
        }

        List items = new ArrayList();
        final int offset = headerCount();
        for (int i = 0; i < checked.size(); ++i) {
            // Keys are list positions, unchecked ones kept as false. Subtracting the header maps
            // them to stored entries, and the header row and containers are skipped.
            int idx = checked.keyAt(i) - offset;
            if (checked.valueAt(i) && idx >= 0 && idx < super.getCount()) {
                Object obj = super.getItem(idx);
                if (obj instanceof Item) {
                    items.add((Item) obj);
                }
            }
        }
        return items;
    }

    public List getSelectedItems(SparseBooleanArray checked) {
        // A null from getCheckedItems passes straight through; otherwise entries that are neither
        // AudioItem nor VideoItem are removed from that same list.
        List items = getCheckedItems(checked);
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                Item item = (Item) it.next();
                if (!(item instanceof AudioItem) && !(item instanceof VideoItem)) { // 仅处理音频与视频
                    it.remove();
                }
            }
        }
        return items;
    }

    @Override
    public int getCount() {
        return super.getCount() + headerCount(); // 加上返回上一级的表头
    }

    /**
     * Returns display text, not the model object; code that needs the object calls super.getItem
     * with the header offset.
     */
    @Override
    public Object getItem(int position) {
        if (position < headerCount()) { // 0索引, 返回上一级文字
            return getContext().getString(R.string.header_parent_folder);
        }
        Object o = super.getItem(position - headerCount());
        String prefix = "";

        // Servers get a fixed prefix; renderers get the icon from iconPrefix, with an extra marker
        // in front for the active renderer, or a separate marker alone for the local device. Other
        // types get no prefix and show as name (type), for example Hub (Basic).
        if (o instanceof Device) {
            Device d = (Device) o;
            String s = d.getDetails().getFriendlyName();
            String t = d.getType().getType();
            if ("MediaServer".equalsIgnoreCase(t)) {
                return "\uD83D\uDCBF  " + s;
            }
            if ("MediaRenderer".equalsIgnoreCase(t)) {
                prefix = iconPrefix(d);
                if (upnpService != null) {
                    if (d.equals(upnpService.getActiveDevice())) { // 定位当前选中播放器
                        prefix = "\uD83D\uDC49  " + prefix;
                    } else if (o.equals(upnpService.getLocalDevice())) { // 定位手机播放器
                        prefix = "\uD83C\uDFE0  ";
                    }
                }
            }
            // Only devices that are neither renderer nor server reach here with an empty prefix,
            // because iconPrefix never returns an empty string.
            if (TextUtils.isEmpty(prefix)) {
                return s + " (" + t + ")";
            }
            return prefix + s;
        } else if (o instanceof Container) {
            Container c = (Container) o;
            return c.getTitle();
        } else if (o instanceof Item) {
            Item i = (Item) o;
            return i.getTitle();
        }
        // Any other object shows as an empty row.
        return "";
    }

    /**
     * @return 图标前缀(音频扬声器,视频显示器)
     */
    private String iconPrefix(Device d) {
        // Looks up the renderer's protocol info by device; with no bound service or no entry, the
        // video icon is the default.
        ProtocolInfos protocolInfos = upnpService == null ? null : (ProtocolInfos) upnpService.getProtocolInfos().get(d);
        if (protocolInfos == null) {
            return "\uD83D\uDCFA  "; // 默认视频设备
        }
        // This is a plain substring test on the text form: audio without video selects the speaker
        // icon, and both or neither fall back to the video icon, so a renderer listing only
        // audio/mpeg gets the speaker.
        String s = protocolInfos.toString();
        boolean a, v;
        a = (s != null && s.contains("audio"));
        v = (s != null && s.contains("video"));

        if (a && !v) {
            return "\uD83C\uDFB7  ";
        }
        return "\uD83D\uDCFA  ";
    }

    /**
     * Returns null for a null device, or when findService finds no ContentDirectory on it.
     */
    private Service findContentDirectory(Device d) {
        if (d == null) {
            return null;
        }
        return d.findService(new UDAServiceType("ContentDirectory"));
    }

    @SuppressWarnings("unchecked") // 种群排序
    private List sortDevices(Collection c) {
        // Copies the input first, so the registry's own collection is never reordered.
        Collection devices = new ArrayList(c);
        Collections.sort((List) devices, (Comparator) (lhs, rhs) -> {
            String l = ((Device) lhs).getType().getType();
            String r = ((Device) rhs).getType().getType();

            // Ranks are server -1, renderer 1 and anything else 0, so ascending order puts servers
            // first and renderers last. Equal ranks fall back to a case-sensitive friendly-name
            // compare. Example: renderer A, server B and gateway C sort as B, C, A.
            int l2 = 0, r2 = 0;
            if ("MediaRenderer".equalsIgnoreCase(l)) {
                l2 = 1;
            } else if ("MediaServer".equalsIgnoreCase(l)) {
                l2 = -1;
            }
            if ("MediaRenderer".equalsIgnoreCase(r)) {
                r2 = 1;
            } else if ("MediaServer".equalsIgnoreCase(r)) {
                r2 = -1;
            }
            if (l2 == r2) { // 与其它设备同种群的
                return ((Device) lhs).getDetails().getFriendlyName().compareTo(((Device) rhs).getDetails().getFriendlyName());
            }
            return l2 - r2;
        });
        return (List) devices;
    }

    /**
     * These static accessors give package-level access to the private helpers sortDevices and
     * headerCount.
     */
    static List copySortedDevices(DlnaDeviceListAdapter adapter, Collection c) {
        return adapter.sortDevices(c);
    }

    static int getHeaderCount(DlnaDeviceListAdapter adapter) {
        return adapter.headerCount();
    }

}
