/*
 * Drives a UPnP/DLNA media renderer through jUPnP control-point actions and bridges it to a Media3
 * player. Most entry points take the BLAndroidUpnpService and a device, check that the device
 * equals the service's active device, find its AVTransport, RenderingControl or ConnectionManager
 * service, and execute an asynchronous action whose callback posts what 1 on success or -1 on
 * failure to an optional Handler. selectRenderer must run before intent playback: it stores the
 * service and context in static fields and swaps Utils.playerLauncher, so that play intents become
 * MediaItems pointing at this device's HTTP server and are queued on the player given to
 * setPlayer. Time strings are converted between H:MM:SS and milliseconds in both directions.
 */
package cn.valvonex.dmr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.Utils;
import cn.valvonex.dmr.service.BLAndroidUpnpService;
import cn.valvonex.player2.BLCollection;
import cn.valvonex.player2.Utils_Chapter;

import java.util.concurrent.ConcurrentHashMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Next;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Previous;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.AudioBook;
import org.jupnp.support.model.item.AudioBroadcast;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.MusicVideoClip;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.PlaylistItem;
import org.jupnp.support.model.item.TextItem;
import org.jupnp.support.model.item.VideoBroadcast;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.support.renderingcontrol.callback.GetMute;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.json.JSONObject;
import org.jupnp.util.MimeType;

public class DlnaUtils {
  /**
   * Records each transport action as it is sent (Play, Pause, Stop, Next, GetMediaInfo, Seek with
   * its target string, and the set-URI actions with the item id); the queue is built with a size
   * limit of 10.
   */
  public static Utils.SizeLimitedQueue actionLog = new Utils.SizeLimitedQueue(10);

  private static final String logTag = DlnaUtils.class.getSimpleName();

  /**
   * Result target for getTransportInfo. It is called directly from the jUPnP received callback,
   * with no Handler hop, and is never called when the action fails.
   */
  public interface ITransportInfoHolder {
    public void onTransportInfo(TransportInfo info);
  }

  public static void setCollection(BLCollection collection) {
    DlnaUtils.collection = collection;
  }

  /**
   * Bound by selectRenderer when a device is chosen and cleared when it is deselected. While it is
   * null, playIntentOnRemote does nothing; buildMediaItem reads the renderer's protocol list
   * through it.
   */
  private static BLAndroidUpnpService upnpService;

  private static BLCollection collection;

  /**
   * Bound and cleared together with upnpService. buildMediaItemFromUri passes it on for file-name
   * lookups and for building the local base URLs.
   */
  private static Context appContext;

  /**
   * The launcher that was installed before the first renderer selection. getDlnaLauncher captures
   * it only once, and selectRenderer puts it back when the renderer is deselected.
   */
  private static Utils.IPlayerLauncher originalLauncher;

  /**
   * Created lazily by getDlnaLauncher and then reused for every later selection.
   */
  private static Utils.IPlayerLauncher dlnaLauncher;

  public final static Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * A one-element holder for the seek target of the most recent position watch. Only the array
   * reference is volatile, not the element. watchPlaybackPosition writes element 0 before it waits
   * and reads it again when it repeats a seek, so a newer watch's target replaces an older one.
   */
  private static volatile String[] watchPosition = new String[]{""};

  /**
   * Shared counter appended to item ids so that repeated conversions of the same source get
   * distinct media ids. toMediaItems and buildMediaItem read and increment it under the class
   * lock.
   */
  public static int[] itemIdCounter = new int[]{1};

  /**
   * The player that playIntentOnRemote fills. It is dereferenced on the main thread, so it must be
   * set before any play intent arrives while a renderer is bound.
   */
  private static Player player;

  public static void setPlayer(Player player) {
    DlnaUtils.player = player;
  }

  /**
   * Delay before the seek that follows a successful Play with a positive start position.
   */
  public static long seekSettleDelayMs = 1000L;

  /**
   * Converts jUPnP Items into Media3 MediaItems and returns null for a null list. Each item's id
   * is suffixed with ":" and the counter for the length of the conversion, so the DIDL XML stored
   * under "URIMetadata" and the media id both carry the unique id; toDlnaItem later reads
   * "URIMetadata" and "clazz" back. Example: id "42" with the counter at 7 gives media id "42:7",
   * and the counter moves to 8. Every item needs a first resource.
   */
  public static List toMediaItems(List dlnaItems) {
    if (dlnaItems == null) {
      return null;
    }
    List mediaItems = new ArrayList(dlnaItems.size());
    for (Object di : dlnaItems) {
      Item dlnaItem = (Item) di;
      String origUri = dlnaItem.getId();
      // The read-and-increment must be atomic because buildMediaItem uses the same counter from
      // other threads.
      synchronized (DlnaUtils.class) {
        dlnaItem.setId(origUri + ":" + itemIdCounter[0]++);
      }

      Bundle extras = new Bundle();
      URIMetadata ithis = new URIMetadata(dlnaItem);
      extras.putString("URIMetadata", ithis.toDidlXml());
      extras.putString("clazz", dlnaItem.getClazz().getValue());
      URI albumArtURI = dlnaItem.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
      MediaItem mediaItem = new MediaItem.Builder()
              .setMediaId(dlnaItem.getId() != null ? dlnaItem.getId() : "")
              .setUri(dlnaItem.getFirstResource().getValue())
              .setMediaMetadata(new MediaMetadata.Builder()
                      .setAlbumTitle((dlnaItem instanceof MusicTrack) ? ((MusicTrack) dlnaItem).getAlbum() : null)
                      .setArtist(dlnaItem.getCreator())
                      .setArtworkUri(albumArtURI != null ? Uri.parse(albumArtURI.toString()) : null)
                      .setExtras(extras)
                      .setTitle(dlnaItem.getTitle())
                      .setTrackNumber((dlnaItem instanceof MusicTrack) ? ((MusicTrack) dlnaItem).getOriginalTrackNumber() : null)
                      .build()
              ).build();
      mediaItems.add(mediaItem);
      // Restores the caller's id, so the passed Item leaves with the id it came in with.
      dlnaItem.setId(origUri);
    }
    return mediaItems;
  }

  public static void enqueue(Player player, List mi) {
    // Does nothing when the list is null or empty, the player is null, or the player does not
    // offer COMMAND_CHANGE_MEDIA_ITEMS.
    if (mi != null && !mi.isEmpty() && player != null && player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
      player.C0(mi);
    }
  }

  /**
   * Replaces the player's list and starts at index songId, positionMs into that entry. It has the
   * same guards as enqueue, so an empty list or a player without the command is ignored silently.
   */
  public static void playListAt(Player player, List mi, int songId, long positionMs) {
    if (mi != null && !mi.isEmpty() && player != null &&
            player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
      player.setMediaItems(mi, songId, positionMs);
    }
  }

  /**
   * Asks the renderer's ConnectionManager for GetProtocolInfo and stores the sink list under the
   * device as key; the source list is dropped. A renderer without the action leaves the map
   * untouched, and a failure is only logged. The map is concurrent because the jUPnP callback
   * thread writes to it.
   */
  public static void fetchProtocolInfos(final ControlPoint controlPoint, final Device renderingDevice, final ConcurrentHashMap protocolInfosHashMap) {
    if (renderingDevice == null || protocolInfosHashMap == null) {
      return;
    }
    Service connectionManagerService = getConnectionManagerService(renderingDevice);
    if (connectionManagerService != null && connectionManagerService.getAction("GetProtocolInfo") != null) {
      controlPoint.execute(new GetProtocolInfo(connectionManagerService) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeGetProtocolInfo failed due to " + msg);
        }

        @Override
        public void received(ActionInvocation invocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
          protocolInfosHashMap.put(renderingDevice, sinkProtocolInfos);
        }
      });
    }
  }

  /**
   * A non-null device binds the service and context and routes launches to the renderer. A null
   * device unbinds them and restores the original launcher if one was captured. In both cases the
   * device becomes the service's active device, so upnpService must be non-null even when
   * deselecting. The return value is the cached protocol list, which is null for a null device or
   * one that has not been fetched.
   */
  public static ProtocolInfos selectRenderer(final Context context, BLAndroidUpnpService upnpService, Device dmrDevice) {
    if (dmrDevice != null) {
      // While a renderer is bound, player launches are routed to it.
      DlnaUtils.upnpService = upnpService;
      DlnaUtils.appContext = context;
      Utils.playerLauncher = getDlnaLauncher();
    } else {
      DlnaUtils.upnpService = null;
      DlnaUtils.appContext = null;
      if (DlnaUtils.originalLauncher != null) {
        Utils.playerLauncher = DlnaUtils.originalLauncher;
      }
    }
    upnpService.setActiveDevice(dmrDevice);
    return getProtocolInfos(upnpService, dmrDevice);
  }

  /**
   * Looks the device up in the service's protocol map and returns null when there is no entry or
   * when the value is not a ProtocolInfos.
   */
  public static ProtocolInfos getProtocolInfos(BLAndroidUpnpService controlPointService, Device dmrDevice) {
    if (dmrDevice == null) {
      return null;
    }
    Object value = controlPointService.getProtocolInfos().get(dmrDevice);
    return (value instanceof ProtocolInfos) ? ((ProtocolInfos) value) : null;
  }

  /**
   * Every state other than PLAYING and TRANSITIONING counts as stopped, including PAUSED_PLAYBACK,
   * NO_MEDIA_PRESENT and null.
   */
  public static boolean isStopped(TransportState st) {
    return TransportState.PLAYING != st && TransportState.TRANSITIONING != st;
  }

  /**
   * With a renderer list, the mime is supported when jUPnP's MimeType finds it compatible with any
   * entry's content format. Without a list, only audio/wav and audio/flac are assumed to play.
   * Example: a null list with "audio/mpeg" gives false, which makes buildMediaItem choose the
   * playback (wav) URL.
   */
  public static boolean isMimeSupported(ProtocolInfos protocolInfos, String mime) {
    if (mime == null) {
      return false;
    }
    if (protocolInfos != null) {
      for (ProtocolInfo pi : protocolInfos) {
        if (MimeType.valueOf(mime).isCompatible(MimeType.valueOf(pi.getContentFormat()))) {
          return true;
        }
      }
    } else {
      if ("audio/wav".equals(mime) || "audio/flac".equals(mime)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sends Previous to whichever device is active. A missing service or device is reported as -1.
   */
  public static void playPrevious(BLAndroidUpnpService upnpService, final Handler resultHandler) {
    if (upnpService == null || upnpService.getActiveDevice() == null) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    final Device dmrDevice = upnpService.getActiveDevice();
    final Service transportService = getAvTransportService(dmrDevice);
    final ControlPoint controlPoint = upnpService.getControlPoint();
    sendPrevious(controlPoint, transportService, resultHandler);
  }

  /**
   * Also reports -1 when the transport lacks a Previous action. On success with no handler it
   * falls back to the jUPnP default success handling.
   */
  private static void sendPrevious(final ControlPoint controlPoint, final Service transportService, final Handler resultHandler) {
    if (controlPoint != null && transportService != null && transportService.getAction("Previous") != null) {
      controlPoint.execute(new Previous(transportService) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executePlayPrevious failed due to " + msg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }

        @Override
        public void success(ActionInvocation invocation) {
          if (resultHandler != null) {
            resultHandler.obtainMessage(1).sendToTarget();
          } else {
            super.success(invocation);
          }
        }
      });
      return;
    }
    if (resultHandler != null) {
      resultHandler.obtainMessage(-1).sendToTarget();
    }
  }

  /**
   * The given device must be the active one; otherwise -1 is reported and nothing is sent.
   */
  public static void playNext(BLAndroidUpnpService upnpService, Device dmrDevice, long position, final Handler resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    final Service transportService = getAvTransportService(dmrDevice);
    final ControlPoint controlPoint = upnpService.getControlPoint();
    sendNext(controlPoint, transportService, position, resultHandler);
  }

  /**
   * A negative positionMs just reports 1 with the invocation once Next succeeds. A position of
   * zero or more turns the success into a seek: after 200 ms on the callback thread it seeks there
   * (the handler then gets the seek's result, not Next's) and starts a position watch that blocks
   * the same thread.
   */
  private static void sendNext(final ControlPoint controlPoint, final Service transportService, final long positionMs, final Handler resultHandler) {
    if (controlPoint != null && transportService != null && transportService.getAction("Next") != null) {
      Log.i(logTag, "-----executeNext");
      actionLog.add("Next");
      controlPoint.execute(new Next(transportService) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeNext failed due to " + msg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }

        @Override
        public void success(final ActionInvocation invocation) {
          final String positionStr = formatTime(positionMs);
          if (positionMs >= 0) {
            Utils.sleepQuietly(200L);
            // No RendererState is passed, so the cached relative position is not updated by this
            // seek.
            seekAction(controlPoint, transportService, null, positionMs, resultHandler);
            // The watch receives a null uri, so it takes the longer 9 s first wait before the two
            // position reads.
            startPositionWatch(controlPoint, transportService, positionStr, null);
          } else if (resultHandler != null) {
            resultHandler.obtainMessage(1, invocation).sendToTarget();
          }
        }
      });
      return;
    }
    Log.w(logTag, "-----executeNext failed for null controlPoint or transportService");
    if (resultHandler != null) {
      resultHandler.obtainMessage(-1).sendToTarget();
    }
  }

  /**
   * Returns the Future of the dispatched action, or null when the device is not active or has no
   * transport service. Play results go to the handler; Pause never reports to it.
   */
  public static Future executePlayOrPause(BLAndroidUpnpService upnpService, Device dmrDevice, boolean isPlay, final Handler resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      return null;
    }
    Service transportService = getAvTransportService(dmrDevice);
    if (transportService != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      Future res = null;
      if (isPlay) {
        res = sendPlay(controlPoint, transportService, resultHandler);
      } else {
        res = sendPause(controlPoint, transportService);
      }
      return res;
    }
    return null;
  }

  /**
   * Returns null, and sends nothing, when the renderer does not list a Pause action; a failure is
   * only logged.
   */
  private static Future sendPause(ControlPoint controlPoint, Service transportService) {
    if (controlPoint == null || transportService == null || transportService.getAction("Pause") == null) {
      return null;
    }
    actionLog.add("Pause");
    return controlPoint.execute(new Pause(transportService) {
      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        Log.w(getLogTag(), "-----executePause failed due to " + msg);
      }
    });
  }

  /**
   * Negative positions are rejected with -1 before anything is sent; zero is a valid target.
   */
  public static void executeSeek(BLAndroidUpnpService upnpService, Device dmrDevice, RendererState state, long positionMs, Handler resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice()) || positionMs < 0) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    Service transportService = getAvTransportService(dmrDevice);
    ControlPoint controlPoint = upnpService.getControlPoint();
    sendSeek(controlPoint, transportService, state, positionMs, resultHandler);
  }

  /**
   * Returns null when the device is not active or when the renderer does not list the optional
   * SetNextAVTransportURI action; setNextUri turns that null into a -1 report.
   */
  public static Action getSetNextAvTransportAction(BLAndroidUpnpService upnpService, Device dmrDevice) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      return null;
    }
    ControlPoint controlPoint = upnpService.getControlPoint();
    Service transportService = getAvTransportService(dmrDevice);
    if (controlPoint == null || transportService == null) {
      return null;
    }
    return transportService.getAction("SetNextAVTransportURI");
  }

  /**
   * Returns true as soon as the action is dispatched, not when the renderer accepts it; acceptance
   * arrives later as what 1 or -1 on the handler. A null item sends an empty URI and empty
   * metadata.
   */
  public static boolean setNextUri(BLAndroidUpnpService upnpService, Device dmrDevice, Item itemWillPlay, final Handler resultHandler) {
    boolean res = false;
    Action action = getSetNextAvTransportAction(upnpService, dmrDevice);
    if (upnpService == null || action == null) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return res;
    }
    Log.i(logTag, "-----executeSetNextAVTransportURI  " + (itemWillPlay != null ? itemWillPlay.getId() : null));
    actionLog.add("SetNextAVTransportURI: " + (itemWillPlay != null ? itemWillPlay.getId() : null));
    action = getSetNextAvTransportAction(upnpService, dmrDevice);
    ControlPoint controlPoint = upnpService.getControlPoint();
    URIMetadata ithis = itemWillPlay != null ? new URIMetadata(itemWillPlay) : null;
    controlPoint.execute(new SetNextAVTransportURI(action, itemWillPlay != null ? itemWillPlay.getFirstResource().getValue() : "", ithis != null ? ithis.toDidlXml() : "") {
      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        Log.w(getLogTag(), "-----executeSetNextAVTransportURI failed due to " + msg);
        if (resultHandler != null) {
          resultHandler.obtainMessage(-1).sendToTarget();
        }
      }

      @Override
      public void success(final ActionInvocation invocation) {
        super.success(invocation);
        if (resultHandler != null) {
          resultHandler.obtainMessage(1).sendToTarget();
        }
      }
    });
    res = true;
    return res;
  }

  /**
   * Package-level entry to sendSeek, used by sendNext after a successful Next.
   */
  static void seekAction(ControlPoint controlPoint, Service transportService, RendererState state, long positionMs, Handler resultHandler) {
    sendSeek(controlPoint, transportService, state, positionMs, resultHandler);
  }

  /**
   * The target is formatted to whole seconds, so 75,500 ms is sent as "00:01:15". On success the
   * same string is stored as the state's relative position when a state is given. On failure the
   * handler's obj carries the renderer's message.
   */
  private static void sendSeek(final ControlPoint controlPoint, final Service transportService, final RendererState state, final long positionMs, final Handler resultHandler) {
    if (controlPoint == null || transportService == null || positionMs < 0) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    final String pos = formatTime(positionMs);
    Log.i(logTag, "-----executeSeekTo " + pos + " handler " + resultHandler);
    actionLog.add("Seek: " + pos);
    controlPoint.execute(new Seek(transportService, pos) {
      @Override
      public void success(final ActionInvocation invocation) {
        if (state != null) {
          state.setRelPosition(pos);
        }
        if (resultHandler != null) {
          resultHandler.obtainMessage(1).sendToTarget();
        }
      }

      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        if (resultHandler != null) {
          resultHandler.obtainMessage(-1, msg).sendToTarget();
        }
        Log.w(getLogTag(), "-----executeSeekTo failed due to " + msg);
      }
    });
  }

  /**
   * Stores the renderer's mute flag in state when it arrives; failures are only logged and no
   * handler is involved.
   */
  public static void getMute(BLAndroidUpnpService upnpService, Device dmrDevice, RendererState state) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice()) || state == null) {
      return;
    }
    Service rendererService = getRenderingControlService(dmrDevice);
    if (rendererService != null && rendererService.getAction("GetMute") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(new GetMute(rendererService) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeGetVolumeMute failed due to " + msg);
        }

        @Override
        public void received(ActionInvocation invocation, boolean desiredMute) {
          state.setMuted(desiredMute);
        }
      });
    }
  }

  /**
   * Checks only that the service and device are non-null, not that the device is active. After a
   * successful unmute it re-reads the volume into the service's state, because the renderer may
   * report a different level once sound returns; that read needs the device to be active.
   */
  public static void executeSetMute(BLAndroidUpnpService upnpService, Device dmrDevice, boolean mute, final Handler resultHandler) {
    if (upnpService == null || dmrDevice == null) {
      return;
    }

    Service rendererService = getRenderingControlService(dmrDevice);
    if (rendererService != null && rendererService.getAction("SetMute") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(new SetMute(rendererService, mute) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeSetMute failed due to " + msg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }

        @Override
        public void success(final ActionInvocation invocation) {
          if (resultHandler != null) {
            resultHandler.obtainMessage(1).sendToTarget();
          } else {
            super.success(invocation);
          }
          if (!mute) {
            executeGetVolume(upnpService, dmrDevice, upnpService.getState());
          }
        }
      });
    }
  }

  /**
   * Seeks the active device with no state and no handler, so the outcome is only logged.
   * upnpService must be non-null.
   */
  public static void seekRenderer(BLAndroidUpnpService upnpService, long positionMs) {
    executeSeek(upnpService, upnpService.getActiveDevice(), null, positionMs, null);
  }

  /**
   * Stores the renderer's current volume in state; failures are only logged.
   */
  public static void executeGetVolume(BLAndroidUpnpService upnpService, Device dmrDevice, RendererState state) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice()) || state == null) {
      return;
    }
    Service rendererService = getRenderingControlService(dmrDevice);
    if (rendererService != null && rendererService.getAction("GetVolume") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(new GetVolume(rendererService) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeGetVolume failed due to " + msg);
        }

        @Override
        public void received(ActionInvocation invocation, int currentVolume) {
          state.setVolume(currentVolume);
        }
      });
    }
  }

  /**
   * Sends an absolute volume. When the renderer has no SetVolume action nothing is sent and the
   * handler gets no message at all, unlike the inactive-device case, which reports -1.
   */
  public static void executeSetVolume2(BLAndroidUpnpService upnpService, Device dmrDevice, int newVolume, final Handler resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    Log.i(getLogTag(), "------executeSetVolume(): " + newVolume);
    Service rendererService = getRenderingControlService(dmrDevice);
    if (rendererService != null && rendererService.getAction("SetVolume") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(new SetVolume(rendererService, newVolume) {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeSetVolume failed due to " + msg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }

        @Override
        public void success(final ActionInvocation invocation) {
          if (resultHandler != null) {
            resultHandler.obtainMessage(1).sendToTarget();
          }
        }
      });
    }
  }

  public static void stepVolume(BLAndroidUpnpService upnpService, boolean up) {
    if (upnpService == null) {
      return;
    }
    adjustVolumeStep(upnpService, upnpService.getActiveDevice(), up);
  }

  /**
   * Moves the renderer volume by one step up or down.
   */
  public static void adjustVolumeStep(BLAndroidUpnpService upnpService, Device dmrDevice, boolean up) {
    adjustVolumeBy(upnpService, dmrDevice, up ? 1 : -1);
  }

  /**
   * Works from the cached volume, where -1 means the volume is not yet known and nothing is sent.
   * The target is clamped to 0..100: a cached 98 with delta +5 sends 100, and a cached 3 with
   * delta -5 sends 0. The cache is updated only after the renderer confirms. The reply Handler
   * binds to the calling thread's Looper, so this must run on a Looper thread.
   */
  public static void adjustVolumeBy(BLAndroidUpnpService upnpService, Device dmrDevice, int delta) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      return;
    }

    RendererState rs = upnpService.getState();
    if (rs == null) {
      return;
    }
    int curVolume = rs.getVolume();
    if (curVolume == -1) {
      return;
    }
    int newVolume = Math.max(0, Math.min(curVolume + delta, 100));
    executeSetVolume2(upnpService, dmrDevice, newVolume, new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
          upnpService.getState().setVolume(newVolume);
        }
        return true;
      }
    }));
  }

  /**
   * Same as adjustVolumeBy for the active device.
   */
  public static void changeVolume(BLAndroidUpnpService upnpService, int delta) {
    if (upnpService == null) {
      return;
    }
    adjustVolumeBy(upnpService, upnpService.getActiveDevice(), delta);
  }

  // Reads the position twice, 3 s apart, and repeats the last seek if it did not move.
  private static void watchPlaybackPosition(final ControlPoint controlPoint, final Service transportService, final String targetPosStr, final String uri) {
    // Blocks the calling thread; the second read also blocks the jUPnP callback thread. The first
    // wait is 3000 ms, or 9000 ms when the uri is null or on the local playback path. Example: a
    // URL under /upnp-object-playback/ waits 9 s, reads, waits 3 s and reads again, and the log
    // reports 12000. Two unparsable times both parse to 0 and count as frozen.
    if (transportService.getAction("GetPositionInfo") == null) {
      return;
    }
    // Written before the wait so that the repeat seek, which reads the holder later, uses the
    // newest watch's target.
    watchPosition[0] = targetPosStr;
    int baseTimeMs = 3000;
    if (uri == null || uri.contains("/upnp-object-playback/")) {
      baseTimeMs *= 3;
    }
    long checkDuration = baseTimeMs;
    Utils.sleepQuietly(checkDuration);
    controlPoint.execute(new GetPositionInfo(transportService) {
      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        Log.w(getLogTag(), "-----executeGetPositionInfo (setAVURI) failed " + msg);
      }

      @Override
      public void received(ActionInvocation invocation, PositionInfo positionInfo) {
        long positionLong1 = parseTimeToMillis(positionInfo.getRelTime());
        Utils.sleepQuietly(3000L);
        controlPoint.execute(new GetPositionInfo(transportService) {
          @Override
          public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
            Log.w(getLogTag(), "-----executeGetPositionInfo (watch) failed " + msg);
          }

          @Override
          public void received(ActionInvocation invocation, PositionInfo newPositionInfo) {
            long positionLong2 = parseTimeToMillis(newPositionInfo.getRelTime());
            // Exact equality of the two millisecond values is the only test of a stalled renderer;
            // any movement in between cancels the repeat seek.
            if (positionLong2 == positionLong1) {
              Log.w(getLogTag(), "-----executeSeek (watch) due to frozen at " + positionLong2 + " for " + (checkDuration + 3000L));
              actionLog.add("Seek: " + getWatchPosition()[0]);
              controlPoint.execute(new Seek(transportService, getWatchPosition()[0]) {
                @Override
                public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
                  Log.w(getLogTag(), "-----executeSeekTo (watch) failed" + msg);
                }
              });
            }
          }
        });
      }
    });
  }

  /**
   * Returns the shared holder itself, not a copy, so a write through it changes the next
   * repeat-seek target.
   */
  static String[] getWatchPosition() {
    return watchPosition;
  }

  /**
   * Parses H:MM:SS or H:MM:SS.F into milliseconds; timeStr must be non-null. A wrong part count or
   * any non-digit part returns 0. Example: "1:02:03.5" gives (3600 + 120 + 3) s × 1000 + 500 =
   * 3,723,500. A seconds part with two dots matches neither branch, so only hours and minutes
   * count. Digit strings beyond int range throw NumberFormatException.
   */
  public static long parseTimeToMillis(String timeStr) {
    String[] timeSet = timeStr.split(":");
    long seconds = 0;
    long milliseconds = 0;

    long returnValue = 0;
    if (3 != timeSet.length || !isDigits(timeSet[0])) {
      return returnValue;
    }
    seconds = Integer.parseInt(timeSet[0]) * 3600L;
    if (!isDigits(timeSet[1])) {
      return returnValue;
    }
    seconds += Integer.parseInt(timeSet[1]) * 60L;
    String[] spiltTime = timeSet[2].split("\\.");
    if (2 == spiltTime.length) {
      if (!isDigits(spiltTime[0])) {
        return returnValue;
      }
      seconds += Integer.parseInt(spiltTime[0]);
      if (!isDigits(spiltTime[1])) {
        return returnValue;
      }
      // The fraction is a decimal part of a second, read to ms by its first three digits: ".5"
      // gives 500 and ".25" gives 250.
      milliseconds = Integer.parseInt((spiltTime[1] + "00").substring(0, 3));

    } else if (1 == spiltTime.length) {
      if (!isDigits(spiltTime[0])) {
        return returnValue;
      }
      seconds += Integer.parseInt(spiltTime[0]);
    }

    return milliseconds + seconds * 1000;
  }

  /**
   * The explicit empty check is needed because "[0-9]*" would match the empty string. Only ASCII
   * digits pass, so signs, spaces and decimal points fail.
   */
  public static boolean isDigits(String s) {
    if ("".equals(s)) {
      return false;
    }
    Pattern p = Pattern.compile("[0-9]*");
    Matcher m = p.matcher(s);
    if (!m.matches()) {
      return false;
    }
    return true;
  }

  /**
   * Returns null without sending when either argument is null. A successful Play passes its
   * invocation as the message obj.
   */
  private static Future sendPlay(final ControlPoint controlPoint, final Service transportService, final Handler resultHandler) {
    if (controlPoint == null || transportService == null) {
      Log.w(logTag, "-----executePlay: return for null controlPoint or transportService");
      return null;
    }
    Log.i(logTag, "-----executePlay");
    actionLog.add("Play");
    return controlPoint.execute(new Play(transportService) {
      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, final String msg) {
        Log.w(getLogTag(), "-----executePlay failed due to " + msg);
        if (resultHandler != null) {
          resultHandler.obtainMessage(-1).sendToTarget();
        }
      }

      @Override
      public void success(final ActionInvocation invocation) {
        if (resultHandler != null) {
          resultHandler.obtainMessage(1, invocation).sendToTarget();
        }
      }
    });
  }

  /**
   * Does nothing when the holder is null. A failure is only logged, so the holder is called either
   * once or not at all.
   */
  public static void getTransportInfo(BLAndroidUpnpService upnpService, Device dmrDevice, final ITransportInfoHolder resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice()) || resultHandler == null) {
      return;
    }
    Service transportService = getAvTransportService(dmrDevice);
    if (transportService != null && transportService.getAction("GetTransportInfo") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(new GetTransportInfo(transportService) {
        @Override
        public void received(ActionInvocation invocation, TransportInfo info) {
          resultHandler.onTransportInfo(info);
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
          Log.w(getLogTag(), "-----executeGetTransportInfo failed due to " + msg);
        }
      });
    }
  }

  /**
   * Turns an empty metadata string into null, so callers need only a null test; a null MediaInfo
   * also gives null.
   */
  public static String getNonEmptyMetaData(MediaInfo oldMediaInfo) {
    String currentMetaData = oldMediaInfo != null ? oldMediaInfo.getCurrentURIMetaData() : null;
    currentMetaData = TextUtils.isEmpty(currentMetaData) ? null : currentMetaData;
    return currentMetaData;
  }

  /**
   * Same normalization as getNonEmptyMetaData, applied to the current URI.
   */
  public static String getNonEmptyUri(MediaInfo oldUriMediaInfo) {
    String currentUri = oldUriMediaInfo != null ? oldUriMediaInfo.getCurrentURI() : null;
    currentUri = TextUtils.isEmpty(currentUri) ? null : currentUri;
    return currentUri;
  }

  /**
   * Returns true once GetMediaInfo is dispatched and false when the guards fail or the action is
   * missing. The state is updated on the callback thread, and the handler gets what 1 when
   * updateMediaInfo returns true and 0 otherwise, with the MediaInfo as obj; a failure reports -1.
   */
  public static boolean getMediaInfo(BLAndroidUpnpService upnpService, Device dmrDevice, final RendererState state, final Handler resultHandler) {
    Log.i(logTag, "-----executeGetMediaInfo()");
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice()) || state == null) {
      Log.w(logTag, "-----executeGetMediaInfo() quit");
      return false;
    }
    Service transportService = getAvTransportService(dmrDevice);
    if (transportService != null && transportService.getAction("GetMediaInfo") != null) {
      ControlPoint controlPoint = upnpService.getControlPoint();
      actionLog.add("GetMediaInfo");
      controlPoint.execute(new GetMediaInfo(transportService) {
        @Override
        public void received(ActionInvocation actionInvocation, MediaInfo info) {
          boolean same = state.updateMediaInfo(info);
          if (resultHandler != null) {
            resultHandler.obtainMessage(same ? 1 : 0, info).sendToTarget();
          }
        }

        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
          Log.w(getLogTag(), "-----executeGetMediaInfo failed due to " + msg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }
      });
      return true;
    } else {
      Log.w(logTag, "-----executeGetMediaInfo() quit");
      return false;
    }
  }

  /**
   * Returns the requested mute state at once, before the renderer answers, and false when there is
   * no state. The cached flag flips only after a confirmed success. If no device is active,
   * executeSetMute returns early and the handler never fires, yet the inverted value is still
   * returned.
   */
  public static boolean toggleMute(BLAndroidUpnpService upnpService) {
    if (upnpService == null) {
      return false;
    }
    RendererState state = upnpService.getState();
    if (state != null) {
      final boolean lastMuted = state.isMuted();
      executeSetMute(upnpService, upnpService.getActiveDevice(), !lastMuted, new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
          if (msg.what == 1) {
            upnpService.getState().setMuted(!lastMuted);
          }
          return true;
        }
      }));
      return !lastMuted;
    }
    return false;
  }

  /**
   * The state must be non-null whenever the renderer offers GetPositionInfo, since the received
   * callback stores the whole PositionInfo in it without a check. A missing action or an inactive
   * device reports -1.
   */
  public static void getPositionInfo(BLAndroidUpnpService upnpService, Device dmrDevice, final RendererState state, final Handler resultHandler) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    Service transportService = getAvTransportService(dmrDevice);
    if (transportService != null && transportService.getAction("GetPositionInfo") != null) {
      final GetPositionInfo action = new GetPositionInfo(transportService) {
        @Override
        public void received(final ActionInvocation actionInvocation, final PositionInfo positionInfo) {
          state.setPositionInfo(positionInfo);
          if (resultHandler != null) {
            resultHandler.obtainMessage(1, positionInfo).sendToTarget();
          }
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, final String defaultMsg) {
          Log.w(getLogTag(), "-----executeGetPositionInfo failed due to " + defaultMsg);
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1).sendToTarget();
          }
        }
      };
      ControlPoint controlPoint = upnpService.getControlPoint();
      controlPoint.execute(
      action
      );
    } else {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
    }
  }

  /**
   * Formats to whole seconds, dropping the milliseconds. Example: 3,723,999 ms gives "01:02:03".
   * Values under one second, including negatives, give "00:00:00". Each field passes through
   * twoDigits, so hours above 99 lose their leading digits.
   */
  public static String formatTime(long ms) {
    String hour = "00";
    String min = "00";
    String sec = "00";
    if (ms >= 3600000) {
      int hourInt = (int) (ms / 3600000L);
      hour = twoDigits(hourInt);
      ms = ms - hourInt * 3600000;
    }
    if (ms >= 60000) {
      int minInt = (int) (ms / 60000L);
      min = twoDigits(minInt);
      ms = ms - minInt * 60000;
    }
    if (ms >= 1000) {
      int secInt = (int) (ms / 1000L);
      sec = twoDigits(secInt);
    }
    return hour + ":" + min + ":" + sec;
  }

  /**
   * Keeps the last two decimal digits with zero padding: 5 gives "05" and 123 gives "23".
   */
  private static String twoDigits(int i) {
    String res;
    int rest = i % 100;
    if (rest > 9) {
      res = rest + "";
    } else {
      res = "0" + rest;
    }
    return res;
  }

  /**
   * Reads the CurrentTrackMetaData value from a list of LastChange evented values, or returns null
   * when it is absent.
   */
  public static String getCurrentTrackMetaData(List lastChanges) {
    EventedValue curTrackMetaData = (AVTransportVariable.CurrentTrackMetaData) findStateValue(lastChanges, AVTransportVariable.CurrentTrackMetaData.class);
    if (curTrackMetaData != null) {
      return (String) curTrackMetaData.getValue();
    }
    return null;
  }

  /**
   * The AVTransportURI value is a java.net.URI; it is returned as its string form, or null when
   * missing.
   */
  public static String getAvTransportUri(List lastChanges) {
    String res = null;
    final EventedValue avTransportURI = (AVTransportVariable.AVTransportURI) findStateValue(lastChanges, AVTransportVariable.AVTransportURI.class);
    if (avTransportURI != null && avTransportURI.getValue() != null) {
      res = ((URI) avTransportURI.getValue()).toString();
    }
    return res;
  }

  /**
   * Returns the AVTransportURIMetaData string, or null when the variable is absent or has no
   * value.
   */
  public static String getAvTransportUriMetaData(List lastChanges) {
    String res = null;
    final EventedValue avTransportMetaData = (AVTransportVariable.AVTransportURIMetaData) findStateValue(lastChanges, AVTransportVariable.AVTransportURIMetaData.class);
    if (avTransportMetaData != null && avTransportMetaData.getValue() != null) {
      res = (String) avTransportMetaData.getValue();
    }
    return res;
  }

  /**
   * Returns the first element that is an instance of the class, so when several match, list order
   * decides. A null list gives null.
   */
  public static Object findStateValue(List lastChanges, Class stateVariableClass) {
    if (lastChanges == null) {
      return null;
    }
    for (Object o : lastChanges) {
      if (stateVariableClass.isInstance(o)) {
        return o;
      }
    }
    return null;
  }

  /**
   * Unlike formatTime, hours are not capped: 366,000 s gives 101 h, 2,400 s left gives 40 min, so
   * "101:40:00".
   */
  public static String formatSeconds(long seconds) {
    long hour = seconds / 3600;
    long rest = seconds - hour * 3600;
    long min = rest / 60;
    rest = rest - min * 60;
    return formatHms(hour, min, rest);
  }

  /**
   * Looks the service up by its UDA type name; a null device or a renderer without the service
   * gives null.
   */
  public static Service getAvTransportService(Device device) {
    return device != null ? device.findService(new UDAServiceType("AVTransport")) : null;
  }

  public static Service getRenderingControlService(Device device) {
    return device != null ? device.findService(new UDAServiceType("RenderingControl")) : null;
  }

  public static Service getConnectionManagerService(Device device) {
    return device != null ? device.findService(new UDAServiceType("ConnectionManager")) : null;
  }

  /**
   * Pads each field to at least two digits without truncating longer ones.
   */
  public static String formatHms(long hour, long min, long sec) {
    StringBuilder sb = new StringBuilder();
    sb.append(hour >= 10 ? "" : "0").append(hour).append(":");
    sb.append(min >= 10 ? "" : "0").append(min).append(":");
    sb.append(sec >= 10 ? "" : "0").append(sec);
    return sb.toString();
  }

  /**
   * Uses whole elapsed seconds, so fractions in the renderer's time are dropped.
   */
  public static String formatPosition(PositionInfo pi) {
    return formatSeconds(pi.getTrackElapsedSeconds());
  }

  public static String formatDuration(PositionInfo pi) {
    return formatSeconds(pi.getTrackDurationSeconds());
  }

  /**
   * Always returns true; the value is stored under the "dmr_history_url" preference key.
   */
  public static boolean setDmrHistoryUrl(Context context, String url) {
    Utils.putStringPref(context, "dmr_history_url", url);
    return true;
  }

  public static String getDmrHistoryUrl(Context context, String defaultValue) {
    return Utils.getPrefString(context, "dmr_history_url", defaultValue);
  }

  /**
   * The default name is the app name, " DMR@" and the device model, followed by the last two
   * octets of the local IP with a leading dot: for "a.b.c.d" the suffix is ".c.d". A stored
   * "dmr_name" preference replaces the whole default.
   */
  public static String getDmrName(Context context) {
    String base = context.getString(R.string.app_name) + " DMR@" + Build.MODEL;
    String localIP = Utils.getLocalIpAddress(context, true, true);
    String deviceName = base;
    if (localIP != null && localIP.length() >= 7 && localIP.indexOf('.') > 0) {
      localIP = localIP.substring(localIP.lastIndexOf('.', localIP.lastIndexOf('.') - 1));
      deviceName += localIP;
    }

    deviceName = Utils.getPrefString(context, "dmr_name", deviceName);
    return deviceName;
  }

  /**
   * Returns the active renderer's friendly name, or null when no service or device is active.
   */
  public static String getDeviceName(BLAndroidUpnpService upnpService) {
    if (upnpService == null || upnpService.getActiveDevice() == null) {
      return null;
    }
    Device dmrDevice = upnpService.getActiveDevice();
    return dmrDevice.getDetails().getFriendlyName();
  }

  /**
   * Returns the host of the active renderer's base URL, or null when the service, device, details
   * or base URL is missing.
   */
  public static String getDeviceHost(BLAndroidUpnpService upnpService) {
    if (upnpService == null || upnpService.getActiveDevice() == null) {
      return null;
    }
    Device dmrDevice = upnpService.getActiveDevice();
    if (dmrDevice.getDetails() == null) {
      return null;
    }
    if (dmrDevice.getDetails().getBaseURL() == null) {
      return null;
    }
    return dmrDevice.getDetails().getBaseURL().getHost();
  }

  /**
   * Prefers CurrentTrackURI and falls back to AVTransportURI; empty results and null or empty
   * lists give null.
   */
  public static String getTrackUri(List lastChanges) {
    String res = null;
    if (lastChanges == null || lastChanges.isEmpty()) {
      return null;
    }
    res = getCurrentTrackUri(lastChanges);
    if (TextUtils.isEmpty(res)) {
      res = getAvTransportUri(lastChanges);
    }
    res = TextUtils.isEmpty(res) ? null : res;
    return res;
  }

  /**
   * Same precedence as getTrackUri, applied to the metadata: track metadata first, then the
   * transport URI metadata.
   */
  public static String getMetaDataFromState(List lastChanges) {
    String metaData = null;
    if (lastChanges == null || lastChanges.isEmpty()) {
      return metaData;
    }
    metaData = DlnaUtils.getCurrentTrackMetaData(lastChanges);
    if (TextUtils.isEmpty(metaData)) {
      metaData = DlnaUtils.getAvTransportUriMetaData(lastChanges);
    }
    metaData = TextUtils.isEmpty(metaData) ? null : metaData;
    return metaData;
  }

  /**
   * Returns the CurrentTrackURI value as a string, or null when the variable or its value is
   * missing.
   */
  public static String getCurrentTrackUri(List lastChanges) {
    String res = null;
    final EventedValue currentURI = (AVTransportVariable.CurrentTrackURI) findStateValue(lastChanges, AVTransportVariable.CurrentTrackURI.class);
    if (currentURI != null && currentURI.getValue() != null) {
      res = ((URI) currentURI.getValue()).toString();
    }
    return res;
  }

  /**
   * Derives a UUID that stays the same across runs on one device: the ANDROID_ID bytes are
   * MD5-digested and then passed to UUID.nameUUIDFromBytes. If MD5 is unavailable, the raw id
   * bytes are used instead.
   */
  public static UUID getDeviceUuid(Context appContext) {
    byte[] androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
    try {
      final MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(androidId, 0, androidId.length);
      androidId = md.digest();
    } catch (NoSuchAlgorithmException ignore) {
    }
    return UUID.nameUUIDFromBytes(androidId);
  }

  /**
   * Returns the music stream's volume as a fraction of its maximum, from 0 to 1.
   */
  public static double getVolumeFraction(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    return (double) streamVolume / streamMaxVolume;
  }

  /**
   * Moves the music stream toward the target fraction by at least one step. Example: max 15 at
   * step 5 (0.333) with target 0.5 gives max(6, int(7.5) = 7) = 7; target 0.34 gives max(6, 5) =
   * 6, one step up; target 0.3 gives min(4, 4) = 4. An equal fraction changes nothing.
   */
  public static void setSystemVolumeFraction(Context context, double newVolumeFraction) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    double oldVolumeFraction = (double) streamVolume / streamMaxVolume;
    int res;
    if (oldVolumeFraction == newVolumeFraction) {
      res = 0;
    } else if (newVolumeFraction > oldVolumeFraction) {
      res = 1;
    } else {
      res = -1;
    }
    if (res != 0) {
      int flags = AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI;
      int newStreamVolume = streamVolume + res;
      newStreamVolume = Math.min(streamMaxVolume, Math.max(0, newStreamVolume));
      int newSystemStreamVolume = (int) (streamMaxVolume * newVolumeFraction);

      newSystemStreamVolume = res < 0 ? Math.min(newStreamVolume, newSystemStreamVolume) : Math.max(newStreamVolume, newSystemStreamVolume);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newSystemStreamVolume, flags);
      // Resets the audio mode to normal after every volume change that was applied.
      audioManager.setMode(AudioManager.MODE_NORMAL);
    }
  }

  /**
   * Returns the active renderer's cached protocol list, or null when there is no entry. Unlike
   * getProtocolInfos, it casts without a type check.
   */
  public static ProtocolInfos getLocalProtocolInfos(BLAndroidUpnpService upnpService) {
    if (upnpService == null || upnpService.getActiveDevice() == null) {
      return null;
    }
    return (ProtocolInfos) upnpService.getProtocolInfos().get(upnpService.getActiveDevice());
  }

  /**
   * Blocks the calling thread for the watch's waits, so it is called from callback threads after a
   * command is already reported.
   */
  static void startPositionWatch(ControlPoint controlPoint, Service transportService, String positionStr, String uri) {
    watchPlaybackPosition(controlPoint, transportService, positionStr, uri);
  }

  static String getLogTag() {
    return logTag;
  }

  /**
   * Neither runnable runs when the device is not active.
   */
  public static void stopDevice(BLAndroidUpnpService upnpService, Device dmrDevice, Runnable success, Runnable failure) {
    if (upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      Log.w(logTag, "-----executeStop() return for null service or render");
      return;
    }
    Service transportService = getAvTransportService(dmrDevice);
    ControlPoint controlPoint = upnpService.getControlPoint();
    sendStop(controlPoint, transportService, success, failure);
  }

  /**
   * Returns null, running neither runnable, when the renderer lacks a Stop action. Otherwise
   * exactly one runnable runs from the jUPnP callback.
   */
  private static Future sendStop(final ControlPoint controlPoint, final Service transportService, final Runnable success, final Runnable failure) {
    if (controlPoint == null || transportService == null || transportService.getAction("Stop") == null) {
      Log.w(logTag, "-----executeStop() return for null controlPoint or transportService");
      return null;
    }
    Log.i(logTag, "-----executeStop");
    actionLog.add("Stop");
    return controlPoint.execute(new Stop(transportService) {
      @Override
      public void success(ActionInvocation invocation) {
        if (success != null) {
          success.run();
        }
      }

      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        Log.w(getLogTag(), "-----executeStop failed due to defaultMsg");
        if (failure != null) {
          failure.run();
        }
      }
    });
  }

  /**
   * Base URL of the local proxy path. buildMediaItem picks it for media the renderer can play
   * as-is, and it also serves every cover.
   */
  public static String getProxyBaseUrl(Context context) {
    return getHttpBaseUrl(context) + "/upnp-object-proxy/";
  }

  /**
   * Example: base ".../upnp-object-proxy/", object "123", no file name and ext ".mp3" give
   * ".../upnp-object-proxy/123/file.mp3".
   */
  public static String buildMediaUrl(String baseUrl, String objectId, String fileName, String ext) {
    return baseUrl + objectId + "/" + (TextUtils.isEmpty(fileName) ? "file" : fileName) + ext;
  }

  public static String getHostWithPort(Context context) {
    // The local server is always addressed at port 58082 on the local IP.
    return Utils.getLocalIpAddress(context, true, true) + ":58082";
  }

  public static String getHttpBaseUrl(Context context) {
    return "http://" + getHostWithPort(context);
  }

  /**
   * Base URL of the playback path, used for wav output and clipped ranges; watchPlaybackPosition
   * gives URLs on this path a longer first wait.
   */
  public static String getPlaybackBaseUrl(Context context) {
    return getHttpBaseUrl(context) + "/upnp-object-playback/";
  }

  /**
   * The original launcher is captured only while the field is still null. If it were captured
   * again, a second selection would store the DLNA launcher as the original and deselecting could
   * never restore the first launcher. Both launch methods ignore the request code, so no result is
   * delivered.
   */
  private static Utils.IPlayerLauncher getDlnaLauncher() {
    Utils.IPlayerLauncher res = null;
    if (originalLauncher == null) {
      originalLauncher = Utils.playerLauncher;
    }

    if (dlnaLauncher == null) {
      dlnaLauncher = new Utils.IPlayerLauncher() {
        @Override
        public void launch(Context context, Intent intent) {
          playIntent(context, intent);
        }

        @Override
        public void launchForResult(Activity activity, Intent intent, int requestCode) {
          playIntent(activity, intent);
        }

        @Override
        public int getLaunchMode() {
          return 2;
        }
      };
    }
    res = dlnaLauncher;

    return res;
  }

  /**
   * Every launch, with or without a request code, ends in playIntentOnRemote.
   */
  static void playIntent(Context ctx, Intent intent) {
    playIntentOnRemote(ctx, intent);
  }

  /**
   * Requires setCollection to have run. Returns null when the collection has no source at that
   * index or the created intent carries no data URI.
   */
  private static Intent getPlayIntent(String playlistId, int index) {
    Intent ir = null;
    Pair<String, JSONObject> music = collection.getSourceWithTitle(playlistId, index);
    if (music != null) {
      ir = cn.valvonex.player2.Utils.createViewIntent(music.first, music.second, null);
    }
    if (ir != null && ir.getData() == null) {
      ir = null;
    }
    return ir;
  }

  /**
   * Does nothing unless a renderer is bound. When the collection recognizes the intent as a
   * playlist entry, the intent for that entry replaces it, and a null replacement drops the
   * request. Items are built on a new thread because that involves file-name lookups, then applied
   * on the main thread. A new list starts only when the player is empty and the start index is
   * zero or more; otherwise the items are enqueued.
   */
  private static void playIntentOnRemote(Context ctx, Intent irr) {
    if (upnpService != null && upnpService.getActiveDevice() != null) {
      final Pair<String, Integer> plIndex = collection.parseIntent(irr);
      Pair<Integer, Long> startIndexPos = cn.valvonex.player2.Utils.parsePosition(irr.getStringExtra("position"));
      Intent ir = irr;
      if (plIndex != null) {
        ir = getPlayIntent(plIndex.first, plIndex.second);
        if (ir == null) {
          return;
        }
      }
      final Intent intent = ir;
      new Thread() {
        @Override
        public void run() {
          final List items = buildItemsFromIntent(ctx, intent);
          Utils.runOnMainThread(() -> {
            Log.i(getLogTag(), "executeIntentToPlayItemsOnRemote() DlnaPlayer " + DlnaUtils.player);
            final boolean startNew = DlnaUtils.player.getMediaItemCount() == 0;
            if (startIndexPos.first >= 0 && startNew) {
              playListAt(player, items, startIndexPos.first, startIndexPos.second);
            } else {
              enqueue(player, items);
            }
          });
        }
      }.start();
    }
  }

  /**
   * Returns null for a null item or one without a URI. Items already served by this device
   * (matching authority or local host) come back unchanged. Others are rebuilt through
   * buildMediaItem with their headers, init segment, clipping range and metadata, so the renderer
   * fetches them from the local server. hostToProxy must be non-null.
   */
  public static MediaItem rewriteForProxy(MediaItem item, String hostToProxy, String localIP) {
    if (item == null) {
      return null;
    }
    Uri uri = cn.valvonex.player2.Utils.getUri(item);
    if (uri == null) {
      return null;
    }
    if (hostToProxy.equals(uri.getAuthority()) || Utils.isSameHost(uri.getHost(), localIP)) {
      return item;
    }
    String[] kvs = cn.valvonex.player2.Utils.getHeaders(item);
    byte[] dataBin = cn.valvonex.player2.Utils.getInitSegmentFromMetadata(item);
    long[] len = cn.valvonex.player2.Utils.getClippingRange(item);
    return buildMediaItemFromUri(uri, item.mediaMetadata != null ? item.mediaMetadata.artworkUri : null, len, null, null, null, kvs, dataBin, item.m(), item.mediaMetadata);
  }

  /**
   * Falls back to the intent's data URI when it lists no sources. Custom titles are used only when
   * there is exactly one per source; otherwise each title is read from the source's display name.
   * Ranges are flattened as start and length pairs at 2i and 2i + 1.
   */
  public static List buildItemsFromIntent(Context ctx, Intent irr) {
    String titleStr = irr.getStringExtra("title");
    Uri[] srcs = cn.valvonex.player2.Utils.getIntentUris(irr);
    if (srcs == null || srcs.length == 0) {
      srcs = new Uri[]{irr.getData()};
    }
    String[] coverUris = new String[srcs.length];
    String[] customTitles = cn.valvonex.player2.Utils.getIntentTitles(irr);
    String[][] kvs = new String[srcs.length][];
    String[] fileTitles = new String[srcs.length];
    byte[][] dataBin = new byte[srcs.length][];
    long[] len = new long[srcs.length * 2];
    for (int i = 0; i < srcs.length; i++) {
      if (customTitles == null || customTitles.length != srcs.length || TextUtils.isEmpty(customTitles[i])) {
        fileTitles[i] = Utils.getDisplayName(ctx, srcs[i], true);
      } else {
        fileTitles[i] = customTitles[i];
      }
      coverUris[i] = cn.valvonex.player2.Utils.getArtUrl(irr, i);
      kvs[i] = cn.valvonex.player2.Utils.getHeadersExtra(irr, i);
      dataBin[i] = cn.valvonex.player2.Utils.getInitSegment(irr, i);
      long[] lenI = cn.valvonex.player2.Utils.getRangeExtra(irr, i);
      len[2 * i] = lenI[0];
      len[2 * i + 1] = lenI[1];
    }
    return buildMediaItems(srcs, Utils.parseUris(coverUris), len, null, fileTitles, titleStr, kvs, dataBin);
  }

  /**
   * Builds a renderer-facing item for src and returns null when src is null. The source, cover and
   * headers are registered with SessionConfig under uuid, the string of src.hashCode(), and the
   * media id is uuid plus ":" plus the counter. The URL points at the local server; its path and
   * extension depend on the mp3 flag resolved below, and the cover always uses the proxy path.
   */
  public static MediaItem buildMediaItem(Context ctx, Boolean mp3, String baseUrl, boolean preferFileName, Uri src, Uri caUri, long[] len, String artist, String title, String titleKey, String[] kvs, byte[] dataBin, Bundle bundle, final MediaMetadata mediaMetadata) {
    if (src == null) {
      return null;
    }
    boolean hasClipRange = cn.valvonex.player2.Utils.hasValidRange(len);
    String uuid = "" + src.hashCode();
    String itemId;
    synchronized (DlnaUtils.class) {
      itemId = uuid + ":" + itemIdCounter[0]++;
    }
    SessionConfig.putStreamUri(uuid, src, caUri, kvs);
    ProtocolInfos pis = getLocalProtocolInfos(upnpService);
    String fileName = Utils.getFileName(ctx, src);// fullname
    String mime = cn.valvonex.player2.Utils.getMimeTypeFromName(fileName);
    // A null flag is decided here: true when a clip range is present or the renderer lacks the
    // mime. True selects the playback path, a ".wav" extension and audio/wav. Example: "song.flac"
    // with no clip on a renderer that lists audio/flac gives false and
    // ".../upnp-object-proxy/<uuid>/file.flac".
    mp3 = mp3 == null ? (hasClipRange || !isMimeSupported(pis, mime)) : mp3;
    String cBaseUrl = !TextUtils.isEmpty(baseUrl) ? baseUrl : (mp3 ? getPlaybackBaseUrl(ctx) : getProxyBaseUrl(ctx));
    String ext = mp3 ? ".wav" : "." + Utils.getFileExtension(fileName);
    String root = buildMediaUrl(cBaseUrl, uuid, preferFileName && !TextUtils.isEmpty(fileName) ? Utils.stripExtension(fileName) : null, ext);
    // Clip bounds are in milliseconds and sent as whole seconds: a range of {30000, 60000} appends
    // "?start=30&len=60".
    String audioUrl = hasClipRange ? Uri.parse(root).buildUpon().appendQueryParameter("start", String.valueOf(len[0] / 1000)).appendQueryParameter("len", String.valueOf(len[1] / 1000)).build().toString() : root;
    String artUrl = getProxyBaseUrl(ctx) + uuid + "/cover.jpg";
    mime = mp3 ? "audio/wav" : mime;
    if (mime == null) {
      mime = "video/unknown";
    }

    // Explicit album, artist and title arguments are written into the builder. When they are
    // empty, values from the given metadata are only carried into the DIDL bundle, and the builder
    // keeps them as they were.
    final MediaMetadata.Builder p = mediaMetadata != null ? mediaMetadata.buildUpon() : new MediaMetadata.Builder();
    p.setArtworkUri(Uri.parse(artUrl));
    String album = titleKey;
    if (!TextUtils.isEmpty(titleKey)) {
      p.setAlbumTitle(titleKey);
    } else if (mediaMetadata != null && mediaMetadata.albumTitle != null) {
      album = mediaMetadata.albumTitle.toString();
    }
    String itemArtist = artist;
    if (!TextUtils.isEmpty(artist)) {
      p.setArtist(artist);
    } else if (mediaMetadata != null && mediaMetadata.artist != null) {
      itemArtist = mediaMetadata.artist.toString();
    }
    String fileTitle = title;
    if (!TextUtils.isEmpty(title)) {
      p.setTitle(title);
    } else if (mediaMetadata != null) {
      if (mediaMetadata.title != null) {
        fileTitle = mediaMetadata.title.toString();
      } else if (mediaMetadata.title != null) {
        fileTitle = mediaMetadata.title.toString();
      }
    }
    p.c0(0);
    // The bundle carries the DIDL XML with the final URL, mime and id, which toDlnaItem later
    // reads back.
    p.setExtras(buildItemBundle(audioUrl, artUrl, len, mime, itemArtist, album, itemId, fileTitle, bundle, src.toString(), kvs, dataBin, caUri, 0, null, 0, 0));
    return new MediaItem.Builder()
            .setUri(Uri.parse(audioUrl))
            .setMediaId(itemId)
            .setMediaMetadata(p.build())
            .build();
  }

  /**
   * Uses the context bound by selectRenderer and leaves the base URL and the mp3 flag to be chosen
   * automatically.
   */
  private static MediaItem buildMediaItemFromUri(Uri src, Uri caUri, long[] len, String artist, String title, String titleKey, String[] kvs, byte[] dataBin, Bundle bundle, final MediaMetadata mediaMetadata) {
    return buildMediaItem(appContext, null, null, false, src, caUri, len, artist, title, titleKey, kvs, dataBin, bundle, mediaMetadata);
  }

  /**
   * Returns null for a null array and skips null URIs and items that fail to build. Per-item
   * arrays may be shorter than uris; a missing range becomes {-1, 0}.
   */
  public static List buildMediaItems(Uri[] uris, Uri[] artworks, long[] len, String[] artists, String[] titles, String titleKey, String[][] kvsList, byte[][] binsList) {
    if (uris == null) {
      return null;
    }
    List mediaItems = new ArrayList(uris.length);
    for (int i = 0; i < uris.length; i++) {
      Uri uri = uris[i];
      if (uri == null) {
        continue;
      }
      Uri caUri = artworks != null && i < artworks.length ? artworks[i] : null;
      String artist = artists != null && i < artists.length ? artists[i] : null;
      String title = titles != null && i < titles.length ? titles[i] : null;
      byte[] dataBin = binsList != null && i < binsList.length ? binsList[i] : null;
      final long[] lenI = new long[]{-1L, 0};
      if (len != null && 2 * i + 1 < len.length) {
        lenI[0] = len[2 * i];
        lenI[1] = len[2 * i + 1];
      }
      MediaItem mi = buildMediaItemFromUri(uri, caUri, lenI, artist, title, titleKey, kvsList != null && i < kvsList.length ? kvsList[i] : null, dataBin, null, null);
      if (mi == null) {
        continue;
      }
      mediaItems.add(mi);
    }
    return mediaItems;
  }

  /**
   * The title comes from a chapter cached for the original item's URI, or else from
   * getTitleOrFallback. When the extras hold "URIMetadata", as written by toMediaItems or
   * buildItemBundle, the Item is rebuilt from that DIDL; otherwise it is filled from the Media3
   * metadata with the media id and an empty parent id.
   */
  public static Item toDlnaItem(final MediaItem mi) {
    if (mi == null) {
      return null;
    }
    Item ci = null;
    String origUri = null;
    Uri uri = cn.valvonex.player2.Utils.getUri(cn.valvonex.player2.Utils.unwrapOriginal(mi));
    if (uri != null) {
      Object cc = SessionConfig.getOrCreateMap("chapter_cache").get(uri.toString());
      origUri = !(cc instanceof Utils_Chapter.Chapter) ? null : ((Utils_Chapter.Chapter) cc).title;
    }
    if (TextUtils.isEmpty(origUri)) {
      origUri = cn.valvonex.player2.Utils.getTitleOrFallback(mi, null);
    }
    ci = createItemForClass(mi.mediaMetadata != null && mi.mediaMetadata.extras != null ? mi.mediaMetadata.extras.getString("clazz") : null);
    URIMetadata ui = null;
    if (mi.mediaMetadata != null && mi.mediaMetadata.extras != null && mi.mediaMetadata.extras.containsKey("URIMetadata")) {
      ui = URIMetadata.parse(mi.mediaMetadata.extras.getString("URIMetadata"));
    }
    if (ui != null) {
      // In this branch extras are known to be non-null, since they produced the URIMetadata.
      ci.setId(ui.id);
      ci.setParentID(ui.parentId);
      ci.setCreator(ui.creator);

      ci.setTitle(TextUtils.isEmpty(origUri) ? ui.title : origUri);
      if (mi.mediaMetadata.extras.containsKey("clazz")) {
        ci.setClazz(new DIDLObject.Class(mi.mediaMetadata.extras.getString("clazz")));
      }
      ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM(ui.album));
      try {
        if (!TextUtils.isEmpty(ui.albumArtUri)) {
          ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(ui.albumArtUri)));
        }
      } catch (URISyntaxException e1) {
        e1.printStackTrace();
      }
      if (!TextUtils.isEmpty(ui.trackNumber)) {
        ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(Utils.parseIntOrZero(ui.trackNumber)));
      }
      List<Res> res = new ArrayList<>();
      // The single resource comes from the stored DIDL, so the renderer receives the URL and
      // protocol info recorded when the item was built.
      Res r = ui.toRes();
      res.add(r);
      ci.setResources(res);
    } else {
      ci.setId(mi.mediaId);
      ci.setParentID("");
      if (mi.mediaMetadata != null) {
        if (mi.mediaMetadata.artist != null) {
          ci.setCreator(mi.mediaMetadata.artist.toString());
        }
        if (!TextUtils.isEmpty(origUri)) {
          ci.setTitle(origUri);
        } else if (mi.mediaMetadata.title != null) {
          ci.setTitle(mi.mediaMetadata.title.toString());
        }
        if (mi.mediaMetadata.albumTitle != null) {
          ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM(mi.mediaMetadata.albumTitle.toString()));
        }
        if (mi.mediaMetadata.artworkUri != null) {
          try {
            ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(mi.mediaMetadata.artworkUri.toString())));
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }
        }
        if (mi.mediaMetadata.trackNumber != null) {
          ci.replaceFirstProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(mi.mediaMetadata.trackNumber));
        }
      }
    }
    return ci;
  }

  /**
   * Returns null instead of throwing when the string is not a valid URI.
   */
  public static URI parseUri(String uri) {
    URI tempUri = null;
    try {
      tempUri = new URI(uri);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return tempUri;
  }

  /**
   * Maps exact UPnP class strings to the matching jUPnP item type. Null or any other string,
   * including subclasses not listed, gives a plain Item.
   */
  public static Item createItemForClass(String songClz) {
    Item item;
    if (songClz == null) {
      item = new Item();
    } else {
      switch (songClz) {
        case "object.item.videoItem.musicVideoClip":
          item = new MusicVideoClip();
          break;
        case "object.item.audioItem.musicTrack":
          item = new MusicTrack();
          break;
        case "object.item.videoItem":
          item = new VideoItem();
          break;
        case "object.item.imageItem":
          item = new ImageItem();
          break;
        case "object.item.audioItem.audioBroadcast":
          item = new AudioBroadcast();
          break;
        case "object.item.videoItem.videoBroadcast":
          item = new VideoBroadcast();
          break;
        case "object.item.audioItem.audioBook":
          item = new AudioBook();
          break;
        case "object.item.audioItem":
          item = new AudioItem();
          break;
        case "object.item.videoItem.movie":
          item = new Movie();
          break;
        case "object.item.imageItem.photo":
          item = new Photo();
          break;
        case "object.item.playlistItem":
          item = new PlaylistItem();
          break;
        case "object.item.textItem":
          item = new TextItem();
          break;
        default:
          item = new Item();
          break;
      }
    }
    return item;
  }

  /**
   * The DIDL metadata is always typed as a music track with parent "-1" and genre "Genre". Under
   * "original" it stores the passed extras, or when there are none a bundle taken from a MediaItem
   * built for origUrl with its headers, init segment, range and tags.
   */
  private static Bundle buildItemBundle(
      String url, String artUrl, long[] len, String mime, String artist, String titleKey, String itemId, String title, Bundle extras, String origUrl, String[] kvs, byte[] dataBin,
      Uri caUri,
      int channelCount,
      String lyric,
      int sampleRate,
      int bitDepth
  ) {
    final Res res = new Res();
    res.setValue(url);
    res.setProtocolInfo(new ProtocolInfo(MimeType.valueOf(mime)));
    final URIMetadata ui = new URIMetadata(itemId, "-1", title, artist, titleKey, null, null, "Genre", artUrl, null, URIMetadata.encodeRes(res), "object.item.audioItem.musicTrack");
    final Bundle bundle = new Bundle();
    bundle.putString("URIMetadata", ui.toDidlXml());
    bundle.putString("clazz", "object.item.audioItem.musicTrack");
    if (extras == null) {
      bundle.putBundle("original", cn.valvonex.player2.Utils.buildMediaItem(null, Uri.parse(origUrl), kvs, dataBin, len,
          null, mime, null, null, false, titleKey, artist, caUri, channelCount, lyric, title, sampleRate, bitDepth).m());
    } else {
      bundle.putBundle("original", extras);
    }
    return bundle;
  }

  /**
   * Sends SetAVTransportURI, then Play, then an optional seek, all on the callback thread. The
   * handler gets 1 with the SetAVTransportURI invocation only after Play (and, for positionMs of
   * zero or more, Seek) succeeded; otherwise it gets -1 with a message. metaDataOut[0], when
   * given, receives the DIDL XML that was sent. A null item or an inactive device reports -1 at
   * once.
   */
  public static void setUri(BLAndroidUpnpService upnpService, Device dmrDevice, Item item, final long positionMs, String[] metaDataOut, final Handler resultHandler) {
    if (item == null || upnpService == null || dmrDevice == null || !dmrDevice.equals(upnpService.getActiveDevice())) {
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    final ControlPoint controlPoint = upnpService.getControlPoint();
    final Service transportService = getAvTransportService(dmrDevice);
    if (controlPoint == null || transportService == null) {
      Log.w(logTag, "-----setAVTransportURI: return for null controlPoint or service");
      if (resultHandler != null) {
        resultHandler.obtainMessage(-1).sendToTarget();
      }
      return;
    }
    URIMetadata ithis = new URIMetadata(item);
    Log.i(logTag, "-----executeSetAVTransportURI: " + item.getId() + " handler " + resultHandler);
    actionLog.add("SetAVTransportURI: " + item.getId());
    final String uri = item.getFirstResource().getValue();
    String metaData = ithis.toDidlXml();
    if (metaDataOut != null && metaDataOut.length >= 1) {
      metaDataOut[0] = metaData;
    }
    controlPoint.execute(new SetAVTransportURI(transportService, uri, metaData) {
      @Override
      public void success(final ActionInvocation invocation) {
        // Play, then the optional seek, are each retried for up to five seconds.
        final AtomicBoolean playReady = new AtomicBoolean(true);
        // done starts false and is shared by the Play loop and, reset, the Seek loop; playReady
        // allows only one Play in flight.
        final AtomicBoolean done = new AtomicBoolean(false);
        long startTime = SystemClock.elapsedRealtime();
        actionLog.add("Play");
        long lastPlayTime = 0L;
        while (!done.get() && SystemClock.elapsedRealtime() - startTime < 5000L) {
          // A new Play goes out only after the previous one answered and at least 500 ms after the
          // last attempt: a Play failing at 120 ms is retried no earlier than 500 ms.
          if (playReady.get() && SystemClock.elapsedRealtime() - lastPlayTime > 500L) {
            lastPlayTime = SystemClock.elapsedRealtime();
            playReady.set(false);
            controlPoint.execute(new Play(transportService) {
              @Override
              public void success(ActionInvocation playInvocation) {
                done.set(true);
                playReady.set(true);
              }

              @Override
              public void failure(ActionInvocation playInvocation, UpnpResponse upnpResponse, String msg) {
                Log.w(getLogTag(), "-----executePlay (setAVURI) failed due to " + msg);
                playReady.set(true);
              }
            });
          }
          Utils.sleepQuietly(50L);
        }
        if (!done.get()) {
          if (resultHandler != null) {
            resultHandler.obtainMessage(-1, "executePlay (setAVURI) failed").sendToTarget();
          }
          return;
        }
        // With a negative position no seek is sent; done is still true from Play, so success is
        // reported and the watch gets an empty target.
        final String positionStr = positionMs >= 0 ? formatTime(positionMs) : "";
        if (positionMs >= 0) {
          // A positive target waits seekSettleDelayMs (1000 ms by default) before seeking; a
          // target of zero waits only 100 ms.
          Utils.sleepQuietly(positionMs > 0 ? seekSettleDelayMs : 100L);
          done.set(false);
          actionLog.add("Seek: " + positionStr);
          long seekStartTime = SystemClock.elapsedRealtime();
          // Unlike Play, a new Seek is sent every 500 ms without waiting for earlier answers, so
          // up to about ten may go out within the 5 s limit.
          while (!done.get() && SystemClock.elapsedRealtime() - seekStartTime < 5000L) {
            controlPoint.execute(new Seek(transportService, positionStr) {
              @Override
              public void failure(ActionInvocation seekInvocation, UpnpResponse upnpResponse, String msg) {
                Log.w(getLogTag(), "-----executeSeekTo (setAVURI) failed and will retry due to " + msg);
              }

              @Override
              public void success(ActionInvocation seekInvocation) {
                done.set(true);
              }
            });
            Utils.sleepQuietly(500L);
          }
        }
        if (done.get()) {
          if (resultHandler != null) {
            resultHandler.obtainMessage(1, invocation).sendToTarget();
          }
          // Runs after success is reported and blocks this callback thread for the watch's waits:
          // 3 s or 9 s, then 3 s more.
          startPositionWatch(controlPoint, transportService, positionStr, uri);
          return;
        }
        if (resultHandler != null) {
          resultHandler.obtainMessage(-1, "executeSeekTo (setAVURI) failed").sendToTarget();
        }
      }

      @Override
      public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
        Log.w(getLogTag(), "-----executeSetAVTransportURI failed to set uri due to " + msg);
        if (resultHandler != null) {
          resultHandler.obtainMessage(-1, "executeSetAVTransportURI failed").sendToTarget();
        }
      }
    });
  }

}
