/*
 * Drives MainActivity's folder chooser under Robolectric through its dialogs. A long-press on the
 * play button shows a settings dialog, whose neutral button opens the list of storage roots. From
 * there, item clicks open folder dialogs whose lists load on other threads, so awaitDialog and
 * awaitStarted poll the main looper through Await until a new dialog shows or an activity is
 * started. Tests create files in the first storage path, or in a document tree served by
 * TreeProvider. They then check row texts, checked items, the saved folder preference, bookmarks,
 * saved copies and the playback intent.
 */
package cn.valvonex.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.provider.DocumentsContract;
import android.widget.TextView;
import android.widget.ListAdapter;

import cn.valvonex.mplayer.MainActivity;
import cn.valvonex.mplayer.R;
import cn.valvonex.player2.BLFolderCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageBrowseTest {
    @Before
    public void forgetStoragePathsOfEarlierTests() {
        // Cached for a minute in the process; each test has its own storage folders.
        ReflectionHelpers.setStaticField(StorageUtilUX.class, "cachedStoragePaths", null);
    }

    /** Runs the main looper until a dialog other than the given one shows (the folder lists load on threads). */
    public static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        // Comparing by identity with previous is needed because the old dialog stays the latest
        // until the new one shows. A null previous accepts any showing dialog.
        return Await.until("no folder dialog", () -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != previous && latest.isShowing() ? latest : null;
        });
    }

    /** Runs the main looper until the activity starts another (the selection is handed on from a thread). */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Returns null until an activity is started, so Await keeps polling; the intent is
        // consumed once returned.
        return Await.until("nothing started", () -> shadowOf(activity).getNextStartedActivity());
    }

    public static List<String> rows(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are the items' String.valueOf texts. Folder rows carry
            // FolderAdapter.FOLDER_PREFIX, as the assertions below show.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    /**
     * Long-press on the play button, then its file-chooser choice: the list of storage roots and web
     * folders, whatever folder was open before.
     */
    public static AlertDialog openStorageRoots(MainActivity activity) throws InterruptedException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        activity.findViewById(R.id.play_button).performLongClick();
        // The settings dialog shows synchronously, so it is already the latest one and needs no
        // wait.
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return awaitDialog(settings);
    }

    @Test
    public void fileChooserBrowsesIntoAStorageRootAndListsItsEntries() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first storage path serves as the root that the test fills.
        String root = StorageUtil.getStoragePaths(activity)[0];
        File dir = new File(root);
        // mkdirs returns false for a folder that already exists, so isDirectory covers that case.
        assertTrue(new File(dir, "Movies").mkdirs() || new File(dir, "Movies").isDirectory());
        for (String name : new String[]{"b.mp4", "A.mkv", ".hidden.mp4"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        AlertDialog roots = openStorageRoots(activity);
        List<String> rootRows = rows(roots);
        // Index 1 is expected to hold the first storage root, and contains() allows for other text
        // in the row.
        assertTrue(rootRows.toString(), rootRows.get(1).contains(root));

        shadowOf(roots).clickOnItem(1);
        AlertDialog folder = awaitDialog(roots);
        // Row 0 goes up; folders first, then files by name, caseless; hidden names left out.
        // (Android/ holds the app's own folders on the volume.)
        assertEquals(Arrays.asList(FolderAdapter.FOLDER_PREFIX + "..", FolderAdapter.FOLDER_PREFIX + "Android",
                FolderAdapter.FOLDER_PREFIX + "Movies", "A.mkv", "b.mp4"), rows(folder));
        // The folder is saved as its file URI string, which is what the restart below relies on.
        assertEquals(Uri.fromFile(dir).toString(), Utils.getStringPref(activity, "currentAdapter"));

        // After a restart, the play button (now set to the file chooser) reopens that folder.
        ReflectionHelpers.setStaticField(StorageUtilUX.class, "currentAdapter", null);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        restarted.findViewById(R.id.play_button).performClick();
        assertEquals(rows(folder), rows(awaitDialog(folder)));
    }

    @Test
    public void goingUpReselectsTheFolderLeftAndStopsAtTheStorageRoot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(StorageUtil.getStoragePaths(activity)[0]);
        assertTrue(new File(dir, "Movies/Old").mkdirs());
        AlertDialog roots = openStorageRoots(activity);
        shadowOf(roots).clickOnItem(1);
        AlertDialog root = awaitDialog(roots);
        // Looked up rather than fixed, because Android/ sits among the folders as well.
        int movies = rows(root).indexOf(FolderAdapter.FOLDER_PREFIX + "Movies");
        shadowOf(root).clickOnItem(movies);
        AlertDialog inMovies = awaitDialog(root);
        assertEquals(Arrays.asList(FolderAdapter.FOLDER_PREFIX + "..", FolderAdapter.FOLDER_PREFIX + "Old"), rows(inMovies));

        // Row 0 is "..", which goes up.
        shadowOf(inMovies).clickOnItem(0);
        AlertDialog back = awaitDialog(inMovies);
        assertEquals(rows(root), rows(back));
        // The folder just left is checked at its old index in the parent.
        assertTrue(back.getListView().isItemChecked(movies));
        // Above a storage root there are only the roots again.
        shadowOf(back).clickOnItem(0);
        assertEquals(rows(roots), rows(awaitDialog(back)));
    }

    @Test
    public void aFolderBookmarkedByItsTitleOpensFromTheBookmarkList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(StorageUtil.getStoragePaths(activity)[0]);
        assertTrue(new File(dir, "clip.mp4").createNewFile());
        AlertDialog roots = openStorageRoots(activity);
        shadowOf(roots).clickOnItem(1);
        AlertDialog folder = awaitDialog(roots);
        // The title view is found by the platform id "alertTitle"; tapping it bookmarks the shown
        // folder.
        TextView title = folder.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        title.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title gains a single trailing character, written here as a UTF-16 surrogate pair.
        assertTrue(title.getText().toString().endsWith("\uD83C\uDF1F"));
        // The one bookmark is the folder's file URI.
        assertEquals(Arrays.asList(Uri.fromFile(dir).toString()),
                new BLFolderCollection(activity).listPaths(null));

        // In the roots list, the negative button lists the bookmarks; a second tap on one opens it.
        roots = openStorageRoots(activity);
        roots.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog bookmarks = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one entry: the bookmark made earlier in this test.
        assertEquals(1, bookmarks.getListView().getCount());
        shadowOf(bookmarks).clickOnItem(0);
        shadowOf(bookmarks).clickOnItem(0);
        AlertDialog reopened = awaitDialog(bookmarks);
        assertEquals(rows(folder), rows(reopened));
    }

    @Test
    public void aGrantedDocumentTreeIsBrowsed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered before the pick, so the tree id "Show" maps to files/tree/Show as built
        // below.
        TreeProvider.register();
        File show = new File(activity.getFilesDir(), "tree/Show");
        assertTrue(new File(show, "Extras").mkdirs());
        for (String name : new String[]{"Ep1.srt", "clip.mp4", ".old.mp4"}) {
            assertTrue(new File(show, name).createNewFile());
        }
        assertTrue(new File(show, "Extras/making-of.mp4").createNewFile());
        activity.findViewById(R.id.play_button).performLongClick();
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button asks for a document tree through the system picker.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "Show")));
        // Awaited against the settings dialog, which was the latest one shown before the tree
        // loaded.
        AlertDialog tree = awaitDialog(settings);
        // In the tree the files come first and the folder last, still without the hidden name.
        assertEquals(Arrays.asList(FolderAdapter.FOLDER_PREFIX + "..", "clip.mp4", "Ep1.srt",
                FolderAdapter.FOLDER_PREFIX + "Extras"), rows(tree));

        // Index 3 is the Extras folder in the order asserted above.
        shadowOf(tree).clickOnItem(3);
        AlertDialog extras = awaitDialog(tree);
        assertEquals(Arrays.asList(FolderAdapter.FOLDER_PREFIX + "..", "making-of.mp4"), rows(extras));
        shadowOf(extras).clickOnItem(0);
        assertEquals(rows(tree), rows(awaitDialog(extras)));
    }

    @Test
    public void checkingOneEpisodeAndAskingForMoreSelectsTheSeriesAndOkPlaysIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(StorageUtil.getStoragePaths(activity)[0], "Show");
        assertTrue(dir.mkdirs());
        // Four episodes, one subtitle file, one other video and a text file.
        for (String name : new String[]{"Show.S01E01.mkv", "Show.S01E02.mkv", "Show.S01E03.mkv", "Show.S01E04.mkv",
                "Show.S01E02.srt", "Other.mp4", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        AlertDialog roots = openStorageRoots(activity);
        shadowOf(roots).clickOnItem(1);
        AlertDialog root = awaitDialog(roots);
        shadowOf(root).clickOnItem(rows(root).indexOf(FolderAdapter.FOLDER_PREFIX + "Show"));
        AlertDialog show = awaitDialog(root);
        List<String> names = rows(show);
        // More than three media files: nothing is checked for the user.
        assertEquals(-1, show.getListView().getCheckedItemPositions().indexOfValue(true));

        shadowOf(show).clickOnItem(names.indexOf("Show.S01E01.mkv"));
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button asks for more, per the test's name.
        show.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // (the dialog comes back with the other episodes checked)
        AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = awaitStarted(activity);
        List<String> played = new ArrayList<>();
        // video_list is a Parcelable array of Uris; the last path segment gives each file name.
        for (Parcelable uri : started.getParcelableArrayExtra("video_list")) {
            played.add(((Uri) uri).getLastPathSegment());
        }
        // with the subtitles that go with them
        assertEquals(Arrays.asList("Show.S01E01.mkv", "Show.S01E02.mkv", "Show.S01E02.srt", "Show.S01E03.mkv", "Show.S01E04.mkv"), played);
    }

    @Test
    public void aSharedFileIsSavedAsACopyOfTheGivenNameInThePickedFolder() throws Exception {
        TreeProvider.register();
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "tree/Saved");
        assertTrue(folder.mkdirs());
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        // The activity is opened with a view intent for a file in the cache folder.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Save as
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> field = new ArrayList<>();
        // The name field is found by the shared file's name, which it shows before editing.
        name.getWindow().getDecorView().findViewsWithText(field, "clip.mp4", View.FIND_VIEWS_WITH_TEXT);
        ((TextView) field.get(0)).setText("Copy.mp4");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "Saved")));
        File copy = new File(folder, "Copy.mp4");
        // The copy is written on another thread. A length of 3 shows all three bytes arrived, and
        // Await fails after 20 s.
        Await.until("no copy", () -> copy.length() == 3 ? copy : null);
    }

    @Test
    public void pickedTracksPlayWithTheCoversOfTheirNames() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<Uri> picked = new ArrayList<>();
        // Covers are listed after the tracks and in reverse order.
        for (String name : new String[]{"t1.wav", "t2.wav", "t2.jpg", "t1.jpg"}) {
            picked.add(Uri.parse("content://media/" + name));
        }
        activity.chooseStorageOrFallback(false); // the system's media picker
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
        Intent started = awaitStarted(activity);
        List<String> played = new ArrayList<>();
        for (Parcelable uri : started.getParcelableArrayExtra("video_list")) {
            played.add(((Uri) uri).getLastPathSegment());
        }
        // Only the audio files play. Each .jpg pairs with the track of the same base name, in
        // track order.
        assertEquals(Arrays.asList("t1.wav", "t2.wav"), played);
        assertArrayEquals(new String[]{"content://media/t1.jpg", "content://media/t2.jpg"}, started.getStringArrayExtra("art_url_list"));
    }

    @Test
    public void aFolderThatFailsToListLetsTheNextFolderShow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(StorageUtil.getStoragePaths(activity)[0]);
        Handler handler = new Handler(Looper.getMainLooper());
        // This adapter's listing always throws, to check that a failed folder does not block later
        // ones.
        StorageUtilUX.showFolderAdapter(activity, null, new FileFolderAdapter(dir, null, -1, null, activity) {
            @Override
            protected boolean generateChildren() {
                throw new UncheckedIOException(new IOException("I/O error"));
            }
        }, -1, handler, null);
        // A log under the tag StorageUtilUX shows the failure was caught.
        Await.until("no failure logged", () -> ShadowLog.getLogsForTag("StorageUtilUX").isEmpty() ? null : true);
        StorageUtilUX.showFolderAdapter(activity, null, new FileFolderAdapter(dir, null, -1, null, activity), -1, handler, null);
        // With null, any showing dialog counts, so the test passes once the second folder appears.
        awaitDialog(null);
    }
}
