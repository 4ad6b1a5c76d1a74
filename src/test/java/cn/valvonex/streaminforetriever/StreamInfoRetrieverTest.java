/*
 * Tests stream resolution end to end against routes set up fresh for each test. These are the
 * rules version, a form endpoint at su.php, a share redirect, a login that sets a cookie, and a
 * file redirect that records the headers it got. Resolvers run on background threads and answer
 * through Handlers on the main looper, or by starting an activity. The tests poll with Await.until
 * for the copied Message or the next started Intent. The posted and fileRequest lists capture what
 * the resolver sent so tests can assert on it afterwards.
 */
package cn.valvonex.streaminforetriever;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.valvonex.common.Await;
import cn.valvonex.common.LoopbackHttp;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.common.uikit.ValvoNexWebView;
import cn.valvonex.mplayer.MessageActivity;
import cn.valvonex.player2.Player2Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resolves streams through the bundled rules against a parse service on this machine, which the
 * "parsehost.url" setting points the rules' fixed host at.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoRetrieverTest {
    private HttpServer server;
    private String base;
    /**
     * Form bodies posted to su.php, in arrival order.
     */
    private final List<String> posted = new ArrayList<>();
    /**
     * Filled in pairs by each /file/ request: its Cookie header, then its User-Agent; an absent
     * header adds null.
     */
    private final List<String> fileRequest = new ArrayList<>();
    /**
     * Body of the rules-version route; tests set it to "80" to announce newer rules.
     */
    private String rulesVersion = "0";

    @Before
    public void startServer() throws IOException {
        server = LoopbackHttp.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The lambda reads rulesVersion at request time, so a test can change it after this setup
        // has run.
        server.createContext("/etc/suconfigverv3.html", ex -> reply(ex, 200, rulesVersion));
        server.createContext("/etc/su.php", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.add(form);
            // A form for the "ones" rule gets JSON whose shareUrl points at /share; any other form
            // gets a plain media URL.
            reply(ex, 200, form.contains("id=ones") ? "{\"shareUrl\":\"" + base + "/share\"}" : base + "/media/movie.mp4");
        });
        server.createContext("/share", ex -> {
            ex.getResponseHeaders().add("Location", base + "/login");
            reply(ex, 302, "");
        });
        server.createContext("/login", ex -> {
            // The resolver is expected to hand this cookie back as "FedAuth=tok123;".
            ex.getResponseHeaders().add("Set-Cookie", "FedAuth=tok123; path=/");
            reply(ex, 200, "ok");
        });
        server.createContext("/file/", ex -> {
            fileRequest.add(ex.getRequestHeaders().getFirst("Cookie"));
            fileRequest.add(ex.getRequestHeaders().getFirst("User-Agent"));
            ex.getResponseHeaders().add("Location", base + "/media/film.mp4");
            reply(ex, 302, "");
        });
        // Set last, once every route exists.
        System.setProperty("parsehost.url", base);
    }

    @After
    public void stopServer() {
        // System properties are process-wide, so the setting is cleared before later tests run.
        System.clearProperty("parsehost.url");
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        LoopbackHttp.send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits until the Handler callback has stored a Message in box[0]; the string is the failure
     * text.
     */
    private static Message await(Message[] box) throws InterruptedException {
        return Await.until("no answer from the resolver", () -> box[0]);
    }

    private static Intent awaitStartedActivity(Application app) throws InterruptedException {
        // getNextStartedActivity takes the next recorded start, giving null while there is none.
        return Await.until("nothing started", () -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageWithASiteVideoPlaysTheResolvedStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is on Wi-Fi, so the message plays without asking.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The Wi-Fi capability is attached to the active network, so the resolver treats the
        // device as on Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // One message with one video whose id "share-42" must show up as vid in the form posted to
        // su.php. Since the form has no "id=ones", su.php answers with the plain movie URL.
        String json = "{\"ms\":[{\"m\":\"g1\",\"t\":\"Movie\",\"vs\":[{\"id\":\"share-42\",\"s\":\"sjyfnid\",\"t\":\"Movie\"}]}]}";
        Robolectric.buildActivity(MessageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("valvonex://message/?json=" + Uri.encode(json)))).create();

        Intent player = awaitStartedActivity(app);
        assertEquals(Player2Activity.class.getName(), player.getComponent().getClassName());
        assertEquals(base + "/media/movie.mp4", player.getDataString());
        // Headers reach the player flattened as name, value pairs.
        assertEquals(Arrays.asList("Referer", "https://pan.baidu.com/disk/home", "User-Agent", "netdisk;5.5.2.0;PC;PC-Windows;6.1.7601;WindowsBaiduNetdisk"),
                Arrays.asList(player.getStringArrayExtra("headers")));
        assertTrue(posted.get(0), posted.get(0).contains("vid=share-42"));
    }

    @Test
    public void followsJsonRedirectAndCookieSteps() throws Exception {
        WebPageResult[] box = new WebPageResult[1];
        Message[] done = new Message[1];
        // Message.obtain copies the message, since Android recycles a handled Message after
        // dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            box[0] = (WebPageResult) msg.obj;
            done[0] = Message.obtain(msg);
            return true;
        });
        // startParse runs off the main thread; its result comes back through the Handler on the
        // main looper.
        new Thread(() -> StreamInfoRetriever.getInstance().getParser()
                .startParse("ones", "doc-7", null, RuntimeEnvironment.getApplication(), handler)).start();

        // what 1 is the value every successful resolution here returns.
        assertEquals(1, await(done).what);
        // The cookie comes from /login, reached by following the 302 from /share, the URL named in
        // su.php's JSON.
        assertEquals("FedAuth=tok123;", box[0].getCookieMatched());
    }

    @Test
    public void newerRulesFromTheParseServiceAreLoadedAndKept() throws Exception {
        // Announcing version 80 makes the resolver fetch the rules file added below.
        rulesVersion = "80";
        // The demo rule's source URL names a fixed host; the parsehost.url setting sends it to
        // this server's /etc/demo.
        server.createContext("/etc/suconfigv3.js", ex -> reply(ex, 200, "{\"configVersion\":80,\"ruleMap\":{\"demo\":[{"
                + "\"requiredKeys\":[\"@su@\"],\"sources\":[{\"key\":\"@su@\",\"resultMap\":{\"@su@\":\"@\"},"
                + "\"url\":\"https://api.parsehost.example/etc/demo?vid=@vid@\"}]}]}}"));
        // Echoes the query back, so vid "v9" gives base + "/media/vid=v9.mp4".
        server.createContext("/etc/demo", ex -> reply(ex, 200, base + "/media/" + ex.getRequestURI().getQuery() + ".mp4"));
        Message[] done = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            done[0] = Message.obtain(msg);
            return true;
        });
        Application app = RuntimeEnvironment.getApplication();
        new Thread(() -> StreamInfoRetriever.getInstance().getParser().startParse("demo", "v9", null, app, handler)).start();

        Message msg = await(done);
        assertEquals(1, msg.what);
        assertEquals(base + "/media/vid=v9.mp4", ((WebPageResult) msg.obj).getUrlMatched());
        // The fetched rules are kept in the "suconfig" preferences under the "suconfig" key.
        assertTrue(app.getSharedPreferences("suconfig", 0).getString("suconfig", "").contains("\"demo\""));
    }

    @Test
    public void announcedRulesThatCannotBeFetchedLeaveTheBundledOnesInUse() throws Exception {
        // With no route for the rules file, the fetch gets the server's 404. The bundled "ones"
        // rule must still resolve.
        rulesVersion = "80"; // no /etc/suconfigv3.js to go with it
        Message[] done = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            done[0] = Message.obtain(msg);
            return true;
        });
        new Thread(() -> StreamInfoRetriever.getInstance().getParser()
                .startParse("ones", "doc-7", null, RuntimeEnvironment.getApplication(), handler)).start();
        assertEquals(1, await(done).what);
    }

    @Test
    public void pageBehindACaptchaResolvesThroughTheCaptchaScreen() throws Exception {
        Message[] box = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            box[0] = Message.obtain(msg);
            return true;
        });
        Application app = RuntimeEnvironment.getApplication();
        StreamInfoRetriever retriever = StreamInfoRetriever.getInstance();
        // The context is set before retrieve is called.
        retriever.setContext(app);
        retriever.retrieve("baidu", base + "/s/page", "Film", "guid", null, null, "0", false, handler);

        // The first activity the resolver starts is the captcha screen.
        Intent screen = awaitStartedActivity(app);
        assertEquals(CaptchaBrowserActivity.class.getName(), screen.getComponent().getClassName());
        CaptchaBrowserActivity activity = Robolectric.buildActivity(CaptchaBrowserActivity.class, screen).setup().get();
        // The user reaches the file page; the rule's script posts agent, address and cookies.
        String file = base + "/file/f1";
        // The cookie is placed in CookieManager for the file URL, as the page would leave it.
        CookieManager.getInstance().setCookie(file, "BDCLND=k1");
        WebView web = activity.findViewById(cn.valvonex.mplayer.R.id.web_view);
        // Reports the file page as loaded to the activity's WebViewClient.
        shadowOf(web).getWebViewClient().onPageFinished(web, file);
        ((CaptchaBrowserActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("apphost"))
                .postInfo("TestAgent/1", file, "BDCLND=k1", null, null, null, null);

        // The /file/f1 request carries the posted cookie and agent, and its 302 to film.mp4 gives
        // the resolved URL.
        Message msg = await(box);
        assertEquals(1, msg.what);
        assertEquals(base + "/media/film.mp4", ((WebPageResult) msg.obj).getUrlMatched());
        assertEquals("BDCLND=k1", fileRequest.get(0));
        assertEquals("TestAgent/1", fileRequest.get(1));
    }

    @Test
    public void composedRequestCarriesTheWholeVideoUrl() throws Exception {
        List<String> asked = new ArrayList<>();
        server.createContext("/flv", ex -> {
            // The raw query is URL-decoded so the comparison below sees plain Base64.
            asked.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
            reply(ex, 200, "[]");
        });
        // A long URL with "&" and "~" shows whether anything after the first query parameter is
        // lost.
        String vid = "https://video.example/watch?id=1234567890&list=abcdefghijklmnopqrstuvwxyz~~~";
        HashMap<String, String> data = new HashMap<>();
        data.put("@vid@", vid);
        // The @flvxzvid@ placeholder is filled from the @vid@ value in data.
        Composer.fetchBestUrl(base + "/flv?url=@flvxzvid@", data);
        assertEquals("url=" + java.util.Base64.getEncoder().encodeToString("https:##video.example/watch?id=1234567890&list=abcdefghijklmnopqrstuvwxyz~~~".getBytes()), asked.get(0));
    }

    @Test
    public void selectingTextInThePageMarksAnActionModeActive() {
        CaptchaBrowserActivity activity = Robolectric.buildActivity(CaptchaBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/login"))).setup().get();
        ValvoNexWebView web = activity.findViewById(cn.valvonex.mplayer.R.id.web_view);
        // as the page starts its floating selection toolbar
        web.startActionMode(new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        // The custom WebView's actionModeActive flag records that a mode was started.
        assertTrue(web.actionModeActive);
    }
}
