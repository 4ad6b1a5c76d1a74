/*
 * Tests MessageActivity with links from buildShareMessageUri, which carry the message JSON
 * base64-encoded in "json64" and the title in "title". The first test decodes such a link and lets
 * the activity hand it to Player2Activity as a "valvonex.sharing.media" payload. It then writes
 * the same JSON to a file that MainActivity redirects to MessageActivity. The other tests check
 * that a screen without data finishes, that a new intent is handled with its own data, and how
 * applyMessage cuts a title.
 */
package cn.valvonex.mplayer;

import android.content.Intent;
import android.net.Uri;

import cn.valvonex.common.Utils;
import cn.valvonex.common.entity.BLMessage;
import cn.valvonex.player2.Player2Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    @Test
    public void sharedMediaLinkGivesBackTitleAndItems() throws Exception {
        // Two items whose titles hold "&" and non-ASCII text, characters that must survive the
        // link's encoding.
        JSONObject src = new JSONObject()
                .put("uris", new JSONArray().put("http://127.0.0.1/a.mp4").put("http://127.0.0.1/b.mp4"))
                .put("titles", new JSONArray().put("Tag 1 & 2").put("Zweiter Teil"));
        // The title holds "/" and "ü", and 1500 is the position that must arrive at the player.
        String link = cn.valvonex.player2.Utils.buildShareMessageUri(null, "Ferien 2024 / Süd", src, 1500L);
        Uri uri = Uri.parse(link);

        // The parsing MessageActivity.handleIntent does.
        BLMessage message = BLMessage.parse(Utils.base64Decode(uri.getQueryParameter("json64")), 2, uri.getQueryParameter("title"), null);
        assertEquals("Ferien 2024 / Süd", message.title);
        assertEquals(3, message.sourceType);

        // Without an alert, the activity hands the message to the player.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, new Intent(Intent.ACTION_VIEW, uri)).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), started.getComponent().getClassName());
        JSONObject sent = new JSONObject(started.getDataString());
        assertTrue(Utils.isType(sent, "valvonex.sharing.media"));
        JSONObject payload = (JSONObject) Utils.getPayload(sent);
        // The source comes through unchanged, compared as JSON text, and the position given to
        // buildShareMessageUri arrives as "position".
        assertEquals(src.toString(), payload.getJSONObject("src").toString());
        assertEquals(1500L, payload.getLong("position"));

        // The same message saved as a file and opened in the app is taken as a message too.
        File file = new File(activity.getCacheDir(), "shared.json");
        String json = Utils.base64Decode(uri.getQueryParameter("json64"));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        cn.valvonex.player2.Utils.pendingIntent = null; // a launch of another test in this JVM
        // setup runs the full lifecycle, so MainActivity reads the VIEW intent for the saved file.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.resolveActivity(main.getPackageManager()).getClassName());
        // The redirect encodes the file's text again; decoding it gives back the exact JSON that
        // was written.
        assertEquals(json, Utils.base64Decode(opened.getData().getQueryParameter("json64")));
    }

    @Test
    public void eachIntentIsHandledWithItsOwnData() throws Exception {
        // Without a message the screen closes.
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class, new Intent(Intent.ACTION_VIEW)).create();
        // Checked right after create, so the screen finishes while it is being created.
        assertTrue(screen.get().isFinishing());

        // A message delivered to the open screen is the one handled.
        JSONObject src = new JSONObject().put("uris", new JSONArray().put("http://127.0.0.1/a.mp4"));
        Uri second = Uri.parse(cn.valvonex.player2.Utils.buildShareMessageUri(null, "B", src, 2L));
        // A second VIEW intent to the same instance; the position 2 in what the player receives
        // proves that the new data was used, not the empty first intent.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, second));
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(2L, ((JSONObject) Utils.getPayload(new JSONObject(started.getDataString()))).getLong("position"));
    }

    @Test
    public void titleWithoutAYearInParenthesesIsCutBeforeThem() {
        // One group with one item whose title "Film (abc)" has parentheses that hold no year.
        BLMessage message = BLMessage.parse("{\"ms\":[{\"m\":\"g1\",\"t\":\"g1\",\"vs\":[{\"id\":\"v\",\"s\":\"url\",\"t\":\"Film (abc)\"}]}]}", 2, null, null);
        // applyMessage changes the parsed message in place, so the result is read from message;
        // the kept space shows the cut falls right at the parenthesis.
        new MessageActivity().applyMessage(message);
        assertEquals("Film ", message.movies[0].title);
    }
}
