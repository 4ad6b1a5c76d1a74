/*
 * Tests BLCollection, the named media collections kept in collections.json under the app's files
 * directory. Most checks read back through a new BLCollection, as titles does, so what is asserted
 * is what reached the file and not only one instance's memory. The tests cover saving and
 * reordering and moves past either end or into another collection. They also check that entries
 * without "src" are dropped and written back on load, and that an exported selection imports as a
 * new collection. The last test checks the home screen's collections button sliding its row into
 * view.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import cn.valvonex.mplayer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLCollectionTest {
    /**
     * One loopback URI named after the item, so equal names give equal sources, which the
     * duplicate check relies on.
     */
    static JSONObject src(String name) throws Exception {
        return new JSONObject().put("uris", new JSONArray().put("http://127.0.0.1/" + name + ".mp4"));
    }

    static List<String> titles(String collection) {
        // A new instance reads the file, as the app does on its next start.
        return Arrays.asList(new BLCollection(RuntimeEnvironment.getApplication()).getTitles(collection, ""));
    }

    @Test
    public void savedItemsComeBackInTheirOrder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BLCollection collection = new BLCollection(activity);
        for (String title : new String[]{"one", "two", "three"}) {
            // Each save of a new title reports success.
            assertTrue(Utils.saveToCollection(activity, collection, src(title), title, "Favor", true, false));
        }
        // Moves "three" from index 2 one step toward the front and returns its new index 1, so the
        // order becomes one, three, two.
        assertEquals(1, collection.shiftItem("Favor", 2, true));

        assertEquals(Arrays.asList("one", "three", "two"), titles("Favor"));
        BLCollection loaded = new BLCollection(activity);
        // The pair's second value is the source; index 1 now holds "three".
        assertEquals(src("three").toString(), loaded.getSourceWithTitle("Favor", 1).second.toString());
        // "TV" and "The Best" appear around "Favor" though only "Favor" was filled, so those two
        // collections exist without being created here, in this order.
        assertEquals(Arrays.asList("TV", "Favor", "The Best"), Arrays.asList(loaded.getNames()));
    }

    @Test
    public void itemsMoveWithinAndBetweenCollections() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BLCollection collection = new BLCollection(context);
        for (String title : new String[]{"a", "b", "c"}) {
            collection.appendItem(src(title), title, "Favor", 1L, false, false);
        }
        // No move past either end.
        assertEquals(-1, collection.shiftItem("Favor", 0, true));
        assertEquals(-1, collection.shiftItem("Favor", 2, false));
        // "b" at index 1 moves to index 2, giving a, c, b.
        assertEquals(2, collection.shiftItem("Favor", 1, false));
        assertEquals(Arrays.asList("a", "c", "b"), titles("Favor"));

        // The neighbour in the given direction: none before index 0, index 1 after it, none after
        // the last index 2.
        assertEquals(-1, collection.findNextIndex("Favor", 0, true));
        assertEquals(1, collection.findNextIndex("Favor", 0, false));
        assertEquals(-1, collection.findNextIndex("Favor", 2, false));

        // To the end of another collection (by its index), and gone from this one.
        collection.appendItem(src("t"), "t", "TV", 1L, false, false);
        // Target 0 is the first name, "TV", so "a" goes to the end of TV after "t"; target 1 is
        // "Favor" itself, and that move is refused.
        assertTrue(collection.moveToGroup("Favor", 0, 0));
        assertFalse(collection.moveToGroup("Favor", 0, 1));
        assertEquals(Arrays.asList("c", "b"), titles("Favor"));
        assertEquals(Arrays.asList("t", "a"), titles("TV"));
    }

    @Test
    public void anEntryWithoutMediaIsDroppedOnLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first entry has a title but no "src".
        JSONArray list = new JSONArray().put(new JSONObject().put("title", "empty"))
                .put(new JSONObject().put("title", "kept").put("src", src("kept")));
        JSONArray data = new JSONArray().put(new JSONObject().put("name", "Favor").put("list", list));
        // The data array is wrapped with type "valvonex.collections" and version "1.0", the form
        // BLCollection loads.
        assertTrue(cn.valvonex.common.Utils.writeFile(new File(context.getFilesDir(), "collections.json"),
                cn.valvonex.common.Utils.wrapMessage("valvonex.collections", "1.0", data).toString()));

        // Reading through a new instance loads the file just written.
        assertEquals(Arrays.asList("kept"), titles("Favor"));
        // and the cleaned list was written back
        assertFalse(cn.valvonex.common.Utils.readFile(new File(context.getFilesDir(), "collections.json")).contains("empty"));
    }

    @Test
    public void anExportedSelectionImportsAsANewCollectionInItsOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BLCollection collection = new BLCollection(context);
        for (String title : new String[]{"a", "b", "c"}) {
            collection.appendItem(src(title), title, "Favor", 1L, false, false);
        }
        // The flags choose items 0 and 2, that is "a" and "c".
        JSONObject transfer = collection.buildTransfer("Favor", new boolean[]{true, false, true});

        BLCollection other = new BLCollection(context);
        // The import answers the names it created: one collection whose name starts "transfer - ",
        // holding the chosen items in their order.
        List names = other.importFromText(transfer.toString());
        assertEquals(1, names.size());
        assertTrue(((String) names.get(0)).startsWith("transfer - "));
        assertEquals(Arrays.asList("a", "c"), titles((String) names.get(0)));
        // the source keeps all of its items
        assertEquals(Arrays.asList("a", "b", "c"), titles("Favor"));
        // and their ids: adding an exported item again finds it instead of doubling it
        collection.appendItem(src("a"), "a", "Favor", 2L, false, false);
        assertEquals(Arrays.asList("a", "b", "c"), titles("Favor"));
    }

    @Test
    public void theHomeScreensCollectionsButtonSlidesInTheRowWithItsCollectionsButton() {
        // The full lifecycle, so the home screen's views are laid out before the button is looked
        // up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(shown, "Collections", View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text is "Collections" is clicked.
        shown.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the slide and the delayed hide
        View row = main.findViewById(cn.valvonex.mplayer.R.id.collectionButton);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Both edges of the row lie inside the container's width, so the slide ended within view.
        assertTrue(row.getX() > 0 && row.getX() + row.getWidth() < main.findViewById(cn.valvonex.mplayer.R.id.collections_container).getWidth());
    }
}
