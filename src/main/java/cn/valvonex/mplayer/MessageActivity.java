/*
 * Turns an incoming valvonex URI into playback in the in-app player, then finishes once the player
 * reports back. handleIntent reads the "json" or "json64" parameter into a BLMessage, and
 * applyMessage keeps the first movie. When that movie has videos, playVideo moves off the main
 * thread, checks the network, may ask about mobile data, and calls playVideoSource. Direct URLs go
 * to launchPlayer; other source types are resolved by StreamInfoRetriever, whose reply reaches
 * streamInfoHandler and is matched through the static currentActivity and pendingVideoId pair.
 * onActivityResult saves the returned position through PlaybackPositioning, and messages without
 * videos can open the raw json instead.
 */
package cn.valvonex.mplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.valvonex.common.Constants;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.Utils;
import cn.valvonex.common.activity.BrowserActivity;
import cn.valvonex.common.entity.BLMessage;
import cn.valvonex.common.entity.Movie;
import cn.valvonex.common.entity.Video;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.streaminforetriever.StreamInfoRetriever;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened with a valvonex-scheme URI whose message comes in the "json" or "json64" query parameter. It
 * plays the first video of the first movie, or passes the raw json to the player, and finishes
 * once the player returns a result.
 */
public class MessageActivity extends Activity {
    /**
     * Filled by applyMessage with the first movie's video array, the same array as
     * currentMovie.videos; handleIntent plays index 0.
     */
    public Video[] videos;
    private Movie currentMovie;
    private Video currentVideo;

    /** Set by playVideoSource and cleared by the stream info handler */
    private static Activity currentActivity;
    /**
     * Id of the one stream request whose result is accepted; a result carrying any other id
     * launches nothing but still finishes the current activity.
     */
    private static String pendingVideoId;
    /**
     * Epoch milliseconds before which the Wi-Fi alert is skipped; zero until the user mutes it,
     * and being static it lasts only as long as the process.
     */
    private static long muteWifiAlertUntil;

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    static String getPendingVideoId() {
        return pendingVideoId;
    }

    static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    static void setPendingVideoId(String invokeId) {
        pendingVideoId = invokeId;
    }

    /**
     * Created at class initialization with the looper of that thread, and shared by every request;
     * retrieve posts its result here.
     */
    private static Handler streamInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A result that arrives with no request pending, for example a late duplicate after
            // the state was cleared, is dropped without touching any activity.
            if (getCurrentActivity() == null) {    // no request is pending
                return true;
            }

            Bundle extras = msg.getData();
            String invokeId = extras.getString("videoid");
            // what == 1 carries a WebPageResult in obj; any other value is treated as failure,
            // which shows a toast and finishes.
            if (1 == msg.what) {
                WebPageResult r = (WebPageResult) msg.obj;
                String subject = r.getUrlMatched();
                String ua = r.getUserAgent();
                String vpTitle = extras.getString("streamtitle");

                String position = extras.getString("initplaybacktime", null);
                // Only the latest request launches anything; a stale id falls through to finish
                // and the state reset below.
                if (invokeId.equals(getPendingVideoId())) {
                    Uri[] list;
                    if (subject.startsWith("weburl://")) {
                        String realUrl = subject.substring(9);
                        String message = "无法直接播放视频，为您打开原始视频页面";
                        BrowserActivity.launch(getCurrentActivity(), BrowserActivity.class, realUrl, null, message, null, null);
                    } else {
                        // A JSON object, with or without a trailing newline, stays one Uri so
                        // launchPlayer can parse it; any other text is split on spaces, so "u1 u2"
                        // becomes two Uris and the player gets a video_list.
                        if (subject.startsWith("{") && (subject.endsWith("}\n") || subject.endsWith("}"))) {
                            list = new Uri[1];
                            list[0] = Uri.parse(subject);
                        } else {
                            String[] temp = subject.split(" ");
                            list = new Uri[temp.length];
                            for (int i = 0; i < temp.length; i++) {
                                list[i] = Uri.parse(temp[i]);
                            }
                        }
                        // An empty user agent from the retriever is replaced by the fixed default
                        // also used for direct URLs.
                        launchPlayer(getCurrentActivity(), list, position, vpTitle,
                                r.getCookieMatched(), r.getReferer(),
                                Utils.isEmpty2(ua) ? "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)" : ua);
                    }
                }
                // The requesting activity is finished whether the player, the browser or nothing
                // was launched.
                getCurrentActivity().finish();
            } else {
                Toast.makeText(getCurrentActivity(), "无法获取视频地址，视频暂时无法播放。", Toast.LENGTH_LONG).show();

                getCurrentActivity().finish();
            }

            // Clearing both lets the next playVideoSource start a fresh request, and makes any
            // later result for this one hit the null check above.
            setCurrentActivity(null);
            setPendingVideoId(null);

            return true;
        }
    });

    static void playVideoSource(Activity activity, String type, String subject,
                                String vpTitle, String vpId, String resourceId, String position) {
        if ("url".equals(type)) {
            if (subject.startsWith("mp://") || (resourceId != null && resourceId.startsWith("http"))) {
                launchPlayer(activity, new Uri[]{Uri.parse(
                        resourceId == null || !resourceId.startsWith("http") ?
                                subject.substring(new String("mp://").length()) : resourceId)},
                        position, vpTitle, null, null,
                        "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)");
            } else {
                openPlayerWithUri(activity, subject);
            }
        } else {    // resolve the stream first, the result comes to streamInfoHandler
            // The state must be set before retrieve so the handler can match the reply; a second
            // call before the reply overwrites both, so only the newest request is honoured.
            MessageActivity.setCurrentActivity(activity);
            MessageActivity.setPendingVideoId(subject);
            StreamInfoRetriever retriever = StreamInfoRetriever.getInstance();
            retriever.setContext(activity);
            // The hashed user id and the saved position travel with the request and come back in
            // the message data read by streamInfoHandler.
            retriever.retrieve(type, subject, vpTitle, vpId, resourceId, getUserIdHash(activity), position,
                    false, streamInfoHandler);
        }
    }

    /**
     * Returns the stored position string for the video's compositeId, or null when none was saved.
     */
    private static String getSavedPosition(Context context, Video video) {
        return PlaybackPositioning.getPosition(context, video.compositeId);
    }

    /**
     * Creates "u" plus a dashless UUID once, writes the value back on every call, and returns its
     * MD5 hex, so the hash stays the same across calls.
     */
    private static String getUserIdHash(Context context) {
        String userId = Utils.getStringPref(context, "user_id");
        if (TextUtils.isEmpty(userId)) {
            userId = "u" + Utils.newUuidNoDashes(context);
        }
        Utils.putStringPref(context, "user_id", userId);   // save or update
        return Utils.md5Hex(userId);
    }

    /**
     * Called on the main thread it reruns itself on a new thread and returns; on the worker thread
     * the network checks run there and every dialog is posted to the main looper.
     */
    public static void playVideo(final Activity activity, final Video video) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageActivity.playVideo(activity, video);
                }
            }).start();

            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // When Utils.isSpecialNetwork is false, the no Wi-Fi confirmation below is shown instead
        // of these checks.
        if (Utils.isSpecialNetwork(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Utils.isMobileDataEnabled(activity)) {
                // A counter of 1 plays directly, 2 binds to the non-Wi-Fi network first and then
                // plays, and any other value asks the user.
                int c = Utils.getCounter();
                if (c == 1) {
                    MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                            MessageActivity.getSavedPosition(activity, video));
                } else if (c == 2) {
                    Utils.bindNonWifiNetwork(activity);
                    MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                            MessageActivity.getSavedPosition(activity, video));
                } else {
                    // The dialog must be built on the main thread; if showing it throws, a toast
                    // asks the user to retry and nothing plays.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // ask whether mobile data may be used
                            try {
                                final AlertDialog.Builder d = new AlertDialog.Builder(activity);
                                d.setTitle("存在手机网络数据连接");
                                d.setMessage("当其他连接不畅时，播放视频将有可能被切换到手机网络数据连接，从而产生流量费用。是不是继续？");
                                d.setPositiveButton("没关系", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen button sets request code 1 or 2, matching the
                                        // two counter branches above.
                                        Utils.setRequestCode(1);
                                        MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                                                MessageActivity.getSavedPosition(activity, video));
                                    }
                                });
                                // A null listener just closes the dialog, so this choice starts no
                                // playback.
                                d.setNegativeButton("立即停止", null);
                                d.setNeutralButton("只使用Wi-Fi网络", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.setRequestCode(2);
                                        Utils.bindNonWifiNetwork(activity);
                                        MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                                                MessageActivity.getSavedPosition(activity, video));
                                    }
                                });
                                d.show();
                            } catch (Exception e) {
                                Toast.makeText(activity, "当前没有Wi-Fi连接，如果希望继续播放，请重试", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                // Before Lollipop, or with mobile data off, playback starts without asking.
                MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                        MessageActivity.getSavedPosition(activity, video));
            }
        } else {
            // Same posting and fallback toast as the mobile data question above.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // handle no wifi cases
                    try {
                        final AlertDialog.Builder d = new AlertDialog.Builder(activity);
                        d.setTitle("没有Wi-Fi连接");
                        d.setMessage("当前没有Wi-Fi连接，播放视频可能会产生大额流量费用。确定要继续吗？");
                        d.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageActivity.playVideoSource(activity, video.sourceId, video.videoId, video.title, video.movieGuid, video.getStreamSubtitle(),
                                        MessageActivity.getSavedPosition(activity, video));
                            }
                        });
                        d.setNegativeButton("立即停止", null);
                        // This button opens a second question; none of its buttons starts
                        // playback, and only the first marks the current network as Wi-Fi-like.
                        d.setNeutralButton("不确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog.Builder d = new AlertDialog.Builder(activity);
                                d.setTitle("没有Wi-Fi连接");
                                d.setMessage("这台设备目前能够访问互联网，请问是在使用手机网络吗？");
                                d.setPositiveButton("没有手机网络", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // assure current network was treated as Wifi network
                                        Utils.setNetworkLikeWifi(activity, true);
                                    }
                                });
                                d.setNegativeButton("不确定", null);
                                d.setNeutralButton("是的", null);
                                d.show();
                            }
                        });
                        d.show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "当前没有Wi-Fi连接，如果希望继续播放，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Builds an ACTION_VIEW intent for Player2Activity, and only the first entry decides the
     * content: a JSON object supplies the url, an optional base64 init segment and a user agent
     * override; text starting with '[' and containing "durationMS" goes in as segments_list with
     * no data URI; anything else becomes the data URI.
     */
    public static void launchPlayer(Activity activity, Uri[] video_list, String start_position, String title,
                                    String cookie, String referer, String userAgent) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        if (video_list[0].toString().charAt(0) == '{') {
            try {
                // On malformed JSON the trace is printed and the intent is still sent, without a
                // data URI.
                JSONObject json = new JSONObject(video_list[0].toString());
                String url = json.getString("url");
                it.setData(Uri.parse(url));
                if (json.optString("initSegment") != null) {
                    it.putExtra("init_segment", Base64.decode(json.optString("initSegment"), Base64.CRLF));
                    it.putExtra("overwrite_init_data_area", json.optBoolean("overwrite", true));
                }
                // A userAgent in the JSON replaces the one passed in.
                if (json.has("userAgent"))
                    userAgent = json.getString("userAgent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String temp = video_list[0].toString();
            if (temp.charAt(0) == '[' && temp.contains("durationMS")) {
                it.putExtra("segments_list", temp);
            } else {
                it.setData(video_list[0]);
            }
        }


        if (title != null) {
            it.putExtra("title", title);

            // Each entry gets a numbered name: title "Show" with 3 entries gives "Show  1/3",
            // "Show  2/3" and "Show  3/3".
            if (video_list.length > 1) {
                List<String> temp = new ArrayList<String>(video_list.length);
                for (int i = 0, j = video_list.length; i < j; i++) {
                    temp.add(title + "  " + (i + 1) + "/" + j);
                }
                it.putExtra("video_list.name", temp.toArray(new String[]{}));
            }
        }

        // Headers are flattened as name, value pairs, for example ["Cookie", c, "Referer", r,
        // "User-Agent", ua]; with a null userAgent no cookie or referer is sent either.
        if (userAgent != null) {
            List<String> temp = new ArrayList<String>(6);
            if (cookie != null) {
                temp.add("Cookie");
                temp.add(cookie);
            }
            if (referer != null) {
                temp.add("Referer");
                temp.add(referer);
            }
            temp.add("User-Agent");
            temp.add(userAgent);
            it.putExtra("headers", temp.toArray(new String[]{}));
        }
        video_list[0].getHost();

        if (start_position != null) {
            it.putExtra("position", start_position);
        }
        // A result is requested because onActivityResult relies on it to save the resume point.
        it.putExtra("return_result", true);
        it.putExtra("subs", new Uri[]{});
        it.putExtra("subs.enable", new Uri[]{});
        // The full list is attached only when there is more than one entry, matching the names
        // added above.
        if (video_list.length > 1) {
            it.putExtra("video_list", video_list);
        }
        try {
            it.setClass(activity, Player2Activity.class);
            // Any exception while starting the player is shown as its text in a toast.
            MessageActivity.startPlayerForResult(activity, it);
        } catch (Exception e) {
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The subject becomes the data URI unchanged; for a message without videos it is the raw json
     * string.
     */
    private static void openPlayerWithUri(Context context, String subject) {
        Intent it = new Intent(context, Player2Activity.class)
                .setData(Uri.parse(subject));
        cn.valvonex.player2.Utils.openPlayer(context, it);
    }

    /**
     * Returns 0 for any other action, 1 when the result is not RESULT_OK, 2 when a position came
     * back and 3 when it did not, in which case position 0 and index 0 are saved; data must be
     * non-null, which onActivityResult checks.
     */
    private static int handlePlayerResult(Activity activity, Video video, int resultCode, Intent data) {
        if (!"cn.valvonex.intent.result.VIEW".equals(data.getAction()) && !"com.mxtech.intent.result.VIEW".equals(data.getAction())) {
            return 0;
        }

        int rs = 0;
        if (Activity.RESULT_OK == resultCode) {
            int position, resume_index;
            if (data.hasExtra("position")) {
                position = data.getIntExtra("position", 0);
                resume_index = data.getIntExtra("resume_index", 0);
                rs = 2;
            } else {
                position = 0;
                resume_index = 0;
                rs = 3;
            }
            if (video != null)
                // save position of current
                PlaybackPositioning.savePosition(activity, video.compositeId, position, resume_index);
        } else {
            rs = 1;
        }
        return rs;
    }

    /** Keep pendingVideoId and currentActivity unchanged */
    private void resetState() {
        currentMovie = null;
        currentVideo = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the player's request code is handled, but the activity finishes after every result,
        // including a null data intent.
        if (requestCode == Constants.CODE_BASE) {
            if (data == null) {
                return;
            }
            if (handlePlayerResult(this, currentVideo, resultCode, data) == 2) {
                Toast.makeText(this, "已保存下次续播点", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /**
     * A missing player activity becomes a toast.
     */
    private static void startPlayerForResult(Activity activity, Intent it) {
        try {
            Utils.startIntent(activity, it, Constants.CODE_BASE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Landscape is the default when the preference is unset, and it is requested before
        // super.onCreate.
        if (Utils.getPrefBoolean(this, "pref_play_in_landscape", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_activity);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in handleIntent, see the new URI.
        setIntent(intent);
        handleIntent(getIntent());
    }

    /**
     * An intent without a data URI, or with another scheme, is rejected. "json" takes precedence
     * over "json64".
     */
    public void handleIntent(Intent intent) {
        String json = null;
        BLMessage msg;
        String scheme = null;
        Uri u = null;
        if ((u = intent.getData()) != null) {
            scheme = u.getScheme();
        }

        if (u == null || !"valvonex".equals(scheme)) {
            msg = null;
        } else {
            // valvonex scheme
            Uri uri = intent.getData();
            String from = uri.getQueryParameter("title");
            String jsonStr;
            String jsonStrBase64;
            if (null == (jsonStr = uri.getQueryParameter("json"))) {
                if (null != (jsonStrBase64 = uri.getQueryParameter("json64"))) {
                    jsonStr = Utils.base64Decode(jsonStrBase64);
                }
            }
            // json keeps the decoded text so it can later be opened raw in the player.
            msg = BLMessage.parse(json = jsonStr, 2, from, null);
        }
        if (msg == null) {
            Toast.makeText(this, "无法识别消息内容。", Toast.LENGTH_LONG).show();
            finish();
        } else {
            applyMessage(msg);
            // With no playable video only messages of source type 3 and message type 0 are acted
            // on, and others get no further handling here.
            if (currentMovie == null || currentMovie.videos == null || currentMovie.videos.length <= 0) {
                if (msg.sourceType == 3 && msg.messageType == 0) {
                    String wifiAlert;
                    // The alert needs a non-empty "alert" parameter, inserted into the dialog
                    // text, and a time at or after muteWifiAlertUntil.
                    if (!TextUtils.isEmpty(wifiAlert = intent.getData().getQueryParameter("alert"))
                            && System.currentTimeMillis() >= muteWifiAlertUntil) {
                        String pendingJson = json;
                        cn.valvonex.player2.Utils.showDialog(MessageActivity.this, null,
                                getString(R.string.new_message_activity_wifi_alert, wifiAlert),
                                getString(R.string.new_message_activity_wifi_alert_view_article),
                                (dialog, which) -> MessageActivity.this.onWifiAlertChoice(pendingJson, dialog, which),
                                dialog -> MessageActivity.this.onWifiAlertDismissed(dialog));
                    } else {
                        openPlayerWithUri(this, json);
                        finish();
                    }
                }
            } else {
                // currentVideo is recorded so onActivityResult can save this video's position.
                this.currentVideo = videos[0];
                playVideo(MessageActivity.this, videos[0]);
            }
        }
    }

    /**
     * Positive opens the json, neutral mutes the alert and then opens, negative leads to the
     * consent question.
     */
    private void onWifiAlertChoice(String pendingJson, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            openPlayerWithUri(MessageActivity.this, pendingJson);
            finish();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // mute
            Calendar d = Calendar.getInstance();
            // Moving the calendar one day forward and taking Utils.getStartOfDayMillis of it gives
            // the time at which the alert may show again.
            d.add(Calendar.DAY_OF_MONTH, 1);
            muteWifiAlertUntil = Utils.getStartOfDayMillis(d);
            openPlayerWithUri(MessageActivity.this, pendingJson);
            finish();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            showConsentDialog();
        }
    }

    /**
     * Closing the alert without a choice also leads to the consent question.
     */
    private void onWifiAlertDismissed(DialogInterface dialog) {
        showConsentDialog();
    }

    private void showConsentDialog() {
        cn.valvonex.player2.Utils.showDialog(MessageActivity.this,
                null, getString(R.string.new_message_activity_consent),
                null, (dialog, which) ->
                        MessageActivity.this.onConsentChoice(dialog, which),
                dialog -> MessageActivity.this.onConsentDismissed(dialog));
    }

    /**
     * Only the positive button runs the stop messaging service call, which blocks until it
     * returns; every choice finishes the activity.
     */
    private void onConsentChoice(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SessionConfig.invokeServiceBlocking(new String[]{Constants.STOP_MESSAGING_SERVICE});
        }
        MessageActivity.this.finish();
    }

    /**
     * Dismissing the consent dialog finishes the activity without calling the service.
     */
    private void onConsentDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * Only the first movie is used. A title equal to the guid is replaced by the first video's
     * title cut before '('. For "Name (123)", s is 5 and e is 9, so the title becomes "Name " and
     * ofYear 123. A title starting with '(' is kept whole, and non-digits between the parentheses
     * leave ofYear as it was.
     */
    public void applyMessage(BLMessage message) {
        resetState();
        if (message.movies != null && message.movies.length > 0) {
            Movie movie = message.movies[0];
            if (movie.title.equals(movie.guid) &&
                    (movie.videos != null && movie.videos.length > 0)) {
                String title = movie.videos[0].title;
                movie.title = title;
                int s = title.indexOf('(');
                int e = title.indexOf(')');
                // s > 0 keeps a title that starts with '(' whole, and also one with no '(' at all.
                if (s > 0) {
                    movie.title = title.substring(0, s);
                }

                // With no parentheses s and e are both -1, so this is false and ofYear is
                // untouched.
                if (e == s + 4) {   // three characters between the parentheses
                    try {
                        movie.ofYear = Integer.parseInt(title.substring(s + 1, e));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            currentMovie = movie;
            // The message's raw body is attached to the kept movie.
            currentMovie.extraBytes = message.rawBody;
            videos = movie.videos;
        }
    }
}
