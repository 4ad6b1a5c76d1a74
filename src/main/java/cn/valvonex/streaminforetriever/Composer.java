/*
 * Fetches a JSON list of stream variants from a templated URL and picks one playable URL from it.
 * fetchBestUrl gets the body from fetchResponse, which may add a placeholder to the caller's map,
 * resolves the template through SUParser, rewrites the host through ParseConfig and retries. Gson
 * then maps the body onto FlvInfo and FlvFileInfo through their one-letter JSON keys, and
 * pickBestUrl filters and sorts the entries.
 */
package cn.valvonex.streaminforetriever;

import android.net.Uri;
import android.util.Base64;

import cn.valvonex.common.HttpHelper;
import cn.valvonex.common.Utils;
import cn.valvonex.streaminforetriever.SUParse.ParseConfig;
import cn.valvonex.streaminforetriever.SUParse.SUParser;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Composer {

	private class FlvInfo implements Comparable {
		@SerializedName("c")
		public FlvFileInfo[] files;
		@SerializedName("d")
		public String label;
		@SerializedName("x")
		public long sortSize;

		private FlvInfo() {
		}

		@Override // java.lang.Comparable
		public int compareTo(Object obj) {
			FlvInfo flvInfo = (FlvInfo) obj;
			// Larger size sorts first; when the sizes are equal or their sum is not positive (for
			// example 0 and 0), labels decide: "1080" first, then the two quality markers in turn,
			// then "mp4", and anything else ties at 0.
			if (this.sortSize + flvInfo.sortSize <= 0 || this.sortSize == flvInfo.sortSize) {
				if (this.label.contains("1080") && !flvInfo.label.contains("1080")) {
					return -1;
				}
				if (flvInfo.label.contains("1080") && !this.label.contains("1080")) {
					return 1;
				}
				if (this.label.contains("超清") && !flvInfo.label.contains("超清")) {
					return -1;
				}
				if (flvInfo.label.contains("超清") && !this.label.contains("超清")) {
					return 1;
				}
				if (this.label.contains("高清") && !flvInfo.label.contains("高清")) {
					return -1;
				}
				if (flvInfo.label.contains("高清") && !this.label.contains("高清")) {
					return 1;
				}
				if (this.label.contains("mp4") && !flvInfo.label.contains("mp4")) {
					return -1;
				}
				return (flvInfo.label.contains("mp4") && !this.label.contains("mp4")) ? 1 : 0;
			} else if (this.sortSize > flvInfo.sortSize) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	private class FlvFileInfo {
		@SerializedName("b")
		public String format;
		@SerializedName("a")
		public int size;
		@SerializedName("c")
		public String url;

		private FlvFileInfo() {
		}
	}

	private static String pickBestUrl(FlvInfo[] flvInfos) {
		if (flvInfos == null || flvInfos.length == 0) {
			return null;
		}
		ArrayList arrayList = new ArrayList(flvInfos.length);
		for (FlvInfo flvInfo : flvInfos) {
			// Only variants made of a single file in m3u8 or mp4 format (any case) qualify. The
			// input objects are changed in place, taking sortSize from that file's size and
			// lowercasing the label, with null becoming empty.
			if (flvInfo.files != null && flvInfo.files.length == 1 && (flvInfo.files[0].format.equalsIgnoreCase("m3u8") || flvInfo.files[0].format.equalsIgnoreCase("mp4"))) {
				arrayList.add(flvInfo);
				flvInfo.sortSize = flvInfo.files[0].size;
				flvInfo.label = flvInfo.label == null ? "" : flvInfo.label.toLowerCase();
			}
		}
		if (arrayList.size() > 1) {
			Collections.sort(arrayList);
		}
		if (arrayList.size() > 0) {
			// With sizes 500 and 300, for example, the 500 entry sorts first and its URL is
			// returned; the result is null when nothing qualified.
			return ((FlvInfo) arrayList.get(0)).files[0].url;
		}
		return null;
	}

	private static String fetchResponse(String urlTemplate, HashMap hashMap) {
		String response = null;
		if (hashMap != null && hashMap.containsKey("@vid@")) {
			String vid = (String) hashMap.get("@vid@");
			if (vid.startsWith("http://") || vid.startsWith("https://")) {
				hashMap.put("@flvxzvid@", Uri.encode(Base64.encodeToString(vid.replaceFirst("://", ":##").getBytes(), Base64.NO_WRAP)));
			}
		}

		String resolvedUrl = SUParser.resolveTemplate(urlTemplate, hashMap);
		int i = 0;
		// Up to three attempts, pausing between them
		while (Utils.isBlank(response) && i < 3) {
			if (i != 0) {
				try {
					// The pause comes only before the second and third attempts. An IOException
					// counts as a failed attempt, and the result stays null or blank if all three
					// fail.
					Thread.sleep(2345L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				response = new HttpHelper().fetchString(Uri.parse(ParseConfig.rewriteHost(resolvedUrl)), null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			i++;
		}
		return response;
	}

	public static String fetchBestUrl(String urlTemplate, HashMap hashMap) {
		String fetchResponse = fetchResponse(urlTemplate, hashMap);
		if (Utils.isNotEmpty(fetchResponse)) {
			return pickBestUrl(new Gson().fromJson(fetchResponse, FlvInfo[].class));
		}
		return null;
	}
}
