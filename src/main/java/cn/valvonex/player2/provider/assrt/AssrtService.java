/*
 * Queries the Assrt subtitle API and turns the results into text labels for display. One lenient
 * Gson, which skips values it fails to read, feeds a Retrofit client built once when the class
 * loads; both network methods call through its apiService. searchSubtitleEntries runs the search,
 * turns error status codes into typed exceptions, and builds parallel arrays of labels, ids and
 * optional urls. fetchSubtitleUrl reads the download url of one subtitle from its detail record.
 * Both calls use execute(), which blocks, so they need a background thread on Android.
 */
package cn.valvonex.player2.provider.assrt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.valvonex.common.Utils;
import cn.valvonex.player2.R;
import cn.valvonex.player2.provider.IgnoreFailureTypeAdapterFactory;
import cn.valvonex.player2.provider.assrt.entity.Subtitle;
import cn.valvonex.player2.provider.assrt.entity.SubtitleResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AssrtService {
    // Gson that skips values it fails to parse instead of failing the whole response
    public static final Gson gson = new GsonBuilder()
            .setLenient()
            .registerTypeAdapterFactory(new IgnoreFailureTypeAdapterFactory())
            .create();

    // The system property "assrt.url" points the service at another server (the tests run one on this machine).
    private static final String BASE_URL = System.getProperty("assrt.url", "https://api.assrt.net/v1/");
    /**
     * Static fields are set in the order they are written, so gson and BASE_URL already hold
     * values here. Retrofit needs the base url to end in "/", which the default does.
     */
    public static final retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
            .build();

    /**
     * Retrofit generates the implementation of the interface, and every request in this class goes
     * through this one instance.
     */
    public static final AssrtApiService apiService = retrofit.create(AssrtApiService.class);
    /**
     * Clean movie title for search query
     * Removes common quality tags starting with whitespace or punctuation
     */
    public static String cleanTitle(String title) {
        // Remove quality tags starting with whitespace or punctuation: space . - ( [ {
        // This keeps the main title intact while removing metadata
        title = title.replaceFirst("(?i)[\\s\\.\\-\\(\\[\\{]([\\d]{3,4}p|4k|8k|web-dl|repack).*", "");

        // The regex cuts everything from the first separator that comes before a tag, ignoring
        // case. For example, "Movie.Name.2019.1080p.WEB-DL" becomes "Movie.Name.2019" before it is
        // passed to stripSeasonEpisode. A tag at the very start has no separator before it and is
        // kept.
        return Utils.stripSeasonEpisode(title);
    }

    /**
     * Fetch subtitle URL from Assrt API with error handling
     */
    public static String fetchSubtitleUrl(String token, String subId) {
        try {
            Call<SubtitleResponse> call = apiService.getSubtitleDetail(token, subId);
            retrofit2.Response<SubtitleResponse> response = call.execute();
            // A network error, an empty body, a missing sub or subs, or an empty list all land in
            // the catch below and give null. Only the first entry's url is used.
            return Objects.requireNonNull(response.body()).getSub().getSubs().get(0).getUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @throws InvalidTokenException        throw when detect 20001 error code and indicate token invalid
     * @throws RequestLimitExceededException throw when detect 30900 error code and indicate reaching quota
     */
    public static String[][] searchSubtitleEntries(Context context, String token, String resFilename, int fetchSize, int sortPos) throws InvalidTokenException, RequestLimitExceededException, IOException {
        // fetchFileList is always 1 and onlyFileQuery always 0. noMuxer is 1 only when the name
        // has no space, so "Movie.2019.mkv" sends 1 and "Movie 2019" sends 0.
        Call<SubtitleResponse> onlineSearchCall = apiService.searchSubtitles(
                token,
                resFilename,
                1,
                0,
                resFilename.contains(" ") ? 0 : 1,
                fetchSize,
                sortPos
        );

        // Network failures throw IOException here, and the exception goes to the caller without
        // being caught.
        Response response = onlineSearchCall.execute();

        // Handle error responses (status >= 400)
        if (response.code() >= 400) {
            // statusCode stays 0 if the error body is missing or is not JSON with an integer
            // "status". That case then reaches the null return below.
            int statusCode = 0;
            String errorBody = null;
            try {
                errorBody = response.errorBody().string();
                JSONObject errorResponse = new JSONObject(errorBody);
                statusCode = errorResponse.getInt("status");
            } catch (Exception e) {
                Toast.makeText(context, R.string.b, Toast.LENGTH_SHORT).show();
                Log.d("AssrtService", "response.errorBody() is " + (errorBody != null ? errorBody : "null"));
                e.printStackTrace();
            }

            // The codes are read from the JSON "status" field, not from the HTTP code. Any other
            // value, 0 included, makes the method return null.
            if (statusCode == 20001) {
                throw new InvalidTokenException();
            } else if (statusCode == 30900) {
                throw new RequestLimitExceededException();
            } else {
                return null;
            }
        }

        // Handle success response
        SubtitleResponse subtitleResponse = (SubtitleResponse) response.body();

        // null means no usable result could be read. The empty array below means the search worked
        // but found nothing, so callers can tell the two apart.
        if (subtitleResponse == null || subtitleResponse.getSub() == null) {
            return null;
        } else if (subtitleResponse.getSub().getSubs() == null) {
            // no results
            return new String[0][0];
        }

        // entries, ids and urls each get exactly one element per subtitle, so index i points to
        // the same subtitle in all three lists.
        final int resultSize = subtitleResponse.getSub().getSubs().size();
        final List<String> entries = new ArrayList<>(resultSize);
        final List<String> ids = new ArrayList<>(resultSize);
        final List<String> urls = new ArrayList<>(resultSize);

        for (Subtitle subtitle : subtitleResponse.getSub().getSubs()) {
            // Get display name
            String fname = subtitle.getNativeName();
            if (TextUtils.isEmpty(fname) || fname.trim().isEmpty() || fname.equals("不知道")) {
                fname = subtitle.getVideoname();
            }

            // Append the video name when it is not already part of the display name
            String videoName = subtitle.getVideoname();
            if (!TextUtils.isEmpty(videoName) && !videoName.equals("不知道") && !videoName.trim().isEmpty()) {
                // The video name is added in parentheses only when the label does not already
                // contain it. Native "Foo" with video "Foo.S01" gives "Foo (Foo.S01)". Native
                // "不知道" with video "Bar" gives plain "Bar".
                if (fname.indexOf(videoName) < 0) {
                    fname += " (" + videoName.trim() + ")";
                }
            }

            // Fall back to the file name
            if (TextUtils.isEmpty(fname) || fname.equals("不知道") || fname.trim().isEmpty()) {
                // This is reached only when both the native name and the video name were blank or
                // "不知道".
                fname = subtitle.getFilename();
            }

            final StringBuilder sb = new StringBuilder();
            // Only a file list with more than one file gets the package mark; an absent list or a
            // single file gets none.
            if (subtitle.fileList != null && subtitle.fileList.length > 1) {
                sb.append("📦 ");
            }
            sb.append(fname);

            sb.append("\n🚩 ");
            String site = subtitle.getReleaseSite();
            // An empty site and "个人" are both left out; any other site is followed by "; ".
            if (site != null && site.length() > 0 && !site.equals("个人")) {
                sb.append(site);
                sb.append("; ");
            }

            // Each language key except langdou is written with its first "lang" removed, so
            // "langchs" becomes "chs ". langdou instead adds one string resource after the other
            // keys.
            if (subtitle.getLang() != null && subtitle.getLang().getLanglist() != null) {
                Set<String> keys = subtitle.getLang().getLanglist().keySet();
                for (String key : keys) {
                    if (!key.equals("langdou")) {
                        sb.append(key.replaceFirst("lang", ""));
                        sb.append(" ");
                    }
                }
                if (keys.contains("langdou")) {
                    sb.append(context.getString(R.string.n3));
                }
            }

            String subtype = subtitle.getSubtype();
            if (subtype != null && subtype.length() > 0) {
                sb.append(subtype);
            }

            sb.append("\n");
            // Each label spans two text lines, for example "📦 Foo (Foo.S01)\n🚩 SiteX; chs eng
            // ASS\n".
            entries.add(sb.toString());
            ids.add(String.valueOf(subtitle.getId()));

            String url = subtitle.getUrl();
            if (url != null && url.length() > 0) {
                // Entries without a URL add null here, so urls keeps the same indexes as entries.
                urls.add(url);
            } else {
                urls.add(null);
            }
        }
        // The url array is returned only if at least one subtitle has a url. Urls [null, "u",
        // null] count 2 nulls out of 3, so three arrays come back; if all are null, only labels
        // and ids are returned.
        if (Collections.frequency(urls, null) < urls.size()) {
            return new String[][]{
                    entries.toArray(new String[0]),
                    ids.toArray(new String[0]),
                    urls.toArray(new String[0])
            };
        } else {
            return new String[][]{
                    entries.toArray(new String[0]),
                    ids.toArray(new String[0])
            };
        }
    }
}
