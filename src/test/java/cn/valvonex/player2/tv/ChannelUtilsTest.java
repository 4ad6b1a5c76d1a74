/*
 * Checks the Android TV home-screen channels the app writes into the TV provider, with
 * TvProviderStandIn registered under the TvContract authority. onTv puts the device into
 * television mode, catches writes to the first channel's logo URI in a byte stream, and returns
 * the provider so tests can read its rows. The first test fires the initialize-programs broadcast
 * and then a second channel build, and checks that one preview channel remains with one program
 * taken from the stored history. The second test picks a collection through MainActivity's TV home
 * dialogs and checks the resulting channel and its program links. It then opens one link and
 * checks that Player2Activity plays that item.
 */
package cn.valvonex.player2.tv;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import cn.valvonex.common.Utils;
import cn.valvonex.mplayer.MainActivity;
import cn.valvonex.player2.BLCollection;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.player2.R;

import com.android.providers.tv.TvProviderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelUtilsTest {
    /** A television, with the TV provider; the logo of the first channel goes to logo. */
    static TvProviderStandIn onTv(Context app, ByteArrayOutputStream logo) {
        // Television mode is set on the UiModeManager shadow before anything builds channels.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The provider numbers rows from 1, and the channel comes first.
        shadowOf(app.getContentResolver()).registerOutputStream(TvContract.buildChannelLogoUri(1), logo);
        return Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    }

    @Test
    public void programsBroadcastWritesTheTbcChannelWithThePlayedMedia() {
        Context app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        TvProviderStandIn tv = onTv(app, logo);
        // The history entry's fields become the program's title, description, link and duration;
        // duration is stored as the string '5000' and read back as the integer 5000.
        Utils.putStringPref(app, "pref_history", "[{'id': 'm1', 'title': 'Film', 'subtitle': 'Part 1', 'duration': '5000'}]");

        // What the launcher sends once the app is installed.
        app.sendBroadcast(new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS).setPackage(app.getPackageName()));
        // Idling runs the broadcast receiver's work on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // A second run replaces the channel's programs and keeps the one channel.
        ChannelUtils.createTbcChannel(app, R.drawable.f, 0);

        List<ContentValues> channels = tv.table("channel");
        // One row after two builds shows the second build reused the channel instead of adding
        // another.
        assertEquals(1, channels.size());
        ContentValues channel = channels.get(0);
        assertEquals(ChannelUtils.TBC_CHANNEL_INTERNAL_ID, channel.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals(app.getString(R.string.P), channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals("bltv://valvonex/tbc", channel.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI));

        // The channel must be row 1, the row whose logo URI onTv caught, so the non-empty logo
        // stream proves the logo went to this channel.
        assertEquals(1L, (long) channel.getAsLong("_id"));
        assertTrue(logo.size() > 0);

        List<ContentValues> programs = tv.table("preview_program");
        // Only the history's one entry remains after the second build replaced the programs.
        assertEquals(1, programs.size());
        ContentValues program = programs.get(0);
        assertEquals(channel.getAsLong("_id"), program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals("Film", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals("Part 1", program.getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION));
        // The program link is the channel's link with the history ID m1 appended.
        assertEquals("bltv://valvonex/tbc/m1", program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals(5000, (int) program.getAsInteger(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS));
    }

    @Test
    public void aCollectionPickedUnderTvHomeGetsAChannelWhoseProgramsOpenTheirItems() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TvProviderStandIn tv = onTv(app, new ByteArrayOutputStream());
        // A fresh process: no collection loaded by an earlier test.
        ReflectionHelpers.setStaticField(BLCollection.class, "instance", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BLCollection collection = activity.getCollection();
        for (String title : new String[]{"one", "two"}) {
            JSONObject src = new JSONObject().put("uris", new JSONArray().put("http://127.0.0.1/" + title + ".mp4"));
            assertTrue(cn.valvonex.player2.Utils.saveToCollection(activity, collection, src, title, "Favor", true, false));
            Thread.sleep(2); // items are numbered by the time they are added
        }
        // The collection's ID becomes the channel's internal provider ID below.
        long id = collection.getIdByName("Favor");

        // The first dialog is confirmed, and then the picker is read only after the looper has
        // idled and shown it.
        activity.findViewById(cn.valvonex.mplayer.R.id.tv_home).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The picker's rows follow collection.getNames(), so Favor's index there is the row to
        // click.
        shadowOf(picker).clickOnItem(Arrays.asList(collection.getNames()).indexOf("Favor"));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<ContentValues> channels = tv.table("channel");
        assertEquals(1, channels.size());
        // The internal provider ID is the collection ID as text, and the display name is the
        // collection's name.
        assertEquals(String.valueOf(id), channels.get(0).getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID));
        assertEquals("Favor", channels.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        List<String> intents = new ArrayList<>();
        // Programs are read in table order, which must match the collection's item order.
        for (ContentValues program : tv.table("preview_program")) {
            intents.add(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        }
        JSONArray items = collection.getListByName("Favor");
        assertEquals(Arrays.asList("bltv://valvonex/collection/" + id + "/item/" + BLCollection.getItemId(items.getJSONObject(0)),
                "bltv://valvonex/collection/" + id + "/item/" + BLCollection.getItemId(items.getJSONObject(1))), intents);

        // The launcher opens a program by its link: the player plays that item.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(intents.get(1)));
        // Resolving through the manifest shows that a program link opens Player2Activity.
        assertEquals(Player2Activity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        System.setProperty("robolectric.bindRealServices", "true"); // the player binds PlaybackService
        ActivityController<Player2Activity> player = Robolectric.buildActivity(Player2Activity.class, open).setup();
        // Cleared straight after setup so that later tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
        assertEquals(Uri.parse("http://127.0.0.1/two.mp4"),
                cn.valvonex.player2.Utils.getPlayerItemUri(ReflectionHelpers.getField(player.get(), "player")));
        player.destroy();
    }
}
