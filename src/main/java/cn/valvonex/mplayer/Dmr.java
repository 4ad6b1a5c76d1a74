/*
 * Runs an Android UPnP/DLNA media renderer: it builds a jUPnP LocalDevice with AVTransport,
 * RenderingControl and ConnectionManager services, adds it to the AndroidUpnpService registry, and
 * passes control-point actions to the app's player through Player2ActivityDelegate. Actions such
 * as SetAVTransportURI, Play and Seek drive an open player when one accepts them. Otherwise they
 * fall back to requestPlay, which debounces and posts a delayed message to a main-thread Handler
 * that launches Player2Activity. In the other direction, the instance registers itself as the
 * player's IPlayerNotification, so play, pause, stop, progress and item-change callbacks update
 * the shared volatile mediaInfo, positionInfo and transportInfo and are evented through
 * LastChange. The constructor must finish before any service action or callback runs, because it
 * creates the managers those paths fire through.
 */
package cn.valvonex.mplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.URIMetadata;
import cn.valvonex.player2.IPlayerNotification;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.player2.Player2ActivityDelegate;
import cn.valvonex.player2.Utils;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.jupnp.util.MimeType;

public class Dmr implements IPlayerNotification {
	private static final String TAG = Dmr.class.getSimpleName();
	/**
	 * Holds the most recently constructed Dmr; each new construction overwrites it.
	 */
	public static Dmr instance;
	/**
	 * Time of the last accepted requestPlay, from SystemClock.elapsedRealtime, used for its 2000
	 * ms debounce.
	 */
	private long lastPlayTime;
	/**
	 * The single transport and rendering instance id (0) used by both services and by every
	 * evented value.
	 */
	final UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0);

	final Context context;
	final LocalDevice localDevice;
	final AndroidUpnpService upnpService;
	/**
	 * Tracks whether localDevice is in the registry, so registerDevice adds it once and
	 * getRegisteredDevice can return null when it is not.
	 */
	boolean isRegistered = false;

	protected final LocalServiceBinder serviceBinder = new AnnotationLocalServiceBinder();

	/**
	 * setEventedValue only buffers changes here; they reach subscribers when the matching
	 * manager's fireLastChange is called.
	 */
	protected final LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
	protected final LastChange renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());

	/**
	 * Assigned inside createLocalDevice during construction; onPlay, onPause, onStop and the
	 * volume methods fire through them.
	 */
	LastChangeAwareServiceManager avTransportManager;
	LastChangeAwareServiceManager renderingControlManager;

	/**
	 * Item whose id matched a stored URI pair in onMediaItemChanged; play and seek relaunch it
	 * when the player cannot act directly.
	 */
	volatile MediaItem currentMediaItem;
	/**
	 * Seek target saved when the player's seekTo returns 1; getPositionInfo reports it once and
	 * then clears it.
	 */
	volatile String pendingRelTime;
	/**
	 * Next-track URI and metadata from setNextAVTransportURI; next() uses it, and
	 * onMediaItemChanged clears it.
	 */
	volatile Pair<String, String> nextMediaPair;
	volatile MediaInfo mediaInfo = new MediaInfo();
	volatile PositionInfo positionInfo = new PositionInfo();
	volatile TransportInfo transportInfo = new TransportInfo();

	/**
	 * Maps a media id to its (URI, DIDL metadata) pair, filled by setAVTransportURI and
	 * setNextAVTransportURI, so the metadata for whatever item the player reports can be recovered
	 * later.
	 */
	volatile Map<String, Pair<String, String>> mediaPairsById = new ConcurrentHashMap<>();

	/**
	 * Volume fraction captured when muting, restored on unmute; it is 0 until the first mute.
	 */
	double savedVolume;
	final Handler handler;

	public Dmr(Context context, AndroidUpnpService upnpService) throws ValidationException {
		this.context = context;
		this.upnpService = upnpService;
		// Must come before anything fires events, because createLocalDevice also assigns
		// avTransportManager and renderingControlManager.
		this.localDevice = createLocalDevice(context);

		instance = this;
		// Main-looper handler that receives the what==3 messages queued by requestPlay, carrying
		// (item, start position), and launches playback on the main thread; exceptions are logged
		// so a failed launch does not escape dispatch.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void dispatchMessage(Message msg) {
				try {
					if (msg.what == 3 && msg.obj instanceof Pair) {
						Pair<MediaItem, Long> params = (Pair<MediaItem, Long>) msg.obj;
						startPlayVideo(params.first, params.second);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "DMRCenter exception at dispatchMessage: msgID = " + msg.what);
				}
			}
		};
		// Subscribes this renderer to player events, which feed onPlay, onPause, onStop,
		// onProgress and onMediaItemChanged.
		Player2ActivityDelegate.getInstance().setPlayerNotification(this);
	}

	/**
	 * Loads R.raw.ic_launcher as a 48x48, 8-bit PNG device icon; the data is read inside the try
	 * block before the stream closes. An IOException becomes a RuntimeException that aborts
	 * construction.
	 */
	private Icon createIcon(Context context) {
		Icon icon;
		try {
			int iconId = R.raw.ic_launcher;
			try (InputStream inputStream = context.getResources().openRawResource(iconId)) {
				icon = new Icon("image/png", 48, 48, 8, Dmr.class.getName(), inputStream);
			}

		} catch (IOException e) {
			throw new RuntimeException("Could not load icon: R.raw.ic_launcher");
		}
		return icon;
	}

	/**
	 * Events the URI and metadata of a stored pair as both transport and current-track values,
	 * then fires at once; any failure, such as a URI that cannot be parsed, is printed and
	 * swallowed.
	 */
	private void publishPendingUri(Pair<String, String> mediaPair) {
		try {
			publishTransportUri(DlnaUtils.parseUri(mediaPair.first), mediaPair.second);
			avTransportManager.fireLastChange();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main handler after requestPlay's delay. Items without a URI are ignored. The URL
	 * is recorded in the DMR history. If another package is set as the projecting app, the URI and
	 * title go to it through openVideo. Otherwise Player2Activity is started.
	 */
	private void startPlayVideo(MediaItem mediaItem, long position) {
		if (mediaItem == null || Utils.getUri(mediaItem) == null) {
			return;
		}
		Log.d(TAG, "startPlayVideo");
		Uri uri = Utils.getUri(mediaItem);
		String title = Utils.getArtist(mediaItem);
		DlnaUtils.setDmrHistoryUrl(context, uri.toString());
		String projectingPkgName = cn.valvonex.common.Utils.getProjectingPackageName(context);
		if (projectingPkgName != null && !context.getPackageName().equals(projectingPkgName)) {
			cn.valvonex.common.Utils.openVideo(context, uri, title, true);
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, Player2Activity.class);
		intent.setData(uri);
		// A position of -1 means no start offset, so the extra is left out and the player chooses
		// where to start.
		if (position != -1) {
			intent.putExtra("position", position);
		}
		intent.putExtra("title", title);
		intent.putExtra("album_title", "DLNA");
		intent.putExtra("keep_past", true);
		intent.putExtra("media_item", mediaItem.m());
		// NEW_TASK is needed when starting an activity from a non-activity context; SINGLE_TOP
		// lets a player already on top receive the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Utils.launchPlayerLater(context, intent);
	}

	/**
	 * Returns null only when a non-null uri is rejected by java.net.URI; a null uri passes through
	 * to the builder. The metadata fields are guarded one by one because URIMetadata.parse may
	 * return null.
	 */
	private MediaItem buildMediaItem(String uri, String uriMetadata) {

		if (uri != null) {
			try {
				new URI(uri);
			} catch (Exception ex) {
				Log.w(TAG, "validateURI(): invalid URI " + uri);
				return null;
			}
		}
		
		String data404 = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"UNKNOWN\" parentID=\"-1\" restricted=\"1\"><upnp:genre>Unknown</upnp:genre><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><upnp:class>object.item.videoItem.movie</upnp:class><dc:title>UNKNOWN</dc:title></item></DIDL-Lite>";
		
		// Empty metadata or the literal "0" is replaced by a fixed DIDL-Lite movie item with
		// UNKNOWN id and title, so the item still gets metadata values.
		if (TextUtils.isEmpty(uriMetadata) || "0".equals(uriMetadata)) {
			uriMetadata = data404;
		}
		URIMetadata currentMetadata = URIMetadata.parse(uriMetadata);
		return new MediaItem.Builder()
				.setUri(uri)
				.setMediaId(currentMetadata != null ? currentMetadata.id : "")
				.setMediaMetadata(new MediaMetadata.Builder()
						.setArtist(currentMetadata != null ? currentMetadata.artist : null)
						.Z(currentMetadata != null ? currentMetadata.genre : null)
						.setAlbumTitle(currentMetadata != null ? currentMetadata.album : null)
						.setArtworkUri(TextUtils.isEmpty(currentMetadata != null ? currentMetadata.albumArtUri : null) ? null : Uri.parse(currentMetadata.albumArtUri))
						.setTrackNumber(cn.valvonex.common.Utils.parseIntOrZero(currentMetadata != null ? currentMetadata.trackNumber : null))
						.m0(currentMetadata != null ? currentMetadata.title : null)
						.j0(cn.valvonex.common.Utils.parseIntOrZero(currentMetadata != null ? currentMetadata.year : null))
						.build()).build();
	}
	
	/**
	 * Each player state callback updates the state and allowed actions, then fires immediately so
	 * subscribed control points see the change.
	 */
	@Override
	public void onPlay() {
		updateTransportState(TransportState.PLAYING);
		avTransportManager.fireLastChange();
	}

	@Override
	public void onPause() {
		updateTransportState(TransportState.PAUSED_PLAYBACK);
		avTransportManager.fireLastChange();
	}

	@Override
	public void onStop() {
		updateTransportState(TransportState.STOPPED);
		avTransportManager.fireLastChange();
	}

	@Override
	public void onProgress(long position, long duration) {
		updatePosition(position, duration);
	}

	/**
	 * Static bridges so the inner service classes can reach the private members of the outer
	 * renderer.
	 */
	static void dispatchPlay(Dmr dmr, MediaItem mediaItem, long position){
		dmr.startPlayVideo(mediaItem, position);
	}
	
	static MediaItem buildMediaItemOf(Dmr dmr, String uri, String uriMetadata){
		return dmr.buildMediaItem(uri, uriMetadata);
	}

	static String getTag(){
		return TAG;
	}

	/**
	 * Advertises wildcard audio and video sink protocols; a MIME string that MimeType rejects is
	 * printed and skipped. It is static, so its manager can create it without an outer instance.
	 */
	public static class BLConnectionManagerService extends ConnectionManagerService {
		public BLConnectionManagerService() {
			String[] mimeTypes = {"audio/*", "video/*"};
			for (String mimeType : mimeTypes) {
				try {
					MimeType m = MimeType.valueOf(mimeType);
					sinkProtocolInfo.add(new ProtocolInfo(m));
				}catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inner class so the AVTransport actions read and write the outer renderer's shared state; its
	 * LastChange is avTransportLastChange.
	 */
	public class BLAVTransportService extends AbstractAVTransportService
	{
		/**
		 * elapsedRealtime of the latest setAVTransportURI; delayed plays scheduled before it are
		 * dropped by playIfNewer.
		 */
		private long lastUriTime;

		public BLAVTransportService(LastChange lastChange) {
			super(lastChange);
		}

		/**
		 * Example: schedulePlay captured 1000, then setAVTransportURI set lastUriTime to 1500, so
		 * the delayed play of the older item is skipped.
		 */
		private void playIfNewer(long publishTime, MediaItem mediaItem){
			if (publishTime < lastUriTime){
				return;
			}
			Player2ActivityDelegate.getInstance().playMediaItem(mediaItem);
		}

		/**
		 * Plays at once if the delegate reports ready; otherwise it retries a single time after
		 * 2500 ms, guarded only by the recency check.
		 */
		private void playWhenReady(MediaItem mediaItem, long publishTime){
			if (Player2ActivityDelegate.getInstance().isPlayerReady(20)){
				Player2ActivityDelegate.getInstance().playMediaItem(mediaItem);
			}else{
				DlnaUtils.mainHandler.postDelayed(() -> playIfNewer(publishTime, mediaItem),2500);
			}
		}

		/**
		 * The publish time is taken on the calling thread before posting, so it orders correctly
		 * against a later setAVTransportURI; null items schedule nothing.
		 */
		private void schedulePlay(MediaItem mediaItem){
			long publishTime = SystemClock.elapsedRealtime();
			if (mediaItem != null){
				DlnaUtils.mainHandler.post(() -> playWhenReady(mediaItem, publishTime));
			}
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[]{instanceId};
		}

		@Override
		protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
			return getAvailableActions();
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
			return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
		}

		/**
		 * Called on a UPnP thread. It asks the main thread for the playing media id and polls
		 * every 50 ms for up to 3000 ms. If that id is non-empty and differs from the id in
		 * mediaInfo's metadata, it answers with the stored pair for that id, or
		 * HUMAN_INTERVENTION_REQUIRED if none is stored. A timeout or an empty id returns
		 * mediaInfo unchanged.
		 */
		@Override
		public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			// A one-element array lets the posted lambda hand its result back to this waiting
			// thread.
			final String[] playingMediaID = { null };
			Utils.mainHandler.post(() -> {
				playingMediaID[0] = Player2ActivityDelegate.getInstance().getCurrentMediaId();
			});

			long timeoutUntil = SystemClock.elapsedRealtime() + 3000;
			while (playingMediaID[0] == null && SystemClock.elapsedRealtime() < timeoutUntil){
				cn.valvonex.common.Utils.sleepQuietly(50);
			}

			URIMetadata currentMetadata = mediaInfo == null ? null : URIMetadata.parse(mediaInfo.getCurrentURIMetaData());
			String currentMediaId = currentMetadata == null ? null : currentMetadata.id;
			if (!TextUtils.isEmpty(playingMediaID[0]) && !Objects.equals(playingMediaID[0], currentMediaId)){
				Log.w(TAG, "---===currentMediaInfo id mismatch playing media id: " + currentMediaId + " vs " + playingMediaID[0]);
				MediaInfo currentMedia = findMediaInfo(playingMediaID[0]);
				if (currentMedia == null){
					throw new AVTransportException(ErrorCode.HUMAN_INTERVENTION_REQUIRED);
				}
				return currentMedia;
			}
			return mediaInfo;
		}

		@Override
		public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
			try {
				if (positionInfo != null && pendingRelTime != null) {
					positionInfo.setRelTime(pendingRelTime);
					pendingRelTime = null;
					return positionInfo;
				}
				String relTime = positionInfo == null ? null : positionInfo.getRelTime();
				long maxTime = TextUtils.isEmpty(relTime) ? 0 : DlnaUtils.parseTimeToMillis(relTime);
				if (maxTime <= 0) {
					final Pair<Long, Long>[] progressPair = new Pair[]{null};
					Utils.mainHandler.post(() -> {
						progressPair[0] = Player2ActivityDelegate.getInstance().getProgress();
					});

					long timeoutUntil = SystemClock.elapsedRealtime() + 3000;
					while (progressPair[0] == null && SystemClock.elapsedRealtime() < timeoutUntil){
						cn.valvonex.common.Utils.sleepQuietly(50);
					}

					// -1 and C.TIME_UNSET mark unknown values; either one leaves positionInfo as
					// it was.
					if (progressPair[0] != null && progressPair[0].first != -1 && progressPair[0].second != C.TIME_UNSET){
						positionInfo.setRelTime(ModelUtil.toTimeString(progressPair[0].first / 1000));
						positionInfo.setTrackDuration(ModelUtil.toTimeString(progressPair[0].second / 1000));
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return positionInfo;
		}

		@Override
		public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
			return transportInfo;
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
			return new TransportSettings(PlayMode.NORMAL);
		}

		/**
		 * When the player's next() returns 0 and a next pair was set, that pair is rebuilt and
		 * launched from 0 through requestPlay. A result of -1 becomes ILLEGAL_SEEK_TARGET, and any
		 * other result is accepted without further action.
		 */
		@Override
		public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			int result = Player2ActivityDelegate.getInstance().next();
			if (result == 0) {
				if (nextMediaPair != null){
					Pair<String, String> nextPair = nextMediaPair;
					MediaItem mediaItem = buildMediaItemOf(Dmr.this, nextPair.first, nextPair.second);
					if (mediaItem != null) {
						requestPlay(mediaItem, 0);
					}
				}
			} else if (result == -1){
				throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET);
			}
		}

		@Override
		public void pause(UnsignedIntegerFourBytes instanceId) {
			Player2ActivityDelegate.getInstance().pause();
		}

		/**
		 * If the player will not resume, currentMediaItem is relaunched with no offset (-1). A
		 * refused relaunch, because of a null item or the 2000 ms debounce, becomes
		 * PLAYMODE_NOT_SUPPORTED.
		 */
		@Override
		public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
			if (!Player2ActivityDelegate.getInstance().play()) {
				if (!requestPlay(currentMediaItem, -1)) {
					throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED);
				}
			}
		}

		@Override
		public void previous(UnsignedIntegerFourBytes instanceId) {
			Log.d(getTag(), "------AVTransportService previous()");
			Player2ActivityDelegate.getInstance().previous();
		}

		@Override
		public void record(UnsignedIntegerFourBytes instanceId) {
			Log.i(TAG, "### TODO: Not implemented: Record");
		}

		/**
		 * Only REL_TIME is handled; other units are logged and ignored. If seekTo returns 0, the
		 * item is relaunched at the target, and a refused relaunch maps to -1. If it returns 1,
		 * the target is kept for getPositionInfo. Exceptions are printed and leave retCode
		 * unchanged, so only -1 produces an error.
		 */
		@Override
		public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {

			int retCode = -2;
			try {
				SeekMode theMode = SeekMode.valueOrExceptionOf(unit);
				if (theMode.equals(SeekMode.REL_TIME)) {
					long time = DlnaUtils.parseTimeToMillis(target);
					if ((retCode = Player2ActivityDelegate.getInstance().seekTo(time)) == 0 && !requestPlay(currentMediaItem, time)) {
							retCode = -1;

					}else if(retCode == 1){
						pendingRelTime = target;
					}
				} else {
					Log.e(TAG, "AVTransportService seek(): unit = " + unit + ", target = " + target);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (retCode == -1) {
				throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET);
			}
		
		}

		/**
		 * Stamps lastUriTime first so delayed next-track plays from earlier are dropped. An
		 * invalid URI does nothing. A non-empty URI's pair is stored under the media id,
		 * positionInfo is reset to track 0, and the URI is evented. The item is opened in a
		 * running player or else launched from 0. If both are refused it returns without marking
		 * PLAYING. Nothing is fired here, so the values go out with the next fire.
		 */
		@Override
		public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String uri, String uriMetadata) {
			Log.d(getTag(), "------AVTransportService setAVTransportURI(): " + uri + " metadata: " + uriMetadata);
			lastUriTime = SystemClock.elapsedRealtime();
			MediaItem mediaItem = buildMediaItemOf(Dmr.this, uri, uriMetadata);
			if (mediaItem != null) {
				
				if (!TextUtils.isEmpty(uri)) {
					mediaPairsById.put(mediaItem.mediaId, new Pair<>(uri, uriMetadata));
				}
				
				positionInfo = new PositionInfo(0, uriMetadata, uri);
				URI theUri = DlnaUtils.parseUri(uri);
				avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.AVTransportURI(theUri), new AVTransportVariable.CurrentTrackURI(theUri));
				if (!Player2ActivityDelegate.getInstance().openMediaItem(mediaItem) && !requestPlay(mediaItem, 0)) {
						return;
				}
				
				updateTransportState(TransportState.PLAYING);
			}
		}

		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
			// Cleared first, so a rejected or id-less next URI leaves no stale next track for
			// next().
			nextMediaPair = null;
			MediaItem nextMediaItem = buildMediaItemOf(Dmr.this, nextURI, nextURIMetaData);
			if (nextMediaItem == null){
				return;
			}
			if (!TextUtils.isEmpty(nextURI)) {
				URIMetadata nextMetadata = URIMetadata.parse(nextURIMetaData);

				// Only metadata with an item id is stored, since the pair is keyed by that id.
				if (nextMetadata != null && !TextUtils.isEmpty(nextMetadata.id)) {
					nextMediaPair = new Pair<>(nextURI, nextURIMetaData);
					mediaPairsById.put(nextMetadata.id, nextMediaPair);
				}
			}

			MediaInfo templeMediaInfo = mediaInfo;
			// Rebuilds mediaInfo with the current-track fields kept and only the next URI and
			// metadata replaced.
			mediaInfo = new MediaInfo(
					templeMediaInfo.getCurrentURI(),
					templeMediaInfo.getCurrentURIMetaData(),
					nextURI,
					nextURIMetaData,
					templeMediaInfo.getNumberOfTracks(),
					templeMediaInfo.getMediaDuration(),
					templeMediaInfo.getPlayMedium());

			// A null next URI is evented as an empty URI.
			URI theUri = nextURI != null ? DlnaUtils.parseUri(nextURI) : URI.create("");
			avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.NextAVTransportURI(theUri), new AVTransportVariable.NextAVTransportURIMetaData(nextURIMetaData));

			// The next item is also queued for playback right away through schedulePlay, subject
			// to the readiness and recency checks.
			schedulePlay(nextMediaItem);
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
			// REPEAT_ALL sets loop; SHUFFLE sets loop and shuffle; SHUFFLE_NOREPEAT sets shuffle
			// only; any other mode sets neither. The raw mode string is passed along as well.
			boolean isLoop = newPlayMode.equals("REPEAT_ALL") || newPlayMode.equals("SHUFFLE");
			boolean isShuffle = newPlayMode.equals("SHUFFLE") || newPlayMode.equals("SHUFFLE_NOREPEAT");
			Player2ActivityDelegate.getInstance().setPlayMode(isLoop, false, isShuffle, newPlayMode);
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
			Log.i(TAG, "### TODO: Not implemented: SetRecordQualityMode");
		}

		@Override
		public void stop(UnsignedIntegerFourBytes instanceId) {
			Player2ActivityDelegate.getInstance().stop();
		}
	}

	/**
	 * Master channel only. Volume and mute are derived from the system volume fraction through
	 * DlnaUtils, and mute is reported when that fraction is exactly 0.
	 */
	public class BLAudioRenderingControl extends AbstractAudioRenderingControl {
		public BLAudioRenderingControl(LastChange lastChange) {
			super(lastChange);
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[]{instanceId};
		}

		@Override
		protected Channel[] getCurrentChannels() {
			return new Channel[]{Channel.Master};
		}

		@Override
		public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
			return DlnaUtils.getVolumeFraction(context) == 0;
		}

		@Override
		public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
			double volFraction = DlnaUtils.getVolumeFraction(context);
			// Truncates: a fraction of 0.479 reports 47.
			return new UnsignedIntegerTwoBytes((int) (volFraction * 100));
		}

		@Override
		public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
			setMuted(desiredMute);
		}

		@Override
		public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
			try {
				// Maps the 0-100 UPnP volume onto a fraction, for example 35 becomes 0.35.
				double volFraction = desiredVolume.getValue() / 100d;
				setVolumeFraction(volFraction);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the device only while it is not yet registered and always reports success.
	 */
	public boolean registerDevice() {
		if (!isRegistered){
			upnpService.getRegistry().addDevice(localDevice);
		}
		isRegistered = true;
		return true;
	}

	/**
	 * Each service model is read from its annotated class, given a manager whose
	 * createServiceInstance supplies the implementation, and attached to one MediaRenderer v1
	 * device. The name and UDN come from DlnaUtils. The AVTransport and RenderingControl managers
	 * are LastChange-aware and kept in fields so their fireLastChange can publish the buffered
	 * events.
	 */
	public LocalDevice createLocalDevice(Context context) throws ValidationException {
		String dmrName = DlnaUtils.getDmrName(context);

		LocalDevice localDevice;
		Icon icon = createIcon(context);
		UUID uuid = DlnaUtils.getDeviceUuid(context);

		LocalService<BLConnectionManagerService> lsConnManager = serviceBinder.read(BLConnectionManagerService.class);

		lsConnManager.setManager(new DefaultServiceManager<BLConnectionManagerService>(lsConnManager) {
			@Override
			protected BLConnectionManagerService createServiceInstance() {
				return new BLConnectionManagerService();
			}
		});

		LocalService<BLAVTransportService> lsAVTransport = serviceBinder.read(BLAVTransportService.class);
		avTransportManager = new LastChangeAwareServiceManager<BLAVTransportService>(lsAVTransport, new AVTransportLastChangeParser()) {
			@Override
			protected BLAVTransportService createServiceInstance() {
				return new BLAVTransportService(avTransportLastChange);
			}
		};
		lsAVTransport.setManager(avTransportManager);

		LocalService<BLAudioRenderingControl> lsRenderingControl = serviceBinder.read(BLAudioRenderingControl.class);
		renderingControlManager = new LastChangeAwareServiceManager<BLAudioRenderingControl>(lsRenderingControl,
				new RenderingControlLastChangeParser()) {
			@Override
			protected BLAudioRenderingControl createServiceInstance() {
				return new BLAudioRenderingControl(renderingControlLastChange);
			}
		};

		lsRenderingControl.setManager(renderingControlManager);

		localDevice = new LocalDevice(
				new DeviceIdentity(new UDN(uuid)),
				new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(dmrName, new ManufacturerDetails("Acme Media"), new ModelDetails(
						"BLDMR", "DLNA DMR",
						"8924-615619"),
						null, "892406150619", (URI) null),
				new Icon[]{icon},
				new LocalService[]{lsAVTransport, lsRenderingControl, lsConnManager});
		return localDevice;
	}
	
	/**
	 * Returns a MediaInfo built from the stored pair, or null for a null or unknown id.
	 */
	MediaInfo findMediaInfo(String mediaId){
		if (mediaId != null){
			Pair<String, String> mediaPair = mediaPairsById.get(mediaId);
			if (mediaPair != null){
				return new MediaInfo(mediaPair.first, mediaPair.second);
			}
		}
		return null;
	}

	/**
	 * Allowed actions depend on the current state: STOPPED allows only Play, PLAYING allows Stop,
	 * Pause and Seek, and PAUSED_PLAYBACK adds Play; any other state yields null.
	 */
	public synchronized TransportAction[] getAvailableActions() {
		final TransportState state = transportInfo.getCurrentTransportState();
		TransportAction[] actions = null;
		switch (state) {
		case STOPPED:
			actions = new TransportAction[] { TransportAction.Play };
			break;
		case PLAYING:
			actions = new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
			break;
		case PAUSED_PLAYBACK:
			actions = new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek,
					TransportAction.Play };
			break;
		}
		return actions;
	}

	/**
	 * Any item change drops the pending next track. When the new item's id has a stored pair with
	 * both parts, mediaInfo, currentMediaItem and positionInfo switch to it, and its URI is
	 * evented and fired 1000 ms later. Unknown ids leave the state unchanged.
	 */
	@Override
	public synchronized void onMediaItemChanged(final MediaItem mediaItem, int reason) {
		
		nextMediaPair = null;
		String mediaId = mediaItem == null ? null : mediaItem.mediaId;
		
		
		if (mediaId != null ) {
			Pair<String, String> uriPair = mediaPairsById.get(mediaId);
			if (uriPair != null && uriPair.first != null && uriPair.second != null){
				mediaInfo = new MediaInfo(uriPair.first, uriPair.second);
				currentMediaItem = mediaItem;
				positionInfo = new PositionInfo(0, uriPair.second, uriPair.first);

				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					publishPendingUri(uriPair);
				}, 1000);
				
			}
		}
	}

	public LocalDevice getRegisteredDevice(){
		return isRegistered ? localDevice : null;
	}

	/**
	 * Clears the flag before removal and returns the registry's result.
	 */
	public boolean unregisterDevice() {
		isRegistered = false;
		return upnpService.getRegistry().removeDevice(localDevice);
	}

	/**
	 * Debounced to one accepted call per 2000 ms: accepted at 10000 ms, a call at 11500 ms returns
	 * false and one at 12000 ms is accepted. Earlier queued launches are removed, and the launch
	 * runs 200 ms later, so true means scheduled, not started.
	 */
	public synchronized boolean requestPlay(MediaItem mediaItem, long timeMs) {
		if (mediaItem != null && SystemClock.elapsedRealtime() - lastPlayTime >= 2000) {
			lastPlayTime = SystemClock.elapsedRealtime();
			handler.removeMessages(3);
			Message msg = handler.obtainMessage(3, new Pair<MediaItem, Long>(mediaItem, timeMs));
			Player2ActivityDelegate.getInstance().prepareForPlay();
			handler.sendMessageDelayed(msg, 200);
			return true;
		}else{
			return false;
		}
	}
	
	public synchronized void setVolumeFraction(double newVolumeFraction) {
			// The volume is read again after setting, and the evented value uses the re-read
			// level, not the requested one.
			double oldVolumeFraction = DlnaUtils.getVolumeFraction(context);
			DlnaUtils.setSystemVolumeFraction(context, newVolumeFraction);
			double volume = DlnaUtils.getVolumeFraction(context);
			// Report a mute change when the volume crosses 0
			ChannelMute mute = null;
			if ((oldVolumeFraction == 0 && newVolumeFraction > 0.0) || oldVolumeFraction > 0 && newVolumeFraction == 0.0) {
				// The mute flag reports the new state: from 0.3 to 0 it reports muted; from 0 to
				// 0.5 it reports unmuted.
				mute = new ChannelMute(Channel.Master, oldVolumeFraction > 0);
			}

			// Prepare event properties
			ChannelVolume volumeEvent = new ChannelVolume(Channel.Master, (int)(volume * 100));

			// Send the event
			renderingControlLastChange.setEventedValue(instanceId, new RenderingControlVariable.Volume(volumeEvent),
					mute != null ? new RenderingControlVariable.Mute(mute) : null);

			// Fired at once, unlike the AVTransport position updates.
			renderingControlManager.fireLastChange();
	}
	
	/**
	 * Mutes only when audible, saving the old fraction; unmutes only when the volume is 0,
	 * restoring savedVolume. Example: at 0.6, muting sets 0 and saves 0.6, and unmuting restores
	 * 0.6.
	 */
	public synchronized void setMuted(boolean shouldMute) {
			double oldVolumeFraction = DlnaUtils.getVolumeFraction(context);
			boolean wasMuted = oldVolumeFraction == 0;
			if (shouldMute && oldVolumeFraction > 0) {
				setVolumeFraction(0);
				savedVolume = oldVolumeFraction;
			} else if (!shouldMute && wasMuted) {
				setVolumeFraction(savedVolume);
			}
	}

	/**
	 * Buffers the URI and metadata as both transport and current-track values without firing;
	 * callers fire afterwards.
	 */
	protected synchronized void publishTransportUri(final URI uri, String uriMetadata) {

		avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.AVTransportURI(uri),
				new AVTransportVariable.AVTransportURIMetaData(uriMetadata), new AVTransportVariable.CurrentTrackURI(uri),
				new AVTransportVariable.CurrentTrackMetaData(uriMetadata));

	}

	/**
	 * Converts milliseconds to whole seconds, so 125999 ms becomes 125 s; -1 and C.TIME_UNSET skip
	 * their field. The absolute and relative positions carry the same string. Nothing is fired
	 * here.
	 */
	public synchronized void updatePosition(long position, long totalDuration) {
		if (positionInfo == null)
			return;
		String relTime = null;
		String totalTime = null;
		if (position != -1){
			relTime = ModelUtil.toTimeString(position / 1000);
		}
		if (totalDuration != C.TIME_UNSET){
			totalTime = ModelUtil.toTimeString(totalDuration / 1000);
		}

		if (relTime != null) {
			positionInfo.setRelTime(relTime);

			avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.AbsoluteTimePosition(relTime),
					new AVTransportVariable.RelativeTimePosition(relTime));
		}

		if (totalTime != null) {
			positionInfo.setTrackDuration(totalTime);

			avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.CurrentTrackDuration(totalTime),
						new AVTransportVariable.CurrentMediaDuration(totalTime));
		}
	}

	/**
	 * transportInfo is replaced before getAvailableActions runs, so the evented actions match the
	 * new state; status and speed are kept, and callers fire.
	 */
	protected synchronized void updateTransportState(TransportState state) {
		// Update the current transport info
		transportInfo = new TransportInfo(state, transportInfo.getCurrentTransportStatus(),
				transportInfo.getCurrentSpeed());

		avTransportLastChange.setEventedValue(instanceId, new AVTransportVariable.TransportState(state),
				new AVTransportVariable.CurrentTransportActions(getAvailableActions()));

	}
}
