/*
 * Holds process-wide session state in static fields. These are a concurrent map of typed settings,
 * a map of per-stream Bundles keyed by an id, and weak references to one activity listener and one
 * service listener. A stream bundle is created by putStreamInfo, and setAudioFormat only fills in
 * a bundle that already exists. Settings can be seeded from the default shared preferences and are
 * read back through typed getters that fall back to a default. Commands reach the activity on its
 * UI thread, or the service directly, through IActionListener.run2.
 */
package cn.valvonex.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

// keep track of session level configurations
public class SessionConfig {
  /**
   * Holds Boolean, Integer, String or nested ConcurrentHashMap values. ConcurrentHashMap accepts
   * no null keys or values.
   */
  public static Map settings = new ConcurrentHashMap();
  public static Map streamBundles = new ConcurrentHashMap();

  /**
   * A weak reference does not stop its listener from being collected, so every reader checks get()
   * for null.
   */
  public static WeakReference activityRef;

  public static WeakReference serviceRef;

  public static Bundle getBundle(String key) {
    return (Bundle) streamBundles.get(key);
  }

  /**
   * Nothing is stored when uri is null. A null artUri is stored as a null art_url.
   */
  public static void putStreamUri(String cid, Uri uri, Uri artUri, String[] headers) {
    if (uri != null) {
      putStreamInfo(cid, uri.toString(), artUri == null ? null : artUri.toString(), headers);
    }
  }

  public static void putStreamInfo(String cid, String uri, String artUri, String[] headers) {
    Bundle bundle = getBundle(cid);
    // Reuses an existing bundle, so bits, num and rate set earlier survive, but duration and
    // length are reset to -1 on every call.
    if (bundle == null) bundle = new Bundle();
    bundle.putString("url", uri);
    bundle.putString("art_url", artUri);
    bundle.putStringArray("headers", headers);
    bundle.putLong("duration", -1);
    bundle.putLong("length", -1);
    streamBundles.put(cid, bundle);
  }

  /**
   * Updates only a bundle created earlier by putStreamInfo. For an unknown cid the call does
   * nothing.
   */
  public static void setAudioFormat(String cid, long length, long duration,
      int bits, int channels, int samplerate) {
    Bundle bundle = getBundle(cid);
    if (bundle != null) {
      bundle.putLong("duration", duration);
      bundle.putLong("length", length);
      bundle.putInt("bits", bits);
      bundle.putInt("num", channels);
      bundle.putInt("rate", samplerate);
    }
  }

  public static void setBoolean(String key, boolean b) {
    settings.put(key, b);
  }

  public static void setInt(String key, int d) {
    settings.put(key, d);
  }

  public static void setString(String key, String str) {
    settings.put(key, str);
  }

  public static String getString(String key, String dft) {
    // A value of another type counts as absent; for example, getString on a key holding Integer 5
    // returns dft.
    if (settings.containsKey(key)) {
      Object item = settings.get(key);
      if (item instanceof String)
        return (String) item;
    }
    return dft;
  }

  public static int getInt(String key, int dft) {
    if (settings.containsKey(key)) {
      Object item = settings.get(key);
      if (item instanceof Integer)
        return (Integer) item;
    }
    return dft;
  }

  public static boolean getBoolean(String key, boolean dft) {
    if (settings.containsKey(key)) {
      Object item = settings.get(key);
      if (item instanceof Boolean)
        return (Boolean) item;
    }
    return dft;
  }

  /**
   * Any value under key that is not a ConcurrentHashMap is replaced by a fresh map, so repeated
   * calls return the same map object.
   */
  public static Map getOrCreateMap(String key) {
    Object o = settings.get(key);
    if (!(o instanceof ConcurrentHashMap)) {
      o = new ConcurrentHashMap();
      settings.put(key, o);
    }
    return (Map) o;
  }

  public static void loadPreferences(
      Context context, String[] boolKeys, String[] intKeys, String[] strKeys) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // Only keys present in the preferences are copied, so absent keys keep whatever settings
    // already holds.
    for (String key : boolKeys) {
      if (pref.contains(key))
        settings.put(key, pref.getBoolean(key, false));
    }
    for (String key : intKeys) {
      if (pref.contains(key)) {
        try {
          // getInt throws ClassCastException for a value stored as a float. The fallback reads it
          // as a float and truncates it, so 3.7f becomes 3.
          settings.put(key, pref.getInt(key, Integer.MIN_VALUE));
        } catch (ClassCastException _ignored) {
          settings.put(key, (int) pref.getFloat(key, -2.1474836E09F));
        }
      }
    }
    for (String key : strKeys) {
      if (pref.contains(key))
        settings.put(key, pref.getString(key, null));
    }
  }

  public static void notifyActivityOnUiThread(final String[] commands, final boolean waitForResp) {
    // The listener must also be an Activity for anything to be delivered. run2 receives a null
    // Handler.
    if (activityRef != null && activityRef.get() != null && (activityRef.get() instanceof Activity)) {
      Activity activity = (Activity) activityRef.get();
      if (Utils.isActivityAlive(activity)) {
        activity.runOnUiThread(() ->
            ((IActionListener) activity).run2(commands, waitForResp, null));
      }
    }
  }

  /**
   * Clears the previous reference before wrapping the new listener, so only one activity listener
   * is held at a time.
   */
  public static void setActivityListener(IActionListener interaction) {
    if (activityRef != null) {
      activityRef.clear();
      activityRef = null;
    }
    activityRef = new WeakReference<>(interaction);
  }

  public static void setServiceListener(IActionListener interactor) {
    if (serviceRef != null) {
      serviceRef.clear();
      serviceRef = null;
    }
    serviceRef = new WeakReference<>(interactor);
  }

  /**
   * Returns run2's result with wait false, or null when no live service listener is held.
   */
  public static String invokeService(String[] commands) {
    if (serviceRef != null && serviceRef.get() != null)
      return ((IActionListener)serviceRef.get()).run2(commands, false, null);
    return null;
  }

  /**
   * Same as invokeService, but it passes wait true.
   */
  public static String invokeServiceBlocking(String[] commands) {
    if (serviceRef != null && serviceRef.get() != null)
      return ((IActionListener)serviceRef.get()).run2(commands, true, null);
    return null;
  }

  public static void removeActivityListener(IActionListener interactor) {
    if (activityRef != null) {
      // A null interactor drops any live listener. Otherwise only the matching listener is
      // removed, so unregistering an older listener leaves the current one in place.
      if (activityRef.get() == interactor || (interactor == null && activityRef.get() != null)) {
        activityRef.clear();
        activityRef = null;
      }
    }
  }

  /**
   * Commands arrive as a string array. The String result is passed back by invokeService and
   * invokeServiceBlocking.
   */
  public interface IActionListener {
    String run2(String[] commands, boolean wait, Handler hn);
  }
}
