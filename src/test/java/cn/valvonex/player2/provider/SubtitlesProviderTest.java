/*
 * Drives MainActivity through subtitle and font workflows and checks what the app's document
 * providers then list. addFileManager registers a pretend file manager for the provider's
 * directory MIME type, so that a view intent for the provider can resolve to an activity. listed
 * queries the provider's roots and then the first root's children, as a file browser would, and
 * returns their display names. The tests cover the Files button, a shared 7z archive unpacked
 * after a password prompt, a shared font imported into the fonts provider, and the ASS offset
 * dialog cycling through its values. Each test builds a fresh activity.
 */
package cn.valvonex.player2.provider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import cn.valvonex.common.Await;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.StorageBrowseTest;
import cn.valvonex.mplayer.MainActivity;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesProviderTest {
    /** A file manager, as the system has one, for the folders of the app's provider. */
    private static void addFileManager(MainActivity activity, String authority) {
        ResolveInfo manager = new ResolveInfo();
        manager.activityInfo = new ActivityInfo();
        manager.activityInfo.packageName = "org.example.files";
        manager.activityInfo.name = "org.example.files.Browse";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + authority + "/"), "vnd.android.document/directory"), manager);
    }

    /** What the file manager then reads: the provider's root, and the folder under it. */
    private static List<String> listed(MainActivity activity, String authority) {
        List<String> names = new ArrayList<>();
        // Only the first root is used; its document ID is the parent whose children are listed.
        try (Cursor roots = activity.getContentResolver().query(DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            String rootId = roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
            try (Cursor children = activity.getContentResolver().query(
                    DocumentsContract.buildChildDocumentsUri(authority, rootId), null, (Bundle) null, null)) {
                // Collects display names in the order the provider's cursor returns them.
                while (children.moveToNext()) {
                    names.add(children.getString(children.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
                }
            }
        }
        return names;
    }

    @Test
    public void filesButtonOpensTheSubtitlesFolderThatTheProviderLists() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String authority = activity.getPackageName() + ".subtitles";
        addFileManager(activity, authority);
        // The subtitles folder is files/subs, and the one file placed there is what the provider
        // must list.
        new File(activity.getFilesDir(), "subs").mkdirs();
        assertTrue(new File(activity.getFilesDir(), "subs/Film.srt").createNewFile());

        ArrayList<View> files = new ArrayList<>();
        // Finds views by their visible text, so renaming the "Files" label breaks this lookup; the
        // first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(files, "Files", View.FIND_VIEWS_WITH_TEXT);
        files.get(0).performClick();
        // The started intent must target the subtitles provider's authority.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(authority, started.getData().getAuthority());
        assertEquals(List.of("Film.srt"), listed(activity, authority));
    }

    @Test
    public void aShared7zArchiveAsksForItsPasswordAndUnpacksIntoTheSubtitlesFolderThatOpens() throws Exception {
        File archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Film.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) { // LZMA2, as 7-Zip writes by default
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("Film.srt");
            out.putArchiveEntry(entry);
            // A minimal SRT cue, so the archive holds one real subtitle file.
            out.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
            out.closeArchiveEntry();
        }
        // Launching with ACTION_VIEW on the archive's file URI is the shared-file path that leads
        // to the password prompt.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup().get();
        String authority = activity.getPackageName() + ".subtitles";
        addFileManager(activity, authority);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be the password question, recognised by the start of its message.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Password"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // none
        // Polls for the started intent instead of reading it at once, as the Files test does.
        Intent started = StorageBrowseTest.awaitStarted(activity);
        assertEquals(authority, started.getData().getAuthority());
        // The provider lists the unpacked Film.srt, so the file landed in the subtitles folder.
        assertEquals(List.of("Film.srt"), listed(activity, authority));
    }

    @Test
    public void aSharedFontIsImportedWhereTheFontsProviderListsIt() throws Exception {
        File font = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sans.ttf");
        // The file only needs to exist with a .ttf name for the import to pick it up.
        Files.write(font.toPath(), new byte[]{0, 1, 0, 0});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(font))).setup().get();
        String authority = activity.getPackageName() + ".fonts";
        // The lambda returns null while the listing is empty, which keeps Await.until polling
        // until the font appears or the wait fails with "no font listed".
        assertEquals(List.of("sans.ttf"), Await.until("no font listed", () -> {
            List<String> names = listed(activity, authority);
            return names.isEmpty() ? null : names;
        }));
    }

    @Test
    public void theAssOffsetCyclesAndTheDialogShowsEachValue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removing the stored offset makes the cycle start from the default value.
        SessionConfig.settings.remove("pref_ass_offset");
        ArrayList<View> subtitles = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(subtitles, "Subtitles", View.FIND_VIEWS_WITH_TEXT);
        subtitles.get(0).performClick();
        // Each confirm moves to the next offset, and the next dialog must show 95, then 125, then
        // 25 ms.
        for (int offset : new int[]{95, 125, 25}) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the next dialog be shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The message is passed as the failure text, so a mismatch shows the dialog's actual
            // wording.
            assertTrue(message, message.contains(" " + offset + " ms"));
        }
    }
}
