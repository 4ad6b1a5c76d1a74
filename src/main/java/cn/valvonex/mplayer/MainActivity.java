/*
 * Runs the app's main screen, which picks media from device storage, document providers, saved SMB
 * or WebDAV folders or a typed URL, and plays it either in Player2Activity or on a DLNA renderer
 * driven through a media3 MediaController. Storage routes start at the play button and a stored
 * preference; picked items come back through onActivityResult or the storage Handlers and end in
 * playUris and launchPlayback. There they become renderer media items when the UPnP service is
 * connected, or an intent for Player2Activity otherwise. Renderer events from
 * RendererState.messenger pass through handleRendererEvent into the title, time, mute, play-icon
 * and chapter views, and the class also answers Utils.IPlaybackActivityContext for the shared
 * playlist and chapter dialogs. The player field stays null until connectController's future
 * completes and is cleared again by releasePlayer.
 */
package cn.valvonex.mplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Observer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.TimeBar;

import cn.valvonex.common.Constants;
import cn.valvonex.common.FolderAdapter;
import cn.valvonex.common.MediaStoreUtils;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.StorageFile;
import cn.valvonex.common.StorageUtilUX;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;
import cn.valvonex.dmr.DlnaDeviceListAdapter;
import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.URIMetadata;
import cn.valvonex.dmr.player.DlnaPlaybackService;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.dmr.service.BLUpnpService;
import cn.valvonex.mplayer.Animation.BubbleInterpolator;
import cn.valvonex.player2.BLCollection;
import cn.valvonex.player2.BLFolderCollection;
import cn.valvonex.player2.BLProgressBar;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.player2.Player2ActivityDelegate;
import cn.valvonex.player2.Utils;
import cn.valvonex.player2.Utils_Chapter;
import cn.valvonex.player2.tv.ChannelUtils;
import cn.valvonex.storage.SmbFolderAdapter;
import cn.valvonex.storage.WebDavFolderAdapter;
import cn.valvonex.storage.WebFolderArrayAdapter;
import cn.valvonex.storage.WebFolderUIUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MediaController.Listener, Utils.IPlaybackActivityContext {
    private static final String TAG = "MainActivity";
    /**
     * A tap opens the storage route stored in pref_storage_preferred and a long tap opens the
     * route chooser; on API 23+ its tint shows the stored route through getStorageTint.
     */
    private FloatingActionButton playButton;
    /**
     * Shows the connection and DMR-service line from buildStatusText; onClickArtwork blanks it
     * while artwork is shown and refills it when the artwork is hidden.
     */
    private TextView statusText;
    /**
     * Receives "messaging-message" broadcasts and passes their "state" extra to updateModeLabel;
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver messagingReceiver;
    /**
     * Uri and title of the item handed in by handlePickResult (what 1); mediaTitle goes with it,
     * and the save paths for request code 211 read both later, so they must be set before a save
     * is requested.
     */
    private Uri mediaUri;
    private Handler tipsHandler;
    /**
     * Both Handlers are created in initHandlers, which onCreate calls before handleIntent so the
     * incoming intent already finds pickResultHandler set; storageHandler runs handleStorageAction
     * for the storage browser's messages.
     */
    private Handler storageHandler;
    private Handler pickResultHandler;
    private String mediaTitle;
    /**
     * Set after the first play-button tap; a later tap with still no stored route opens the route
     * chooser instead of a picker.
     */
    private boolean playButtonPressed;
    /**
     * True from opening the device list until stopDlna; it counts as connected for the status line
     * even before any renderer is active.
     */
    private boolean dlnaPending;
    /**
     * Built once by getBadgeProvider; the same instance goes to StorageUtilUX as its default and
     * to every MediaStoreAdapter.
     */
    FolderAdapter.IBadgeProvider badgeProvider;
    /**
     * Replaced by collectMediaAdapters only when the store holds items of that kind;
     * buildBadgeList and the bookmark-opening code read whichever instance was built last, which
     * may still be null.
     */
    private MediaStoreAdapter audioAdapter;
    private MediaStoreAdapter videoAdapter;
    /**
     * Created lazily on the main looper; it carries the bookmark picker's choices into
     * handleStorageMessage.
     */
    private Handler folderHandler;
    /**
     * Playlist adapter built on first use by getTrackAdapter and dropped in onControllerReady, so
     * a new controller gets a fresh one.
     */
    private ArrayAdapter trackAdapter;
    /**
     * Value of timeline.B() at the last timeline change; reset to 0 when a controller connects, so
     * the next change toasts the whole value as growth.
     */
    private int chapterCount;
    /**
     * Set by updateTimeBar(true); for 1500 ms after that, renderer position events leave the time
     * bar alone.
     */
    protected long lastSeekTime;
    /**
     * Last result of the reveal toggle; the hide callbacks posted one second later do nothing
     * while it is true.
     */
    boolean controlsShown;
    /**
     * One ArrayAdapter reused for every chapter dialog; buildChapterAdapter swaps currentChapter
     * and chapterIndex under it, and the renderer chapter events refresh it.
     */
    private ArrayAdapter chapterListAdapter;
    private Utils_Chapter.Chapter currentChapter;
    /**
     * Playlist index of the item whose chapters the chapter dialog shows; compared with the
     * playing item to mark the playing chapter and to enable the dialog's buttons.
     */
    private int chapterIndex;
    /**
     * Chapter dialog listeners, each built once by its getter and reused by later dialogs.
     */
    DialogInterface.OnClickListener chapterClickListener;
    DialogInterface.OnCancelListener chapterCancelListener;
    DialogInterface.OnClickListener chapterSelectListener;
    /**
     * Set by showTipsIfConnected and true only on the back-button path, where the playlist dialog
     * gets the exit prompt as its negative button and a different title.
     */
    boolean stopOnExit;
    private Handler deviceHandler;
    /**
     * The shared BLCollection instance, also handed to DlnaUtils in onCreate.
     */
    private BLCollection collection;
    /**
     * Created by getRendererObserver just before it is added to RendererState.messenger, removed
     * and cleared in onDestroy; onClickDlna subscribes only while it is still null, so the
     * observer is not added twice.
     */
    private Observer rendererObserver;
    /**
     * Saved folder bookmarks; read by the bookmark picker and the badge entries, written by
     * handleFolderCacheMessage.
     */
    private BLFolderCollection folderCollection;
    /**
     * Kept so onDestroy can remove it from BLUpnpService.notificationCenter; each notification
     * only schedules a status refresh.
     */
    private java.util.Observer upnpObserver;
    private DlnaDeviceListAdapter deviceAdapter;
    /**
     * Pending or finished connection to the session of DlnaPlaybackService; each connectController
     * call replaces it.
     */
    private ListenableFuture controllerFuture;
    /**
     * Built on first use by getWebFolderAdapter for the web-folder selection dialog.
     */
    private WebFolderArrayAdapter webFolderAdapter;
    /**
     * The connected MediaController, also registered with DlnaUtils; null while no session is
     * connected, which most controls check before use.
     */
    private Player player;
    /**
     * Queue of collection ids still to add as TV channels, consumed from the head together with
     * channelNames by addNextChannel.
     */
    List channelIds;
    private Player.Listener playerListener;
    List channelNames;
    /**
     * Visible artwork slot; artworkNextView holds the hidden one. New artwork goes to whichever
     * slot is in use, and taps move it between the two.
     */
    private ImageView artworkView;
    private ImageView artworkNextView;
    /**
     * These three buttons are shown only while the collections panel is revealed and hidden again
     * one second after it folds.
     */
    private Button collectionButton;
    private Button folderButton;
    private Button helpButton;
    private boolean started = false;
    /**
     * Elapsed-realtime time of the last picker launch or permission request; a quick non-OK result
     * (500 ms) or denial (1500 ms) after it triggers a fallback.
     */
    private long lastLaunchTime = 0L;
    /**
     * Toggled by taps on the tips view; selects the disconnected wording of the status line and is
     * cleared when the device list opens or DLNA stops.
     */
    private boolean tipsVisible = false;
    /**
     * Two slots shared with StorageUtilUX.showFolderAdapter: slot 0 holds the folder label and slot 1 its
     * FolderAdapter. handleStorageMessage and handleStorageAction read them back.
     */
    private final Object[] pendingStorage = new Object[2];
    /**
     * Prefix of getUrlTitle, the text used in playback notifications.
     */
    private String defaultTitle = "DLNA";
    /**
     * Single-element arrays handed by reference to the Utils collection dialogs and given back
     * through getCollectionSelection and getCollectionIndex; onChannelAction acts only while
     * selectedTracks[0] is not -1.
     */
    private final int[] selectedTracks = {0};
    private final int[] trackSelection = {-1};
    /**
     * Handed to showTrackPicker as the bookmark picker's selection holder.
     */
    private final int[] folderIndex = {-1};
    /**
     * True between the start and end of a scrub on the time bar; while set, renderer position
     * events leave the time labels alone.
     */
    private boolean scrubbing = false;
    /**
     * Item index recorded when scrubbing began; the seek is sent only if the same item is still
     * current when the scrub ends, so a drag across an item change is dropped.
     */
    private int lastIndex = -1;
    /**
     * State of the toast throttle, guarded by the two synchronized toast methods: time and text of
     * the last shown toast, the newest waiting text, and whether a delayed flush is scheduled.
     */
    private final long[] toastTime = new long[1];
    private final String[] toastMessage = new String[1];
    private final String[] pendingToast = new String[1];
    private final boolean[] toastPending = {false};
    /**
     * The open chapter dialog or null; onMediaItemTransition uses it to enable or disable the
     * dialog's negative and neutral buttons.
     */
    private AlertDialog[] chapterDialog = new AlertDialog[1];
    /**
     * Time of the last previous-button tap that did not move within chapters; a tap within 1500 ms
     * of it goes to the previous item instead of restarting the current one.
     */
    private long lastPreviousTime = 0L;
    /**
     * -1 means the renderer hint has not been shown since the last hideDlnaStatus; saved in
     * onSaveInstanceState so the hint window survives recreation.
     */
    private long tipsTime = -1L;

    /**
     * Stores the granted tree as docRootUri and opens it through
     * FolderAdapterFactory.createDocumentAdapter with no label; any failure is only printed,
     * leaving the screen unchanged.
     */
    private void openDocumentRoot(Uri uri) {
        cn.valvonex.common.Utils.putStringPref(this, "docRootUri", uri.toString());
        try {
            StorageUtilUX.showFolderAdapter(this, null,
                    FolderAdapter.FolderAdapterFactory.createDocumentAdapter(DocumentFile.f(this, uri), uri, this), -1,
                    storageHandler, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for results of Utils.handleIncomingIntent. what 1 carries either a Pair of Uri and
     * title, kept for a later save, or a String[] of files passed to Utils.addFilesAsync with the
     * collection; what 211 saves the kept item. Always returns false, so the Handler's own
     * handleMessage also runs, which is not overridden here.
     */
    private boolean handlePickResult(Message message) {
        int what = message.what;
        if (what == 1) {
            Object obj = message.obj;
            if (obj instanceof Pair) {
                Pair pair = (Pair) obj;
                mediaUri = (Uri) pair.first;
                mediaTitle = (String) pair.second;
            } else if (obj instanceof String[]) {
                Utils.addFilesAsync(this, collection, (String[]) obj);
            }
        } else if (what == 211) {
            // On API 29+ the item is written to MediaStore at once with a MIME type guessed from
            // its title; older versions first need storage permission, and the save then runs from
            // requestStoragePermission or onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 29) {
                String type = Utils.getMimeTypeFromName(mediaTitle);
                Utils.saveMediaToMediaStore(this, mediaUri, mediaTitle, type, false, null);
            } else {
                requestStoragePermission(211);
            }
        }
        return false;
    }

    private void showSuccessToast() {
        showToastResource(R.string.toast_send_success);
    }

    /**
     * Refreshes the toolbar title and the status line together; scheduleStatusRefresh runs it two
     * seconds after each renderer or service change.
     */
    private void refreshState() {
        refreshTitle();
        updatePlayButtonLabel();
    }

    /**
     * Opens the content root used for route "2". Both exceptions carry a Uri string as their
     * message; it is parsed so the tree-access request can name the provider's authority, and
     * before API 19 the failure is dropped silently.
     */
    private void openStorageBrowser() {
        try {
            StorageUtilUX.showContentRoot(this, storageHandler);
            lastLaunchTime = SystemClock.elapsedRealtime();
        } catch (FolderAdapter.IllegalDocumentProviderException e) {
            if (Build.VERSION.SDK_INT >= 19) {
                Uri uri = Uri.parse(e.getMessage());
                showNoAccessDialog(uri, getString(R.string.label_disk, uri.getAuthority()));
            }
        } catch (FolderAdapter.IllegalDocumentNotExistException e) {
            if (Build.VERSION.SDK_INT >= 19) {
                Uri uri = Uri.parse(e.getMessage());
                showNoAccessDialog(uri, getString(R.string.function_file, uri.getAuthority()));
            }
        }
    }

    /**
     * Badge data for one folder Uri: first the matching MediaStore entries from buildBadgeList,
     * then, when folderCollection holds paths for the Uri, one more entry keyed by a fixed marker
     * string. Both lists are always present, possibly empty.
     */
    private Pair buildBadgeEntries(Context context, Uri uri) {
        List badges = buildBadgeList(uri);
        List bookmarks = new ArrayList();
        List folders = folderCollection.listPaths(uri);
        if (folders != null && !folders.isEmpty()) {
            bookmarks.add(MapEntries.newEntry("\ud83c\udf1f", (String[]) folders.toArray(new String[0])));
        }
        return new Pair(badges, bookmarks);
    }

    private void showFailureToast() {
        showToastResource(R.string.toast_send_failure);
    }

    /**
     * Uses the local device's friendly name when the renderer service runs one; otherwise the app
     * name, with a suffix when a remote renderer is active. Without a service the plain app name
     * stays.
     */
    private void refreshTitle() {
        String title = getString(R.string.app_name);
        BLAndroidUpnpService service = getRendererService();
        if (service != null) {
            if (service.getLocalDevice() != null) {
                title = getRendererService().getLocalDevice().getDetails().getFriendlyName();
            } else if (service.getActiveDevice() != null) {
                title = title + " \u00b7 Bit-perfect audio proxy";
            }
        }
        setTitle(title);
    }

    /**
     * Starts the system document picker with request code 100 and records the launch time. Returns
     * true only when an activity resolves and starting it does not throw; if it throws, a toast is
     * shown and the built-in storage list opens instead.
     */
    private boolean launchOpenDocument() {
        Intent intent = buildOpenDocumentIntent();
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                cn.valvonex.common.Utils.startActivitySafely(this, intent, 100);
                lastLaunchTime = SystemClock.elapsedRealtime();
                return true;
            }
            return false;
        } catch (Exception ex) {
            Toast.makeText(this, R.string.main_no_video_browser_activity, Toast.LENGTH_LONG).show();
            openFileChooser();
            return false;
        }
    }

    /**
     * Result of the clear-media request sent from the chapter dialog: what 1 shows the success
     * toast, anything else the failure toast, and the message is consumed.
     */
    private boolean handleToastMessage(Message message) {
        showToastResource(message.what == 1 ? R.string.toast_send_success : R.string.toast_send_failure);
        return true;
    }

    /**
     * Stop button of the debug dialog: stops the active renderer and reports the outcome through
     * the throttled toast.
     */
    private void onDisconnectClicked(BLAndroidUpnpService service, DialogInterface dialog, int which) {
        DlnaUtils.stopDevice(service, service.getActiveDevice(), () -> showSuccessToast(), () -> showFailureToast());
    }

    /**
     * Posting through statusText runs refreshState on the UI thread two seconds later; calls are
     * not merged, so each one posts its own refresh.
     */
    private void scheduleStatusRefresh() {
        statusText.postDelayed(() -> refreshState(), 2000L);
    }

    /**
     * When checkStoragePermission reports the permission granted, the kept item is saved on a new
     * thread at once; otherwise only the request time is recorded, which
     * onRequestPermissionsResult compares for a denial that comes back within 1500 ms.
     */
    private void requestStoragePermission(int requestCode) {
        if (cn.valvonex.common.Utils.checkStoragePermission(this, requestCode, "cn.valvonex.mplayer", true)) {
            new Thread(() -> openMediaThread()).start();
            return;
        }
        lastLaunchTime = SystemClock.elapsedRealtime();
    }

    /**
     * Button handler of the chapter dialog. Any button other than negative or neutral just forgets
     * the dialog. Negative asks the renderer proxy to clear its media and toasts the result
     * through handleToastMessage. Neutral adds the playing item to the collection, labelled with
     * its playback index, when its chapter has start times, and toasts the outcome through the
     * throttle.
     */
    private void onChapterDialogButton(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_NEGATIVE && which != DialogInterface.BUTTON_NEUTRAL) {
            chapterDialog[0] = null;
            return;
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getRendererService().getDmrProxy().setMedia(null,
                    new Handler(getMainLooper(), message -> handleToastMessage(message)));
            return;
        }
        Utils_Chapter.Chapter chapter = this.currentChapter;
        if (chapter != null && chapter.startTimes != null) {
            showToastThrottled(Utils.addToCollection(this,
                    Utils.getDisplayTitle(this, Utils.getCurrentMediaItem(player), true, true,
                            "album index" + Utils.getPlaybackIndex(player, null)),
                    null, "+", true, false) ? "\ud83c\udf1f +1" : getString(R.string.toast_send_failure), true);
        }
    }

    /**
     * Select button of the debug dialog: sends the device to deviceHandler as message 1, so the
     * choice goes through handleDeviceMessage, where picking the active device again deselects it.
     */
    private void onDeviceSelected(Device device, DialogInterface dialog, int which) {
        getDeviceHandler().obtainMessage(1, device).sendToTarget();
    }

    /**
     * Empties the info line; showTips may still fill it with the renderer hint while the hint
     * window is open.
     */
    private void clearTips() {
        showTips("");
    }

    /**
     * Opens the built-in storage list with silentOnCancel true; openFileChooserDefault is the same
     * call with false.
     */
    private void openFileChooser() {
        openFileChooserWith(true);
    }

    /**
     * Cancelling clears the only reference to the chapter dialog, so item transitions stop
     * updating its buttons.
     */
    private void onChapterDialogCancel(DialogInterface dialog) {
        chapterDialog[0] = null;
    }

    /**
     * Runs later on the UI thread and reads toastMessage at that moment, so it shows whatever text
     * was last stored by the throttle.
     */
    private void showPendingToast(boolean useShortDuration) {
        Toast.makeText(getApplicationContext(), toastMessage[0],
                useShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /**
     * Feeds title, artist and album of an item to updateMediaInfo; the c field of the metadata is
     * used as the title when set, metadata.title otherwise. A null item or metadata leaves the
     * info line as it is.
     */
    private void showMediaItemInfo(MediaItem item) {
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            if (metadata != null) {
                CharSequence title = metadata.c;
                if (title == null) {
                    title = metadata.title;
                }
                updateMediaInfo(title, metadata.artist, metadata.albumTitle);
            }
        }
    }

    /**
     * With media permission granted, rebuilds the storage adapters and shows the storage list;
     * otherwise only the launch time is recorded for the quick-denial check, and a later grant for
     * code 500 comes back here through onRequestPermissionsResult. Exceptions are logged.
     */
    private void openFileChooserWith(boolean silentOnCancel) {
        try {
            if (cn.valvonex.common.Utils.checkMediaPermission(this, 500)) {
                refreshStorage();
                StorageUtilUX.showStorageList(this, silentOnCancel, storageHandler);
                return;
            }
            lastLaunchTime = SystemClock.elapsedRealtime();
        } catch (Exception ex) {
            cn.valvonex.common.Utils.logException(this, ex, TAG, "chooseStorageVideo()");
        }
    }

    /**
     * Chapter row tap: seeks within the item the dialog shows (chapterIndex), which need not be
     * the playing item. Taps past the end of the start-time array are ignored.
     */
    private void onChapterSelected(DialogInterface dialog, int which) {
        Utils_Chapter.Chapter chapter = this.currentChapter;
        if (chapter != null) {
            long[] times = chapter.startTimes;
            if (times != null && which < times.length) {
                // The stored start time is divided by 1,000,000 before seeking, so 90,000,000
                // becomes 90.
                long position = times[which] / 1000000L;
                Utils.seekToItem(player, chapterIndex, position, null);
            }
        }
    }

    /**
     * Runs about 999 ms after scheduleToastFlush. It clears the pending flag first so a new
     * message can schedule the next flush, then shows the waiting text only when it differs from
     * the last shown one: "A" shown and "A" waiting shows nothing, while "B" waiting is shown and
     * becomes the last message.
     */
    private synchronized void flushPendingToast(boolean useShortDuration) {
        toastPending[0] = false;
        if (!Objects.equals(toastMessage[0], pendingToast[0])) {
            toastTime[0] = SystemClock.elapsedRealtime();
            toastMessage[0] = pendingToast[0];
            pendingToast[0] = null;
            Toast.makeText(getApplicationContext(), toastMessage[0],
                    useShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renderer-sent metadata fills the info line the same way a media item does; null is ignored.
     */
    private void showUriMetadata(URIMetadata metadata) {
        if (metadata != null) {
            updateMediaInfo(metadata.title, metadata.artist, metadata.album);
        }
    }

    /**
     * Opens the built-in storage list with silentOnCancel false; it is the route used when no
     * picker activity fits.
     */
    private void openFileChooserDefault() {
        openFileChooserWith(false);
    }

    /**
     * Callback of folderHandler. what 2 reopens the folder kept in pendingStorage when one exists;
     * what 0, or 2 without a kept folder, clicks the play button so the stored route starts
     * afresh. what 1 carries a bookmark position, opened as a folder labelled with its name and a
     * marker. Returns false in every case.
     */
    private boolean handleStorageMessage(Message message) {
        int what = message.what;
        if (what == 0 || what == 2) {
            String label = (String) pendingStorage[0];
            FolderAdapter adapter = (FolderAdapter) pendingStorage[1];
            if (adapter != null && what != 0) {
                StorageUtilUX.showFolderAdapter(this, label, adapter, -1, storageHandler, pendingStorage);
            } else {
                playButton.callOnClick();
            }
        }
        if (message.what == 1) {
            Object obj = message.obj;
            if (obj instanceof Integer) {
                int pos = (Integer) obj;
                String path = folderCollection.getFirstPath(pos);
                String label = folderCollection.getFolderName(pos);
                // A bookmark without a first path is skipped; provider errors lead to the same
                // tree-access request as in openStorageBrowser.
                if (path != null) {
                    try {
                        // Web bookmarks look up their saved settings by URL; the factory also
                        // receives the root adapter and the current MediaStore adapters, which are
                        // null when collectMediaAdapters found nothing of that kind.
                        WebFolderSettings settings = WebFolderSettings.getByUrl(path);
                        FolderAdapter adapter = FolderAdapter.FolderAdapterFactory.create(this, path, label,
                                StorageUtilUX.getRootAdapter(this), null, settings, audioAdapter, videoAdapter);
                        StorageUtilUX.showFolderAdapter(this, label + "  \ud83c\udf1f", adapter, -1, storageHandler,
                                pendingStorage);
                    } catch (FolderAdapter.IllegalDocumentProviderException e) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            Uri uri = Uri.parse(e.getMessage());
                            showNoAccessDialog(uri, getString(R.string.label_disk, uri.getAuthority()));
                        }
                    } catch (FolderAdapter.IllegalDocumentNotExistException e) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            Uri uri = Uri.parse(e.getMessage());
                            showNoAccessDialog(uri, getString(R.string.function_file, uri.getAuthority()));
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts the flush 999 ms later on the calling thread's Looper, which is the UI thread because
     * showToastThrottled schedules this through runOnUiThread.
     */
    private void scheduleToastFlush(boolean useShortDuration) {
        new Handler().postDelayed(() -> flushPendingToast(useShortDuration), 999L);
    }

    /**
     * Builds one info line from up to three parts, skipping empty ones. Each occurrence of the
     * artist inside the album text is removed first, and an album left empty is dropped. With
     * title "Song", artist "Band" and album "Band Live", the parts are Song, Band and Live: one
     * part is shown alone, two are joined by the separator, three show the title with the other
     * two joined in parentheses.
     */
    private void updateMediaInfo(CharSequence title, CharSequence artist, CharSequence album) {
        List parts = new ArrayList();
        if (!TextUtils.isEmpty(title)) {
            parts.add(title);
        }
        if (!TextUtils.isEmpty(artist)) {
            parts.add(artist);
        }
        if (!TextUtils.isEmpty(album)) {
            String albumText = album.toString();
            String trimmed = (!TextUtils.isEmpty(artist) ? albumText.replace(artist, "") : albumText).trim();
            if (!TextUtils.isEmpty(trimmed)) {
                parts.add(trimmed);
            }
        }
        String text;
        if (parts.isEmpty()) {
            text = "";
        } else if (parts.size() == 1) {
            text = parts.get(0).toString();
        } else if (parts.size() == 2) {
            text = parts.get(0) + " \u00b7 " + parts.get(1);
        } else {
            text = parts.get(0) + " (" + parts.get(1) + " \u00b7 " + parts.get(2) + ")";
        }
        showTips(text);
    }

    /**
     * Hides the artwork and empties both slots so a tap has nothing to restore, refreshes the
     * status line and shows the scroll view again.
     */
    private void clearArtwork() {
        artworkView.setVisibility(View.GONE);
        artworkNextView.setImageDrawable(null);
        artworkView.setImageDrawable(null);
        updatePlayButtonLabel();
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
    }

    /**
     * Callback of tipsHandler, given to the resume dialog. Message 1 opens the playlist dialog
     * when a renderer is active and then folds the collections panel; other messages are left to
     * the Handler.
     */
    private boolean handleTipsMessage(Message message) {
        if (message.what == 1) {
            showTipsIfConnected(false);
            autoHideControls();
            return true;
        }
        return false;
    }

    /**
     * Posted one second after the collections panel folds; if the panel was revealed again
     * meanwhile, controlsShown is true and the buttons stay.
     */
    private void hideControls() {
        if (controlsShown) {
            return;
        }
        collectionButton.setVisibility(View.INVISIBLE);
        folderButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the info text into dlna_title and hides the view when the final text is empty; a
     * missing view makes the call a no-op.
     */
    private void showTips(String text) {
        TextView view = (TextView) findViewById(R.id.dlna_title);
        if (view == null) {
            return;
        }
        // The renderer hint is appended only during the first seconds after it was first shown
        if (tipsTime == -1L || SystemClock.elapsedRealtime() - tipsTime < 7777L) {
            String hint = getString(R.string.label_resume, DlnaUtils.getDeviceName(getRendererService()));
            // tipsTime is reset on every append, so calls less than 7777 ms apart keep adding the
            // hint; hideDlnaStatus puts it back to -1, which opens the window again.
            tipsTime = SystemClock.elapsedRealtime();
            if (TextUtils.isEmpty(text)) {
                text = hint;
            } else {
                text = text + "\n" + hint;
            }
        }
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Asks to keep access to a picked Uri across restarts; 3 requests read and write together. A
     * failure is only logged and the Uri is used anyway.
     */
    private void persistUriPermission(Uri uri) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                getContentResolver().takePersistableUriPermission(uri, 3);
            }
        } catch (Exception e) {
            cn.valvonex.common.Utils.logException(this, e, TAG, "contentResolverTakePersistableUriPermission()");
        }
    }

    /**
     * Bookmark button of the current-item dialog: adds the playing item to the collection, titled
     * by its title or subtitle or "id" plus the index, and toasts the outcome.
     */
    private void onAddBookmark(int index, DialogInterface dialog, int which) {
        showToastThrottled(Utils.addToCollection(this,
                Utils.getTitleOrSubtitle(Utils.getCurrentMediaItem(player), "id" + index), null, "+", true, false)
                ? "\ud83c\udf1f +1" : getString(R.string.toast_send_failure), true);
    }

    /**
     * Same check and effect as hideControls; posted by autoHideControls.
     */
    private void hideControlsDelayed() {
        if (controlsShown) {
            return;
        }
        collectionButton.setVisibility(View.INVISIBLE);
        folderButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows renderer-sent DIDL metadata. For the transport URI (current false), unparseable text
     * clears the info line; for the current track (current true), it is ignored and the last text
     * stays. Parsed metadata replaces the info only when the current chapter has no titles, since
     * titled chapters are shown by onChapterIndexChanged.
     */
    private void showTransportMetadata(boolean current, String value) {
        URIMetadata metadata = URIMetadata.parse(value);
        if (!current || metadata != null) {
            if (!current && metadata == null) {
                clearTips();
                return;
            }
            Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
            if (chapter == null || chapter.titles == null) {
                updateMediaInfo(metadata.title, metadata.artist, metadata.album);
            }
        }
    }

    /**
     * MediaStore adapter over external audio, needing READ_MEDIA_AUDIO; the prefix becomes its
     * name and count its first item count.
     */
    private MediaStoreAdapter createAudioAdapter(String prefix, int count, boolean mode) {
        return createMediaStoreAdapter(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStoreUtils.getAudioRootUri(),
                "android.permission.READ_MEDIA_AUDIO", prefix, count, mode);
    }

    /**
     * Seek button of the current-item dialog: moves to position 0 of that item.
     */
    private void onSeekToStart(int index, DialogInterface dialog, int which) {
        Utils.seekToItem(player, index, 0L, null);
    }

    /**
     * Last step of starting DLNA: registers the connected player with DlnaUtils and runs the
     * caller's follow-up, such as opening the device list.
     */
    private void onDlnaReady(Runnable callback) {
        DlnaUtils.setPlayer(player);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Refreshes statusText rather than the button: connected means a renderer service exists and
     * either a renderer is active or the device list is open (dlnaPending).
     */
    private void updatePlayButtonLabel() {
        boolean connected = getRendererService() != null
                && (dlnaPending || getRendererService().getActiveDevice() != null);
        statusText.setText(buildStatusText(connected, tipsVisible));
    }

    /**
     * Creates each Handler once on the thread running onCreate; later calls keep the existing
     * ones.
     */
    private void initHandlers() {
        if (storageHandler == null) {
            storageHandler = new Handler(message -> handleStorageAction(message));
        }
        if (pickResultHandler == null) {
            pickResultHandler = new Handler(message -> handlePickResult(message));
        }
    }

    /**
     * Result of the renderer request made by onAddSelected: what 1 toasts success, anything else
     * failure, and the message is consumed.
     */
    private boolean handleAddResult(Message message) {
        showToastResource(message.what == 1 ? R.string.toast_send_success : R.string.toast_send_failure);
        return true;
    }

    /**
     * Runs once the DMR service has started: retitles, shows the scroll view, refreshes the device
     * list, then connects the controller. The caller's callback runs through onDlnaReady only if
     * the controller actually connected.
     */
    private void onServiceConnected(Runnable callback) {
        refreshTitle();
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        if (deviceAdapter != null) {
            deviceAdapter.update(getRendererService(), true);
        }
        connectController(() -> onDlnaReady(callback));
    }

    /**
     * Messaging state 2, 1 and anything else select the three labels of the status_gui button; a
     * view of another type is left alone.
     */
    private void updateModeLabel(int modeState) {
        View label = findViewById(R.id.status_gui);
        if (label instanceof Button) {
            ((Button) label).setText(modeState == 2 ? R.string.found_action_need
                    : modeState == 1 ? R.string.httpRunning : R.string.httpStopped);
        }
    }

    /**
     * Builds a multi-select OPEN_DOCUMENT intent for any type. Below API 21 the value 65 combines
     * the read and persistable grant flags; API 21+ adds the prefix grant. On API 26+ the picker
     * starts at the last picked location when one is stored.
     */
    private Intent buildOpenDocumentIntent() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        int sdkInt = Build.VERSION.SDK_INT;
        intent.addFlags(sdkInt >= 21
                ? Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                : 65);
        intent.addCategory("android.intent.category.OPENABLE");
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        intent.setType("*/*");
        String lastPath = cn.valvonex.common.Utils.getStringPref(this, "prefer_last_video_path");
        if (sdkInt >= 26) {
            if (lastPath != null) {
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(lastPath));
                return intent;
            }
            intent.putExtra("android.provider.extra.INITIAL_URI", Environment.DIRECTORY_DOWNLOADS);
        }
        return intent;
    }

    /**
     * Positive button of the current-item dialog: sends a setMedia request with a null item to the
     * renderer proxy and toasts the result.
     */
    private void onAddSelected(DialogInterface dialog, int which) {
        getRendererService().getDmrProxy().setMedia(null,
                new Handler(getMainLooper(), message -> handleAddResult(message)));
    }

    /**
     * Stop button of the stop confirmation: TRUE makes releasePlayer stop playback before
     * releasing.
     */
    private void onStopConfirmed(DialogInterface dialog, int which) {
        stopDlna(Boolean.TRUE);
    }

    /**
     * isPaused also treats a missing player and the idle or ended states as paused.
     */
    private void updatePlayIcon() {
        setPlayIcon(isPaused());
    }

    /**
     * Shared builder for both MediaStore adapters: mode true becomes 1, false 0, and every adapter
     * gets the same badge provider.
     */
    private MediaStoreAdapter createMediaStoreAdapter(Uri contentUri, Uri rootUri, String permission, String prefix,
            int count, boolean mode) {
        MediaStoreAdapter adapter = new MediaStoreAdapter(this, mode ? 1 : 0, contentUri, rootUri, permission, prefix,
                count);
        adapter.setBadgeProvider(getBadgeProvider());
        return adapter;
    }

    /**
     * Posted from onChapterItemClick: moves to the start of the tapped item and, when
     * playWhenReady is false and command 1 is available, calls h() on the player.
     */
    private void seekToChapter(int index) {
        if (player != null) {
            Utils.seekToItem(player, index, 0L, null);
            if (!player.getPlayWhenReady() && player.isCommandAvailable(1)) {
                player.h();
            }
        }
    }

    /**
     * Disconnect button of the stop confirmation: FALSE releases the player without stopping it.
     */
    private void onStopDeclined(DialogInterface dialog, int which) {
        stopDlna(Boolean.FALSE);
    }

    /**
     * Paused or idle shows the play image, otherwise the pause image, on the paused_time view.
     */
    private void setPlayIcon(boolean isPaused) {
        int resId = isPaused ? R.drawable.button_play : R.drawable.button_pause;
        ((ImageView) findViewById(R.id.paused_time)).setImageDrawable(Util.e0(this, getResources(), resId));
    }

    private MediaStoreAdapter createVideoAdapter(String prefix, int count, boolean mode) {
        return createMediaStoreAdapter(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStoreUtils.getVideoRootUri(),
                "android.permission.READ_MEDIA_VIDEO", prefix, count, mode);
    }

    /**
     * Item tap in the playlist dialog. An item with chapters opens its chapter list, with the
     * current flag passed for whether it is the playing item. The playing item, when command 17 is
     * available, offers bookmark, seek-to-start and send-to-renderer buttons. Any other tap seeks
     * to that item through a post on DlnaUtils.mainHandler.
     */
    private void onChapterItemClick(DialogInterface dialog, int index) {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getChapterForItem(this, index);
        if (chapter != null) {
            boolean current = index == Utils.getPlaybackIndex(player, null);
            chapterDialog[0] = Utils_Chapter.showChapterListDialog(this, buildChapterAdapter(chapter, index), chapter.title,
                    getChapterCancelListener(), getChapterSelectListener(), getChapterClickListener(), current, current,
                    false, true, true);
            return;
        }
        if (player != null) {
            if (player.isCommandAvailable(17) && player.getCurrentMediaItemIndex() == index) {
                new AlertDialog.Builder(this).setMessage(R.string.button_chapter)
                        .setNeutralButton("+", (d, w) -> onAddBookmark(index, d, w))
                        .setNegativeButton(R.string.btn_seek, (d, w) -> onSeekToStart(index, d, w))
                        .setPositiveButton(R.string.btn_include, (d, w) -> onAddSelected(d, w)).show();
                return;
            }
            player.isCommandAvailable(3);
            // Even with zero delay the seek runs after this click handler returns.
            DlnaUtils.mainHandler.postDelayed(() -> seekToChapter(index), 0L);
        }
    }

    /**
     * Rebuilds StorageUtilUX's adapter list: the MediaStore audio and video adapters first, then
     * one adapter per saved SMB or WebDAV folder.
     */
    private void refreshStorage() {
        List adapterList = collectMediaAdapters();
        adapterList.addAll(buildWebFolderAdapters());
        StorageUtilUX.setAdapters(adapterList);
    }

    /**
     * Shows embedded artwork. Missing metadata or missing artwork clears the artwork, while an
     * empty byte array keeps whatever is shown; bytes that do not decode give a drawable without
     * size, which setArtworkDrawable refuses.
     */
    private void onArtworkMetadata(MediaMetadata metadata) {
        if (metadata != null) {
            byte[] art = metadata.artworkData;
            if (art != null) {
                if (art.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                    setArtworkDrawable(new BitmapDrawable(getResources(), bitmap));
                }
                return;
            }
        }
        clearArtwork();
    }

    /**
     * Result of sending an item to the renderer from the track menu: what 1 toasts success,
     * anything else failure.
     */
    private boolean handleSeekResult(Message message) {
        showToastResource(message.what == 1 ? R.string.toast_send_success : R.string.toast_send_failure);
        return true;
    }

    /**
     * With force, only records the time and returns. Without it, the bar takes duration and
     * elapsed time from the renderer state, but only once 1500 ms have passed since the last
     * forced call.
     */
    private void updateTimeBar(boolean force) {
        TimeBar bar = (TimeBar) findViewById(R.id.timebar);
        if (force || SystemClock.elapsedRealtime() - lastSeekTime >= 1500L) {
            if (force) {
                lastSeekTime = SystemClock.elapsedRealtime();
                return;
            }
            BLAndroidUpnpService service = getRendererService();
            if (service != null && service.getState() != null) {
                RendererState state = service.getState();
                bar.setDuration(state.getTrackDuration());
                bar.setPosition(state.getTrackElapsed());
            }
        }
    }

    private ViewGroup getControlsView() {
        return (ViewGroup) findViewById(R.id.collections_container);
    }

    /**
     * Track long-press action, ignored without a player. Neutral sends the item to the renderer
     * proxy, toasting failure at once when the request is refused; negative removes the item;
     * positive moves it one place down with moveMediaItem(index, index + 1).
     */
    private void onTrackAction(int index, DialogInterface dialog, int which) {
        if (player != null) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                if (!getRendererService().getDmrProxy().setMedia(player.getMediaItemAt(index),
                        new Handler(getMainLooper(), message -> handleSeekResult(message)))) {
                    showToastResource(R.string.toast_send_failure);
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                removePlaylistItem(index);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                player.moveMediaItem(index, index + 1);
            }
        }
    }

    /**
     * Observer for RendererState.messenger. A service object refreshes the device list and a bare
     * value goes to handleRendererValue. A Pair is routed by its key: Position updates the time
     * labels and bar unless scrubbing, and the three chapter keys refresh the chapter views and
     * then pass the Pair's value on like unknown keys do. A List value is handled item by item
     * with one shared timestamp.
     */
    private void handleRendererEvent(Object event) {
        if (event instanceof BLAndroidUpnpService) {
            if (deviceAdapter != null) {
                deviceAdapter.update(getRendererService(), false);
            }
            return;
        }
        if (!(event instanceof Pair)) {
            handleRendererValue(0L, event);
            return;
        }
        Pair pair = (Pair) event;
        // Returns here only when the device list exists; without it, the protocol info falls
        // through to the value handling below.
        if ("RenderProtocolInfos".equals(pair.first)) {
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
                return;
            }
        } else {
            if ("Position".equals(pair.first)) {
                PositionInfo info = (PositionInfo) pair.second;
                if (!scrubbing) {
                    ((TextView) findViewById(R.id.time_played)).setText(DlnaUtils.formatPosition(info));
                    ((TextView) findViewById(2131361974)).setText(DlnaUtils.formatDuration(info));
                    updateTimeBar(false);
                }
                return;
            }
            if ("ChapterChanged".equals(pair.first)) {
                onChapterChanged();
            } else if ("ChapterDuration".equals(pair.first)) {
                onChapterDurationChanged();
            } else if ("ChapterIndex".equals(pair.first)) {
                onChapterIndexChanged();
            }
        }
        Object second = pair.second;
        if (!(second instanceof List)) {
            handleRendererValue(0L, second);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (Object value : (List) second) {
            handleRendererValue(now, value);
        }
    }

    /**
     * Created once and reused, so StorageUtilUX's default and every MediaStoreAdapter share one
     * provider.
     */
    private FolderAdapter.IBadgeProvider getBadgeProvider() {
        if (badgeProvider == null) {
            badgeProvider = (context, uri) -> buildBadgeEntries(context, uri);
        }
        return badgeProvider;
    }

    /**
     * One listener serves all three buttons of the track menu; onTrackAction tells them apart by
     * which.
     */
    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        DialogInterface.OnClickListener listener = (dialog, which) -> onTrackAction(position, dialog, which);
        Utils.newDialogBuilder(this).setMessage(R.string.button_close).setNegativeButton(R.string.dlna_play, listener)
                .setNeutralButton(R.string.audio_play_text, listener).setPositiveButton(R.string.track_replace, listener)
                .create().show();
        return true;
    }

    /**
     * Applies one renderer value by its type. A String starting with a fixed three-char prefix
     * relabels the mute button with another prefix and the rest of the text. A TransportState sets
     * the play icon; transport or track metadata and MediaInfo go to showTransportMetadata, with
     * only the transport URI marked not current; a URIMetadata goes to showUriMetadata. Other
     * types change nothing.
     */
    private void handleRendererValue(long time, Object value) {
        if (value instanceof String) {
            String text = (String) value;
            if (!TextUtils.isEmpty(text) && text.startsWith("\ud83d\udd08 ")) {
                ((TextView) findViewById(R.id.button_mute)).setText("\ud83d\udd07 " + text.substring(3));
            }
        } else if (value instanceof TransportState) {
            setPlayIcon(DlnaUtils.isStopped((TransportState) value));
        } else if (value instanceof AVTransportVariable.AVTransportURIMetaData) {
            showTransportMetadata(false, ((AVTransportVariable.AVTransportURIMetaData) value).getValue());
        } else if (value instanceof AVTransportVariable.CurrentTrackMetaData) {
            showTransportMetadata(true, ((AVTransportVariable.CurrentTrackMetaData) value).getValue());
        } else if (value instanceof MediaInfo) {
            showTransportMetadata(true, ((MediaInfo) value).getCurrentURIMetaData());
        } else if (value instanceof URIMetadata) {
            showUriMetadata((URIMetadata) value);
        }
    }

    /**
     * Built once, so every chapter dialog gets the same listener instance.
     */
    private DialogInterface.OnClickListener getChapterClickListener() {
        if (chapterClickListener == null) {
            chapterClickListener = (dialog, which) -> onChapterDialogButton(dialog, which);
        }
        return chapterClickListener;
    }

    /**
     * Positive button of the playlist dialog: opens the playlist options.
     */
    private void onOpenPlayerSettings(DialogInterface dialog, int which) {
        Utils.showPlaylistOptionsDialog(this);
    }

    /**
     * Persists access to each picked Uri, remembers the first as the next start location of the
     * picker, then posts the whole list with no folder, so no related files are looked up. Missing
     * or empty clip data does nothing.
     */
    private void handleClipData(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() != 0) {
            List uris = new ArrayList(clipData.getItemCount());
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                persistUriPermission(uri);
                if (i == 0) {
                    cn.valvonex.common.Utils.putStringPref(this, "prefer_last_video_path", uri.toString());
                }
                uris.add(uri);
            }
            postEvent(new Pair(uris, null));
        }
    }

    private DialogInterface.OnCancelListener getChapterCancelListener() {
        if (chapterCancelListener == null) {
            chapterCancelListener = dialog -> onChapterDialogCancel(dialog);
        }
        return chapterCancelListener;
    }

    /**
     * Long press in the playlist dialog: asks the renderer proxy to refresh with the arguments
     * true and 4 and toasts whether it accepted.
     */
    private boolean onDlnaLongClick(View view) {
        if (getRendererService().getDmrProxy().refreshIfDue(true, 4)) {
            showToastResource(R.string.toast_send_success);
        } else {
            showToastResource(R.string.toast_send_failure);
        }
        return true;
    }

    /**
     * Opens a Uri in the player with position -1.
     */
    private void playUri(Uri uri) {
        Utils.openUriAtPosition(this, uri, -1);
    }

    private DialogInterface.OnClickListener getChapterSelectListener() {
        if (chapterSelectListener == null) {
            chapterSelectListener = (dialog, which) -> onChapterSelected(dialog, which);
        }
        return chapterSelectListener;
    }

    /**
     * Exit prompt buttons. The checkbox choice is stored first, whichever button was pressed.
     * Positive sends the task to the background; negative releases DLNA without stopping playback
     * and finishes; neutral stops playback, then finishes.
     */
    private void onExitConfirm(boolean[] hideExitPrompt, DialogInterface dialog, int which) {
        if (hideExitPrompt[0]) {
            Utils.setExitPromptDisabled(this);
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            moveTaskToBack(false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            stopDlna(Boolean.FALSE);
            finish();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            stopDlna(Boolean.TRUE);
            finish();
        }
    }

    /**
     * Parses typed text as a Uri; the text is not validated here.
     */
    private void playUriString(String uriString) {
        playUri(Uri.parse(uriString));
    }

    /**
     * Points the shared chapter adapter at a new chapter and item, creating the adapter once. Rows
     * are built on demand from currentChapter, so one instance serves every dialog.
     */
    private ListAdapter buildChapterAdapter(Utils_Chapter.Chapter chapter, int index) {
        this.currentChapter = chapter;
        this.chapterIndex = index;
        if (chapterListAdapter == null) {
            chapterListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
                @Override
                public String getItem(int position) {
                    Utils_Chapter.Chapter current = currentChapter;
                    boolean hasDuration = false;
                    String[] titles;
                    if (current == null || (titles = current.titles) == null) {
                        titles = new String[0];
                    }
                    long[] times = current.startTimes;
                    // Row label: the chapter title, else the raw start value, else empty.
                    String name = position < titles.length ? titles[position]
                            : position < times.length ? "" + times[position] : "";
                    // The playing chapter of the playing item gets a marker; every other row gets
                    // its 1-based number formatted against the row count, so row 0 of 12 is
                    // formatted from 1 and 12.
                    String marker = chapterIndex == player.getCurrentMediaItemIndex()
                            && Utils_Chapter.getCurrentChapterIndex(MainActivity.this) == position ? "\ud83c\udfb7"
                            : cn.valvonex.common.Utils.formatIndex(position + 1, getCount());
                    // With a chapter duration other than media3's TIME_UNSET the row shows
                    // getChapterStartText's text and ")", otherwise getChapterDurationText's text
                    // and "-)".
                    if (current.durationMs != -9223372036854775807L) {
                        hasDuration = true;
                    }
                    String time = hasDuration ? Utils_Chapter.getChapterStartText(current, position)
                            : Utils_Chapter.getChapterDurationText(current, position);
                    return marker + " " + name + " (" + time + (hasDuration ? ")" : "-)");
                }

                // Rows follow the start times; no chapter or no times gives an empty list.
                @Override
                public int getCount() {
                    if (currentChapter != null && currentChapter.startTimes != null) {
                        return currentChapter.startTimes.length;
                    }
                    return 0;
                }
            };
        }
        return chapterListAdapter;
    }

    /**
     * Builds the exit prompt. Tapping the text view also toggles the checkbox, and the checkbox
     * state goes into a one-element array that onExitConfirm reads when a button is pressed.
     */
    private void onExitPrompt(DialogInterface dialog, int which) {
        boolean[] hideExitPrompt = {false};
        View view = View.inflate(this, R.layout.custom_bottom_sheet1, null);
        CheckBox box = (CheckBox) view.findViewById(R.id.host_edit);
        view.findViewById(R.id.text).setOnClickListener(v -> box.setChecked(!box.isChecked()));
        box.setOnCheckedChangeListener((button, isChecked) -> hideExitPrompt[0] = isChecked);
        DialogInterface.OnClickListener listener = (d, w) -> onExitConfirm(hideExitPrompt, d, w);
        new AlertDialog.Builder(this).setTitle(R.string.button_settings).setMessage(R.string.memo_exit_hint)
                .setView(view).setNeutralButton(R.string.stop_text, listener)
                .setNegativeButton(R.string.dlna_disconnect, listener).setPositiveButton(R.string.btn_sync, listener)
                .show();
    }

    /**
     * Plays UPnP items chosen in the device dialog: each item's first resource URL, creator and
     * title are collected in order and passed as parallel arrays to launchPlayback. A null or
     * empty list does nothing.
     */
    private void playItems(List items) {
        if (items != null && !items.isEmpty()) {
            List uris = new ArrayList();
            List creators = new ArrayList();
            List titles = new ArrayList();
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                DIDLObject item = (Item) iterator.next();
                uris.add(Uri.parse(item.getFirstResource().getValue()));
                creators.add(item.getCreator());
                titles.add(item.getTitle());
            }
            launchPlayback((Uri[]) uris.toArray(new Uri[0]), null, null, (String[]) creators.toArray(new String[0]),
                    (String[]) titles.toArray(new String[0]), null);
        }
    }

    /**
     * Play-button tint per stored route: "0" blue, "2" green, anything else, including "1" and
     * null, grey.
     */
    private int getStorageTint(String preference) {
        if ("0".equals(preference)) {
            return R.color.md_blue_500;
        }
        if ("2".equals(preference)) {
            return R.color.md_green_500;
        }
        return R.color.md_grey_600;
    }

    /**
     * Callback of deviceHandler. Message 1 with a Device toggles it: the active device is
     * deselected and the renderer controls hidden; any other device is selected,
     * HttpMessageService.startFromPreference is called and the controls shown. Every message,
     * handled or not, schedules a status refresh and is consumed.
     */
    private boolean handleDeviceMessage(Message message) {
        if (message.what == 1) {
            Object obj = message.obj;
            if (obj instanceof Device) {
                Device device = (Device) obj;
                BLAndroidUpnpService service = getRendererService();
                if (service != null) {
                    if (device.equals(service.getActiveDevice())) {
                        DlnaUtils.selectRenderer(this, service, null);
                        hideDlnaStatus();
                    } else {
                        DlnaUtils.selectRenderer(this, service, device);
                        HttpMessageService.startFromPreference(this);
                        showDlnaStatus();
                    }
                    if (deviceAdapter != null) {
                        deviceAdapter.notifyDataSetInvalidated();
                    }
                }
            }
        }
        scheduleStatusRefresh();
        return true;
    }

    /**
     * Plays picked Uris, splitting off .jpg files as cover art; the caller's array is sorted in
     * place. Example: a.jpg, a.mp3, b.jpg, b.mp3 give images a.jpg, b.jpg and media a.mp3, b.mp3,
     * paired by position. With one .jpg and two other files the counts differ and all three are
     * played as media, the image included.
     */
    private void playUris(Uri[] uris) {
        if (uris != null && uris.length != 0) {
            // Sorted first, so that the media and their covers come in one order, paired by position.
            Arrays.sort(uris);
            List images = new ArrayList();
            List media = new ArrayList();
            for (Uri uri : uris) {
                String name = uri.getLastPathSegment();
                // Only the last path segment is checked, case-insensitively, and only the ".jpg"
                // ending counts as an image.
                if (name != null && name.toLowerCase().endsWith(".jpg")) {
                    images.add(uri);
                } else {
                    media.add(uri);
                }
            }
            Uri[] artUris;
            Uri[] mediaUris;
            // One cover image per media file: pass the images as artwork
            if (!images.isEmpty() && images.size() == media.size()) {
                artUris = (Uri[]) images.toArray(new Uri[0]);
                mediaUris = (Uri[]) media.toArray(new Uri[0]);
            } else {
                mediaUris = uris;
                artUris = null;
            }
            launchPlayback(mediaUris, artUris, null, null, null, null);
        }
    }

    /**
     * Returns the controller only when the connection finished normally; an unfinished, cancelled
     * or failed future gives null.
     */
    private MediaController getSessionController() {
        try {
            if (controllerFuture.isDone() && !controllerFuture.isCancelled()) {
                return (MediaController) controllerFuture.get();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs when the controller future completes. The result replaces player even when null, and
     * the track adapter and timeline count are reset for it. The caller's follow-up runs before
     * the listener is attached; then the play icon is refreshed and, with command 18, player.J0()
     * is passed to onArtworkMetadata.
     */
    private void onControllerReady(Runnable callback) {
        MediaController controller = getSessionController();
        player = controller;
        trackAdapter = null;
        chapterCount = 0;
        DlnaUtils.setPlayer(controller);
        if (player != null && callback != null) {
            callback.run();
        }
        if (player != null) {
            player.N(getPlayerListener());
            updatePlayIcon();
            if (player.isCommandAvailable(18)) {
                onArtworkMetadata(player.J0());
            }
        }
    }

    /**
     * Plays a list on the renderer or locally; a null or empty list does nothing. With the UPnP
     * service connected, missing titles are filled from display names and the built media items
     * are enqueued on the UI thread. Otherwise Player2Activity gets the Uris, the title when not
     * empty, names only when there is one per Uri, and artwork as strings.
     */
    private void launchPlayback(Uri[] uris, Uri[] artworkUris, long[] durations, String[] artists, String[] titles,
            String title) {
        if (uris != null && uris.length != 0) {
            if (DmrApplication.getInstance().isUpnpServiceConnected()) {
                if (titles == null || titles.length == 0) {
                    titles = new String[uris.length];
                    for (int i = 0; i < uris.length; i++) {
                        titles[i] = cn.valvonex.common.Utils.getDisplayName(this, uris[i], true);
                    }
                }
                List items = DlnaUtils.buildMediaItems(uris, artworkUris, durations, artists, titles, title, null, null);
                runOnUiThread(() -> playRendererList(items));
                return;
            }
            Intent intent = new Intent(this, Player2Activity.class);
            intent.putExtra("video_list", uris);
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            if (titles != null && titles.length == uris.length) {
                intent.putExtra("video_list.name", titles);
            }
            if (artworkUris != null && artworkUris.length > 0) {
                intent.putExtra("art_url_list", cn.valvonex.common.Utils.uriArrayToStrings(artworkUris));
            }
            Utils.openPlayer(this, intent);
        }
    }

    /**
     * Built once on first use; later service changes reach it through update().
     */
    private DlnaDeviceListAdapter getDeviceAdapter() {
        if (deviceAdapter == null) {
            deviceAdapter = new DlnaDeviceListAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                    getRendererService(), getDeviceHandler());
        }
        return deviceAdapter;
    }

    /**
     * OK on the URL dialog. Text starting with "{" that is collection JSON opens that collection;
     * JSON that fails to parse is logged and then treated as a URL. The text is stored as the
     * history URL, null when empty, and played unless empty.
     */
    private void onUrlEntered(EditText input, DialogInterface dialog, int which) {
        String value = input.getText().toString();
        if (value.trim().startsWith("{")) {
            try {
                if (BLCollection.isCollectionJson(new JSONObject(value))) {
                    cn.valvonex.common.Utils.openCollectionJson(this, value);
                    return;
                }
            } catch (JSONException ex) {
                cn.valvonex.common.Utils.logException(this, ex, TAG, "inputUrl()");
            }
        }
        DlnaUtils.setDmrHistoryUrl(this, value.isEmpty() ? null : value);
        if (!value.isEmpty()) {
            playUriString(value);
        }
    }

    /**
     * On the main thread the payload is handled on a new thread, on any other thread in place, so
     * handleStorageSelection never runs on the main thread from here.
     */
    private void postEvent(Object payload) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> handleEvent(payload)).start();
            return;
        }
        handleStorageSelection(payload);
    }

    /**
     * Created once, so the same instance is added to and later removed from
     * RendererState.messenger.
     */
    private Observer getRendererObserver() {
        if (rendererObserver == null) {
            rendererObserver = event -> handleRendererEvent(event);
        }
        return rendererObserver;
    }

    /**
     * Posted 300 ms after h() by onClickDlnaPlayPause to restore the saved position; player must
     * still be set when it runs.
     */
    private void seekPlayer(long position) {
        player.seekTo(position);
    }

    /**
     * Expects a Pair of a Uri list and a folder. For a DocumentFile or File folder, related files
     * found there are appended before playback; a DocumentFile also starts the
     * "PlayMediaStorageToastTimer" timer, which shares the toastTimer array. Any other payload is
     * ignored.
     */
    private void handleStorageSelection(Object payload) {
        if (payload instanceof Pair) {
            Pair pair = (Pair) payload;
            Object first = pair.first;
            if (first instanceof List) {
                List list = (List) first;
                int[] toastTimer = {1};
                Object second = pair.second;
                StorageFile file;
                if (second instanceof DocumentFile) {
                    file = new StorageFile((DocumentFile) second);
                    cn.valvonex.common.Utils.startToastTimer(this, "PlayMediaStorageToastTimer", toastTimer);
                } else if (second instanceof File) {
                    file = new StorageFile((File) second);
                } else {
                    file = null;
                }
                if (file != null) {
                    list.addAll(Utils.findRelatedFiles(this, list, file));
                }
                // Set to 0 once the lookup has returned, whether or not a timer was started.
                toastTimer[0] = 0;
                playUris((Uri[]) list.toArray(new Uri[0]));
            }
        }
    }

    /**
     * Created lazily on the main looper, so folder messages are handled on the UI thread whichever
     * thread sends them.
     */
    private Handler getFolderHandler() {
        if (folderHandler == null) {
            folderHandler = new Handler(Looper.getMainLooper(), message -> handleStorageMessage(message));
        }
        return folderHandler;
    }

    /**
     * Route chooser button for "0": opens the built-in storage list and stores the route.
     */
    private void onUseFileChooser(DialogInterface dialog, int which) {
        openFileChooserDefault();
        setStoragePreference("0");
    }

    /**
     * Created lazily on the main looper; handed to the resume dialog.
     */
    private Handler getTipsHandler() {
        if (tipsHandler == null) {
            tipsHandler = new Handler(Looper.getMainLooper(), message -> handleTipsMessage(message));
        }
        return tipsHandler;
    }

    /**
     * Route chooser button for "2": needs API 19, and older versions only toast failure and store
     * nothing.
     */
    private void onUseDocumentProvider(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= 19) {
            openDocumentPicker();
            setStoragePreference("2");
            return;
        }
        showToastResource(R.string.toast_send_failure);
    }

    /**
     * Bookmark add or remove from the storage browser. Message 3 adds the adapter's root as a
     * bookmark only when none exists for that Uri, so repeats do not duplicate it; message 4
     * removes the bookmark found for it. Adapters without a root Uri are skipped.
     */
    private void handleFolderCacheMessage(Message message) {
        Object obj = message.obj;
        if (obj instanceof FolderAdapter) {
            FolderAdapter adapter = (FolderAdapter) obj;
            Uri root = adapter.getUri();
            if (root != null) {
                String rootKey = root.toString();
                int index = folderCollection.findIndex(rootKey);
                if (message.what == 3) {
                    if (index < 0) {
                        String label = adapter.getDisplayName(null, false);
                        JSONObject json = Utils.buildPlaylistJson("", new String[]{label}, new String[]{rootKey});
                        folderCollection.insertItem(json, label, rootKey, System.currentTimeMillis());
                    }
                } else {
                    folderCollection.removeItem("_", index);
                }
            }
        }
    }

    /**
     * Title for playback notifications: defaultTitle, the item count in brackets, then the first
     * item's album title, c field or title, with "..." when there are more items. Three items with
     * album "Live" give "DLNA [3] Live..."; no items gives "DLNA".
     */
    private String getUrlTitle() {
        String title = defaultTitle;
        int tracks = Utils.getMediaItemCount(player);
        if (tracks > 0) {
            title = title + " [" + tracks + "]";
            MediaItem item = player.getMediaItemAt(0);
            if (item != null) {
                MediaMetadata metadata = item.mediaMetadata;
                if (metadata != null) {
                    CharSequence name = metadata.albumTitle;
                    if (name == null) {
                        name = metadata.c;
                        if (name == null) {
                            name = metadata.title;
                            if (name == null) {
                                name = "";
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(name)) {
                        title = title + " " + name + (tracks > 1 ? "..." : "");
                    }
                }
            }
        }
        return title;
    }

    /**
     * Route chooser button for "1": media picker first, with the storage list as last fallback.
     */
    private void onUseFileChooserOnly(DialogInterface dialog, int which) {
        chooseStorageSecondary();
        setStoragePreference("1");
    }

    /**
     * Hands a launch or new intent to Utils with request code 211 and pickResultHandler; any
     * exception becomes a failure toast.
     */
    private void handleIntent(Intent intent) {
        try {
            Utils.handleIncomingIntent(this, Utils.newDialogBuilder(this), intent, 211, pickResultHandler);
        } catch (Exception ex) {
            cn.valvonex.common.Utils.showShortToastRes(this, R.string.toast_send_failure);
        }
    }

    /**
     * Creates an adapter per media kind only when MediaStore reports items of it, audio first and
     * then video; the fields keep the adapters for badges and bookmark opening.
     */
    private List collectMediaAdapters() {
        List adapterList = new ArrayList();
        int audioCount = MediaStoreUtils.countAudio(this);
        if (audioCount > 0) {
            audioAdapter = createAudioAdapter("\ud83c\udfb6  ", audioCount, true);
            adapterList.add(audioAdapter);
        }
        int videoCount = MediaStoreUtils.countVideo(this);
        if (videoCount > 0) {
            videoAdapter = createVideoAdapter("\ud83c\udfac  ", videoCount, true);
            adapterList.add(videoAdapter);
        }
        return adapterList;
    }

    /**
     * Channel button of the TV home dialog: creates the channel when none exists, otherwise clears
     * them.
     */
    private void onTvChannelClick(boolean create, DialogInterface dialog, int which) {
        if (create) {
            ChannelUtils.createTbcChannel(this, 2131689472, Constants.CODE_LARGE_NEXT);
            return;
        }
        ChannelUtils.clearTbcChannels(this);
    }

    /**
     * Adds one TV channel for a collection, with a deep link built from its id. The request code
     * is the one onActivityResult answers with addNextChannel, and refreshCollectionChannel is
     * called for a created channel at once.
     */
    private void addChannel(String channelName, long collectionId, int requestCode) {
        Uri channelUri = ChannelUtils.createChannel(this, channelName, "" + collectionId,
                Uri.parse("bltv://valvonex/collections/" + collectionId), 2131689472, requestCode);
        if (channelUri != null) {
            ChannelUtils.refreshCollectionChannel(this, collection, collectionId, channelUri);
        }
    }

    /**
     * Badge entries from the video adapter first, then the audio adapter.
     */
    private List buildBadgeList(Uri uri) {
        ArrayList output = new ArrayList();
        collectMatching(videoAdapter, uri, output);
        collectMatching(audioAdapter, uri, output);
        return output;
    }

    /**
     * HTTP button of the TV home dialog: starts or stops the messaging service.
     */
    private void onHttpToggle(boolean enable, DialogInterface dialog, int which) {
        if (enable) {
            HttpMessageService.startMessagingService(this);
            return;
        }
        HttpMessageService.stopMessagingService(this);
    }

    /**
     * Accepts the lists only when both exist and have equal length, so names and ids stay paired,
     * then adds the first channel.
     */
    private void setChannels(List channelIds, List channelNames) {
        if (channelIds != null && channelNames != null && channelIds.size() == channelNames.size()) {
            this.channelIds = channelIds;
            this.channelNames = channelNames;
            addNextChannel();
        }
    }

    /**
     * Adds one badge entry for the adapter items whose path starts with the Uri's path, listing
     * the items on first use. Duplicates collapse in the set, and no entry is added when nothing
     * matches. Because it is a plain prefix test, a path /storage/Music matches both
     * /storage/Music/a.mp3 and /storage/Music2/b.mp3.
     */
    private void collectMatching(MediaStoreAdapter adapter, Uri uri, List badgeList) {
        if (uri != null && adapter != null) {
            if (adapter.items == null) {
                adapter.generateChildren();
            }
            Set matching = new HashSet();
            String path = uri.getPath();
            List items = adapter.items;
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    String entry = ((MediaStoreUtils.MediaItem) items.get(i)).path;
                    if (path != null && entry.startsWith(path)) {
                        matching.add(entry);
                    }
                }
            }
            if (!matching.isEmpty()) {
                badgeList.add(MapEntries.newEntry(adapter.getDisplayName(null, false),
                        (String[]) matching.toArray(new String[0])));
            }
        }
    }

    /**
     * Positive button of the TV home dialog: opens the channel picker.
     */
    private void onChannelPickerClicked(DialogInterface dialog, int which) {
        showChannelPicker();
    }

    /**
     * Takes the next name and id from the heads of the two queues and adds that channel; an empty
     * or unset queue ends the chain.
     */
    private void addNextChannel() {
        if (channelIds != null && !channelIds.isEmpty()) {
            addChannel((String) channelNames.remove(0), (Long) channelIds.remove(0), Constants.CODE_LARGE_NEXT);
        }
    }

    /**
     * No player, STATE_IDLE (1) and STATE_ENDED (4) all count as idle.
     */
    private boolean isPlayerIdle() {
        if (player == null) {
            return true;
        }
        int state = player.getPlaybackState();
        return state == 4 || state == 1;
    }

    /**
     * Enable button of the subtitle test dialog: sets pref_disable_ass to false.
     */
    private void onEnableAss(DialogInterface dialog, int which) {
        cn.valvonex.common.Utils.putBooleanPref(this, "pref_disable_ass", false);
    }

    /**
     * Detaches the player from DlnaUtils first, stops it only for TRUE, removes the listener so no
     * more callbacks arrive, then releases and clears it; null acts like FALSE.
     */
    private void releasePlayer(Boolean stop) {
        if (player != null) {
            DlnaUtils.setPlayer(null);
            if (stop != null && stop) {
                player.stop();
            }
            if (playerListener != null) {
                player.K(playerListener);
                playerListener = null;
            }
            player.release();
            player = null;
        }
    }

    /**
     * Paused means no player, an idle or ended player, or one not set to play when ready.
     */
    private boolean isPaused() {
        if (player == null) {
            return true;
        }
        return shouldFollowPlaybackMode(player.getPlayWhenReady());
    }

    /**
     * Cycles pref_ass_offset: below 55 goes to 55, 55 to 94 to 95, 95 to 124 to 125, and 125 or
     * more to 25, so from the default 55 the steps are 95, 125, 25, 55. Both the stored pref and
     * the session value change before the dialog is shown again.
     */
    private void onCycleAssOffset(DialogInterface dialog, int which) {
        int next = 55;
        int current = SessionConfig.getInt("pref_ass_offset", 55);
        if (current >= 55) {
            next = 95;
            if (current >= 95) {
                next = 125;
                if (current >= 125) {
                    next = 25;
                }
            }
        }
        cn.valvonex.common.Utils.putIntPref(this, "pref_ass_offset", next);
        SessionConfig.setInt("pref_ass_offset", next);
        showAssDialog();
    }

    /**
     * A drawable with a positive size goes into artworkView while it holds an image; otherwise it
     * waits in artworkNextView until onClickArtwork moves it across. Returns false for null or
     * sizeless drawables.
     */
    private boolean setArtworkDrawable(Drawable art) {
        if (art != null) {
            int width = art.getIntrinsicWidth();
            int height = art.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                if (artworkView.getDrawable() != null) {
                    artworkView.setImageDrawable(art);
                    artworkView.invalidate();
                } else {
                    artworkNextView.setImageDrawable(art);
                    artworkNextView.invalidate();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the play icon while idle or ended even if playWhenReady is true.
     */
    private boolean shouldFollowPlaybackMode(boolean playWhenReady) {
        return isPlayerIdle() || !playWhenReady;
    }

    private void onDisableAss(DialogInterface dialog, int which) {
        cn.valvonex.common.Utils.putBooleanPref(this, "pref_disable_ass", true);
    }

    /**
     * Built once and attached by onControllerReady; releasePlayer removes it and drops it, so the
     * next controller gets a new one.
     */
    private Player.Listener getPlayerListener() {
        if (playerListener == null) {
            playerListener = new Player.Listener() {
                // Refreshes the play icon on every call.
                @Override
                public void H(int state) {
                    updatePlayIcon();
                }

                // Runs the interface default first, then shows the artwork of the new metadata.
                @Override
                public void N(MediaMetadata metadata) {
                    Player.Listener.super.N(metadata);
                    onArtworkMetadata(metadata);
                }

                // Refreshes info and playlist, then toasts the growth of timeline.B() since the
                // last change, e.g. from 3 to 5 shows +2; a drop shows nothing.
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    adapterSwitch(2, Utils.getCurrentMediaItem(player));
                    int count = timeline.B();
                    int added = count - chapterCount;
                    if (added > 0) {
                        showToast("\ud83d\udcdd +" + added);
                    }
                    chapterCount = count;
                }

                // Refreshes info and playlist; in an open chapter dialog, enables its negative and
                // neutral buttons only while the dialog's item is the playing one.
                @Override
                public void onMediaItemTransition(MediaItem item, int reason) {
                    boolean enabled = true;
                    adapterSwitch(1, item);
                    if (chapterDialog[0] != null) {
                        if (chapterIndex != player.getCurrentMediaItemIndex()) {
                            enabled = false;
                        }
                        chapterDialog[0].getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled);
                        chapterDialog[0].getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
                    }
                }

                // Sets the play icon from the boolean argument through shouldFollowPlaybackMode.
                @Override
                public void r0(boolean playWhenReady, int reason) {
                    setPlayIcon(shouldFollowPlaybackMode(playWhenReady));
                }
            };
        }
        return playerListener;
    }

    /**
     * Opens a bundled sample asset in Player2Activity.
     */
    @UnstableApi
    private void onInstallFontSample(DialogInterface dialog, int which) {
        Utils.startPlayerActivity(this,
                new Intent(this, Player2Activity.class).setData(Uri.parse("asset:///60fps-ass-font.mkv")));
    }

    /**
     * Stores the storage route and recolours the play button on API 23+.
     */
    private void setStoragePreference(String preference) {
        if (Build.VERSION.SDK_INT >= 23) {
            playButton.setBackgroundTintList(getColorStateList(getStorageTint(preference)));
        }
        cn.valvonex.common.Utils.putStringPref(this, "pref_storage_preferred", preference);
    }

    /**
     * Returns the playlist adapter only while a player with command 17 exists; otherwise null, and
     * callers skip their refresh.
     */
    private ArrayAdapter getTrackAdapter() {
        if (player != null && player.isCommandAvailable(17)) {
            if (trackAdapter == null) {
                trackAdapter = Utils.createPlaylistAdapter(this, android.R.layout.simple_list_item_1);
            }
            return trackAdapter;
        }
        return null;
    }

    /**
     * Opens the URL held in the chapter_button string.
     */
    private void onHelpClicked(View view) {
        Utils.openUrl(this, getString(R.string.chapter_button));
    }

    /**
     * Single-choice list of candidate players, labelled with app label and package, the app's own
     * package marked by a prefix. The stored package is preselected by a case-insensitive match;
     * when nothing matches, row 0 is shown checked but nothing is chosen, so OK without a tap
     * stores nothing.
     */
    private void showCustomPlayerPicker(String selectedPackage, List candidates) {
        ResolveInfo[] selectedInfo = {null};
        int count = candidates.size();
        CharSequence[] labels = new CharSequence[count];
        PackageManager pm = getPackageManager();
        String appPackage = getPackageName();
        int selectedIndex = 0;
        for (int i = 0; i < count; i++) {
            ResolveInfo info = (ResolveInfo) candidates.get(i);
            String packageName = info.activityInfo.packageName;
            labels[i] = (appPackage.equals(packageName) ? "\ud83c\udfe0  " : "") + info.loadLabel(pm) + ": "
                    + packageName;
            if (info.activityInfo.packageName.equalsIgnoreCase(selectedPackage)) {
                selectedInfo[0] = info;
                selectedIndex = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_button);
        builder.setSingleChoiceItems(labels, selectedIndex,
                (d, which) -> selectedInfo[0] = (ResolveInfo) candidates.get(which));
        builder.setPositiveButton(android.R.string.ok, (d, which) -> onProjectorPicked(selectedInfo, d, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Returns a new listener on each call; each routes taps to onChapterItemClick.
     */
    private DialogInterface.OnClickListener createChapterItemClickListener() {
        return (dialog, which) -> onChapterItemClick(dialog, which);
    }

    private void onCollectionsClicked(View view) {
        showCollectionPicker();
    }

    /**
     * Resets trackSelection to -1 before opening the resume dialog, which gets whether the player
     * holds items and tipsHandler for its messages.
     */
    private void showCollectionPicker() {
        trackSelection[0] = -1;
        boolean hasItems = Utils.getMediaItemCount(player) > 0;
        Utils.showResumeDialog(this, collection, selectedTracks, trackSelection, hasItems, false, getTipsHandler());
    }

    private AdapterView.OnItemLongClickListener createItemLongClickListener() {
        return (parent, view, position, id) -> onItemLongClick(parent, view, position, id);
    }

    private void onFolderClicked(View view) {
        showFolderPicker();
    }

    /**
     * Multi-choice list of collections, labelled by combining their names with the result of
     * removeChannelsExcept for their ids; taps fill the checked array, which onChannelAction
     * reads.
     */
    private void showChannelPicker() {
        Pair pair = collection.getNamesAndIds();
        String[] labels = cn.valvonex.common.Utils.combineLabels((String[]) pair.first,
                ChannelUtils.removeChannelsExcept(this, (long[]) pair.second, true));
        boolean[] checked = new boolean[labels.length];
        cn.valvonex.common.Utils.createMultiChoiceDialog(Utils.newDialogBuilder(this), getString(R.string.track_playing),
                labels, checked, getString(2131886531), getString(2131886537), getString(2131886617), false,
                (dialog, which, isChecked) -> checked[which] = isChecked,
                (dialog, which) -> onChannelAction(pair, checked, dialog, which), null);
    }

    private void onTipsFocus(View view, boolean hasFocus) {
        autoHideControls();
    }

    /**
     * Opens the renderer list. dlnaPending is set first, so the status line reads connected while
     * the dialog is up. Row taps go to the adapter, after which the neutral label and the title
     * are refreshed from it; button clicks go through onDevicePicked. The list allows several
     * choices except in stop mode.
     */
    private void showDlnaDevices() {
        dlnaPending = true;
        tipsVisible = false;
        updatePlayButtonLabel();
        BLAndroidUpnpService service = getRendererService();
        DlnaDeviceListAdapter adapter = getDeviceAdapter();
        adapter.update(service, false);
        AlertDialog dialog = Utils.newDialogBuilder(this).setTitle(adapter.getTitle())
                .setSingleChoiceItems(adapter, -1, (d, which) -> {
                    adapter.onItemClicked(d, which);
                    AlertDialog alert = (AlertDialog) d;
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)
                            .setText(adapter.isStopMode() ? R.string.stop_text : R.string.deselect_all_text);
                    alert.setTitle(adapter.getTitle());
                }).setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(adapter.isStopMode() ? R.string.stop_text : R.string.deselect_all_text, null)
                .create();
        cn.valvonex.common.Utils.overrideButtonClicks(dialog,
                (d, which) -> onDevicePicked(adapter, dialog, service, d, which), true, true, true);
        dialog.show();
        dialog.getListView()
                .setChoiceMode(!adapter.isStopMode() ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
    }

    private DialogInterface.OnClickListener createExitListener() {
        return (dialog, which) -> onExitPrompt(dialog, which);
    }

    /**
     * Any scroll of the main view folds the collections panel.
     */
    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        autoHideControls();
    }

    /**
     * Bookmark picker; its choices come back to handleStorageMessage through folderHandler.
     */
    private void showFolderPicker() {
        Utils.showTrackPicker(this, folderCollection, "_", false, true, true, new int[]{-1}, folderIndex,
                getFolderHandler(), null);
    }

    /**
     * Created lazily with a callback on the current thread's Looper.
     */
    private Handler getDeviceHandler() {
        if (deviceHandler == null) {
            deviceHandler = new Handler(message -> handleDeviceMessage(message));
        }
        return deviceHandler;
    }

    /**
     * A long press opens the route chooser and consumes the event.
     */
    private boolean onPlayLongClick(View view) {
        onClickPlayButtonSettings(view);
        return true;
    }

    /**
     * Acts only when the wanted state differs from the window's FLAG_FULLSCREEN, so repeated calls
     * change nothing. Entering sets the immersive sticky system-UI flags and the fullscreen flag;
     * leaving restores the light status bar and clears the flag.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen != ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)) {
            getWindow().getDecorView().setSystemUiVisibility(fullscreen
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            if (fullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                return;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Stored route "0", "1" or "2", or null when none was chosen.
     */
    private String getStoragePreference() {
        return cn.valvonex.common.Utils.getStringPref(this, "pref_storage_preferred");
    }

    /**
     * Observer for BLUpnpService notifications; each one only schedules a status refresh.
     */
    private void onRendererUpdate(Observable observable, Object value) {
        scheduleStatusRefresh();
    }

    /**
     * With an active renderer, opens the playlist dialog, connecting a controller first when there
     * is none, and returns true; otherwise returns false. stopOnExit is stored before the check,
     * so it reflects the latest call either way.
     */
    private boolean showTipsIfConnected(boolean stopOnExit) {
        this.stopOnExit = stopOnExit;
        if (getRendererService() != null && getRendererService().getActiveDevice() != null) {
            if (player == null) {
                connectController(() -> showRemoteControl());
            } else {
                Utils.showPlaylistDialog(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Connected gives the connected label; otherwise tipsVisible picks the disconnect or connect
     * wording. The DMR service's started or stopped text follows in both cases.
     */
    private String buildStatusText(boolean connected, boolean tipsVisible) {
        String state = getString(
                DmrApplication.getInstance().isDmrEnabled() ? R.string.ntfDlnaStarted : R.string.ntfDlnaStopped);
        if (!connected) {
            return getString(tipsVisible ? R.string.dlna_disconnect_text : R.string.dlna_connect_text) + state;
        }
        return getString(R.string.dlna_connected_label) + state;
    }

    private boolean onDebugInfoLongClick(View view) {
        showDebugInfo();
        return true;
    }

    /**
     * Renderer details for the active device: proxy flags, protocol infos, the last subscription
     * and command log, both transport URIs and, with a player, its play-when-ready and state.
     * Nothing shows without an active device with known protocol infos.
     */
    private void showDebugInfo() {
        BLAndroidUpnpService service = getRendererService();
        if (service != null) {
            Device device = service.getActiveDevice();
            Map protocols = service.getProtocolInfos();
            if (device != null && protocols != null) {
                ProtocolInfos protocolInfos = (ProtocolInfos) protocols.get(device);
                if (protocolInfos != null) {
                    String title = device.getDetails().getFriendlyName();
                    String debugText = "\n#SetNextAVTransportURI: "
                            + (service.getDmrProxy().directPlayable ? "Yes" : "No")
                            + "\n(Required for seamless playback)";
                    debugText = debugText + "\n\n#Subscription: "
                            + (service.getDmrProxy().subscribed ? "Yes" : "No")
                            + "\n(Unsubscribe it if works improperly)";
                    debugText = debugText + "\n\n#ProtocolInfos:\n" + ModelUtil.commaToNewline(protocolInfos.toString());
                    debugText = debugText + "\n#Latest subscription:\n"
                            + service.getDmrProxy().lastChange;
                    debugText = debugText + "\n\n#Latest commands:\n"
                            + String.join("\n", DlnaUtils.actionLog.toArray(new String[0]));
                    debugText = debugText + "\n\n#AVTransportURI: " + service.getDmrProxy().currentUri;
                    debugText = debugText + "\n#NextAVTransportURI: "
                            + service.getDmrProxy().nextUri;
                    if (player != null) {
                        debugText = debugText + "\n\n#Play when ready: " + (player.getPlayWhenReady() ? "Yes" : "No")
                                + "\n#Playback state: " + player.getPlaybackState();
                    }
                    // The second setPositiveButton replaces the OK button, so the dialog offers
                    // stop, select and clear-data buttons.
                    Utils.newDialogBuilder(this).setTitle(title).setMessage(debugText)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(R.string.stop_text,
                                    (dialog, which) -> onDisconnectClicked(service, dialog, which))
                            .setPositiveButton(R.string.dlna_select,
                                    (dialog, which) -> onDeviceSelected(device, dialog, which))
                            .setNeutralButton(R.string.info_clear_data,
                                    (dialog, which) -> service.getDmrProxy().toggleSubscription())
                            .create().show();
                }
            }
        }
    }

    /**
     * Chapters changed: adapterSwitch with reason 6 only refreshes the playlist adapter, then the
     * chapter list is refreshed.
     */
    private void onChapterChanged() {
        adapterSwitch(6, null);
        if (chapterListAdapter != null) {
            chapterListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The renderer service held by DmrApplication; it can be null, and most callers check for
     * that.
     */
    private BLAndroidUpnpService getRendererService() {
        return DmrApplication.getInstance().getUpnpService();
    }

    /**
     * A long press lowers the renderer volume by 5 and consumes the event.
     */
    private boolean onVolumeDownLongClick(View view) {
        DlnaUtils.changeVolume(getRendererService(), -5);
        return true;
    }

    private void showToastResource(int messageRes) {
        showToast(getString(messageRes));
    }

    private void onChapterDurationChanged() {
        if (chapterListAdapter != null) {
            chapterListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One adapter per saved web folder whose scheme is smb or webdav; other schemes are skipped.
     */
    private List buildWebFolderAdapters() {
        List adapterList = new ArrayList();
        for (WebFolderSettings settings : (List<WebFolderSettings>) WebFolderUtils.loadWebFolders(this)) {
            if ("smb".equals(settings.scheme)) {
                adapterList.add(SmbFolderAdapter.createFromSettings(settings, this));
                continue;
            }
            if ("webdav".equals(settings.scheme)) {
                adapterList.add(WebDavFolderAdapter.createFromSettings(settings, this));
            }
        }
        return adapterList;
    }

    private boolean onVolumeUpLongClick(View view) {
        DlnaUtils.changeVolume(getRendererService(), 5);
        return true;
    }

    /**
     * Long-duration toast through the throttle.
     */
    private void showToast(String message) {
        showToastThrottled(message, false);
    }

    /**
     * Chapter index changed: refreshes the list and, when the current chapter has titles, puts the
     * playing chapter's title, its performer or the chapter-wide one, and the chapter's own title
     * in the info line.
     */
    private void onChapterIndexChanged() {
        if (chapterListAdapter != null) {
            chapterListAdapter.notifyDataSetChanged();
        }
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
        if (chapter != null) {
            String[] titles = chapter.titles;
            if (titles != null && titles.length > 0) {
                int index = Utils_Chapter.getChapterIndexForItem(chapter.startTimes, player);
                updateMediaInfo(chapter.getTitleOrDefault(index, ""), chapter.getPerformerOrDefault(index, chapter.performer),
                        chapter.title);
            }
        }
    }

    /**
     * Saves the kept item to the configured save folder; run on a worker thread once permission
     * 211 is granted.
     */
    private void openMediaSource() {
        Utils.saveMediaToFolder(this, mediaUri, mediaTitle, cn.valvonex.common.Utils.getSaveFolder(this), false, null);
    }

    // Shows a message at once, or coalesces it with the next one when toasts come faster than once a second
    private synchronized void showToastThrottled(String message, boolean useShortDuration) {
        if (!toastPending[0]) {
            long now = SystemClock.elapsedRealtime();
            if (now - toastTime[0] > 999L) {
                toastTime[0] = SystemClock.elapsedRealtime();
                toastMessage[0] = message;
                pendingToast[0] = null;
                runOnUiThread(() -> showPendingToast(useShortDuration));
                return;
            }
        }
        // The newest message always replaces the waiting one: "A" shown at 0 ms, "B" at 300 ms
        // schedules a flush for about 1300 ms, "C" at 500 ms replaces "B", so only "C" appears,
        // once.
        pendingToast[0] = message;
        if (toastPending[0]) {
            return;
        }
        toastPending[0] = true;
        runOnUiThread(() -> scheduleToastFlush(useShortDuration));
    }

    /**
     * Same tint rule as setStoragePreference, applied in onCreate from the stored route.
     */
    private void updateChapterAdapterTint() {
        if (Build.VERSION.SDK_INT >= 23) {
            playButton.setBackgroundTintList(getColorStateList(getStorageTint(getStoragePreference())));
        }
    }

    /**
     * Adds the built items to the renderer player through DlnaUtils; runs on the UI thread from
     * launchPlayback.
     */
    private void playRendererList(List items) {
        DlnaUtils.enqueue(player, items);
    }

    /**
     * Shows the container and its buttons, then toggles the reveal; when it reports folded, the
     * buttons are hidden one second later unless revealed again.
     */
    private void showCollections() {
        ViewGroup viewGroup = getControlsView();
        viewGroup.setVisibility(View.VISIBLE);
        collectionButton.setVisibility(View.VISIBLE);
        folderButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        if (!(controlsShown = cn.valvonex.mplayer.Animation.Utils.toggleReveal(viewGroup))) {
            viewGroup.postDelayed(() -> hideControls(), 1000L);
        }
    }

    /**
     * Requests tree access with no starting Uri and the default message; the result returns as
     * request 210.
     */
    private void openDocumentPicker() {
        showNoAccessDialog(null, null);
    }

    /**
     * Connects to the session of DlnaPlaybackService, giving the builder a Bundle with TAG and
     * this activity as listener; onControllerReady runs directly on the thread that completes the
     * future.
     */
    private void connectController(Runnable callback) {
        // cancel returns false when the previous future is already done or cancelled; then the
        // player it produced is released before the new connection, while a pending one is simply
        // cancelled.
        if (controllerFuture != null && !controllerFuture.cancel(true)) {
            releasePlayer(null);
        }
        Bundle extras = new Bundle();
        extras.putString("TAG", TAG);
        (controllerFuture = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, DlnaPlaybackService.class))).d(extras).e(this).b())
                .addListener(() -> onControllerReady(callback), MoreExecutors.directExecutor());
    }

    private void handleEvent(Object payload) {
        handleStorageSelection(payload);
    }

    /**
     * Folds the collections panel when it is visible and its first child sits right of x 0, then
     * hides the buttons one second later unless revealed again. Taps on artwork or tips,
     * scrolling, focus changes and tipsHandler call this.
     */
    private void autoHideControls() {
        ViewGroup viewGroup = getControlsView();
        if (viewGroup.getVisibility() == View.VISIBLE && viewGroup.getChildAt(0).getX() > 0.0F) {
            controlsShown = cn.valvonex.mplayer.Animation.Utils.toggleReveal(viewGroup);
            viewGroup.postDelayed(() -> hideControlsDelayed(), 1000L);
        }
    }

    /**
     * Requests document-tree access with request code 210; a null message uses a default string.
     */
    private void showNoAccessDialog(Uri uri, String message) {
        cn.valvonex.common.Utils.requestDocumentTree(this, uri, 210, message == null ? getString(2131886515) : message,
                null, false, true);
    }

    /**
     * URL dialog, prefilled with the history intent's data when that starts with "http", otherwise
     * with the stored history URL or a built-in sample stream, cursor at the end.
     */
    private void showHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_history);
        EditText input = new EditText(this);
        Intent fromHistory = cn.valvonex.common.Utils.getHistoryIntent(this, -1, true);
        String defaultUrl = DlnaUtils.getDmrHistoryUrl(this,
                "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8");
        input.setText(fromHistory != null && fromHistory.getDataString() != null
                && fromHistory.getDataString().startsWith("http") ? fromHistory.getDataString() : defaultUrl);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSelection(input.length());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onUrlEntered(input, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Stores the chosen player package; with nothing chosen nothing is stored.
     */
    private void onProjectorPicked(ResolveInfo[] selectedInfo, DialogInterface dialog, int which) {
        ResolveInfo info = selectedInfo[0];
        if (info != null) {
            setProjectorPackage(this, info.activityInfo.packageName);
        }
    }

    /**
     * Shows the renderer controls, connects a controller when none exists and clears the info
     * line, which then shows the renderer hint.
     */
    private void showDlnaStatus() {
        findViewById(R.id.dlna_device_container).setVisibility(View.VISIBLE);
        if (player == null) {
            connectController(null);
        }
        clearTips();
    }

    /**
     * True on API 19+ when some activity accepts the OPEN_DOCUMENT intent.
     */
    private boolean canOpenDocument() {
        return Build.VERSION.SDK_INT >= 19 && buildOpenDocumentIntent().resolveActivity(getPackageManager()) != null;
    }

    /**
     * Channel picker buttons, acting only while selectedTracks[0] is not -1. Neutral queues
     * collection dialogs for the checked ids and names; positive adds a TV channel for each
     * checked collection in order; negative deletes the channels of each checked collection by
     * position and toasts success.
     */
    private void onChannelAction(Pair pair, boolean[] checked, DialogInterface dialog, int which) {
        if (selectedTracks[0] != -1) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                Utils.showQueuedCollectionDialogs(this, collection, selectedTracks, trackSelection, true, false, null,
                        cn.valvonex.common.Utils.selectLongs((long[]) pair.second, checked),
                        cn.valvonex.common.Utils.selectStrings((String[]) pair.first, checked));
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setChannels(cn.valvonex.common.Utils.selectLongs((long[]) pair.second, checked),
                        cn.valvonex.common.Utils.selectStrings((String[]) pair.first, checked));
                return;
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        ChannelUtils.deleteChannelsForCollection(this, collection.getIdAt(i));
                    }
                }
                Toast.makeText(this, R.string.toast_send_success, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the DMR service; onServiceConnected follows, and the callback after the controller
     * has connected.
     */
    private void startDlna(Runnable callback) {
        DmrApplication.getInstance().startDmrService(false, () -> onServiceConnected(callback));
    }

    private void chooseStoragePrimary() {
        chooseStorageOrFallback(true);
    }

    /**
     * Same save as openMediaSource, started from requestStoragePermission when permission is
     * already granted.
     */
    private void openMediaThread() {
        Utils.saveMediaToFolder(this, mediaUri, mediaTitle, cn.valvonex.common.Utils.getSaveFolder(this), false, null);
    }

    /**
     * Device dialog buttons. Neutral in stop mode closes the dialog and stops DLNA, asking first
     * while playing; otherwise it toggles the mode and relabels itself. Positive plays the checked
     * items: queued on the renderer player when a renderer is active, otherwise through playItems.
     */
    private void onDevicePicked(DlnaDeviceListAdapter adapter, AlertDialog dialog, BLAndroidUpnpService service,
            DialogInterface d, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if (adapter.isStopMode()) {
                d.dismiss();
                stopDlna(null);
                return;
            }
            adapter.toggleMode();
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setText(adapter.isStopMode() ? R.string.stop_text : R.string.deselect_all_text);
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SparseBooleanArray selected = dialog.getListView().getCheckedItemPositions();
            if (service.getActiveDevice() != null) {
                DlnaUtils.enqueue(player, DlnaUtils.toMediaItems(adapter.getSelectedItems(selected)));
                return;
            }
            playItems(adapter.getSelectedItems(selected));
        }
    }

    /**
     * Hides the renderer controls and resets tipsTime, so the hint shows again next time.
     */
    private void hideDlnaStatus() {
        findViewById(R.id.dlna_device_container).setVisibility(View.GONE);
        tipsTime = -1L;
    }

    private void chooseStorageSecondary() {
        chooseStorageOrFallback(false);
    }

    /**
     * Callback of storageHandler. what 2 asks for tree access when the kept folder needs it;
     * otherwise it opens by route: a document tree for "2", OPEN_DOCUMENT for "1", else the
     * built-in list, also when the route's capability is missing. 1 posts the payload, 3 and 4 add
     * or remove bookmarks, 5, 6 and 7 open web folders, the bookmark picker or the collection
     * picker. Returns false in every case.
     */
    private boolean handleStorageAction(Message message) {
        int what = message.what;
        if (what == 2) {
            Object pending = pendingStorage[1];
            if (pending instanceof FolderAdapter) {
                Uri uri = ((FolderAdapter) pending).getUri();
                if (cn.valvonex.common.Utils.requiresTreeAccess(uri) && Build.VERSION.SDK_INT >= 19) {
                    showNoAccessDialog(uri, null);
                    return false;
                }
            }
            String preference = getStoragePreference();
            if (cn.valvonex.common.Utils.canOpenDocumentTree(this) && "2".equals(preference)) {
                openDocumentPicker();
            } else if (canOpenDocument() && "1".equals(preference)) {
                launchOpenDocument();
            } else {
                openFileChooserDefault();
            }
        } else if (what == 1) {
            postEvent(message.obj);
        } else if (what != 3 && what != 4) {
            if (what == 5) {
                WebFolderUIUtils.showSelectDialog(this, getWebFolderAdapter());
            } else if (what == 6) {
                showFolderPicker();
            } else if (what == 7) {
                showCollectionPicker();
            }
        } else {
            handleFolderCacheMessage(message);
        }
        return false;
    }

    /**
     * Follow-up after a fresh controller connection: opens the playlist dialog.
     */
    private void showRemoteControl() {
        Utils.showPlaylistDialog(this);
    }

    /**
     * With null and something playing, asks first and returns; the dialog calls back with TRUE or
     * FALSE. Otherwise it releases the player, announces StopService, deselects the renderer,
     * stops the DMR service, clears the device list, hides the controls, schedules a status
     * refresh and clears the artwork, in that order. dlnaPending and tipsVisible are cleared in
     * every case.
     */
    private void stopDlna(Boolean stop) {
        dlnaPending = false;
        tipsVisible = false;
        if (stop == null && Utils.isPlayingState(player)) {
            new AlertDialog.Builder(this).setMessage(R.string.stop_confirm_message)
                    .setNeutralButton(R.string.stop_text, (dialog, which) -> onStopConfirmed(dialog, which))
                    .setPositiveButton(R.string.dlna_disconnect, (dialog, which) -> onStopDeclined(dialog, which))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        releasePlayer(stop);
        RendererState.messenger.sendMessage("StopService", SystemClock.elapsedRealtime());
        BLAndroidUpnpService service = getRendererService();
        if (service != null) {
            DlnaUtils.selectRenderer(this, service, null);
        }
        DmrApplication.getInstance().stopDmrService(false, true);
        if (deviceAdapter != null) {
            deviceAdapter.clear();
        }
        hideDlnaStatus();
        scheduleStatusRefresh();
        clearArtwork();
    }

    /**
     * The current item's chapter start times, or null without chapters.
     */
    @Override
    public long[] getPositions() {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
        if (chapter != null) {
            return chapter.startTimes;
        }
        return null;
    }

    @Override
    public void onPlaylistOpened() {
    }

    @Override
    public AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return createItemLongClickListener();
    }

    /**
     * Fixed answers for the shared player code in renderer mode: start position 0 and no index
     * subset.
     */
    @Override
    public long getStartPosition() {
        return 0L;
    }

    @Override
    public int[] getIndices() {
        return null;
    }

    @Override
    public String getSourceName() {
        return "DLNA";
    }

    // The renderer plays whole items: no clip range, no editing, no shuffle of its own.
    @Override
    public boolean hasRange() {
        return false;
    }

    /**
     * Position 0 and duration -1 are fixed answers here.
     */
    @Override
    public long getPosition() {
        return 0L;
    }

    @Override
    public long getDuration2() {
        return -1L;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public void setShuffle(boolean on) {
    }

    // Chapter titles show in the info line (onChapterIndexChanged), not as a subtitle toast.
    @Override
    public boolean hasSubtitle() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * refresh maps onto the chapter-changed handling.
     */
    @Override
    public void refresh() {
        onChapterChanged();
    }

    /**
     * release3 maps onto the chapter-index handling.
     */
    @Override
    public void release3() {
        onChapterIndexChanged();
    }

    /**
     * Refreshes the playlist adapter when one exists.
     */
    @Override
    public void notifyChanged() {
        ArrayAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Idle means there is no current media item.
     */
    @Override
    public boolean isIdle() {
        return Utils.getCurrentMediaItem(player) == null;
    }

    // The renderer's queue is not a saved collection, so it has no name, channel or path.
    @Override
    public String getCollectionName() {
        return null;
    }

    @Override
    public int getChannelIndex() {
        return -1;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public long[] getTimeOffsets() {
        return null;
    }

    /**
     * Button texts for the playlist dialog; the negative listener is set only on the back-button
     * path.
     */
    @Override
    public String getPositiveText() {
        return getString(R.string.button_settings);
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public Utils_Chapter.ChapterInfo getChapterInfo() {
        return null;
    }

    @Override
    public void onPlaylistClosed() {
    }

    /**
     * Covers the screen with blackScreen in fullscreen and gives it focus; the back button and
     * onClickBlackScreenDismiss end it.
     */
    public void showBlackScreen() {
        setFullscreen(true);
        findViewById(R.id.blackScreen).setVisibility(View.VISIBLE);
        findViewById(R.id.blackScreen).requestFocus();
    }

    /**
     * Shows the current offset with two checks on pref_disable_ass using different defaults.
     * Stored true offers only the enable button; stored false offers offset cycling and disabling.
     * When the pref is absent both checks pass and the second setPositiveButton replaces the
     * first, so the dialog acts as if it were false.
     */
    @UnstableApi
    public void showAssDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.ass_button)
                .setMessage(getString(R.string.ass_disable_message,
                        Integer.valueOf(SessionConfig.getInt("pref_ass_offset", 0))));
        if (cn.valvonex.common.Utils.getPrefBoolean(this, "pref_disable_ass", true)) {
            builder.setPositiveButton(R.string.disable_text, (d, w) -> onEnableAss(d, w));
        }
        if (!cn.valvonex.common.Utils.getPrefBoolean(this, "pref_disable_ass", false)) {
            builder.setPositiveButton(R.string.tips_button, (d, w) -> onCycleAssOffset(d, w));
            builder.setNegativeButton(R.string.ass_more_button, (d, w) -> onDisableAss(d, w));
        }
        builder.setNeutralButton(R.string.installing_font, (d, w) -> onInstallFontSample(d, w)).show();
    }

    @Override
    public DialogInterface.OnClickListener getPositiveListener() {
        return (dialog, which) -> onOpenPlayerSettings(dialog, which);
    }

    /**
     * Only the back-button path gives the playlist dialog a negative button, which opens the exit
     * prompt.
     */
    @Override
    public DialogInterface.OnClickListener getNegativeListener() {
        if (stopOnExit) {
            return createExitListener();
        }
        return null;
    }

    @Override
    public DialogInterface.OnClickListener getItemClickListener() {
        return createChapterItemClickListener();
    }

    @Override
    public DialogInterface.OnCancelListener getCancelListener() {
        return null;
    }

    @Override
    public String getNegativeText() {
        return getString(R.string.menu_signout);
    }

    @Override
    public View.OnClickListener getClickListener() {
        return null;
    }

    /**
     * Removes an item only for an index inside the playlist and only when commands 20 and 17 are
     * available; otherwise nothing happens.
     */
    protected void removePlaylistItem(int index) {
        if (index >= 0) {
            if (player != null && player.isCommandAvailable(20) && player.isCommandAvailable(17) && index < player.getMediaItemCount()) {
                player.z(index);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String[] getTitles() {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
        if (chapter != null) {
            return chapter.titles;
        }
        return null;
    }

    @Override
    public int[] getCollectionSelection() {
        return selectedTracks;
    }

    @Override
    public boolean isLocalPlayback() {
        return false;
    }

    @Override
    public boolean isAudioOnly() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public long getCollectionId() {
        return -1L;
    }

    /**
     * Volume keys go to the active renderer: one step per ACTION_DOWN, and both down and up are
     * consumed so the device's own volume stays unchanged. Without an active renderer the keys
     * take the normal path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            BLAndroidUpnpService service = getRendererService();
            if (service != null && service.getActiveDevice() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    DlnaUtils.stepVolume(service, event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean isPictureInPicture() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View.OnLongClickListener getLongClickListener() {
        return view -> onDlnaLongClick(view);
    }

    @Override
    public boolean isRemotePlayback() {
        return true;
    }

    @Override
    public boolean isDlnaMode() {
        return true;
    }

    /**
     * Seeks only when command 5 is available; otherwise the request is ignored.
     */
    @Override
    public void seekTo(Player target, long position) {
        if (target != null && target.isCommandAvailable(5)) {
            target.seekTo(position);
        }
    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
    }

    /**
     * Stores the custom player package; getProjectorPackage falls back to the app's own package
     * when none is stored.
     */
    public void setProjectorPackage(Context context, String packageName) {
        cn.valvonex.common.Utils.putStringPref(context, "pref_projecting_package_name", packageName);
    }

    @Override
    public void onPlaybackFinished() {
    }

    @Override
    public ArrayAdapter getAdapter() {
        return getTrackAdapter();
    }

    /**
     * Title of the playlist dialog, chosen by stopOnExit.
     */
    @Override
    public String getPlaylistTitle() {
        return getString(stopOnExit ? R.string.button_settings : R.string.download_text);
    }

    public String getProjectorPackage(Context context) {
        return cn.valvonex.common.Utils.getStringPrefOrDefault(context, "pref_projecting_package_name", getPackageName());
    }

    @Override
    public int[] getCollectionIndex() {
        return trackSelection;
    }

    @Override
    public BLCollection getCollection() {
        return collection;
    }

    /**
     * Request 100, the document picker: a single Uri is persisted, remembered and played, multiple
     * picks go to handleClipData. A non-OK result within 500 ms of the launch opens the built-in
     * list instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    persistUriPermission(data);
                    cn.valvonex.common.Utils.putStringPref(this, "prefer_last_video_path", data.toString());
                    playUri(data);
                    return;
                }
                if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                    handleClipData(intent.getClipData());
                }
            } else if (SystemClock.elapsedRealtime() - lastLaunchTime < 500L) {
                openFileChooser();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                List streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (streams != null && !streams.isEmpty()) {
                    playUris((Uri[]) streams.toArray(new Uri[0]));
                    return;
                }
                if (intent.getData() != null) {
                    playUri(intent.getData());
                }
            }
        } else if (requestCode == 210) {
            if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    persistUriPermission(data);
                    DocumentFile file = DocumentFile.f(this, data);
                    if (file != null && file.c()) {
                        openDocumentRoot(data);
                        Toast.makeText(this, 2131886593, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showToast(getString(R.string.function_file, file != null ? file.getUri().getAuthority() : null));
                }
            } else if (SystemClock.elapsedRealtime() - lastLaunchTime < 500L) {
                cn.valvonex.common.Utils.showMessage(this, 2131886449);
            }
        } else if (requestCode == 211) {
            if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    persistUriPermission(data);
                    Utils.saveMediaToUri(this, mediaUri, mediaTitle, data, null);
                }
            }
        } else if (requestCode == Constants.CODE_LARGE_NEXT) {
            addNextChannel();
        }
    }

    /**
     * Back first dismisses the black screen. When isPlaybackActive() is false and the renderer
     * controls are hidden, normal back runs, DLNA is released without stopping playback if a
     * player or service exists, and API 31+ finishes explicitly. Otherwise an active renderer
     * opens the playlist dialog with the exit prompt, and with none the task goes to the
     * background.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.blackScreen).getVisibility() == View.VISIBLE) {
            onClickBlackScreenDismiss(null);
            return;
        }
        if (!Player2ActivityDelegate.getInstance().isPlaybackActive()
                && findViewById(R.id.dlna_device_container).getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            if (player != null || getRendererService() != null) {
                stopDlna(Boolean.FALSE);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                finish();
            }
        } else if (!showTipsIfConnected(true)) {
            moveTaskToBack(false);
        }
    }

    /**
     * Opens the captioning settings on API 19+, then toasts the app name, API level, screen size
     * and density.
     */
    public void onClickAbout(MenuItem item) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                cn.valvonex.common.Utils.startActivitySafely(this,
                        new Intent("android.settings.CAPTIONING_SETTINGS"), null);
            }
        } catch (Exception e) {
            cn.valvonex.common.Utils.logException(this, e, TAG, "onClickAbout()");
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Toast.makeText(this,
                getString(R.string.app_name) + " 7.2.0 (720) @ API " + Build.VERSION.SDK_INT + "\n " + dm.widthPixels
                        + "x" + dm.heightPixels + "\n dpi " + dm.densityDpi + " density " + dm.density,
                Toast.LENGTH_LONG).show();
    }

    /**
     * A tap on artworkView hides it, stashing the image in artworkNextView and showing the
     * connected status. A tap elsewhere restores a stashed image to artworkView, blanks the status
     * and shows the scroll view.
     */
    public void onClickArtwork(View view) {
        autoHideControls();
        if (view.getId() == artworkView.getId()) {
            statusText.setText(buildStatusText(true, tipsVisible));
            artworkNextView.setImageDrawable(artworkView.getDrawable());
            artworkView.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        if (artworkNextView.getDrawable() != null) {
            artworkView.setImageDrawable(artworkNextView.getDrawable());
            artworkView.setVisibility(View.VISIBLE);
            artworkNextView.setImageDrawable(null);
            statusText.setText("");
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        }
    }

    public void onClickBlackScreen(MenuItem item) {
        showBlackScreen();
    }

    public void onClickBlackScreenDismiss(View view) {
        setFullscreen(false);
        findViewById(R.id.blackScreen).setVisibility(View.GONE);
    }

    /**
     * Closes the picture-in-picture window through the delegate; with a view, moves focus to the
     * view found to its left before hiding it.
     */
    public void onClickClosePip(View view) {
        Player2ActivityDelegate.getInstance().closePip();
        if (view == null) {
            view = findViewById(R.id.pip_window);
        }
        if (view != null) {
            View previous = view.focusSearch(View.FOCUS_LEFT);
            if (previous != null) {
                view.clearFocus();
                previous.requestFocus();
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Subscribes to renderer events once, then opens the device list, starting the DMR service
     * first when there is none.
     */
    @UnstableApi
    public void onClickDlna(View view) {
        if (rendererObserver == null) {
            RendererState.messenger.i(getRendererObserver());
        }
        if (getRendererService() == null) {
            startDlna(() -> showDlnaDevices());
            return;
        }
        showDlnaDevices();
    }

    /**
     * Uses H0() when command 12 is available; otherwise, with command 16, seeks the renderer to
     * K0() plus 10000, the "10" shown on the button.
     */
    public void onClickDlnaFastForward(View view) {
        if (player != null) {
            if (player.isCommandAvailable(12)) {
                player.H0();
                return;
            }
            if (player.isCommandAvailable(16)) {
                long position = player.K0() + 10000L;
                DlnaUtils.seekRenderer(getRendererService(), position);
            }
        }
    }

    /**
     * When toggleMute returns true, the mute label is set to a fixed prefix alone.
     */
    public void onClickDlnaMute(View view) {
        if (DlnaUtils.toggleMute(getRendererService())) {
            ((TextView) findViewById(R.id.button_mute)).setText("\ud83d\udd07 ");
        }
    }

    /**
     * Without chapters, with commands 17 and 9 and I() true, the proxy advances to the next item.
     * Otherwise the next chapter is tried, and without a player, chapters or a further chapter,
     * the service's proxy advances.
     */
    @UnstableApi
    public void onClickDlnaPlayNext(View view) {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
        long[] playTimes = chapter != null ? chapter.startTimes : null;
        if (player != null && playTimes == null && player.isCommandAvailable(17) && player.isCommandAvailable(9) && player.I()) {
            getRendererService().getDmrProxy().advanceToNext(0L, null);
            return;
        }
        if (player == null || playTimes == null
                || !Utils_Chapter.seekToAdjacentChapter(this, true, Utils.getPlaybackPositionWithOffset(player, null), playTimes)) {
            BLAndroidUpnpService service = getRendererService();
            if (service != null) {
                service.getDmrProxy().advanceToNext(0L, null);
            }
        }
    }

    /**
     * In state 1 (STATE_IDLE), K0() and the duration choose the action: at 0 with a known
     * duration, F(); at 0 with media3's TIME_UNSET, h(); within 1500 ms of a known end, F();
     * otherwise h() and a seek back to the saved value 300 ms later. Other states call
     * E(isPaused()).
     */
    public void onClickDlnaPlayPause(View view) {
        if (player != null) {
            if (player.getPlaybackState() == 1) {
                long position = player.K0();
                long duration = player.getDuration();
                if (position == 0L && duration != -9223372036854775807L) {
                    player.F();
                    return;
                }
                if (position == 0L && duration == -9223372036854775807L) {
                    player.h();
                    return;
                }
                // Duration 60000 and position 59000 differ by 1000, below 1500, so this branch is
                // taken.
                if (duration != -9223372036854775807L && Math.abs(duration - position) < 1500L) {
                    player.F();
                    return;
                }
                player.h();
                Utils.mainHandler.postDelayed(() -> seekPlayer(position), 300L);
                return;
            }
            player.E(isPaused());
        }
    }

    /**
     * Tries the previous chapter first. Otherwise a tap within 1500 ms of the last one moves to
     * the previous item, through r() when command 17 is available and l0() is true, else
     * DlnaUtils.playPrevious; a slower tap restarts the current item. Taps at 0 ms and 900 ms
     * restart, then move back; taps 2000 ms apart restart twice.
     */
    @UnstableApi
    public void onClickDlnaPlayPrevious(View view) {
        Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
        long[] playTimes = chapter != null ? chapter.startTimes : null;
        if (player != null && playTimes != null
                && Utils_Chapter.seekToAdjacentChapter(this, false, Utils.getPlaybackPositionWithOffset(player, null), playTimes)) {
            return;
        }
        if (SystemClock.elapsedRealtime() - lastPreviousTime < 1500L) {
            if (player != null && player.isCommandAvailable(17) && player.l0()) {
                player.r();
            } else {
                DlnaUtils.playPrevious(getRendererService(), null);
            }
        } else {
            if (player != null && player.isCommandAvailable(16) && player.getCurrentMediaItem() != null) {
                player.seekTo(0L);
            } else {
                DlnaUtils.seekRenderer(getRendererService(), 0L);
            }
        }
        lastPreviousTime = SystemClock.elapsedRealtime();
    }

    /**
     * Uses I0() when command 11 is available; otherwise, with command 16, seeks the renderer to
     * K0() minus 8000, floored at 0, so 5000 becomes 0.
     */
    public void onClickDlnaRewind(View view) {
        if (player != null) {
            if (player.isCommandAvailable(11)) {
                player.I0();
                return;
            }
            if (player.isCommandAvailable(16)) {
                long position = Math.max(0L, player.K0() - 8000L);
                DlnaUtils.seekRenderer(getRendererService(), position);
            }
        }
    }

    @UnstableApi
    public void onClickDlnaTitle(View view) {
        showTipsIfConnected(false);
    }

    public void onClickManageFiles(MenuItem item) {
        Utils.openSubtitleFolder(this);
    }

    /**
     * Opens the options panel (feature 0) when there is no action bar or p() is false; any
     * exception is ignored.
     */
    public void onClickMenu(View view) {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null || !actionBar.p()) {
                getWindow().openPanel(0, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the Wi-Fi push dialog with the collection and the messaging service's stopped flag.
     */
    public void onClickMessaging(View view) {
        Utils.showWifiPushDialog(this, collection, HttpMessageService.serviceStopped);
    }

    public void onClickOpenCollections(View view) {
        showCollections();
    }

    /**
     * Route "0" opens the built-in list, "1" the picker chain, "2" the storage browser. With no
     * stored route, the first tap uses "1" on API 26+ and "0" before; the next tap opens the route
     * chooser. Unknown values only mark the tap.
     */
    public void onClickPlayButton(View view) {
        String preference = getStoragePreference();
        if (preference == null && playButtonPressed) {
            onClickPlayButtonSettings(view);
            return;
        }
        if (preference == null) {
            preference = Build.VERSION.SDK_INT >= 26 ? "1" : "0";
        }
        switch (preference) {
            case "0":
                openFileChooser();
                break;
            case "1":
                chooseStoragePrimary();
                break;
            case "2":
                openStorageBrowser();
                break;
            default:
                break;
        }
        playButtonPressed = true;
    }

    /**
     * Route chooser: neutral picks "0", positive "2", negative "1".
     */
    public void onClickPlayButtonSettings(View view) {
        new AlertDialog.Builder(this).setTitle(R.string.button_display_cmd1).setMessage(R.string.info_download_complete)
                .setNeutralButton(R.string.button_display_cmd2, (dialog, which) -> onUseFileChooser(dialog, which))
                .setPositiveButton(R.string.button_display_cmd3, (dialog, which) -> onUseDocumentProvider(dialog, which))
                .setNegativeButton(R.string.button_display_cmd4, (dialog, which) -> onUseFileChooserOnly(dialog, which))
                .show();
    }

    /**
     * Opens this package's notification settings with request code 401; a failure is logged and
     * toasted.
     */
    public void onClickRequestNotificationPermission(MenuItem item) {
        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        try {
            cn.valvonex.common.Utils.startActivitySafely(this, intent, 401);
        } catch (Exception e) {
            cn.valvonex.common.Utils.logException(this, e, TAG, "onClickRequestNotificationPermission()");
            Toast.makeText(this, R.string.toast_send_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On API 23+ without overlay permission, opens its settings with request code 400; when
     * already granted, or below API 23, only toasts OK.
     */
    public void onClickRequestOverlayPermission(MenuItem item) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName()));
                try {
                    cn.valvonex.common.Utils.startActivitySafely(this, intent, 400);
                } catch (Exception e) {
                    cn.valvonex.common.Utils.logException(this, e, TAG, "onClickRequestOverlayPermission()");
                    Toast.makeText(this, R.string.toast_send_failure, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Toast.makeText(this, android.R.string.ok, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, android.R.string.ok, Toast.LENGTH_SHORT).show();
    }

    @UnstableApi
    public void onClickShowHistory(MenuItem item) {
        showHistoryDialog();
    }

    /**
     * Toasts whether autoStartDmr succeeded and schedules a status refresh.
     */
    public void onClickStartDmrService(MenuItem item) {
        Toast.makeText(this,
                DmrApplication.getInstance().autoStartDmr(true, null) ? R.string.toast_send_success
                        : R.string.toast_send_failure,
                Toast.LENGTH_LONG).show();
        scheduleStatusRefresh();
    }

    /**
     * Stops the DMR service, always toasts success and schedules a status refresh.
     */
    public void onClickStopDmrService(MenuItem item) {
        DmrApplication.getInstance().stopDmrService(true, false);
        Toast.makeText(this, R.string.toast_send_success, Toast.LENGTH_LONG).show();
        scheduleStatusRefresh();
    }

    /**
     * Both choices are taken when the dialog opens: the neutral button creates or clears the
     * channel by whether one exists, and the negative button switches HTTP messaging to the
     * opposite of its current state.
     */
    @UnstableApi
    public void onClickTVHome(View view) {
        boolean hasChannel = ChannelUtils.hasTbcChannel(this);
        boolean createChannel = !hasChannel;
        String channelAction = getString(!hasChannel ? R.string.btn_switch_cmd1 : R.string.btn_switch_cmd2);
        boolean httpRunning = !HttpMessageService.serviceStopped;
        boolean nextHttpState = !httpRunning;
        Utils.newDialogBuilder(this).setTitle(R.string.button_tv_home).setMessage(R.string.label_system_built)
                .setNeutralButton(channelAction, (d, w) -> onTvChannelClick(createChannel, d, w))
                .setNegativeButton(!httpRunning ? R.string.httpEnabled1 : R.string.httpEnabled2,
                        (d, w) -> onHttpToggle(nextHttpState, d, w))
                .setPositiveButton(R.string.track_playing, (d, w) -> onChannelPickerClicked(d, w)).create().show();
    }

    /**
     * Opens the delegate's resume intent, else the latest history intent; a missing intent and an
     * exception each show their own toast.
     */
    @UnstableApi
    public void onClickTbc(View view) {
        try {
            Intent intent = Player2ActivityDelegate.getInstance().getResumeIntent();
            if (intent == null) {
                intent = cn.valvonex.common.Utils.getHistoryIntent(this, -1, true);
            }
            if (intent != null) {
                Utils.openPlayer(this, intent);
                return;
            }
        } catch (Exception e) {
            cn.valvonex.common.Utils.logException(this, e, TAG, "onClickTbc()");
            Toast.makeText(this, 2131886587, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, 2131886586, Toast.LENGTH_SHORT).show();
    }

    @UnstableApi
    public void onClickTestAss(MenuItem item) {
        showAssDialog();
    }

    /**
     * Toggles the disconnected wording and refreshes the status; with a service and stashed
     * artwork, also hides the scroll view.
     */
    public void onClickTips(View view) {
        autoHideControls();
        tipsVisible ^= true;
        updatePlayButtonLabel();
        if (getRendererService() != null && artworkNextView.getDrawable() != null) {
            findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists installed video players; with none, nothing happens.
     */
    public void onClickUseCustomPlayer(MenuItem item) {
        List candidates = cn.valvonex.common.Utils.queryVideoPlayers(this);
        if (!candidates.isEmpty()) {
            showCustomPlayerPicker(getProjectorPackage(this), candidates);
        }
    }

    /**
     * Steps the renderer volume down once.
     */
    public void onClickVolumeDecrease(View view) {
        DlnaUtils.stepVolume(getRendererService(), false);
    }

    public void onClickVolumeIncrease(View view) {
        DlnaUtils.stepVolume(getRendererService(), true);
    }

    /**
     * Finishes at once in two cases; otherwise it adjusts text scale, wires views and listeners,
     * subscribes to service events, registers the network adapter factories, creates the Handlers,
     * handles the launch intent, sets up the time bar, reattaches to an active renderer and
     * restores saved texts.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Utils.shouldFinishOnLaunch(this)) {
            finish();
            return;
        }
        // A launcher intent while this activity is not the root of its task finishes this instance
        // at once.
        if (Utils.isLauncherIntent(getIntent()) && !isTaskRoot()) {
            finish();
            return;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // Larger text on 1080p and 4K screens that report a low density
        if (densityDpi == 240 && displayMetrics.density == 1.5F && displayMetrics.widthPixels == 1920
                && displayMetrics.heightPixels == 1080) {
            // scaledDensity 2.0 against density 1.5 draws sp text about a third larger than dp;
            // the 4K case, 3.6 against 3.0, makes it a fifth larger.
            displayMetrics.scaledDensity = 2.0F;
            getResources().getDisplayMetrics().setTo(displayMetrics);
        } else if (densityDpi == 480 && displayMetrics.density == 3.0F && displayMetrics.widthPixels == 3840
                && displayMetrics.heightPixels == 2160) {
            displayMetrics.scaledDensity = 3.6F;
            getResources().getDisplayMetrics().setTo(displayMetrics);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_main);
        artworkNextView = (ImageView) findViewById(R.id.artworkNextView);
        artworkView = (ImageView) findViewById(R.id.artworkView);
        collection = BLCollection.getInstance(this);
        DlnaUtils.setCollection(collection);
        folderCollection = BLFolderCollection.getInstance2(this);
        helpButton = (Button) findViewById(R.id.helpButton);
        collectionButton = (Button) findViewById(R.id.collectionButton);
        folderButton = (Button) findViewById(R.id.folderButton);
        AnimationUtils.loadAnimation(this, R.anim.bubble_up).setInterpolator(new BubbleInterpolator(0.2, 20.0));
        helpButton.setOnClickListener(view -> onHelpClicked(view));
        collectionButton.setOnClickListener(view -> onCollectionsClicked(view));
        folderButton.setOnClickListener(view -> onFolderClicked(view));
        collectionButton.setVisibility(View.INVISIBLE);
        folderButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
        statusText = (TextView) findViewById(R.id.status);
        // Util.R0 decides between a background for the status view and making its text selectable.
        if (Util.R0(this)) {
            statusText.setBackgroundResource(R.drawable.check_icon);
        } else {
            statusText.setTextIsSelectable(true);
        }
        statusText.setOnFocusChangeListener((view, hasFocus) -> onTipsFocus(view, hasFocus));
        if (sdkInt >= 23) {
            findViewById(R.id.scrollView).setOnScrollChangeListener(
                    (view, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(view, scrollX, scrollY,
                            oldScrollX, oldScrollY));
        }
        setTitle(R.string.app_name);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        playButton = (FloatingActionButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(this::onClickPlayButton);
        playButton.setOnLongClickListener(view -> onPlayLongClick(view));
        updateChapterAdapterTint();
        cn.valvonex.common.Utils.putBooleanPref(this, "pref_soft_key", false);
        // autoStartDmr runs only on a fresh start, not on recreation from saved state.
        if (bundle == null) {
            DmrApplication.getInstance().autoStartDmr(false, null);
        }
        // The observer is kept in upnpObserver so onDestroy can remove it.
        java.util.Observer observer = upnpObserver = (observable, value) -> onRendererUpdate(observable, value);
        BLUpnpService.notificationCenter.addObserver(observer);
        updateModeLabel(HttpMessageService.getMessagingState());
        messagingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("state", -1);
                if (state != -1) {
                    updateModeLabel(state);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("messaging-message");
        // API 33+ takes an explicit export flag, and the receiver is registered as exported.
        if (sdkInt >= 33) {
            registerReceiver(messagingReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(messagingReceiver, intentFilter);
        }
        // Registered before initHandlers and handleIntent, so folders opened from the intent or
        // from bookmarks can be SMB or WebDAV adapters.
        FolderAdapter.FolderAdapterFactory.register(new SmbFolderAdapter.Factory());
        FolderAdapter.FolderAdapterFactory.register(new WebDavFolderAdapter.Factory());
        StorageUtilUX.setDefaultBadgeProvider(getBadgeProvider());
        initHandlers();
        handleIntent(getIntent());
        findViewById(R.id.dlna_title).setOnLongClickListener(view -> onDebugInfoLongClick(view));
        findViewById(R.id.show_debug_info_button).setOnClickListener(view -> showDebugInfo());
        findViewById(R.id.volume_decrease_button).setOnLongClickListener(view -> onVolumeDownLongClick(view));
        findViewById(R.id.volume_increase_button).setOnLongClickListener(view -> onVolumeUpLongClick(view));
        ((TextView) findViewById(R.id.seek_ahead_button)).setText(String.valueOf(10));
        ((TextView) findViewById(R.id.seek_back_button)).setText(String.valueOf(8));
        ((TimeBar) findViewById(R.id.timebar)).a(new TimeBar.OnScrubListener() {
            // While dragging, only the label follows the finger. The position is divided by 1000
            // for formatSeconds.
            @Override
            public void G(TimeBar timeBar, long position) {
                if (scrubbing) {
                    ((TextView) findViewById(R.id.time_played)).setText(DlnaUtils.formatSeconds(position / 1000L));
                }
            }

            // Ends scrubbing and seeks the renderer to the dropped position, unless canceled or
            // the playing item changed since r recorded lastIndex.
            @Override
            public void K(TimeBar timeBar, long position, boolean canceled) {
                scrubbing = false;
                if (!canceled && player != null && player.isCommandAvailable(17) && lastIndex == player.getCurrentMediaItemIndex()) {
                    DlnaUtils.seekRenderer(getRendererService(), position);
                }
            }

            // Records the playing item and starts scrubbing only with command 17; without it
            // scrubbing stays off and the label does not follow.
            @Override
            public void r(TimeBar timeBar, long position) {
                if (player != null && player.isCommandAvailable(17)) {
                    lastIndex = player.getCurrentMediaItemIndex();
                    scrubbing = true;
                }
            }
        });
        // When the screen is recreated while a renderer is active, resubscribes to renderer events
        // and shows the controls.
        if (getRendererService() != null && getRendererService().getActiveDevice() != null) {
            RendererState.messenger.i(getRendererObserver());
            showDlnaStatus();
        }
        scheduleStatusRefresh();
        // Restores the mute label, title text and hint time saved in onSaveInstanceState, so the
        // hint window continues.
        if (bundle != null) {
            ((TextView) findViewById(R.id.button_mute)).setText(bundle.getCharSequence("buttonMute"));
            ((TextView) findViewById(R.id.dlna_title)).setText(bundle.getCharSequence("dlnaTitle"));
            tipsTime = bundle.getLong("tipsShowTime");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (Build.VERSION.SDK_INT >= 29) {
            menu.findItem(R.id.action_help).setVisible(false);
        }
        return true;
    }

    /**
     * Forgets the chapter dialog, releases the player, cancels a pending connection, removes the
     * renderer and UPnP observers, clears the adapters and badge provider given to StorageUtilUX,
     * and unregisters the receiver.
     */
    @Override
    protected void onDestroy() {
        chapterDialog[0] = null;
        releasePlayer(null);
        if (controllerFuture != null) {
            controllerFuture.cancel(true);
        }
        if (rendererObserver != null) {
            RendererState.messenger.m(rendererObserver);
            rendererObserver = null;
        }
        StorageUtilUX.setAdapters(null);
        StorageUtilUX.setDefaultBadgeProvider(null);
        if (upnpObserver != null) {
            BLUpnpService.notificationCenter.deleteObserver(upnpObserver);
            upnpObserver = null;
        }
        if (messagingReceiver != null) {
            unregisterReceiver(messagingReceiver);
            messagingReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        started = false;
        super.onPause();
    }

    /**
     * A denial within 1500 ms of the request opens the app details screen. Code 500 granted
     * rebuilds the media adapters and reopens the built-in list; code 211 granted saves the kept
     * item on a worker thread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED
                    && SystemClock.elapsedRealtime() - lastLaunchTime < 1500L) {
                try {
                    cn.valvonex.common.Utils.startActivitySafely(this,
                            new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", getPackageName(), null)),
                            null);
                } catch (Exception e) {
                }
            }
            if (requestCode == 500) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StorageUtilUX.setAdapters(collectMediaAdapters());
                    openFileChooser();
                }
            } else if (requestCode == 211 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Thread(() -> openMediaSource()).start();
            }
        }
    }

    /**
     * Updates button visibility from Util.R0, TV support, a resume path, orientation and the
     * picture-in-picture state, then opens Utils.pendingIntent once and clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.sync_history_button).setVisibility(Util.R0(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.show_debug_info_button).setVisibility(Util.R0(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_home).setVisibility(ChannelUtils.isTvSupported(this) ? View.VISIBLE : View.GONE);
        String resumePath = cn.valvonex.common.Utils.getResumePath(this);
        boolean hasTbc = resumePath != null;
        findViewById(R.id.open_in_tbc).setVisibility(hasTbc ? View.VISIBLE : View.GONE);
        boolean isLandscape = getResources().getConfiguration().orientation == 2;
        // help_message is hidden only in portrait when a resume path exists.
        findViewById(R.id.help_message).setVisibility(!isLandscape && hasTbc ? View.GONE : View.VISIBLE);
        findViewById(R.id.open_projector).setVisibility(isLandscape && !Util.R0(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.pip_window)
                .setVisibility(Player2ActivityDelegate.getInstance().isPipShowing() ? View.VISIBLE : View.GONE);
        Intent intent = Utils.pendingIntent;
        if (intent != null) {
            Utils.openPlayer(this, intent);
            Utils.pendingIntent = null;
        }
    }

    /**
     * Saves the mute label, the title text and tipsTime for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("buttonMute", ((TextView) findViewById(R.id.button_mute)).getText());
        outState.putCharSequence("dlnaTitle", ((TextView) findViewById(R.id.dlna_title)).getText());
        outState.putLong("tipsShowTime", tipsTime);
    }

    @Override
    protected void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public int getChannelLogoRes() {
        return -1;
    }

    /**
     * Built on first use for the web-folder selection dialog.
     */
    public WebFolderArrayAdapter getWebFolderAdapter() {
        if (webFolderAdapter == null) {
            webFolderAdapter = new WebFolderArrayAdapter(this, android.R.layout.simple_list_item_single_choice);
        }
        return webFolderAdapter;
    }

    /**
     * Reasons 1 and 2 come from item transitions and timeline changes; they refresh the info line
     * from the item unless the current chapter has titles. Every reason refreshes the playlist
     * adapter.
     */
    public void adapterSwitch(int reason, MediaItem item) {
        if ((reason == 1 || reason == 2) && item != null) {
            Utils_Chapter.Chapter chapter = Utils_Chapter.getCurrentChapter(this);
            if (chapter == null || chapter.titles == null) {
                showMediaItemInfo(item);
            }
        }
        ArrayAdapter adapter = getTrackAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public BLProgressBar getProgressBar() {
        return null;
    }

    /**
     * Picker chain: the media picker with request code 101 when launchMediaPicker reports success,
     * else OPEN_DOCUMENT on API 26+, else the built-in list with silentOnCancel true when
     * useFallback is set and false otherwise.
     */
    public void chooseStorageOrFallback(boolean useFallback) {
        if (cn.valvonex.common.Utils.launchMediaPicker(this, 101)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && canOpenDocument()) {
            launchOpenDocument();
            return;
        }
        if (useFallback) {
            openFileChooser();
            return;
        }
        openFileChooserDefault();
    }

    /**
     * Notification text: a prefix chosen by type 1, 2 or any other, then getUrlTitle.
     */
    @Override
    public void onPlaybackNotification(Intent intent, int type, String url, long startTime) {
        cn.valvonex.common.Utils.showPlaybackNotification(this, intent,
                (type == 1 ? "\u25b6\ufe0f " : type == 2 ? "\u23f9\ufe0f " : "\ud83d\udcdd ") + getUrlTitle(), url,
                startTime);
    }

    /**
     * Chapter data lives in the session-wide "chapter_cache" map.
     */
    @Override
    public Map getExtras() {
        return SessionConfig.getOrCreateMap("chapter_cache");
    }

    /**
     * View overloads of the menu handlers, for clicks declared in layouts.
     */
    public void onClickBlackScreen(View view) {
        showBlackScreen();
    }

    public void onClickManageFiles(View view) {
        Utils.openSubtitleFolder(this);
    }

    @UnstableApi
    public void onClickTestAss(View view) {
        showAssDialog();
    }

    /**
     * Flat, read-only listing of one MediaStore collection. count starts at the number given by
     * the caller and becomes the query size after generateChildren; the entry getters read items
     * by index. It has no parent and no children.
     */
    static class MediaStoreAdapter extends FolderAdapter {
        String mediaStoreVersion;
        public List items;
        FolderAdapter.IBadgeProvider badgeProvider;
        final Uri contentUri;
        final String rootPath;
        final String permission;
        final Uri rootUri;
        final String titlePrefix;

        /**
         * rootPath is the absolute path of the external root, or null when there is none.
         */
        protected MediaStoreAdapter(Context context, int mode, Uri contentUri, Uri rootUri, String permission,
                String titlePrefix, int count) {
            super(context, mode);
            this.contentUri = contentUri;
            File file = cn.valvonex.common.Utils.getExternalRoot(this.context);
            rootPath = file != null ? file.getAbsolutePath() : null;
            this.permission = permission;
            this.rootUri = rootUri;
            this.titlePrefix = titlePrefix;
            this.count = count;
        }

        /**
         * The first call always queries, since mediaStoreVersion starts null. A failed query
         * leaves an empty list and count 0, so the next call queries again. Returns false in every
         * case.
         */
        @Override
        protected boolean generateChildren() {
            String version = MediaStore.getVersion(context);
            // Query again only when the media store changed or nothing was found yet
            if (!version.equals(mediaStoreVersion) || count == 0) {
                mediaStoreVersion = version;
                try {
                    count = (items = MediaStoreUtils.queryMedia(context, rootUri, contentUri, permission, -1, true,
                            true)).size();
                } catch (Exception e) {
                    cn.valvonex.common.Utils.logException(context, e, "FolderAdapter", "generateChildrenList()");
                    items = Collections.EMPTY_LIST;
                    count = 0;
                }
            }
            return false;
        }

        /**
         * Delegates to the badge provider with rootUri; null without a provider.
         */
        @Override
        protected Pair getBadges() {
            FolderAdapter.IBadgeProvider provider = this.badgeProvider;
            if (provider != null) {
                return provider.provideBadges(context, rootUri);
            }
            return null;
        }

        @Override
        protected Object getRootUri() {
            return rootUri;
        }

        @Override
        public Uri getUri() {
            return rootUri;
        }

        @Override
        protected String getName() {
            return titlePrefix;
        }

        /**
         * A negative count is reported as 0.
         */
        @Override
        protected int getCount() {
            return Math.max(count, 0);
        }

        /**
         * An index outside the list, or no list yet, gives an empty name; getItemUri gives null in
         * the same cases.
         */
        @Override
        protected String getEntryName(int index, boolean full) {
            List list = this.items;
            if (list != null && index >= 0 && index < list.size()) {
                return ((MediaStoreUtils.MediaItem) this.items.get(index)).name;
            }
            return "";
        }

        @Override
        protected Uri getItemUri(int index) {
            List list = this.items;
            if (list != null && index >= 0 && index < list.size()) {
                return ((MediaStoreUtils.MediaItem) this.items.get(index)).uri;
            }
            return null;
        }

        @Override
        protected FolderAdapter getParentAdapter() {
            return null;
        }

        @Override
        public void setBadgeProvider(FolderAdapter.IBadgeProvider provider) {
            this.badgeProvider = provider;
        }

        @Override
        protected void clearEntries() {
        }

        @Override
        protected FolderAdapter getChildAdapter(int index) {
            return null;
        }
    }
}
