package app.chat.group2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationSharingDataMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import app.chat.forward.MessageSender;

import app.chat.group.GroupMessageSender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import app.session.ImSessionManager;

import app.util.ThreadUtils2;

public final class LiveLocationSharing {
  private final Handler handler = new Handler(Looper.getMainLooper());
  public final Map<String, Long> activeHeartbeats = new HashMap<>();
  public final Map<String, String> lastSeen = new HashMap<>();
  public final String getGid() {
    return gid;
  }

  public final void activate() {
    started = true;
  }

  private String gid;
  private String peer;
  private String hostGroup;
  private String fingerprint;
  private String uid;
  private boolean started;
  private WeakReference hostActivity;
  private FusedLocationProviderClient locationClient;
  private LocationCallback locationCallback;
  private volatile boolean heartbeatRunning;
  private volatile boolean hasLocation;
  private volatile double latitude;
  private volatile double longitude;
  private volatile float angle;
  private long lastSendTime;
  private Runnable heartbeatTask;
  private static volatile LiveLocationSharing instance;
  private static final Set inviteEndedGids = Collections.synchronizedSet(new LinkedHashSet());
  private static final Object lock = new Object();
  private static volatile String cachedUserUid = "\u0000";

  public static LiveLocationSharing getInstance() {
    return instance;
  }

  private static final boolean hasLocationPermission(Activity activity) {
    return ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
  }

  public static final boolean isDirectPeer(String peerId) {
    return instance != null && instance.started && TextUtils.isEmpty(instance.hostGroup) && !TextUtils.isEmpty(peerId) && TextUtils.equals(instance.peer, peerId);
  }

  public static final boolean isHostGroup(String groupId) {
    return instance != null && instance.started && !TextUtils.isEmpty(groupId) && TextUtils.equals(instance.hostGroup, groupId);
  }

  private static final void onExitResult(boolean success, FragmentActivity activity, Runnable onFailure, boolean shouldEnd, LiveLocationSharing session, Runnable onSuccess) {
    if (!success) {
      WidgetUtils.showToast(activity, activity.getString(R.string.live_location_exit_failed), WidgetUtils.ToastType.WARN);
      if (onFailure != null) {
        onFailure.run();
      }

    } else {
      if (shouldEnd) {
        sendEndMessage(activity, session);
        WidgetUtils.showToast(activity, activity.getString(R.string.live_location_sharing_ended), WidgetUtils.ToastType.OK);
      }

      endSession();
      if (onSuccess != null) {
        onSuccess.run();
      }

    }
  }

  private static final void exitTempGroup(boolean alone, FragmentActivity activity, String gid, UserEntity me, Runnable onFailure, LiveLocationSharing session, Runnable onSuccess) {
    boolean success;
    if (alone) {
      success = GroupJoinHelper.quitGroup(activity, gid, me);
      Log.d("LiveLocationSharing", "exit dismissTempGroupSync, gid=" + gid + ", success=" + success);
    } else {
      Log.d("LiveLocationSharing", "exit skip quitTempGroupSync, gid=" + gid);
      success = true;
    }

    activity.runOnUiThread(new Runnable() {
      public final void run() {
        LiveLocationSharing.onExitResult(success, activity, onFailure, alone, session, onSuccess);
      }
    });
  }

  public static final void markInviteEnded(String gid) {
    if (!TextUtils.isEmpty(gid)) {
      synchronized(lock) {
        syncInviteEnded();
        inviteEndedGids.add(gid);
        trimInviteEnded();
        saveInviteEnded();
      }
    }
  }

  // 最多保留 700 条，超出时从头部淘汰
  private static final void trimInviteEnded() {
    while(inviteEndedGids.size() > 700) {
      Iterator iterator = inviteEndedGids.iterator();
      if (!iterator.hasNext()) {
        break;
      }
      iterator.next();
      iterator.remove();
    }

  }

  public static final void performExit(FragmentActivity activity, final Consumer<ArrayList<String>> pruneStaleUids, final Runnable onFinished, final Runnable refreshUi) {
    LiveLocationSharing session = instance;
    if (session != null) {
      session.stopHeartbeat();
    }

    if (session != null && !TextUtils.isEmpty(session.gid)) {
      UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
      if (me == null) {
        endSession();
        if (onFinished != null) {
          activity.runOnUiThread(onFinished);
        }
        return;
      }

      String myUid = me.getUser_uid();
      ArrayList<String> pruned = session.pruneStaleHeartbeats(myUid);
      if (!pruned.isEmpty()) {
        Log.d("LiveLocationSharing", "exit prune stale uids=" + pruned);
      }

      if (pruneStaleUids != null) {
        pruneStaleUids.accept(pruned);
      }

      final boolean lastAlone = session.isLastAlone(myUid);
      final String gid = session.gid;
      Log.d("LiveLocationSharing", "exit performThen activeHeartbeats=" + session.activeHeartbeats.keySet() + ", lastAlone(102-based)=" + lastAlone);
      ThreadUtils2.runOnBackground(new Runnable() {
        public final void run() {
          LiveLocationSharing.exitTempGroup(lastAlone, activity, gid, me, refreshUi, session, onFinished);
        }
      });
      return;
    }

    if (onFinished != null) {
      activity.runOnUiThread(onFinished);
    }

  }

  private static final void saveInviteEnded() {
    MyApplication application = MyApplication.getInstance();
    if (application != null) {
      Set snapshot = new HashSet(inviteEndedGids);
      PreferenceManager.getDefaultSharedPreferences(application).edit().putStringSet(inviteEndedPrefsKey(), snapshot).apply();
    }
  }

  private static final String inviteEndedPrefsKey() {
    String userUid = currentUserUid();
    if (TextUtils.isEmpty(userUid)) {
      userUid = "_anon";
    }

    return "live_loc_invite_ended_gids_v1_" + userUid;
  }

  private static final HashSet loadInviteEnded() {
    MyApplication application = MyApplication.getInstance();
    if (application == null) {
      return new HashSet();
    }

    Set raw = PreferenceManager.getDefaultSharedPreferences(application).getStringSet(inviteEndedPrefsKey(), null);
    if (raw != null && !raw.isEmpty()) {
      return new HashSet(raw);
    }

    return new HashSet();
  }

  // 当前用户变化时重新加载该用户的已结束记录
  private static final void syncInviteEnded() {
    String uid = currentUserUid();
    if (!TextUtils.equals(uid, cachedUserUid)) {
      inviteEndedGids.clear();
      inviteEndedGids.addAll(loadInviteEnded());
      cachedUserUid = uid;
    }
  }

  public static final String findFingerprint(Context context, LiveLocationSharing session) {
    if (!TextUtils.isEmpty(session.fingerprint)) {
      return session.fingerprint;
    } else {
      boolean hostGroup = !TextUtils.isEmpty(session.hostGroup);
      String chatId = hostGroup ? session.hostGroup : session.peer;
      if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(session.gid)) {
        ImSessionManager core = MyApplication.getInstance().getCoreManager();
        ArrayListObservable list = (hostGroup ? core.getGroupMessagesProvider() : core.getContactCache()).getOrCreateObservable(context, chatId);
        if (list == null) {
          return null;
        } else {
          List items = list.getItems();

          for(int i = items.size() - 1; i >= 0; --i) {
            Message msg = (Message)items.get(i);
            if (msg != null && msg.getMsgType() == MsgType.TM_TYPE_LOCATION_SHARE) {
              Object textObject = msg.getTextObject();
              if (textObject instanceof LocationSharingMeta && TextUtils.equals(session.gid, ((LocationSharingMeta)textObject).getGid())) {
                if (!hostGroup) {
                  return msg.getFingerPrintOfProtocal();
                }

                String fp = msg.getFingerPrintOfParent();
                if (TextUtils.isEmpty(fp)) {
                  fp = msg.getFingerPrintOfProtocal();
                }

                return fp;
              }
            }
          }

          return null;
        }
      } else {
        return null;
      }
    }
  }

  public static final void sendEndMessage(FragmentActivity activity, LiveLocationSharing session) {
    String fp = findFingerprint(activity, session);
    LocationSharingEndMeta meta = new LocationSharingEndMeta();
    meta.setGid(session.gid);
    meta.setFpForMessage(fp != null ? fp : "");
    Log.d("LiveLocationSharing", "sendLocationSharingEnd gid=" + session.gid + ", fpForMessage=" + fp + ", hostGroup=" + session.hostGroup + ", peer=" + session.peer);
    if (!TextUtils.isEmpty(session.hostGroup)) {
      GroupMessageSender.sendLocationSharingEnd(activity, session.hostGroup, meta, null);
    } else if (!TextUtils.isEmpty(session.peer)) {
      MessageSender.sendLocationSharingEnd(activity, session.peer, meta, null);
    }

  }

  public void updateFromLocation(Location location, float angle) {
    if (location == null) {
      return;
    }
    latitude = location.getLatitude();
    longitude = location.getLongitude();
    this.angle = angle;
    hasLocation = true;
  }

  public void updateFromMeta(LocationSharingDataMeta meta) {
      latitude = meta.getLatitude();
      longitude = meta.getLongitude();
      angle = meta.getAngle();
      hasLocation = true;
  }

  public static final void releaseForPeer(Activity activity, String peer) {
    releaseIfHost(activity, peer, null);
  }

  public static final void releaseForGroup(Activity activity, String hostGroup) {
    releaseIfHost(activity, null, hostGroup);
  }

  private static final void releaseIfHost(Activity activity, String peer, String hostGroup) {
    LiveLocationSharing session = instance;
    if (session != null && activity != null && session.started) {
      if (!TextUtils.isEmpty(session.hostGroup)) {
        if (!TextUtils.equals(session.hostGroup, hostGroup)) {
          return;
        }
      } else if (!TextUtils.equals(session.peer, peer)) {
        return;
      }

      WeakReference ref = session.hostActivity;
      Activity current = ref != null ? (Activity)ref.get() : null;
      if (current == activity) {
        session.stopHeartbeat();
      }

    }
  }

  public final ArrayList<String> pruneStaleHeartbeats(String keepUid) {
    long now = System.currentTimeMillis();
    ArrayList<String> pruned = new ArrayList<>();

    Iterator iterator = this.activeHeartbeats.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      String k = (String)entry.getKey();
      if (!TextUtils.isEmpty(k) && !TextUtils.equals(k, keepUid)) {
        Object value = entry.getValue();
        long last = value == null ? 0L : (Long)value;
        if (now - last >= 5000L) {
          pruned.add(k);
          iterator.remove();
        }
      }
    }

    return pruned;
  }

  // 最小化期间每 2 秒发送一次当前位置
  private synchronized void startHeartbeat(final Activity activity) {
    if (this.started && !TextUtils.isEmpty(this.gid) && !TextUtils.isEmpty(this.uid)) {
      this.hostActivity = new WeakReference(activity);
      if (this.heartbeatRunning) {
        return;
      }

      if (!hasLocationPermission(activity)) {
        Log.w("LiveLocationSharing", "minimized102 skip: no location permission");
        return;
      }

      this.heartbeatRunning = true;
      this.startLocationUpdates(activity);
      if (this.heartbeatTask == null) {
        this.heartbeatTask = new Runnable() {
          public void run() {
            if (!heartbeatRunning || !started) {
              return;
            }

            Activity host;
            if (hostActivity != null) {
              host = (Activity)hostActivity.get();
            } else {
              host = null;
            }

            if (host != null && !host.isFinishing() && !host.isDestroyed()) {
              if (!hasLocation) {
                handler.postDelayed(this, 2000L);
              } else {
                long now = System.currentTimeMillis();
                if (now - lastSendTime < 2000L) {
                  handler.postDelayed(this, 2000L);
                } else {
                  lastSendTime = now;
                  LocationSharingDataMeta meta = new LocationSharingDataMeta();
                  meta.setLatitude(latitude);
                  meta.setLongitude(longitude);
                  meta.setAngle(angle);
                  activeHeartbeats.put(uid, now);
                  Log.d("LiveLocationSharing", "send102 minimized gid=" + gid + ", uid=" + uid + ", lat=" + latitude + ", lng=" + longitude + ", angle=" + angle + ", ts=" + now);
                  GroupMessageSender.sendLocationSharingData(host, gid, meta, null);
                  handler.postDelayed(this, 2000L);
                }
              }
            } else {
              Log.d("LiveLocationSharing", "minimized102 stop: host gone");
              stopHeartbeat();
            }
          }
        };
      }

      handler.removeCallbacks(this.heartbeatTask);
      handler.post(this.heartbeatTask);
    }
  }

  private final void startLocationUpdates(Activity activity) {
    this.stopLocationUpdates();
    if (hasLocationPermission(activity)) {
      this.locationClient = LocationServices.getFusedLocationProviderClient(activity.getApplicationContext());
      this.locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
          Location location = result.getLastLocation();
          if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (location.hasBearing()) {
              angle = location.getBearing();
            }

            hasLocation = true;
          }
        }
      };
      LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 900L).setMinUpdateIntervalMillis(500L).setMinUpdateDistanceMeters(0.0F).build();

      try {
        this.locationClient.requestLocationUpdates(request, this.locationCallback, Looper.getMainLooper());
      } catch (Exception e) {
        Log.w("LiveLocationSharing", "minimized fused request failed", e);
        this.locationClient = null;
        this.locationCallback = null;
      }

    }
  }

  private final synchronized void stopHeartbeat() {
    this.heartbeatRunning = false;
    if (this.heartbeatTask != null) {
      this.handler.removeCallbacks(this.heartbeatTask);
    }

    this.stopLocationUpdates();
    this.hostActivity = null;
  }

  private final void stopLocationUpdates() {
    FusedLocationProviderClient client = this.locationClient;
    if (client != null) {
      LocationCallback callback = this.locationCallback;
      if (callback != null) {
        try {
          client.removeLocationUpdates(callback);
        } catch (Exception e) {
        }
      }
    }

    this.locationClient = null;
    this.locationCallback = null;
  }

  public static LiveLocationSharing startSession(String gid, String peer, String uid, String hostGroup, String originFp) {
    if (TextUtils.isEmpty(gid)) {
      return null;
    } else {
      if (instance != null && !TextUtils.equals(instance.gid, gid)) {
        markInviteEnded(instance.gid);
        instance.stopHeartbeat();
        instance = null;
      }

      if (instance == null) {
        instance = new LiveLocationSharing(gid, peer, hostGroup, uid);
      } else {
        instance.peer = peer;
        instance.hostGroup = hostGroup;
        instance.uid = uid;
        instance.stopHeartbeat();
      }

      if (!TextUtils.isEmpty(originFp)) {
        instance.fingerprint = originFp;
      }

      instance.started = false;
      unmarkInviteEnded(gid);
      if (!TextUtils.isEmpty(uid)) {
        instance.activeHeartbeats.put(uid, System.currentTimeMillis());
      }

      return instance;
    }
  }

  public static final void unmarkInviteEnded(String gid) {
    if (!TextUtils.isEmpty(gid)) {
      synchronized(lock) {
        syncInviteEnded();
        if (inviteEndedGids.remove(gid)) {
          saveInviteEnded();
        }
      }

    }
  }

  public static final void endSession() {
    if (instance != null) {
      String gid = instance.gid;
      instance.stopHeartbeat();
      instance = null;
      markInviteEnded(gid);
    }
  }

  // 取不到当前用户时返回空串
  private static final String currentUserUid() {
    String result = "";
    try {
      UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
      if (me != null && me.getUser_uid() != null) {
        result = me.getUser_uid();
      }
    } catch (Throwable e) {
    }

    return result;
  }

  public static final void endSessionByGid(String gid) {
    if (instance != null && !TextUtils.isEmpty(gid) && TextUtils.equals(instance.gid, gid)) {
      if (!instance.started) {
        markInviteEnded(gid);
        instance.stopHeartbeat();
        instance = null;
      }

    }
  }

  public static final void onHostResumed(Activity activity) {
    LiveLocationSharing session = instance;
    if (session != null && session.started && activity != null && !activity.isFinishing()) {
      session.startHeartbeat(activity);
    }

  }

  private LiveLocationSharing(String gid, String peer, String hostGroup, String uid) {
    this.gid = gid;
    this.peer = peer;
    this.hostGroup = hostGroup;
    this.uid = uid;
  }

  public final boolean isLastAlone(String keepUid) {
    Set alive = new LinkedHashSet();
    if (!TextUtils.isEmpty(keepUid)) {
      alive.add(keepUid);
    }

    long now = System.currentTimeMillis();
    Iterator iterator = this.activeHeartbeats.entrySet().iterator();

    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      String k = (String)entry.getKey();
      if (!TextUtils.isEmpty(k) && !TextUtils.equals(k, keepUid)) {
        Object value = entry.getValue();
        long last = value == null ? 0L : (Long)value;
        if (now - last < 5000L) {
          alive.add(k);
        }
      }
    }

    return alive.size() == 1 && !TextUtils.isEmpty(keepUid) && alive.contains(keepUid);
  }
}
