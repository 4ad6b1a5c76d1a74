/*
 * Derives chapter boundaries for the current media item and keeps playback state in step with
 * them. Boundaries come, in order of attempt, from an embedded ID3 chapter table, from CUE sheet
 * text (cached in memory, embedded in a Vorbis comment, listed in the intent, or found beside the
 * file or in the cue sheets directory), or else from evenly spaced default times.
 * setChapterStartTimesAndTitles stores them in the context's ChapterInfo and, keyed by media URI
 * string, as a Chapter in the context's extras map, where getChapterForItem later finds them.
 * Start times are held in nanoseconds while player positions are milliseconds, so most methods
 * multiply or divide by 1,000,000. The CUE loader reads files on worker threads and posts parsing
 * and the resulting state changes back to the main thread.
 */
package cn.valvonex.player2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.ListAdapter;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.extractor.metadata.id3.ChapterFrame;
import androidx.media3.extractor.metadata.id3.ChapterTocFrame;
import androidx.media3.extractor.metadata.id3.Id3Frame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;

import cn.valvonex.common.SessionConfig;

import com.google.common.primitives.Longs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils_Chapter {

	/**
	 * Chapter data for one media item, stored in the extras map under the item's URI string;
	 * titles and performers are indexed by chapter, in parallel with startTimes.
	 */
	public static class Chapter
	{
		public String title;
		public String[] titles;
		public String[] performers;
		public String performer;
		/**
		 * Chapter start times in nanoseconds, ascending; index i is the start of chapter i.
		 */
		public long[] startTimes;
		/**
		 * Item length in milliseconds, used only to size the last chapter in
		 * getChapterDurationText; stays C.TIME_UNSET until set elsewhere.
		 */
		public long durationMs = C.TIME_UNSET;

		public Chapter(long[] startTimes_, String[] titles_, String title_, String performer_, String[] performers_)
		{
			title = title_;
			performer = performer_;
			performers = performers_;
			startTimes = startTimes_;
			titles = titles_;
		}

		/**
		 * Returns the stored entry as is, even when it is null or empty; only an out-of-range
		 * index or a missing array yields the default.
		 */
		public String getTitleOrDefault(int i, String default_ ){
			if( titles != null && i >= 0 && i < titles.length ){
				return titles[i];
			}
			return default_;
		}

		/**
		 * Unlike getTitleOrDefault, an empty or null entry also falls back to the default.
		 */
		public String getPerformerOrDefault(int i, String default_ ){
			if( performers != null && i >= 0 && i < performers.length ){
				if (!TextUtils.isEmpty(performers[i])) {
					return performers[i];
				}
			}
			return default_;
		}
	}

	/**
	 * Chapter-related state held on the playback context.
	 */
	public static class ChapterInfo {
		// Chapter/CUE state
		public String performer = null;
		/**
		 * Album title taken from a TITLE line that appears before the first TRACK in a CUE sheet.
		 */
		public String title = null;
		/**
		 * Millisecond position read back by getRecentPosition; valid only within 10,000 ms of
		 * cachedAt, which holds an elapsedRealtime() value.
		 */
		public long cachedPosition = -1L;
		public long cachedAt = -1L;
		/**
		 * Set by triggerFirstLoadChapters so the chapter lookup runs once per item until reset()
		 * clears it.
		 */
		public boolean loadAttempted = false;
		/**
		 * True while the start times are generated ones; updateChapterPosition then skips index
		 * tracking and toasts.
		 */
		public boolean defaultChapters = false;
		public long[] startTimes = null; // nanoseconds
		public String[] trackPerformers = null;
		public String[] trackTitles = null;

		// Cue text cache: maps media URI -> cue sheet text
		// Not cleared by reset()
		public final Map cueTextByUri = new HashMap<>();

		// Chapter callback tracking
		public int currentIndex = -1;
		/**
		 * Last millisecond position seen by updateChapterPosition; -1 forces a re-evaluation on
		 * the next call.
		 */
		public long lastPosition = -1L;
		public long nextBoundary = 0;  // position in nanoseconds at which the next index update is due

		/**
		 * Clears everything derived from the current item so the next triggerFirstLoadChapters
		 * call runs again; the URI-keyed cue text survives, so a revisited item can be parsed
		 * without re-reading the file.
		 */
		public void reset() {
			performer = null;
			title = null;
			cachedPosition = -1L;
			cachedAt = -1L;
			loadAttempted = false;
			defaultChapters = false;
			startTimes = null;
			trackPerformers = null;
			trackTitles = null;
			// cueTextByUri intentionally NOT cleared
			currentIndex = -1;
			lastPosition = -1L;
			nextBoundary = 0;
		}
	}

	/**
	 * Returns {start, length} in milliseconds of the chapter at the current playback position, or
	 * null when the item has no stored Chapter, the position is unknown or the duration is unset.
	 */
	public static long[] getChapterRanges(Utils.IPlaybackContext ctx){
		Chapter ch = getCurrentChapter(ctx);
		Player player_ = ctx.getPlayer();
		int[] queueIndices_ = ctx.getIndices();

		if(ch == null){
			return null;
		}

		long pos = Utils.getPlaybackPositionWithOffset(player_, queueIndices_);
		long posMax = Utils.getSafePosition(player_, queueIndices_);
		return getChapterRangeAt(pos, posMax, ch.startTimes, false, player_);
	}

	/**
	 * Converts chapter ichapter to {startMs, lengthMs}; the last chapter ends at duration (ms).
	 * Example: startTimes {0, 60e9, 120e9} ns, duration 180000, ichapter 1 gives {60000, 60000};
	 * ichapter 2 gives {120000, 60000}. startTimes must be non-null.
	 */
	public static long[] getChapterRange(int ichapter, long duration, long[] startTimes){
		if( ichapter >= 0 && ichapter < startTimes.length ) {
			long[] chapterTimes = new long[2];
			chapterTimes[0] = startTimes[ichapter] / 1000000L;
			chapterTimes[1] = ichapter + 1 < startTimes.length ? (startTimes[ichapter + 1] / 1000000L) : duration;
			chapterTimes[1] -= chapterTimes[0];
			return chapterTimes;
		}
		return null;
	}

	/**
	 * Null when duration is C.TIME_UNSET or getChapterIndexOrNone reports no chapter;
	 * skipNextResume forces null.
	 */
	public static long[] getChapterRangeAt(long seekPosition, long duration, long[] chapterTimes, boolean skipNextResume, Player player_){
		long[] chapterRange = null;

		if(duration != C.TIME_UNSET ){
			int ichapter = getChapterIndexOrNone(seekPosition, chapterTimes, skipNextResume, player_);
			chapterRange = ichapter == -1 ? null : getChapterRange(ichapter, duration, chapterTimes);
		}

		return chapterRange;
	}

	/**
	 * Resolves the Chapter of whichever queue entry is playing, mapped through the context's queue
	 * indices.
	 */
	public static Chapter getCurrentChapter(Utils.IPlaybackContext ctx){
		int[] queueIndices_ = ctx.getIndices();
		Player player_ = ctx.getPlayer();

		return getChapterForItem(ctx, Utils.getPlaybackIndex(player_, queueIndices_));
	}

	/**
	 * Looks up the Chapter stored in the context's extras under the item's URI string, the same
	 * key setChapterStartTimesAndTitles writes; clipped items, such as the per-chapter entries
	 * built by addChaptersToPlaylist, get no chapters.
	 */
	public static Chapter getChapterForItem(Utils.IPlaybackContext ctx, int idxItem){
		Player player_ = ctx.getPlayer();

		MediaItem currentItem = Utils.unwrapOriginal(Utils.getMediaItemAt(player_, idxItem));
		if (Utils.hasClipping(currentItem)) {
			return null;
		}

		Uri uri = Utils.getUri(currentItem);
		if (uri == null) {
			return null;
		}

		String url = uri.toString();
		return (Chapter)ctx.getExtras().get(url);
	}


	/**
	 * Same as findChapterAt, but with the player's raw position, with no queue offset applied.
	 */
	public static int getChapterIndexForItem(long[] startTimes, Player player_){
		long position = Utils.getPlaybackPositionNoOffset(player_, null);

		return findChapterAt( position, startTimes,player_);
	}

	/**
	 * Find chapter index for a given time position.
	 *
	 * @param position   time position in milliseconds
	 * @param startTimes chapter boundaries in nanoseconds (may be null)
	 * @param player     player reference used only as a null guard
	 * @return chapter index (0-based), or 0 if no chapters are defined
	 */
	public static int findChapterAt(long position, long[] startTimes, Player player) {
		// An unknown (negative) position maps to the first chapter.
		if (position < 0) {
			return 0;
		}

		if (startTimes == null || startTimes.length == 1) {
			return 0;
		}

		// Milliseconds times 1,000,000 gives nanoseconds, the unit of startTimes.
		long timeMicroseconds = position * 1000000L;
		int numberOfChapters = startTimes.length;

		// Returns the index of the last start time not greater than the position. Example:
		// startTimes {0, 60e9, 120e9}, position 90000 ms gives 90e9, which is below 120e9 at i =
		// 2, so chapter 1. Positions past the last start, and any call with a null player, give
		// the last index.
		if (player != null) {
			for (int i = 1; i < startTimes.length; i++) {
				if (timeMicroseconds < startTimes[i])
					return i - 1;
			}
		}

		return numberOfChapters - 1;
	}

	/**
	 * Falls back to chapter 0 when the current item has no stored Chapter.
	 */
	public static int getChapterIndexAt(Utils.IPlaybackContext ctx, long position){
		Chapter ch = getCurrentChapter(ctx);
		return ch == null ? 0 : findChapterAt(position, ch.startTimes,  ctx.getPlayer());
	}

	/**
	 * Unlike findChapterAt, reports -1 for an unknown position (-1), a set skip flag, or missing
	 * chapters, so callers can tell "no chapter" from chapter 0.
	 */
	public static int getChapterIndexOrNone(long seekPosition, long[] chapterTimes, boolean skipNextResume, Player player_)
	{
		if( seekPosition == -1 || skipNextResume || chapterTimes == null || chapterTimes.length <= 0 ){
			return -1;
		}
		return findChapterAt(seekPosition, chapterTimes,  player_);
	}


	/**
	 * Converts a position in milliseconds to nanoseconds, shifted one second forward
	 * or two seconds back depending on the seek direction.
	 */
	public static long toTimeMicros(long seconds, boolean forward) {
		// Example: 65000 ms forward gives 65e9 + 1e9 = 66e9 ns; backward gives 63e9 ns.
		return seconds * 1000000L + (forward ? +1 : -2) * 1000000000L;
	}



	/**
	 * Find the nearest chapter boundary in the given direction.
	 * Returns the chapter start time in nanoseconds, or -1L if not found.
	 */
	public static long findNearestChapterTime(long[] startTimes, long timeInSeconds,
			boolean forward, boolean isSeekOperation) {

		// timeInSeconds is in milliseconds, as the multiplications by 1,000,000 below assume.
		if( startTimes == null || startTimes.length == 0)
			return -1L;

		// Early exit for invalid times
		if( timeInSeconds < 0 || timeInSeconds == C.TIME_UNSET || timeInSeconds == Long.MIN_VALUE )
			return -1L;

		// Within the first 500 ms there is no earlier boundary to go back to.
		if( !forward && timeInSeconds < 500)
			return -1L;

		// Calculate search time in nanoseconds
		long searchTimeMicros;
		// A seek shifts the search point, using toTimeMicros, so that a backward seek within the
		// first two seconds of a chapter lands on the previous chapter instead of the current one.
		// With starts {0, 60e9, 120e9}: at 61000 ms, 59e9 lies in chapter 0, so 0 is returned; at
		// 65000 ms, 63e9 returns 60e9.
		if (isSeekOperation) {
			searchTimeMicros = toTimeMicros(timeInSeconds, forward);
		} else {
			searchTimeMicros = timeInSeconds * 1000000L;
		}

		// Bounds checking (only for backward search)
		if (!forward) {
			// A backward search past the last start returns that start; before the first it
			// returns 0.
			if( searchTimeMicros >= startTimes[startTimes.length - 1] )
				return startTimes[startTimes.length - 1];
			if( searchTimeMicros < startTimes[0] )
				return 0L;  // Before first chapter
		}

		// Forward returns the first start strictly after the search point, or -1 past the last
		// chapter; backward returns the start of the chapter containing the search point.
		for( int i = 1; i < startTimes.length; i ++ ){
			if( searchTimeMicros < startTimes[i] ) {
				return forward ? startTimes[i] : startTimes[i - 1];
			}
		}

		return -1L;
	}

	/**
	 * resolveChapterTime: Find nearest chapter boundary from a time position.
	 */
	public static long resolveChapterTime(ChapterInfo ci, long positionSec, boolean forward, boolean allowSeconds, boolean useCache) {
		// A recent cached position beyond the last chapter start is used as the target when the
		// normal search finds nothing, and cachedAt is refreshed so repeated presses keep the
		// cache alive. A stale cache gives -1, whose product never exceeds a start time.
		long[] startTimes = ci.startTimes;
		long result = findNearestChapterTime(startTimes, positionSec, forward, allowSeconds);
		if (result == -1 && useCache) {
			long cachedPos = getRecentPosition(ci);
			if (cachedPos * 1000000L > startTimes[startTimes.length - 1]) {
				ci.cachedAt = SystemClock.elapsedRealtime();
				result = cachedPos * 1000000L;
			}
		}
		return result;
	}


	/**
	 * Seek to next or previous chapter.
	 */
	public static boolean seekToAdjacentChapter(
			Utils.IPlaybackContext ctx,
			boolean doNext,
			long currentPositionSec,
			long[] startTimes) {

		// Uses the chapter stored for the current item; the startTimes argument is checked only
		// for null.
		Player player_ = ctx.getPlayer();

		// Early validation - fail fast
		if( player_ == null || startTimes == null )
			return false;

		long target = findChapterSeekTarget(ctx, currentPositionSec, doNext, true);

		if (target >= 0) {
			// Target is in nanoseconds and the player seeks in milliseconds.
			ctx.seekTo(player_, target / 1000000L);  // Convert to milliseconds
			return true;
		}

		return false;

	}

	/**
	 * Returns a boundary in nanoseconds, or -1 when there is none or the item has no stored
	 * Chapter.
	 */
	public static long findChapterSeekTarget(Utils.IPlaybackContext ctx, long currentPositionSec, boolean doNext, boolean isSeekOperation) {

		Chapter currentChapter = getCurrentChapter(ctx);
		long[] startTimes = currentChapter != null ? currentChapter.startTimes : null;
		return findNearestChapterTime(startTimes, currentPositionSec, doNext, isSeekOperation);

	}

	/**
	 * Splits durationMs into equal chapters: under 10 minutes, about 3 chapters of at least 1
	 * minute each; otherwise about 9 chapters of at least 5 minutes each, and at most 10 minutes
	 * once the length reaches 90 minutes. Example: 25 minutes gives 5-minute chapters at 0, 5, 10,
	 * 15 and 20; 120 minutes gives 12 chapters of 10 minutes.
	 */
	public static long[] createDefaultChapterTimes(long durationMs) {
		if (durationMs <= 0) {
			return null;
		}

		float duration = (float)durationMs / (60 * 1000);
		float minute = 10;
		int chapterCount;
		float minMinute;

		if (duration < 10) {
			chapterCount = 3;
			minMinute = 1;
		} else {
			minMinute = 5;
			chapterCount = 9;
		}

		// Short items use the minimum length; mid-length ones use whole minutes, rounded down.
		// Example: 7 minutes gives floor(7 / 3) = 2, so starts at 0, 2, 4 and 6.
		if (duration <= minMinute * chapterCount) {
			minute = minMinute;
		} else if (duration < chapterCount * 10) {
			minute = (float)Math.floor(duration / chapterCount);
		}

		int chapterLen = (int)Math.ceil(duration / minute);

		long[] startTimes = new long[chapterLen];
		for (int i = 0; i < chapterLen; i++) {
			startTimes[i] = (long)(i * minute * 60000000000L);
		}

		// adjustment for last chapter
		if (startTimes.length >= 2 && durationMs * 1000000L - startTimes[startTimes.length - 1] < minMinute * 60000000000L) {
			startTimes[startTimes.length - 1] = startTimes[startTimes.length - 2] = (startTimes[startTimes.length - 2] + startTimes[startTimes.length - 1]) / 2;
		}

		return startTimes;
	}

	/**
	 * Meant to be called repeatedly during playback; it tracks the chapter index in ChapterInfo
	 * and, on a change, may toast the chapter label and refresh the chapter range state.
	 */
	public static void updateChapterPosition(Utils.IPlaybackContext ctx) {
		ChapterInfo ci = ctx.getChapterInfo();
		long[] startTimes = ci.startTimes;
		if (startTimes == null || startTimes.length == 0 || ci.defaultChapters) {
			return;
		}

		// Positions are milliseconds and nextBoundary is nanoseconds, hence the scaling; the
		// double avoids long overflow when nextBoundary is Long.MAX_VALUE.
		long position = Utils.getContextPosition(ctx);
		// re-evaluate after a backward jump or once the next chapter boundary is passed
		if (position != -1L && (ci.lastPosition == -1L || position < ci.lastPosition
				|| (double)position * 1000000 > ci.nextBoundary)) {
			int chapter = getChapterIndexAt(ctx, position);
			if (chapter != ci.currentIndex) {
				if (ctx.hasSubtitle() && ci.trackTitles != null) {
					String subtitle = getChapterLabel(chapter, ci);
					cn.valvonex.common.Utils.showToastMessage(ctx.getContext(), subtitle, false);
				}
				refreshChapterTimes(ctx);
				// The index is stored only after the refresh, so a repeated call at the same
				// position finds no change.
				ctx.release3();
				ci.currentIndex = chapter;
			}
			updateNextChapterBoundary(ctx);
		}
		// An unknown position is stored as 0, so the following known position is never treated as
		// a backward jump from -1.
		ci.lastPosition = position == -1L ? 0 : position;
	}

	/**
	 * Caches the start of the next chapter in nanoseconds so updateChapterPosition can skip work
	 * until it is passed. Clipped items and the last chapter get Long.MAX_VALUE. ci.startTimes
	 * must be non-null whenever the current item is not clipped.
	 */
	public static void updateNextChapterBoundary(Utils.IPlaybackContext ctx) {
		ChapterInfo ci = ctx.getChapterInfo();
		long nextBoundary = Long.MAX_VALUE;
		if (!Utils.isCurrentItemClipped(ctx.getPlayer())) {
			int currentIndex = getCurrentChapterIndex(ctx);
			int nextIndex = currentIndex + 1;
			// An index of -1 (no chapter) gives nextIndex 0, so the first start becomes the
			// boundary.
			if (nextIndex >= 0 && nextIndex < ci.startTimes.length) {
				nextBoundary = ci.startTimes[nextIndex];
			}
		}
		ci.nextBoundary = nextBoundary;
	}

	/**
	 * Uses the context's own position array, not ChapterInfo; a local context always yields -1
	 * because isLocal is passed as the skip flag.
	 */
	public static int getCurrentChapterIndex(Utils.IPlaybackContext ctx) {
		long[] chapterStartTimes = ctx.getPositions();
		boolean skipResume = ctx.isLocal();
		Player player_ = ctx.getPlayer();

		long chPos;

		chPos = Utils.getPlaybackPositionWithOffset(player_, ctx.getIndices());
		return getChapterIndexOrNone(chPos, chapterStartTimes, skipResume, player_);
	}

	public static long getRecentPosition(ChapterInfo ci) {
		// Older than 10 seconds, or never cached (cachedAt -1 is far in the past), counts as
		// stale.
		if (SystemClock.elapsedRealtime() - ci.cachedAt > 10000) {
			return -1L;
		}
		return ci.cachedPosition;
	}

	public static String getChapterTitleAt(long seekPosition, String[] chapterTitles, long[] chapterTimes, boolean skipNextResume, Player player_) {
		if (chapterTitles == null || chapterTitles.length <= 0)
			return null;

		int ichapter = getChapterIndexOrNone(seekPosition, chapterTimes, skipNextResume, player_);
		// Also returns null when there are fewer titles than chapters.
		return ichapter == -1 || ichapter >= chapterTitles.length ? null : chapterTitles[ichapter];
	}

	public static String getCurrentChapterTitle(Utils.IPlaybackActivityContext ctx) {
		int[] queueIndices_ = ctx.getIndices();
		Chapter ch = getCurrentChapter(ctx);

		if(ch == null){
			return null;
		}

		Player player_;
		long pos;

		player_ = ctx.getPlayer();
		pos = Utils.getPlaybackPositionWithOffset(player_, queueIndices_);
		return getChapterTitleAt(pos, ch.titles, ch.startTimes, false, player_);
	}

	/**
	 * Reads the session-wide "chapter_cache" map, not the context's extras map that
	 * getChapterForItem uses.
	 */
	public static Chapter getCachedChapter( Player player_) {
		Uri uri = Utils.getPlayerItemUri(player_);
		if (uri != null) {
			String url = uri.toString();
			Map chPlaylist = SessionConfig.getOrCreateMap("chapter_cache" );
			return (Chapter)chPlaylist.get(url);
		}
		return null;
	}

	public static String unquoteCueValue(String text) {
		// Strips one pair of surrounding double quotes; a lone quote (length 1) is left as is.
		if( !TextUtils.isEmpty(text) && text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) {
			text = text.substring(1, text.length() - 1); // unquote
		}
		// A value containing "various " in any case, such as "Various Artists", is dropped to
		// null.
		if (text != null && text.toLowerCase().contains("various ")) {
			text = null;
		}
		return text;
	}

	/**
	 * Stores start times (nanoseconds) and per-track data in ChapterInfo and, unless isAuto is set
	 * or key is null, in the extras map under key. When the first start is late enough to leave a
	 * gap (at least 1 s, or over 3 s for CUE data), a 0 start is prepended so the gap forms its
	 * own chapter; only startTimes gets this extra entry.
	 */
	public static void setChapterStartTimesAndTitles(
			Utils.IPlaybackContext ctx,
			long[] startTimes,
			boolean fromCue,
			boolean isAuto,
			String[] newTitles,
			String title,
			String performer,
			String[] newPerformers,
			String key) {
		ChapterInfo ci = ctx.getChapterInfo();
		if (startTimes != null && startTimes.length != 0
				&& (fromCue ? startTimes[0] > 3000000000L : startTimes[0] >= 1000000000L)) {
			ci.startTimes = new long[startTimes.length + 1];
			ci.startTimes[0] = 0;
			System.arraycopy(startTimes, 0, ci.startTimes, 1, startTimes.length);
		} else {
			ci.startTimes = startTimes;
		}
		ci.trackTitles = newTitles;
		ci.performer = performer;
		ci.trackPerformers = newPerformers;

		if( !isAuto && key != null ){
			Map extras = ctx.getExtras();

			Chapter chp = (Chapter)extras.get(key);
			if( chp != null ) {
				Log.d( "Utils_Chapter", "---setChapterStartTimesAndTitles(): key already exists " + key );
				// update content, but not the entry ( which may be referenced )
				chp.startTimes = ci.startTimes;
				chp.titles = newTitles;
				chp.title = title;
				chp.performer = performer;
				chp.performers = newPerformers;
			} else {
				chp = new Chapter( ci.startTimes, newTitles, title, performer, newPerformers);
				extras.put(key, chp);
			}
		}

		// Generated (isAuto) chapters skip the range and playlist check, but the context is still
		// refreshed.
		if( !isAuto ){
			refreshChapterTimes(ctx);
		}
		ctx.refresh();
	}

	private static void refreshChapterTimes(Utils.IPlaybackContext ctx) {
		Player player_ = ctx.getPlayer();
		MediaItem currentItem = Utils.getCurrentMediaItem(player_);
		long[] ranges = getChapterRanges(ctx);

		refreshChapterState( ctx, currentItem, ranges );
	}

	/**
	 * refreshChapterState: Update chapter state (clip range and CUE sheet enabled).
	 */
	public static void refreshChapterState(Utils.IPlaybackContext ctx, MediaItem currentItem, long[] ranges) {
		boolean hasChapters = shouldEnableChapters(ctx, currentItem, ranges);
		setCueSheetEnabled(ctx, hasChapters);
	}


	/**
	 * The item counts as having chapters when its JSON description, built with the chapter ranges,
	 * hashes to an entry in the collection named "+".
	 */
	private static boolean shouldEnableChapters(Utils.IPlaybackContext ctx, MediaItem currentItem, long[] chapterRanges) {
		JSONObject meta = Utils.buildMediaItemJson(ctx.getSourceName(), currentItem, null, chapterRanges);
		if (meta != null) {
			long id = Utils.getJsonPlaylistHash(meta);
			BLCollection coll = ctx.getCollection();
			long plusId = coll.getIdByName("+");
			if (coll.getItemIndexByMid(plusId, id) >= 0) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Writes only on change, so setShuffle is called just once per transition.
	 */
	public static void setCueSheetEnabled(Utils.IPlaybackContext ctx, boolean enabled) {
		if( enabled != SessionConfig.getBoolean( "+", false ) ){
			SessionConfig.setBoolean( "+", enabled);
			ctx.setShuffle( enabled );
		}
	}

	/**
	 * Puts one mark per chapter start as a fraction of the length: nanoseconds divided by 1e6 give
	 * milliseconds, then divided by the length. Example: 60e9 ns in a 180000 ms item gives 0.333.
	 */
	public static void updateProgressMarks(Utils.IPlaybackActivityContext ctx) {
		Chapter ch = getCurrentChapter(ctx);
		long[] startTimes = ch != null ? ch.startTimes: null;
		BLProgressBar br = ctx.getProgressBar();

		if (br != null) {
			if( startTimes != null && startTimes.length > 0) {
				float[] marks = new float[startTimes.length];
				long duration = Utils.getSeekPosition(ctx);
				for (int i = 0; i < startTimes.length; i++) {
					marks[i] = (float) startTimes[i] / 1000000.0f / duration;
				}
				br.setMarkPercentage(marks);
			}
		}
	}

	/**
	 * Returns the shared value when every element equals the first, else null; a null first
	 * element also gives null. Example: {"A", "A"} gives "A", and {"A", "B"} gives null.
	 */
	public static String getSingleValue(List<String> list) {
		String val0 = null;
		if (list == null || list.isEmpty()) {
			return val0;
		}

		boolean allEqual = true;
		val0 = list.get(0);
		if (val0 == null) {
			return null;
		}
		for (String val : list) {
			if (!val0.equals(val)) {
				allEqual = false;
				break;
			}
		}
		return allEqual ? val0 : null;
	}

	/**
	 * Returns the first ID3 chapter table that has sub-frames, as a Pair of start times
	 * (nanoseconds) and titles, or null when there is none.
	 */
	public static Pair extractChapterToc(Format format) {
		if (format == null || format.metadata == null) {
			return null;
		}

		for (int i = 0; i < format.metadata.length(); i++) {
			Metadata.Entry entry = format.metadata.get(i);
			if (entry instanceof ChapterTocFrame) {
				ChapterTocFrame chapterTocFrame = (ChapterTocFrame)entry;

				int count = 0;
				try {
					// A failing count is treated as 0, and the table is skipped.
					count = chapterTocFrame.getSubFrameCount();
				} catch (Exception e) {
				}

				if (count <= 0) {
				  continue;
				}

				long[] times = new long[count];
				String[] titles = new String[count];

				int count2 = 0;
				// Sub-frames that are not chapters are skipped, so count2 may fall short of count
				// and the arrays are trimmed to it.
				for (int j = 0; j < count; j++) {
					Id3Frame frame = chapterTocFrame.getSubFrame(j);
					if (!(frame instanceof ChapterFrame)) {
						continue;
					}

					ChapterFrame chapterFrame = (ChapterFrame)frame;

					times[count2] = chapterFrame.x * 1000000L; // to nanoseconds
					titles[count2] = null;

					int count3 = 0;
					try {
						count3 = chapterFrame.getSubFrameCount();
					} catch (Exception e) {
					}
					if (count3 > 0) {
						// Only the first sub-frame of a chapter is checked for a title; otherwise
						// the title stays null.
						Id3Frame subframe = chapterFrame.getSubFrame(0);
						if (subframe instanceof TextInformationFrame) {
							TextInformationFrame textFrame = (TextInformationFrame)subframe;
							titles[count2] = textFrame.values.get(0);
						}
					}

					++count2;
				}

				return new Pair<>(
						count2 == count ? times : Arrays.copyOf(times, count2),
						count2 == count ? titles : Arrays.copyOf(titles, count2)
				);
			}
		}
		return null;
	}

	/**
	 * Returns the track performer only when it differs from the album performer, so labels don't
	 * repeat the album artist.
	 */
	public static String getChapterPerformer(int chapter, ChapterInfo ci) {
		String track_performer = null;
		String[] artist_list = ci.trackPerformers;

		if( artist_list != null && chapter >= 0 && chapter < artist_list.length ) {
			track_performer = artist_list[chapter];
			if( track_performer != null && track_performer.equals( ci.performer) ) {
				track_performer = null;
			}
		}

		return track_performer;
	}


	/**
	 * True when cue text for the URL is already cached or the intent carries a list of cue sheets,
	 * even if none of them matches.
	 */
	public static boolean hasCueSheet(String url, Intent intent, ChapterInfo ci){
		return ci.cueTextByUri.containsKey(url) || hasCueSheetExtra( intent );
	}

	public static boolean hasCueSheetExtra(Intent intent){
		return intent != null && intent.hasExtra("cue_sheet_list");
	}

	/**
	 * Returns the value of the first Vorbis comment keyed "cuesheet" in any case, as some audio
	 * files embed their CUE sheet that way.
	 */
	public static String getCueSheet( Format format_ ){
		if(format_ != null && format_.metadata != null) {
			for( int i = 0; i < format_.metadata.length(); i ++ ){
				Metadata.Entry e = format_.metadata.get( i );
				if( e instanceof VorbisComment) {
					VorbisComment vc = (VorbisComment)e;
					if (vc.key.equalsIgnoreCase("cuesheet")) {
						return vc.value;
					}
				}
			}
		}
		return null;
	}

	public static String getCueTextForUri(String url, ChapterInfo ci){
		if( url != null ){
			return (String)ci.cueTextByUri.get(url);
		}
		return null;
	}

	public static String getCueSheetFromPlayer(Player player_){
		Format format_ = Utils.getAudioFormat(player_);
		return getCueSheet( format_ );
	}

	/**
	 * Prefers the intent's matching cue sheet, then the media URI with ".cue" appended.
	 */
	public static Uri findCueUri(Context ctx, Intent intent, Uri intentUri) {
		if( intentUri == null )
			return null;
		Uri cueSheet = hasCueSheetExtra( intent ) ? findMatchingCueUri( ctx, intent, intentUri ): null;
		if( cueSheet == null ) {
			cueSheet = cn.valvonex.common.Utils.appendSuffix( intentUri, ".cue" );
		}
		return cueSheet;
	}

	public static Uri findMatchingCueUri(Context ctx, Intent intent, Uri trackUri) {
		if( trackUri == null ) {
			return null;
		}
		Uri[] cueList = Utils.getCueSheetUris(intent);
		if( cueList == null ) {
			return null;
		}
		Uri[] intentUriList = Utils.getIntentUris(intent );

		// When both lists have the same length, cue sheets are matched to tracks by position.
		if( intentUriList != null && (cueList.length == intentUriList.length ))
		{
			int index = Utils.indexOf( intentUriList, trackUri );
			if( index >= 0 && index < cueList.length ) {
				return cueList[index];
			}
		}

		// fall back to matching the file names without extension
		String name = cn.valvonex.common.Utils.stripExtension(Utils.getDisplayName(ctx, trackUri, "Unknown"));
		for (Uri cueUri : cueList) {
			if (name.equals(cn.valvonex.common.Utils.stripExtension(Utils.getDisplayName(ctx, cueUri, "Unknown")))) {
				return cueUri;
			}
		}
		return null;
	}


	/**
	 * cacheCueSheet: Cache a loaded CUE sheet in memory and optionally on disk.
	 */
	public static void cacheCueSheet(Context ctx, Uri uri, String cueText, Uri cueUri, ChapterInfo ci) {
		// The in-memory copy is keyed by the media URI string, which getCueTextForUri reads later.
		if (uri != null) {
		  ci.cueTextByUri.put(uri.toString(), cueText);
		}
		if( cueUri != null ) {
			// Writes a disk copy, under the name findFileIgnoringCase searches for, on a
			// background thread, and only when no file of that name exists yet, so earlier copies
			// are kept.
			new Thread(() -> {
				String cueName = Utils.getCueSheetName(ctx, uri);
				File cueFile = new File( cn.valvonex.common.Utils.getCueSheetsDir(ctx), cueName);
				if( !cueFile.exists() ) {
					cn.valvonex.common.Utils.writeFile(cueFile, cueText);
				}
			}).start();
		}
	}


	/**
	 * Uses the track title, or "<album title> #<n>" (n counting from 1) when it is missing, and
	 * appends " - <performer>" when a performer exists. Example: track 2 with no titles and album
	 * title "Live" gives "Live #3".
	 */
	private static String buildChapterTitle(int trackNumber, String title, String[] titles, String[] performers) {
		String description = null;
		String trackNumberDescriptor = null;
		if( titles != null && trackNumber < titles.length ) {
			description = titles[trackNumber];
		}
		if( performers != null && trackNumber < performers.length ) {
			trackNumberDescriptor = performers[trackNumber];
		}

		if( TextUtils.isEmpty( description ) ){
			description = (TextUtils.isEmpty( title ) ? "" : ( title + " ")) + "#" + (trackNumber + 1);
		}

		return TextUtils.isEmpty( trackNumberDescriptor ) ? description : description + " - " + trackNumberDescriptor;
	}

	/**
	 * Inserts one clipped copy of the current item per chapter before the current playback
	 * position, right after the current item in the queue.
	 */
	public static void addChaptersToPlaylist(Utils.IPlaybackActivityContext ctx_) {
		Chapter ch = Utils_Chapter.getCurrentChapter(ctx_);
		if( ch == null)
			return;
		String[] titles = ch.titles;
		long[] times = ch.startTimes;
		long lastTime;
		Player player_ = ctx_.getPlayer();

		if (player_ == null || titles == null || titles.length < 2 || times == null || times.length < 2) {
			return;
		}

		List<MediaItem> mediaItems = new ArrayList<>(titles.length);
		// Playback position in milliseconds, scaled to nanoseconds to compare with the start
		// times.
		lastTime = Utils.getSeekPosition(ctx_) * 1000000L;
		int lastNum = cn.valvonex.common.Utils.lowerBound(times, lastTime);

		MediaItem currItem = Utils.getCurrentMediaItem(player_);
		if( currItem != null ) {
			for (int num = 0; num < lastNum; ) {
				String title2 = buildChapterTitle(num, ch.title, ch.titles, ch.performers);

				MediaMetadata.Builder meta = currItem.mediaMetadata != null ? currItem.mediaMetadata.buildUpon() : new MediaMetadata.Builder();
				meta.setAlbumTitle(ch.title);
				meta.m0(title2);
				meta.setTitle(title2);
				// create clipped item
				MediaMetadata meta2 = meta.build();
				// ++num moves to the next chapter, whose start ends this clip; the last clip ends
				// at the playback position. Dividing by 1000 turns nanoseconds into microseconds.
				MediaItem.ClippingConfiguration clipping = Utils.buildClipping(times[num] / 1000L, ++num >= lastNum ? lastTime / 1000L : (times[num] / 1000L), false );
				MediaItem item2 = currItem.buildUpon().setClippingConfiguration(clipping).setMediaMetadata(meta2).build();
				mediaItems.add(item2);
			}

			player_.addMediaItems(player_.getCurrentMediaItemIndex() + 1,  mediaItems);
		}
	}

	public static AlertDialog showChapterListDialog(
			Utils.IPlaybackActivityContext ctx,
			ListAdapter adapter,
			String title,
			DialogInterface.OnCancelListener cancelListener,
			DialogInterface.OnClickListener itemListener,
			DialogInterface.OnClickListener buttonListener,
			boolean negativeEnabled,
			boolean neutralEnabled,
			boolean overridePositive,
			boolean overrideNegative,
			boolean overrideNeutral) {
		if (adapter == null) {
			return null;
		}
		AlertDialog dialog = Utils.createAlertDialogBuilder(ctx).setTitle(title).setSingleChoiceItems(adapter, -1, itemListener)
				.setNeutralButton("+", buttonListener).setNegativeButton(R.string.C, buttonListener)
				.setPositiveButton(R.string.p, buttonListener).setOnCancelListener(cancelListener).create();
		// The listener is given for all three buttons, and the override flags choose which buttons
		// use it.
		if (buttonListener != null) {
			cn.valvonex.common.Utils.overrideButtonClicks(dialog, buttonListener, overridePositive, overrideNegative, overrideNeutral);
		}
		// The buttons can be fetched for enabling only after the dialog is shown.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(negativeEnabled);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(neutralEnabled);
		return dialog;
	}

	public static Uri findCueFile(Context context, Uri uri) {
		return findFileIgnoringCase(context, cn.valvonex.common.Utils.getCueSheetsDir(context), uri);
	}

	/**
	 * Matches the cue sheet file name derived from the media URI, ignoring case; when several
	 * files match, the first one listed is used.
	 */
	public static Uri findFileIgnoringCase(
			Context context,
			File parentDir,
			Uri uri) {
		if( uri == null || parentDir == null || !parentDir.exists() )
			return null;
		String name = Utils.getCueSheetName(context, uri);
		File[] matchingFiles = parentDir.listFiles((dir, filterName) -> name.equalsIgnoreCase(filterName));
		return matchingFiles != null && matchingFiles.length > 0 ? Uri.fromFile(matchingFiles[0]) : null;
	}

	/**
	 * Gives "performer/title" when both exist, otherwise the title alone, which may be null.
	 */
	public static String getChapterLabel(int chapter, ChapterInfo ci) {
		String subtitle, performer;
		if( ci.trackTitles != null && chapter >= 0 && chapter < ci.trackTitles.length ) {
			subtitle = ci.trackTitles[chapter];
		} else {
			subtitle = null;
		}
		performer = Utils_Chapter.getChapterPerformer(chapter, ci);
		if( !TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(performer) ) {
			subtitle = performer + "/" + subtitle;
		}
		return subtitle;
	}

	/**
	 * Formats a chapter's length in whole seconds. The last chapter runs to durationMs, and shows
	 * "--:--" while that is unset. Example: 90.6e9 ns rounds to 91 s.
	 */
	public static String getChapterDurationText(Chapter chapter, int index) {
		long[] startTimes = chapter.startTimes;
		if (startTimes != null && startTimes.length != 0 && index >= 0 && index < startTimes.length) {
			long length;
			if (index == startTimes.length - 1) {
				if (chapter.durationMs == C.TIME_UNSET) {
					length = 0L;
				} else {
					length = chapter.durationMs * 1000000L - startTimes[index];
				}
			} else {
				length = startTimes[index + 1] - startTimes[index];
			}
			if (length != 0L && length != C.TIME_UNSET) {
				return cn.valvonex.common.Utils.formatDuration(Math.round(length / 1E09F));
			}
		}
		return "--:--";
	}

	/**
	 * Formats a chapter's start, rounded to whole seconds.
	 */
	public static String getChapterStartText(Chapter chapter, int index) {
		long[] startTimes = chapter.startTimes;
		if (startTimes != null && startTimes.length != 0 && index >= 0 && index < startTimes.length) {
			return cn.valvonex.common.Utils.formatDuration(Math.round(startTimes[index] / 1E09F));
		}
		return "--:--";
	}


	/**
	 * Parses CUE text line by line: PERFORMER and TITLE lines before the first TRACK set the album
	 * values, and later ones fill the per-track lists; each INDEX 01 line adds a start time.
	 * Applies the result and returns true when there are at least as many times as titles and
	 * performers. Otherwise it still returns true if any time was parsed, without applying it.
	 */
	public static boolean parseCueSheet(Utils.IPlaybackContext ctx, String cueText, String url){
		if (TextUtils.isEmpty(cueText)) {
			return false;
		}

		String[] lines = cueText.split("\n");
		String line, title2, performer;
		List<String> performerList = new ArrayList<>(), titleList = new ArrayList<>();  // list of performer per track
		List<Long> timeList = new ArrayList<>();  // list of start times in nanoseconds
		boolean lastNumTooBig = false;
		int index;
		ChapterInfo ci = ctx.getChapterInfo();

		long duration = Utils.getCurrentPosition(ctx);
		Pattern trackPattern = Pattern.compile("^\\s*INDEX\\s+01\\s+(\\d{1,3}):(\\d\\d):(\\d\\d)\\s*$", Pattern.CASE_INSENSITIVE);
		int trackIndex = -1;
		for (String lineX : lines) {
			line = lineX.trim();
			// PERFORMER is checked before TITLE, and both match anywhere in the line, so a line
			// holding both words counts as a performer line.
			if ((index = line.toUpperCase().indexOf("PERFORMER")) >= 0) {
				performer = unquoteCueValue(line.substring(index + "PERFORMER".length()).trim());
				if( trackIndex < 0 ) {
					ci.performer = performer;
				} else {
					addPadded( performerList, trackIndex, null, performer );
				}
			} else if ((index = line.toUpperCase().indexOf("TITLE")) >= 0) {
				title2 = unquoteCueValue(line.substring(index + "TITLE".length()).trim());
				if( trackIndex < 0 ) {
					ci.title = unquoteCueValue(title2);
				} else {
					addPadded( titleList, trackIndex, null, title2 );
				}
			} else if (line.matches("^\\s*TRACK\\s+\\d\\d.+$")) {
				++trackIndex;
			} else {
				Matcher matcher = trackPattern.matcher(line);
				if( matcher.find() ) {
					long minutes = cn.valvonex.common.Utils.parseIntOrZero(matcher.group(1));
					long seconds = cn.valvonex.common.Utils.parseIntOrZero(matcher.group(2));
					long frameTotal = cn.valvonex.common.Utils.parseIntOrZero(matcher.group(3));
					// CUE frames run at 75 per second, so this gives milliseconds. Example: "INDEX
					// 01 03:25:45" gives 180000 + 25000 + 600 = 205600 ms.
					long nanoseconds = minutes * 60 * 1000 + seconds * 1000 + frameTotal * 1000 / 75;

					// Parsing stops at the first index at or beyond the known length; later tracks
					// are dropped and reported by the toast below.
					if (duration != 0 && duration != C.TIME_UNSET && nanoseconds >= duration) {
						lastNumTooBig = true;
						break;
					}
					timeList.add(nanoseconds * 1000000L);
				}
			}
		}

		// When every track has the same performer and it matches, or sets, the album performer,
		// per-track performers are dropped.
		performer = getSingleValue(performerList);
		if( performer != null ) {
			if( ci.performer == null || performer.equals(ci.performer) ) {
				// album artist ( also)
				ci.performer = performer;
				// if album artist, there are no per track (or album) artist !
				performerList.clear();
			}
		}


		// More titles or performers than start times means the sheet does not fit, and nothing is
		// applied.
		if( !timeList.isEmpty() && timeList.size() >= titleList.size() && timeList.size() >= performerList.size()) {
			// pad so every track has an entry
			padList( titleList, timeList.size(), null );
			padList( performerList, timeList.size(), null  );
			ci.defaultChapters = false;
			ci.trackPerformers = performerList.toArray(new String[0]);
			String[] trackTitles = titleList.toArray(new String[0]);
			setChapterStartTimesAndTitles(ctx, Longs.toArray( timeList ), true, false, trackTitles, ci.title, ci.performer, ci.trackPerformers, url);

			Intent intent = ctx.getIntent();
			if( intent != null && !TextUtils.isEmpty( ci.title) && !intent.hasExtra("title") ){
				// The album title becomes the intent's title only for a single-item queue.
				if( Utils.getMediaItemCount( ctx.getPlayer() ) == 1 ){
					intent.putExtra("title", ci.title);
				}
			}
			return true;
		}  else if (lastNumTooBig) {
			cn.valvonex.common.Utils.showShortToastRes( ctx.getContext(), R.string.Y0); // tracks ignored
		}

		return !timeList.isEmpty();
	}




	/**
	 * loadCueSheet: Load a CUE sheet file and set up chapters.
	 */
	public static void loadCueSheet(Utils.IPlaybackContext ctx, Uri cueUri, Uri mediaUri, boolean force) {
		loadCueSheetAsync(ctx, cueUri, mediaUri, force, null);
	}

	/**
	 * Reads cueUri (when non-null), parses it for mediaUri and, on success, caches the text. With
	 * a handler it reports message 1 on success or -1 on failure; without one, force falls back to
	 * generated chapters.
	 */
	public static void loadCueSheetAsync(
			Utils.IPlaybackContext ctx,
			Uri cueUri,
			Uri mediaUri,
			boolean force,
			Handler callbackHandler_) {

		String uriStr = mediaUri.toString();
		// Reading runs off the main thread; this call re-dispatches itself to a new thread.
		// Parsing and state changes are posted back to the main thread. mediaUri must be non-null
		// since it is read first.
		if( Looper.myLooper() == Looper.getMainLooper() ){
			new Thread(
					() -> loadCueSheetAsync(ctx, cueUri, mediaUri, force, callbackHandler_)).start();
			return;
		}

		String cueText;
		if( cueUri != null ) {
			// Reads with 2 retries; a null cueUri gives null text, which parseCueSheet rejects.
			byte[] b = Utils.readBytesWithRetries( ctx.getContext(), cueUri, 2);
			cueText = cn.valvonex.common.Utils.decodeBytes(b, false);
		} else {
			cueText = null;
		}

		Utils.mainHandler.post(
				() -> {
					Uri itemUri = mediaUri;
					if( parseCueSheet( ctx, cueText, uriStr ) ) {
						if (itemUri == null) {
							itemUri = Utils.getContextUri(ctx);
						}
						if( itemUri != null ) {
							ChapterInfo ci = ctx.getChapterInfo();
							Utils_Chapter.cacheCueSheet(ctx.getContext(), itemUri, cueText, cueUri, ci);
						}
						if( callbackHandler_ != null ) {
							callbackHandler_.obtainMessage(1).sendToTarget();
						}
					} else if( callbackHandler_ != null ){
						callbackHandler_.obtainMessage(-1).sendToTarget();
					} else if (force) {
						generateDefaultChapters(ctx);
					}
				});
	}

	/**
	 * Generates chapters only for editable contexts with no start times yet and a player that is
	 * not ready for playback; isAuto keeps them out of the extras map.
	 */
	public static void generateDefaultChapters( Utils.IPlaybackContext ctx ) {
		if (!ctx.isEditable()) {
			return;
		}
		ChapterInfo ci = ctx.getChapterInfo();
		if( (ci.startTimes == null || ci.startTimes.length == 0) && ctx.getPlayer() != null && !Utils.isReadyForPlayback( ctx.getPlayer())) {
			ci.defaultChapters = true;
			setChapterStartTimesAndTitles(ctx, createDefaultChapterTimes(Utils.getSeekPosition(ctx)), false, true, null, null, null, null, null);
		}
	}

	/**
	 * Runs once until ChapterInfo.reset(). An embedded ID3 chapter table wins; otherwise it looks
	 * for a CUE sheet when one is known or the item is long audio; failing that, it uses generated
	 * chapters.
	 */
	public static void triggerFirstLoadChapters(Utils.IPlaybackContext ctx) {
		ChapterInfo ci = ctx.getChapterInfo();
		if (ci.loadAttempted ) {
			return;
		}
		ci.loadAttempted = true;
		Player player_ = ctx.getPlayer();
		MediaItem currentItem = Utils.unwrapOriginal(Utils.getCurrentMediaItem(player_));
		Uri uri = Utils.getUri(currentItem);
		if( uri == null || Utils.hasClipping( currentItem ) )
			return;
		String url = uri.toString();
		Intent intent = ctx.getIntent();

		boolean cueSheetFound = Utils_Chapter.hasCueSheet( url, intent, ci );
		Format audioFormat = Utils.getFormat( player_, 0 );

		long[] startTimes = null;
		Pair toc;
		String[] newTitles = null;
		if( audioFormat != null && (toc = Utils_Chapter.extractChapterToc( audioFormat )) != null ) {
			if( toc.first != null ) {
				if( !cn.valvonex.common.Utils.isEmptyArray( (Object[])toc.second ) ){
					newTitles = (String[])toc.second;
				}
				// The assignment also marks embedded chapters as found for the check below.
				setChapterStartTimesAndTitles( ctx, startTimes = (long[])toc.first, false, false, newTitles, null, null, null, url );
			}
		}

		if( startTimes == null ) {
			// without embedded chapters, audio files longer than 15 minutes (or of unknown length) are searched for a CUE sheet
			long currentPosition = Utils.getSeekPosition(ctx);
			cueSheetFound = cueSheetFound || (Utils.isAudio( ctx.getContext(), uri ) && (currentPosition > 15 * 60 * 1000 || currentPosition == C.TIME_UNSET));
		} else {
			ci.defaultChapters = false;
		}

		if (cueSheetFound ) {
			Utils_Chapter.findAndLoadCueSheet(ctx, uri);
		} else {
			if(ci.startTimes == null ){
				// display chapter Time in progressbar, even if no CUE sheet
				Utils_Chapter.generateDefaultChapters( ctx );
			}
		}
	}

	/**
	 * Tries sources in order: cached text or the CUE sheet embedded in the player's audio format,
	 * parsed at once; then, asynchronously, the cue sheets directory, the intent's match or the
	 * URI plus ".cue", and finally URI plus ".cue" with force set. Each later step runs only when
	 * the previous one posts -1.
	 */
	public static void findAndLoadCueSheet(Utils.IPlaybackContext ctx, Uri uri) {
		Context ctx2 = ctx.getContext();
		ChapterInfo ci = ctx.getChapterInfo();
		Intent intent = ctx.getIntent();
		Player player_ = ctx.getPlayer();
		String url = uri.toString();
		String cueSheet = Utils_Chapter.getCueTextForUri( url, ci );
		if( TextUtils.isEmpty(cueSheet) ){
			// The embedded sheet is used only when the intent offers no matching cue sheet, so an
			// intent-supplied sheet takes priority.
			if( !Utils_Chapter.hasCueSheetExtra( intent )
					|| Utils_Chapter.findMatchingCueUri( ctx2, intent, uri ) == null ) {
				cueSheet = Utils_Chapter.getCueSheetFromPlayer(player_);
			}
		}

		if( !TextUtils.isEmpty(cueSheet) && Utils_Chapter.parseCueSheet( ctx, cueSheet, url )) {
			return;
		}

		Uri cueFile = Utils_Chapter.findCueFile(ctx2, uri );

		loadCueSheetAsync(ctx, cueFile, uri, false, new Handler(Looper.getMainLooper(), msg -> {
			if( msg.what == -1 ) {
				Uri cueUri = Utils_Chapter.findCueUri(ctx2, intent, uri);
				loadCueSheetAsync(ctx, cueUri, uri, false, new Handler(Looper.getMainLooper(), msg2 -> {
					if( msg2.what == -1 && uri != null ){
						// last attempt; falls back to default chapters if nothing can be loaded
						Utils_Chapter.loadCueSheet(ctx, cn.valvonex.common.Utils.appendSuffix(uri, ".cue"), uri, true );
					}
					return true;
				}));
			}
			return true;
		}));

	}

	/**
	 * Appends padding until values has len elements; longer lists are left unchanged.
	 */
	public static <T> void padList(List<T> values, int len , T padding ) {
		for (int i = values.size(); i < len; i++) {
			values.add( padding);
		}
	}

	/**
	 * Puts value at index idx when the list is no longer than idx. Example: a list of size 1 with
	 * idx 3 gets nulls at 1 and 2, then the value at 3. A second value for the same idx lands at
	 * idx + 1.
	 */
	public static <T> void addPadded(List<T> list, int idx, T padding, T value) {
		padList( list, idx, padding );
		list.add( value );
	}

}
