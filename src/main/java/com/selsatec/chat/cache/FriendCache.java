/*
 * Keeps the signed-in user's friend roster in memory twice: an observable list that holds order
 * and drives observers, and a map keyed by user uid for constant-time lookups. Server data arrives
 * either synchronously through refreshFriendsFromServer or on a task through
 * syncFriendsFromServer. Both hand the parsed list to replaceFriends, which keeps only entries
 * flagged as friends, refills both structures and writes each friend's auto-clear setting to a
 * settings table. The task path also saves the roster on a worker thread, replays cached
 * one-to-one messages and drops friend alarms for uids no longer returned.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.alarm.AlarmMessageDto;
import app.chat.friend.FriendListTask;
import app.im.IncomingMessageHandler;
import app.session.ImSessionManager;
import app.util.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class FriendCache {
	private static final String TAG = "o";

	/**
	 * Ordered friend list that observers listen to; the lookups that scan it see every entry,
	 * while the map below only holds what replaceFriends and the single-entry edits put there.
	 */
	protected final ArrayListObservable friends = new ArrayListObservable();

	/**
	 * Maps user uid to the same UserEntity objects as the list; replaceFriends refills it only
	 * when a local user uid is available, so it can be empty while the list is not.
	 */
	protected ConcurrentHashMap friendMap = new ConcurrentHashMap();

	public List getFriendUids(){
		// 优先从 HashMap 获取，O(1)
		if (friendMap != null && !friendMap.isEmpty()) {
			// Copies the keys so callers get a snapshot they can iterate while the map is being
			// changed.
			return new ArrayList<>(friendMap.keySet());
		}
		
		// Fallback to ArrayListObservable
		List useruids = new ArrayList();
		// Reached only when the map is empty: the list is scanned instead, skipping entries whose
		// uid is null.
		if(friends != null) {
			ArrayList<UserEntity> friends = this.friends.getItems();
			for(UserEntity p : friends) {
				if(p.getUser_uid() != null)
					useruids.add(p.getUser_uid());
			}
		}
		return useruids;
	}
	public UserEntity getFriendByUid(String uid)
	{
		if(friends != null) {
			ArrayList<UserEntity> userlist = this.friends.getItems();
			for(UserEntity p : userlist) {
				// Linear scan in list order, so the first entry with a matching uid wins.
				if(p.getUser_uid().equals(uid))
					return p;
			}
		}
		return null;
	}

	/**
	 * 从缓存中获取好友信息（O(1)，速度快）
	 * @param uid 用户ID
	 * @return 好友信息，如果缓存中没有则返回 null
	 */
	public UserEntity getCachedFriend(String uid) {
		// Reads only the map, so it can miss a friend that is in the list when the map was not
		// refilled.
		return (UserEntity) friendMap.get(uid);
	}
	public int indexOfFriend(String uid){

		if(friends != null) {
			for(int i = 0; i < this.friends.getItems().size(); i++) {
				UserEntity cache = (UserEntity) this.friends.getItem(i);
				if(cache.getUser_uid().equals(uid))
					return i;
			}
		}
		return -1;
	}
	// 直接返回内存缓存数据
	public ArrayListObservable getFriendList(Context ctx, boolean freshFirst) {
		// With freshFirst the server fetch runs synchronously on the caller's thread before the
		// list is returned; without it the current list is returned as is.
		if(freshFirst)
			refreshFriendsFromServer(ctx);
		return friends;
	}

	/**
	 * 从服务器拉取好友列表
	 */
	public static DataFromServer fetchFriendsFromServer(Context ctx) {
		MyApplication myapp = null;
		// Without a context the static application instance is used, and the same fallback serves
		// as the context for the error dialog below.
		if (ctx != null) {
			myapp = MyApplication.getApplication(ctx);
		} else {
			// 如果 ctx 为空，尝试使用静态引用
			myapp = MyApplication.getInstance();
		}
		
		if (myapp == null) {
			Log.e(TAG, "getRosterDatasFromServer: Application 不可用，跳过拉取");
			return DataFromServer.createDefaultFailed();
		}

		// Without a signed-in user there is no uid to query with, so an error dialog is shown
		// asynchronously and a failed result is returned instead of calling the server.
		if (myapp.getCoreManager().getLocalUserInfo() == null) {
			Context dialogCtx = ctx != null ? ctx : myapp;
			AppUtils.showFatalErrorDialogAsync(dialogCtx);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.queryRosterFromServer(myapp.getCoreManager().getLocalUserInfo().getUser_uid());
	}

	/**
	 * 保存好友列表到数据库（异步执行，SQLite 操作移到单独线程）
	 */
	private void saveFriendsAsync(final Context ctx, final ArrayList datas) {
		// A null or empty list returns early, so no worker task is submitted.
		if (datas == null || datas.isEmpty()) {
			Log.d(TAG, "好友列表为空，无需保存到数据库");
			return;
		}
		
		ThreadUtils2.submit(() -> saveFriendsToDb(ctx, datas));
	}

	/**
	 * 保存好友列表到数据库（同步方法，需要在后台线程调用）
	 */
	private static void saveFriendsToDb(Context ctx, ArrayList datas) {
		com.selsatec.chat.sqlite.FriendDao friendDao = null;
		try {
			friendDao = com.selsatec.chat.sqlite.FriendDao.getInstance(ctx);
			friendDao.openDatabase();
			
			// Every row is stored under the signed-in user's uid as owner.
			String owner = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
			int successCount = 0;
			int failCount = 0;
			
			for (UserEntity p : (ArrayList<UserEntity>) datas) {
				try {
					String friendUid = p.getUser_uid();
					String avatar = p.getUserAvatarFileName();
					String nickname = p.getWhatsUp();
					String extendName = p.getNickname();
					String userSex = p.getUser_sex();
					String friendRemark = p.getFriendRemark();
					String publicKey = p.getPublicKey();
					
					// A return of -1 counts as a failure; an exception for one friend is logged
					// and counted without stopping the rest of the loop.
					long result = friendDao.insertOrUpdateFriend(owner, friendUid, avatar, nickname, extendName, userSex, friendRemark, 0, 1, publicKey);
					if (result != -1) {
						successCount++;
					} else {
						failCount++;
					}
				} catch (Exception e) {
					failCount++;
					Log.e(TAG, "保存好友信息异常: " + p.getUser_uid(), e);
				}
			}
			
			Log.d(TAG, "好友信息保存完成，成功: " + successCount + ", 失败: " + failCount);
			
		} catch (Exception e) {
			Log.e(TAG, "保存好友列表到数据库失败", e);
		} finally {
			// Closed in finally so the database opened above is released even when opening or the
			// loop throws.
			if (friendDao != null) {
				try {
					friendDao.close();
				} catch (Exception e) {
					Log.w(TAG, "关闭数据库连接失败", e);
				}
			}
		}
	}

	public boolean containsFriend(String friend_uid){

		if(friends != null) {
			ArrayList<UserEntity> userlist = this.friends.getItems();
			for(UserEntity p : userlist) {
				if(p.getUser_uid().equals(friend_uid))
					return true;
			}
		}
		return false;
	}

	public UserEntity getFriendInfo(String uid) { return getFriendByUid(uid); }
	public UserEntity getUserEntity(String uid) { return getFriendByUid(uid); }
	public UserEntity getFriendInfoByUid(String uid) { return getFriendByUid(uid); }
	public UserEntity getFriend(String uid) { return getFriendByUid(uid); }
	public UserEntity findFriend(String uid) { return getFriendByUid(uid); }
	/** Replaces the cached entry of this friend in place (kept in the list's order). */
	public void updateFriend(UserEntity user) {
		int i = indexOfFriend(user.getUser_uid());
		// An unknown uid goes to addFriend, which inserts it at the top, or drops it if it is not
		// flagged as a friend.
		if (i < 0) {
			addFriend(user);
			return;
		}
		// Replacing at the same index keeps the friend's position, and the map is pointed at the
		// new object so both lookups return the same entry.
		friends.setItemWithNotify(i, user, true);
		friendMap.put(user.getUser_uid(), user);
	}
	public boolean isFriend(String uid) { return containsFriend(uid); }
	public void putFriend(UserEntity user) { addFriend(user); }

	/** A stranger chatted with: kept in the user cache, not in the friend list. */
	public boolean isTempFriend(String uid) {
		// True only for a uid that the user cache holds while the friend list does not.
		return uid != null && !containsFriend(uid)
				&& MyApplication.getInstance().getCoreManager().getUserCache().containsUser(uid);
	}

	/** Fetches the stranger's profile again (off the UI thread) and puts it back in the user cache. */
	public void refreshTempFriend(final String uid) {
		ThreadUtils2.runInBackground(() -> {
			DataFromServer d = HttpRestHelper.queryUserDetail(uid);
			// Only a successful response with a body is parsed, and a parsed user without a uid is
			// dropped; otherwise the user cache is left untouched.
			if (d != null && d.isSuccess() && d.getReturnValue() != null) {
				UserEntity u = HttpRestHelper.parseUserEntity((String) d.getReturnValue());
				if (u != null && u.getUser_uid() != null) {
					MyApplication.getInstance().getCoreManager().getUserCache().appendUser(u);
				}
			}
		});
	}

	public boolean hasCachedFriend(String friendUId){

		return friendMap.containsKey(friendUId);
	}
	/**
	 * 把列表中所有好友都设为离线状态
	 */
	public void markAllOffline(){

		if(friends != null) {
			ArrayList<UserEntity> userlist = this.friends.getItems();
			for(UserEntity p : userlist) {
				// Changes the entries in place and sends no list notification.
				p.offline();
			}
		}
	}
	public void addFriendAt(int position, UserEntity friend) {
		// Only entries with is_friend equal to 1 are accepted; others are logged and dropped.
		if (friend != null && friend.getIs_friend() == 1) {
			String friendUid = friend.getUser_uid();
			// An existing entry for the same uid is removed first, with notification, so the list
			// never holds the uid twice; position then applies to the shortened list, e.g. a
			// friend at index 3 re-added at 0 is removed at 3 and inserted at 0.
			if (containsFriend(friendUid)) {
				int index = indexOfFriend(friendUid);
				if(index != -1){
					removeFriendAt(index, friendUid);
				}
				Log.d(TAG, friendUid + "已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
			}
			friends.add(position, friend);
			friendMap.put(friendUid, friend);
		} else {
			if (friend != null) {
				Log.d(TAG, "拒绝添加非好友用户到好友列表: uid=" + friend.getUser_uid() + ", is_friend=" + friend.getIs_friend());
			}
		}
	}
	public void addFriend(UserEntity friend) {
		addFriendAt(0, friend);
	}

    public void replaceFriends(ArrayList newers){


		// 过滤掉is_friend !=1 的好友
		ArrayList filteredFriends = new ArrayList();
		if(newers != null) {
			// Keeps only non-null entries with is_friend 1; a null input yields an empty roster,
			// which clears the cache.
			for (UserEntity p : (ArrayList<UserEntity>) newers) {
				if (p != null && p.getIs_friend() == 1) {
					filteredFriends.add(p);
				} else {
					// 记录被过滤掉的好友（用于调试）
					if (p != null) {
						Log.d(TAG, "过滤掉非好友用户: uid=" + p.getUser_uid() + ", is_friend=" + p.getIs_friend());
					}
				}
			}
		}
		// 内存缓存更新
		friends.replaceAll(filteredFriends, false);
		if(friends.getItems().size() > 0){
			friends.notifyUpdate(new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.unknow,friends.getItem(friends.getItems().size() - 1)));
		}
		
		// 更新 HashMap（O(1) 查找优化）
		friendMap.clear();
		String ownerUid = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
		if (ownerUid != null) {
			AutoClearSettingsTable autoClearDb = null;
			try {
				// 同时保存自动销毁时间到数据库
				autoClearDb = AutoClearSettingsTable.getInstance(MyApplication.getInstance());
				autoClearDb.openDatabase();
				
				for(UserEntity p : (ArrayList<UserEntity>) filteredFriends) {
					if (p != null) {
						// Indexed before the auto-clear check, so friends without an auto-clear
						// time are still put in the map.
						friendMap.put(p.getUser_uid(), p);
						// 保存自动销毁时间
						if (p.getAutoClearMessageTime() != null) {
							// 同时缓存到 MessageSyncHelper
							MessageSyncHelper.cacheAutoClearTime(p, null);
							// 计算参数
							int autoClearMessageTime = p.getAutoClearMessageTime();
							// 36500 保存时转为 0
							int timeRange = (autoClearMessageTime == 36500) ? 0 : autoClearMessageTime;
							long baseTime = WidgetUtils.baseTime;
							long burnAfterReadTimePoint;
							// 计算阅后即焚失效时间点
							if (timeRange > 0) {
								burnAfterReadTimePoint = WidgetUtils.offsetTime(baseTime, timeRange);
							} else {
								burnAfterReadTimePoint = 0;
							}
							String userIdRead = p.getUser_uid();
							
							// Writes one settings row per friend that has an auto-clear time,
							// keyed by owner and friend uid.
							long rowId = autoClearDb.saveSetting(ownerUid,userIdRead, 0,timeRange, baseTime,burnAfterReadTimePoint);
							Log.d("FriendsListProvider", "【自动销毁时间同步】好友 user_uid=" + p.getUser_uid() + 
									", nickname=" + p.getNickname() + 
									", autoClearMessageTime=" + autoClearMessageTime + 
									", timeRange=" + timeRange + 
									", 保存到数据库 rowId=" + rowId);
						}
					}
				}
			} catch (Exception e) {
				Log.e("FriendsListProvider", "保存好友自动销毁时间到数据库失败", e);
			} finally {
				if (autoClearDb != null) {
					try {
						autoClearDb.close();
					} catch (Exception e) {
						Log.w("FriendsListProvider", "关闭数据库连接失败", e);
					}
				}
			}
		}
    }

    public void reloadFriends(final Context ctx) {
		// A null latch means no caller waits for the task to finish.
		syncFriendsFromServer(ctx, null);
	}

	public void syncFriendsFromServer(final Context ctx, final CountDownLatch latch) {
		new FriendListTask(ctx, latch) {
			@Override
			protected void onFriendListLoaded(ArrayList datas) {
				// The cache is replaced before reprocessCachedMessages is posted, because that
				// step reads the refreshed map to decide whose messages to replay.
				replaceFriends(datas);
				saveFriendsAsync(ctx, datas);
				ThreadUtils2.post(() -> reprocessCachedMessages(ctx));
				// 删除 dataId 已不在好友列表中的类型 4 提醒
				List userUids = extractUids(datas);
				ArrayListObservable alarmHints = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarmsData();
				if (alarmHints == null) {
					return;
				}
				// Walks backwards so removing an alarm does not shift the indices still to be
				// visited.
				for (int i = alarmHints.getItems().size() - 1; i >= 0; i--) {
					AlarmMessageDto chatMessageDto = (AlarmMessageDto) alarmHints.getItem(i);
					String dataId = chatMessageDto.getDataId();
					if (chatMessageDto.getMessageType() == AlarmsProvider.TYPE_FRIEND && dataId != null && !dataId.isEmpty()) {
						if (!userUids.contains(dataId)) {
							// The index is looked up again by type and dataId rather than reusing
							// i.
							int index = MyApplication.getInstance().getCoreManager().getAlarmsProvider().indexOfAlarm(AlarmsProvider.TYPE_FRIEND, dataId);
							MyApplication.getInstance().getCoreManager().getAlarmsProvider().removeAlarm(ctx, index, true);
						}
					}
				}
			}

			private List extractUids(ArrayList datas) {
				List userUids = new ArrayList();
				if (datas == null || datas.isEmpty()) {
					return userUids;
				}
				for (UserEntity consumer : (ArrayList<UserEntity>) datas) {
					String uid = consumer.getUser_uid();
					if (uid != null && !uid.isEmpty()) {
						userUids.add(uid);
					}
				}
				return userUids;
			}

			private void reprocessCachedMessages(Context ctx) {
				// Reads the application's friend cache rather than this instance, and replays
				// messages only for uids the map holds.
				List keys = MyApplication.getInstance().getCoreManager().getFriendCache().getFriendUids();
				for (String key : (List<String>) keys) {
					if (MyApplication.getInstance().getCoreManager().getFriendCache().getCachedFriend(key) != null) {
						List cached = MyApplication.getInstance().getCoreManager().getCachedMessages(key);
						// Each pending notification is replayed through the one-to-one handler; an
						// exception is logged per message so the rest still run.
						for (ImSessionManager.PendingNotification notif : (List<ImSessionManager.PendingNotification>) cached) {
							try {
								IncomingMessageHandler.handleOneToOneMessage(ctx, notif.getKey(), notif.getTitle(), notif.getBody(), null, null, notif.getTime());
								Log.e(TAG, "重新处理单聊缓存消息失败" + notif.getBody());
							} catch (Exception e) {
								Log.e(TAG, "重新处理单聊缓存消息失败", e);
							}
						}
					}
				}
			}
		}.execute(new String[0]);
	}

	public boolean refreshFriendsFromServer(Context ctx) {
		DataFromServer result = fetchFriendsFromServer(ctx);
		// A null or failed result leaves the cache untouched.
		boolean success = result != null && result.isSuccess();
		if (success) {
			String jsonStr = (String) result.getReturnValue();
			Log.d("FriendsListProvider", "【接口1008-2-7】获取用户好友列表（同步） - 原始JSON返回: " + jsonStr);
			
			ArrayList roster = HttpRestHelper.parseRosterJson(jsonStr);
			Log.d("FriendsListProvider", "【接口1008-2-7】好友列表解析成功（同步），共有好友数：" + (roster != null ? roster.size() : 0));
			
			// 打印每个好友的 autoClearMessageTime
			if (roster != null) {
				for (UserEntity p : (ArrayList<UserEntity>) roster) {
					if (p != null) {
						Log.d("FriendsListProvider", "【接口1008-2-7】好友信息（同步） - user_uid=" + p.getUser_uid() + 
								", nickname=" + p.getNickname() + 
								", autoClearMessageTime=" + p.getAutoClearMessageTime());
					}
				}
			}
			
			// Unlike syncFriendsFromServer, this path neither saves to the friend database nor
			// touches alarms or cached messages.
			replaceFriends(roster);
		}
		return success;
	}

	private boolean removeFriendEntry(int position, String useruid, boolean needNotify){
		// The returned flag reflects only the list removal; the map entry is removed either way.
		boolean result = friends.removeAt(position,needNotify) != null;

		// 从 HashMap 更新（O(1) 删除优化）
		friendMap.remove(useruid);

		return result;
	}
	public boolean removeFriendAt(int position, String useruid){
		return removeFriendEntry(position, useruid, true);
	}
    public boolean removeFriendByUid(String userId) {
		// The uid is resolved to its current list index first, while the map entry is removed by
		// uid.
		int index = indexOfFriend(userId);
		return removeFriendAt(index,userId);
	}


	public int getFriendCount(){

		// Counts list entries, not map entries.
		return friends.getItems().size();
	}

}
