/*
 * Tracks a remote UPnP media renderer's state using three mechanisms: GENA subscriptions to its
 * AVTransport and RenderingControl services, a one-second poll timer, and a fifteen-minute
 * heartbeat that drops and renews the subscriptions. Subscription events carry a LastChange
 * document, which is parsed into lists of MediaInfo, PositionInfo, transport state, and mute and
 * volume values; these go to the listener and to RendererState.messenger. Poll replies arrive on a
 * main-looper Handler created lazily by ensureHandler, whose handlePositionMessage forwards media
 * info, refreshes when the position jumps backward, and plays pendingMedia near the end of a
 * track. setMedia queues the next item on the device when it supports SetNextAVTransportURI, or
 * otherwise keeps it locally in pendingMedia. After release, resubscribe and startHeartbeat do
 * nothing.
 */
package cn.valvonex.dmr.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.MediaItem;

import cn.valvonex.dmr.DlnaUtils;
import cn.valvonex.dmr.RendererState;
import cn.valvonex.dmr.URIMetadata;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/** 逻辑处理类 */
public class DmrProxy implements DlnaUtils.ITransportInfoHolder {
	private final  BLAndroidUpnpService upnpService; //Android Service
    private final  Device device;
	private final DmrEventListener listener;
	private final RendererState rendererState;
	/**
	 * True when the device offers a SetNextAVTransportURI action; computed once in the
	 * constructor, it decides whether setMedia hands the next item to the device or holds it in
	 * pendingMedia.
	 */
	public final boolean directPlayable;
	/**
	 * Created on first use by ensureHandler on the main looper; poll replies and the posted
	 * resubscribe and refresh tasks all run through it.
	 */
	private Handler handler;

	private Timer pollTimer;
	/**
	 * One-element holders for the live callback so the unsubscribe methods can end and clear it; a
	 * null slot means no subscription is held, which toggleSubscription tests.
	 */
	private SubscriptionCallback[] avTransportCallbacks = new SubscriptionCallback[1];
	private SubscriptionCallback[] renderingControlCallbacks = new SubscriptionCallback[1];

	/**
	 * Changed through setTransportState, which notifies the listener, except in stopPlayback,
	 * which assigns it directly without notifying.
	 */
	public TransportState transportState;

	private Timer heartbeatTimer;
    /**
     * Raw LastChange text of the latest AVTransport event; release blanks it to an empty string
     * only if it had been set.
     */
    public String lastChange;
    public String currentUri;
    public String nextUri;
	/**
	 * Item to load locally when the current track nears its end, used when the device cannot queue
	 * the next URI itself; loadMedia, advanceToNext and handlePositionMessage clear it.
	 */
	public MediaItem pendingMedia;
	/**
	 * Set true only when an AVTransport event carries a non-empty current or next URL. While true
	 * and playing, the poller skips transport info, and non-forced refreshIfDue calls do nothing.
	 */
	public boolean subscribed = false;
	public boolean released;
	/**
	 * elapsedRealtime of the last successful setUri; refreshIfDue holds off for its threshold
	 * after it.
	 */
	long lastActionTime;
	private long lastRequestTime;
	/**
	 * Last positive relative position seen; starting at Long.MAX_VALUE makes the first positive
	 * reading count as a backward jump and trigger a refresh.
	 */
	private long lastRelTimeMs = Long.MAX_VALUE;

	/**
	 * filterMediaInfo returning true keeps a polled MediaInfo from being forwarded to the
	 * messenger.
	 */
	public interface DmrEventListener {
		void onStateChanged(List properties);
		void onTransportStateChanged(TransportState state);
		void onUriChanged(String uri);
		boolean filterMediaInfo(MediaInfo mediaInfo);
		void onAdvance();
	}

	public DmrProxy(BLAndroidUpnpService upnpService  ,Device device,
					DmrEventListener listener,
					RendererState rendererState){
		this.upnpService = upnpService;
		this.device = device;
		this.listener = listener;
		this.rendererState = rendererState;
		this.directPlayable = DlnaUtils.getSetNextAvTransportAction(upnpService, device) != null;
	}

	private SubscriptionCallback createAvTransportCallback(Device device) {
		return  new SubscriptionCallback(DlnaUtils.getAvTransportService(device)) {
			@Override
			public void established(GENASubscription sub) {
				Log.i("DmrProxy", "-----Subscription established: OnAVTransportService " + sub.getSubscriptionId());
			}

			@Override
			public void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
				Log.w("DmrProxy", SubscriptionCallback.createDefaultFailureMessage(responseStatus, exception));
				// Clearing the flag makes the poller fetch transport info again and lets
				// non-forced refreshes run.
				subscribed = false;
			}

			@Override
			public void eventReceived(GENASubscription sub) {
				@SuppressWarnings("rawtypes")
				Map values = sub.getCurrentValues();
				Object lastChangeValue = values.get("LastChange");
				if (lastChangeValue != null) {
					try {

						LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeValue.toString());

						// Only the first instance ID is read; a LastChange with no instances
						// throws here and is dropped by the catch below.
						UnsignedIntegerFourBytes instanceID = lastChange.getInstanceIDs()[0];
						@SuppressWarnings("unchecked")
						EventedValue<URI> AVTransportURI = lastChange.getEventedValue(instanceID, AVTransportVariable.AVTransportURI.class);
						@SuppressWarnings("unchecked")
						EventedValue<String> AVTransportMetaData = lastChange.getEventedValue(instanceID, AVTransportVariable.AVTransportURIMetaData.class);
						@SuppressWarnings("unchecked")
						EventedValue<URI> NextAVTransportURI = lastChange.getEventedValue(instanceID, AVTransportVariable.NextAVTransportURI.class);
						@SuppressWarnings("unchecked")
						EventedValue<String> NextAVTransportMetaData = lastChange.getEventedValue(instanceID, AVTransportVariable.NextAVTransportURIMetaData.class);
						@SuppressWarnings("unchecked")
                        EventedValue currentPlayMode = lastChange.getEventedValue(instanceID, AVTransportVariable.CurrentPlayMode.class);
						@SuppressWarnings("unchecked")
						EventedValue<UnsignedIntegerFourBytes> position =
								lastChange.getEventedValue(instanceID, AVTransportVariable.CurrentTrack.class);
						@SuppressWarnings("unchecked")
						EventedValue<String> metadataPosition = lastChange.getEventedValue(instanceID, AVTransportVariable.CurrentTrackMetaData.class);
						@SuppressWarnings("unchecked")
						EventedValue<URI> trackURI = lastChange.getEventedValue(instanceID, AVTransportVariable.CurrentTrackURI.class);
						@SuppressWarnings("unchecked")
						EventedValue<String> duration = lastChange.getEventedValue(instanceID, AVTransportVariable.CurrentMediaDuration.class);
						@SuppressWarnings("unchecked")
						EventedValue<UnsignedIntegerFourBytes> numberOfTracks = lastChange.getEventedValue(instanceID, AVTransportVariable.NumberOfTracks.class);
						@SuppressWarnings("unchecked")
						EventedValue<TransportState> transportState = lastChange.getEventedValue(instanceID, AVTransportVariable.TransportState.class);
						// Collects, in order: MediaInfo with the raw URI and metadata values, the
						// play mode, PositionInfo with the track URI and metadata, and the
						// transport state, each only when evented.
						List output = new ArrayList<>();

						URIMetadata metadata = URIMetadata.parse(AVTransportMetaData != null ? AVTransportMetaData.getValue() : null);
						URIMetadata nextMetadata = URIMetadata.parse(NextAVTransportMetaData != null ? NextAVTransportMetaData.getValue() : null);
						Log.i("DmrProxy", "-----Subscription event for AVTransportService: " + AVTransportURI + (metadata != null ? " '" + metadata.title + "' " + metadata.url : "") + " NEXT: "
								+ (nextMetadata != null ? " '" + nextMetadata.title + "' " + nextMetadata.url : ""));
                        DmrProxy.this.lastChange = lastChangeValue.toString();

                        // A MediaInfo is built only when one of the four URI or metadata variables
                        // changed; absent parts default to "", zero tracks and a "00:00:00"
                        // duration.
                        if (AVTransportURI != null || AVTransportMetaData != null || NextAVTransportURI != null || NextAVTransportMetaData != null) {
							// The subscription counts as working only once an event brings a
							// non-empty URL in either the current or the next metadata.
							if ((metadata != null && metadata.url != null && !TextUtils.isEmpty(metadata.url))
									|| (nextMetadata != null && nextMetadata.url != null && !TextUtils.isEmpty(nextMetadata.url))) {
								subscribed = true;
							}

                            MediaInfo mediaInfo = new MediaInfo(AVTransportURI != null && AVTransportURI.getValue() != null ? AVTransportURI.getValue().toString() : "",
                                    AVTransportMetaData != null ? AVTransportMetaData.getValue() : "",
                                    NextAVTransportURI != null && NextAVTransportURI.getValue() != null ? NextAVTransportURI.getValue().toString() : "",
                                    NextAVTransportMetaData != null ? NextAVTransportMetaData.getValue() : "",
                                    numberOfTracks != null ? numberOfTracks.getValue() : new UnsignedIntegerFourBytes(0),
                                    duration != null ? duration.getValue() : "00:00:00",
                                    StorageMedium.NONE);
                            output.add(mediaInfo);
                            if (AVTransportURI != null) {
                                output.add(AVTransportURI);
                            }
                            if (AVTransportMetaData != null) {
                                output.add(AVTransportMetaData);
                            }
                        }
						if (currentPlayMode != null) {
							output.add(currentPlayMode.getValue());
						}
						// The track number from CurrentTrack defaults to 0, and missing metadata
						// or URI becomes "".
						if (position != null || metadataPosition != null) {
							PositionInfo positionInfo = new PositionInfo( position != null && position.getValue() != null ? position.getValue().getValue().longValue() : 0,
									metadataPosition != null ? metadataPosition.getValue() : "",
									trackURI != null && trackURI.getValue() != null ? trackURI.getValue().toString() : "");

							output.add(positionInfo);
							if (trackURI != null) {
								output.add(trackURI);
							}
							if (metadataPosition != null) {
								output.add(metadataPosition);
							}
						}
						if (transportState != null) {
							output.add(transportState.getValue());
							setTransportState(transportState.getValue());
						}
						// The listener hears only about state, track URI, track number or
						// AVTransportURI changes; an event with only play mode or metadata still
						// reaches the messenger below.
						if (transportState != null || trackURI != null || position != null || AVTransportURI != null) {
							listener.onStateChanged(output);
						}
						if (!output.isEmpty()) {
							RendererState.messenger.sendMessage("Subscription", output);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
				Log.w("DmrProxy", "Missed events: " + numberOfMissedEvents);
			}

			@Override
			public void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus) {
				Log.i("DmrProxy", "-----Subscription ended: OnAVTransportService "+reason);
				subscribed = false;
				// Only expiry, failed renewal or device removal schedule a refresh. It runs on the
				// main handler and is forced past the subscribed check, with pollInterval 3
				// meaning a 2000ms threshold.
				if (CancelReason.EXPIRED.equals(reason) || CancelReason.RENEWAL_FAILED.equals(reason) || CancelReason.DEVICE_WAS_REMOVED.equals(reason)) {
					ensureHandler().post(() -> {
						if (upnpService != null && DmrProxy.this.device != null) {
							refreshIfDue(true, 3);
						}
					});
				}
			}
		};
	}

	/**
	 * Builds the RenderingControl callback; unlike the AVTransport one, failure and end leave
	 * subscribed untouched.
	 */
	private SubscriptionCallback createRenderingControlCallback(Device device) {
		return  new SubscriptionCallback(DlnaUtils.getRenderingControlService(device)) {
			@Override
			public void established(GENASubscription sub) {
				Log.i("DmrProxy", "-----Subscription established: OnRenderingControlService " + sub.getSubscriptionId());
			}

			@Override
			public void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
				Log.w("DmrProxy", SubscriptionCallback.createDefaultFailureMessage(responseStatus, exception));
			}

			@Override
			public void eventReceived(GENASubscription sub) {
				try {
					EventedValue value;
					@SuppressWarnings("rawtypes")
					Map values = sub.getCurrentValues();
					Object lastChangeValue = values.get("LastChange");
					if (lastChangeValue == null)
						return;

					Log.i("DmrProxy", "-----Subscription event for rendering control: " + lastChangeValue);

					LastChange lastChange = new LastChange(new RenderingControlLastChangeParser(),
							lastChangeValue.toString());

					UnsignedIntegerFourBytes instanceID = lastChange.getInstanceIDs()[0];
					@SuppressWarnings("unchecked")
					EventedValue mute = lastChange.getEventedValue(instanceID, RenderingControlVariable.Mute.class);
					@SuppressWarnings("unchecked")
					EventedValue volume = lastChange.getEventedValue(instanceID, RenderingControlVariable.Volume.class);
					// Holds the mute value, then the volume, whichever were evented; the list is
					// sent even when empty, unlike the AVTransport path.
					List output = new ArrayList<>();
					if (mute != null) {
						value = mute;
						output.add(value.getValue());
					}
					if (volume != null) {
						value = volume;
						output.add(value.getValue());
					}
					RendererState.messenger.sendMessage("Subscription", output);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
				Log.w("DmrProxy", "Missed events: " + numberOfMissedEvents);
			}

			@Override
			public void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
				Log.i("DmrProxy", "-----Subscription ended: OnRenderingControlService " + reason);
			}
		};
	}

	private Handler ensureHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper(), this::handlePositionMessage);
		}
		return handler;
	}

	/**
	 * Loads from position 0 and reports to the shared handler, so the copied setUri result comes
	 * back into handlePositionMessage.
	 */
	private void playItem(MediaItem mediaItem) {
		loadMedia(mediaItem, 0, handler);
	}

	/**
	 * Every MediaInfo message the listener does not filter goes to the messenger, whatever its
	 * what code. Only what == 1 with a PositionInfo continues past that. Example: lastRelTimeMs
	 * 60000 and a new reading of 5000 trigger refreshIfDue(false, 1) with its 4000ms threshold,
	 * then 5000 is stored. Zero or unparsable positions leave lastRelTimeMs unchanged.
	 */
	private boolean handlePositionMessage(Message msg) {
		if (msg.obj instanceof MediaInfo && !listener.filterMediaInfo((MediaInfo) msg.obj))
			RendererState.messenger.sendMessage(null, msg.obj);
		if (device == null || msg.what != 1 || !(msg.obj instanceof PositionInfo))
			return false;
		PositionInfo positionInfo = (PositionInfo) msg.obj;
		if (positionInfo.getRelTime() == null)
			return false;

		long positionMs = DlnaUtils.parseTimeToMillis(positionInfo.getRelTime());
		if (positionMs > 0) {
			if (positionMs < lastRelTimeMs) {
				refreshIfDue(false, 1);
			}
			lastRelTimeMs = positionMs;
		}

		if (positionInfo.getTrackDuration() == null)
			return false;

		// advance to the pending item once the position is within 3000ms of the end
		long durationMs = DlnaUtils.parseTimeToMillis(positionInfo.getTrackDuration());
		// Example: a duration of 180000 and a position of 178000 leave 2000 ≤ 3000, so
		// pendingMedia plays 2500ms later. An unknown duration or position yields Long.MAX_VALUE
		// and never advances.
		long remainingMs =
				(durationMs <= 0 || positionMs <= 0) ? Long.MAX_VALUE : durationMs - positionMs;

		if (pendingMedia != null && remainingMs <= 3000) {
			MediaItem item = pendingMedia;
			DlnaUtils.mainHandler.postDelayed(() -> {
				playItem(item);
			}, 2500);
			// Cleared at once so the next one-second tick, still inside the window, does not
			// schedule the same item again.
			pendingMedia = null;
		}
		return false;
	}

	/**
	 * what == 1 is taken as success: it records the item's mediaId, passes uriHolder[0] to the
	 * listener, and stamps lastActionTime so refreshes wait. The message is copied with
	 * obtainMessage because the one being dispatched cannot be sent again. Returning true stops
	 * the Handler's own handleMessage.
	 */
	private boolean handleSetUriResult(MediaItem mediaItem, String[] uriHolder, Handler statusHandler, Message msg) {
		if (msg.what == 1) {
			currentUri = mediaItem != null ? mediaItem.mediaId : null;
			listener.onUriChanged(uriHolder[0]);
			lastActionTime = SystemClock.elapsedRealtime();
		}
		if (statusHandler != null) {
			statusHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
		}
		return true;
	}

	/**
	 * Reports success (what 1) before marking the state STOPPED.
	 */
	private void stopAndNotify(Handler statusHandler) {
		if (statusHandler != null)
			statusHandler.obtainMessage(1).sendToTarget();
		setTransportState(TransportState.STOPPED);
	}

	/**
	 * Does nothing for an unchanged state. Entering PLAYING asks refreshIfDue(false, 2), which
	 * fetches media info only when unsubscribed and past the 2000ms threshold.
	 */
	public void setTransportState(TransportState state) {
		if (state == transportState)
			return;
		transportState = state;
		listener.onTransportStateChanged(state);
		if (state == TransportState.PLAYING && device != null) {
			refreshIfDue(false, 2);
		}
	}

	/**
	 * Starts the heartbeat, then polling, then fresh subscriptions.
	 */
	public  void startMonitoring() {
		startHeartbeat();
		startPolling();
		resubscribe();
	}

	/**
	 * Does nothing while a timer exists. Ticks run every 1000ms, after a 1000ms delay, on the
	 * Timer's thread; the one-element cycle array lets the anonymous task update its own counter.
	 */
	public void startPolling() {
		if (pollTimer == null) {
			pollTimer = new Timer();
			final int[] cycle = { 0 };
			pollTimer.schedule(new TimerTask() {
				public void run() {
					if (upnpService == null || device == null || rendererState == null)
						return;

					// Transport info is polled on every tick while not playing; while playing, it
					// is polled only on ticks 0, 4, 8, … and only if unsubscribed.
					if ((!subscribed && cycle[0] % 4 == 0) || transportState != TransportState.PLAYING) {
						DlnaUtils.getTransportInfo(upnpService, device ,DmrProxy.this);
					}
					// While playing, position is polled each tick, and replies land in
					// handlePositionMessage.
					if (transportState == TransportState.PLAYING) {
						DlnaUtils.getPositionInfo(upnpService, device, rendererState, ensureHandler());
					}
					// Volume and mute are polled on ticks 3, 7, 11, … only while getVolume()
					// returns -1.
					if (cycle[0] % 4 == 3 && rendererState.getVolume() == -1) {
						DlnaUtils.executeGetVolume(upnpService, device, rendererState);
						DlnaUtils.getMute(upnpService, device ,rendererState);
					}
					cycle[0]++;
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Every fifteen minutes, starting fifteen minutes in, drops both subscriptions on the main
	 * thread. It subscribes again 999ms later only if subscribed is false by then.
	 */
	public void startHeartbeat() {
		if (heartbeatTimer == null && !released) {
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					ensureHandler().post(DmrProxy.this::unsubscribeAll);

					ensureHandler().postDelayed(
							() -> {
								if (!subscribed && upnpService != null)
									resubscribe();
							}, 999);
				}
			}, 15 * 60 * 1000, 15 * 60 * 1000);
		}
	}

	/**
	 * Always ends existing callbacks first so two subscriptions per service are never held, and
	 * always uses the constructor's device.
	 */
	public void resubscribe() {
		unsubscribeAll();
		if (released)
			return;
		Device device = this.device;
		subscribeAvTransport(device);
		subscribeRenderingControl(device);
	}

	/**
	 * Does nothing when the service or device is null, or when upnpService.getControlPoint() returns null.
	 */
	public void subscribeAvTransport(Device device) {
		if (upnpService == null || device == null || upnpService.getControlPoint() == null)
			return;

		// Stored so unsubscribeAvTransport can end this exact callback later.
		avTransportCallbacks[0] = createAvTransportCallback(device);
		upnpService.getControlPoint().execute(avTransportCallbacks[0]);
	}

	/**
	 * Same guards as subscribeAvTransport; the stored callback is what unsubscribeRenderingControl
	 * ends.
	 */
	public void subscribeRenderingControl(Device device) {
		if (upnpService == null || device == null || upnpService.getControlPoint() == null)
			return;

		renderingControlCallbacks[0] = createRenderingControlCallback(device);
		upnpService.getControlPoint().execute(renderingControlCallbacks[0]);
	}

	/**
	 * No failure callback is passed, so statusHandler hears only about a successful stop.
	 */
	public void stopRemote(Handler statusHandler) {
		if (device == null)
			return;
		Runnable onSuccess = () -> {
			stopAndNotify(statusHandler);
		};

		DlnaUtils.stopDevice(upnpService, device, onSuccess, null);
	}

	/**
	 * Resetting lastRelTimeMs makes the first position after a restart trigger a refresh.
	 */
	public void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
			lastRelTimeMs = Long.MAX_VALUE;
		}
	}

	public void stopHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	public void unsubscribeAll() {
		unsubscribeAvTransport();
		unsubscribeRenderingControl();
    }

	/**
	 * The slot is cleared in finally, so a throwing end() still leaves it empty and the next
	 * subscribe starts clean.
	 */
	public void unsubscribeAvTransport() {
		try {
			SubscriptionCallback callback = avTransportCallbacks[0];
			if (callback != null) {
				callback.end();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			avTransportCallbacks[0] = null;
		}
	}

	public void unsubscribeRenderingControl() {
		try {
			SubscriptionCallback callback = renderingControlCallbacks[0];
			if (callback != null) {
				callback.end();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			renderingControlCallbacks[0] = null;
		}
	}

	/**
	 * Drops both subscriptions while any is held, otherwise subscribes again.
	 */
	public void toggleSubscription() {
		if (avTransportCallbacks[0] != null || renderingControlCallbacks[0] != null) {
			unsubscribeAll();
			subscribed = false;
		} else {
			resubscribe();
		}
	}

	public void unmute() {
		DlnaUtils.executeSetMute(upnpService, device, false, null);
	}

	public void mute() {
		DlnaUtils.executeSetMute(upnpService, device, true, null);
	}

	/**
	 * Reached through ITransportInfoHolder when DlnaUtils.getTransportInfo replies; a null reply
	 * or null state is ignored.
	 */
	@Override
	public void onTransportInfo(TransportInfo transportInfo) {
		if (transportInfo != null && transportInfo.getCurrentTransportState() != null
				&& transportState != transportInfo.getCurrentTransportState()) {
			setTransportState(transportInfo.getCurrentTransportState());
		}
	}

	public void release() {
		stopHeartbeat();
		stopPolling();
		unsubscribeAll();
		subscribed = false;
		released = true;
		// Keeps null meaning that no event was ever received, while discarding any stored text.
		lastChange = lastChange != null ? "" : null;
	}

	/**
	 * Sends executePlayOrPause with true; replies go to statusHandler.
	 */
	public void requestTransportInfo( final Handler statusHandler) {
		DlnaUtils.executePlayOrPause(upnpService, device, true, statusHandler);
	}

	/**
	 * Sends executePlayOrPause with false; replies go to statusHandler.
	 */
	public void requestPositionInfo(final Handler statusHandler) {
		DlnaUtils.executePlayOrPause(upnpService, device, false, statusHandler);
	}

	/**
	 * Promotes nextUri to currentUri and notifies the listener. It then either loads the locally
	 * held item at the given position or asks the device to play its queued next item.
	 */
	public void advanceToNext(long position, final Handler statusHandler) {

		currentUri = nextUri;
		nextUri = null;
		listener.onAdvance();

        if (pendingMedia != null) {
			loadMedia(pendingMedia, position, statusHandler);
			pendingMedia = null;
			return;
		}
		DlnaUtils.playNext(upnpService, device, position, statusHandler);
	}

	/**
	 * Assigning STOPPED directly skips the listener, and a later STOPPED report then counts as
	 * unchanged and is not announced either.
	 */
	public  void stopPlayback() {
		stopHeartbeat();
		unsubscribeAll();
		stopPolling();
		transportState = TransportState.STOPPED;
	}

    /**
     * The threshold is 4000ms for pollInterval 1 and 2000ms otherwise. Example: interval 2 with
     * the last request 1500ms ago returns false. Media info is requested only past the threshold
     * since both the last request and the last successful setUri, and only when forced or
     * unsubscribed. The reply goes to handlePositionMessage.
     */
    public boolean refreshIfDue(boolean force, int pollInterval) {
        long threshold = pollInterval == 1 ? 4000L : 2000L;
        if (SystemClock.elapsedRealtime() - lastRequestTime <= threshold)
            return false;
        if (SystemClock.elapsedRealtime() - lastActionTime <= threshold)
            return false;
        if (!force && subscribed)
            return false;
        // Stamped before the request so calls arriving within the threshold are suppressed even
        // before it answers.
        lastRequestTime = SystemClock.elapsedRealtime();
        return DlnaUtils.getMediaInfo(upnpService, device, rendererState, ensureHandler());
    }

	public void seek(long milliseconds, final Handler statusHandler) {
		DlnaUtils.executeSeek(upnpService, device, rendererState, milliseconds, statusHandler);
	}

	/**
	 * nextUri is recorded first in every case. Without a device, -1 is reported and false
	 * returned. When the device can't queue the item itself, it is held in pendingMedia and
	 * success is reported at once.
	 */
	public boolean setMedia(MediaItem mediaItem, Handler statusHandler) {
		nextUri = mediaItem != null ? mediaItem.mediaId : null;
		if (directPlayable && device != null) {
			DlnaUtils.setNextUri(upnpService, device, DlnaUtils.toDlnaItem(mediaItem), statusHandler);
			return true;
		}
		if (device == null) {
			if (statusHandler != null)
				statusHandler.obtainMessage(-1).sendToTarget();
			return false;
		}
		pendingMedia = mediaItem;
		if (statusHandler != null)
			statusHandler.obtainMessage(1).sendToTarget();
		return true;
	}

	/**
	 * A fresh main-looper handler binds this item and uriHolder to its result. pendingMedia is
	 * cleared right away, so a directly loaded item replaces any queued one.
	 */
	public void loadMedia( MediaItem mediaItem, long startPosition, final Handler statusHandler) {

		String[] uriHolder = new String[1];
		DlnaUtils.setUri(upnpService, device, DlnaUtils.toDlnaItem(mediaItem), startPosition,
				uriHolder,
				new Handler(Looper.getMainLooper(), msg -> handleSetUriResult(mediaItem, uriHolder, statusHandler, msg)));
		pendingMedia = null;
	}



}
