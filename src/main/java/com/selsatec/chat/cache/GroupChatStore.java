/*
 * Keeps group-chat message lists in memory per session and mirrors them to a local history
 * database, building on the parent store's shared sessionObservables and ghostMessages maps.
 * In-memory lookups scan a session's observable list in order, matching either the protocol
 * fingerprint or the parent fingerprint depending on the method. Every database operation creates
 * a new UnifiedChatHistoryTable, opens it, calls a group-specific method keyed by the current
 * user's uid and the session id, and closes it in a finally block, so no connection is held
 * between calls. Database failures are logged and turned into default results instead of being
 * thrown. Expiry cleanup removes timed-out messages from memory and, when the session list preview
 * showed one of them, rebuilds that preview from the last remaining message in the list.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.main.loginimpl.KeyValueEntry;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import app.session.ImSessionManager;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupChatStore extends PrivateChatStore {
	/**
	 * Tag shared by every log call in this class.
	 */
	private static String logTag = "q";

	public GroupChatStore() {
	}

	@Override
	public void addMessage(Context context, String sessionId, Message message) {
		super.addMessage(context, sessionId, message);
	}

	@Override
	public void addMessages(Context context, String sessionId, List messages) {
		super.addMessages(context, sessionId, messages);
	}

	@Override
	public void clearMessages(Context context, String sessionId, boolean clearStorage, boolean needNotify) {
		// Memory and storage are handled separately: a session with no cached list still has its
		// stored history deleted when clearStorage is true, and needNotify is passed straight to
		// the list's clear call.
		ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
		if (observable != null) {
			observable.clear(needNotify);
		}

		if (clearStorage) {
			this.deleteSession(context, sessionId);
		}

	}

	/**
	 * Return codes are 0 for the world chat, which is never written to the database, and -1 when
	 * no user is logged in or the insert throws; otherwise the value from insertGroupBatch is
	 * returned.
	 */
	@Override
	protected long insertBatch(Context context, String sessionId, List messages) {
		if (GroupEntity.isWorldChat(sessionId)) {
			return 0L;
		} else {
			UserEntity currentUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
			if (currentUser == null) {
				return -1L;
			} else {
				UnifiedChatHistoryTable historyTable = null;

				try {
					historyTable = UnifiedChatHistoryTable.newInstance(context);
					historyTable.openDatabase();
					return historyTable.insertGroupBatch(currentUser.getUser_uid(), sessionId, messages);
				} catch (Exception e) {
					Log.w(logTag, "批量保存失败", e);
				} finally {
					if (historyTable != null) {
						historyTable.close();
					}

				}

				// Reached only after an exception, because a successful insert returns from inside
				// the try once the finally block has closed the table.
				return -1L;
			}
		}
	}

	@Override
	protected void saveMessageToDb(Context context, String sessionId, Message message) {
		// World chat messages, and calls made while no user is logged in, are silently skipped;
		// write errors are only logged, so callers cannot tell whether the message was stored.
		if (!GroupEntity.isWorldChat(sessionId)) {
			UserEntity currentUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
			if (currentUser != null) {
				UnifiedChatHistoryTable historyTable = null;

				try {
					historyTable = UnifiedChatHistoryTable.newInstance(context);
					historyTable.openDatabase();
					historyTable.saveGroupMessage(currentUser.getUser_uid(), sessionId, message);
				} catch (Exception e) {
					Log.w(logTag, e);
				} finally {
					// An exception from close is swallowed, so this method never throws from its
					// cleanup.
					try {
						if (historyTable != null) {
							historyTable.close();
						}
					} catch (Exception e) {
					}

				}

			}
		}
	}

	/**
	 * Deletes stored rows whose parent fingerprint matches, scoped to the current user and
	 * session; the in-memory list is left untouched, and a missing user, session id or fingerprint
	 * makes this a no-op.
	 */
	public void deleteByParentFingerprint(Context context, String sessionId, String fingerprint) {
		UserEntity currentUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
		if (currentUser != null) {
			if (sessionId != null) {
				if (fingerprint != null) {
					UnifiedChatHistoryTable historyTable = null;

					try {
						historyTable = UnifiedChatHistoryTable.newInstance(context);
						historyTable.openDatabase();
						historyTable.deleteGroupMessageByParentFp(currentUser.getUser_uid(), sessionId, fingerprint);
					} catch (Exception e) {
						Log.w(logTag, "deleteHistoryWithParentFp 失败", e);
					} finally {
						try {
							if (historyTable != null) {
								historyTable.close();
							}
						} catch (Exception e) {
						}

					}

				}
			}
		}
	}

	/**
	 * Returns -1 when the session has no cached list, the fingerprint is null, or no message has
	 * that parent fingerprint.
	 */
	public int indexOfParentFingerprint(String sessionId, String fingerprint) {
		MessageLocation result = this.findResultByParentFingerprint(sessionId, fingerprint);
		return result != null ? result.getIndex() : -1;
	}

	public Message findByParentFingerprint(String sessionId, String fingerprint) {
		// Matches on getFingerPrintOfParent, not on the protocol fingerprint used by getMessage,
		// and returns the first match in list order.
		if (fingerprint != null) {
			ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
			if (observable != null && observable.getItems().size() > 0) {
				Iterator iterator = observable.getItems().iterator();

				while (iterator.hasNext()) {
					Message candidate = (Message) iterator.next();
					if (fingerprint.equals(candidate.getFingerPrintOfParent())) {
						return candidate;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as findByParentFingerprint but also records the position: for a list [A, B, C]
	 * where only B has the parent fingerprint, the result is B at index 1.
	 */
	public MessageLocation findResultByParentFingerprint(String sessionId, String fingerprint) {
		if (fingerprint != null) {
			ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
			if (observable != null && observable.getItems().size() > 0) {
				for (int i = 0; i < observable.getItems().size(); ++i) {
					Message candidate = (Message) observable.getItems().get(i);
					if (fingerprint.equals(candidate.getFingerPrintOfParent())) {
						return new MessageLocation(candidate, i);
					}
				}
			}
		}

		return null;
	}

	public RemoveResult removeMessage(Context context, String sessionId, String fingerprint, boolean sync) {
		// When nothing matches, -1 is passed on, and the parent's removeMessageAt decides the
		// outcome reported through isFound.
		int index = this.indexOfParentFingerprint(sessionId, fingerprint);
		RemoveResult result = this.removeMessageAt(sessionId, index);
		// The database row is deleted only when the in-memory removal found a message and sync is
		// set; a message that is not cached is never deleted from storage here.
		if (result.isFound()) {
			if (sync) {
				this.deleteMessageInDb(context, fingerprint);
			}
		} else {
			Log.w(logTag, "removeMessage时，removeResult.isDeletedSucess()?" + result.isFound() + ".");
		}

		return result;
	}

	@Override
	public void clearExpiredMessages(Context context, long nowMs) {
		// Visits every cached session; sessions whose list is null or empty are skipped entirely,
		// including the notify at the end.
		for (Map.Entry entry : (Set<Map.Entry>) this.sessionObservables.entrySet()) {
			String sessionId = (String) entry.getKey();
			ArrayListObservable observable = (ArrayListObservable) entry.getValue();
			if (observable != null && !observable.getItems().isEmpty()) {
				List itemsList = observable.getItems();
				List removedMessages = new ArrayList();
				// The scan and removals happen while holding the list's monitor, so code that also
				// synchronizes on this list cannot change it mid-iteration; the database work
				// below runs after the lock is released.
				synchronized (itemsList) {
					Iterator iterator = itemsList.iterator();

					while (iterator.hasNext()) {
						Message message = (Message) iterator.next();
						long expireTime = message.getExpireTime();
						// An expire time of 0 means the message never expires; otherwise it is due
						// once nowMs reaches it. For example, expireTime 5000 is removed at nowMs
						// 5000 but kept at nowMs 4999.
						if (expireTime != 0L && expireTime <= nowMs) {
							removedMessages.add(message);
							iterator.remove();
							Log.d(logTag, "清理过期消息: " + message.getFingerPrintOfProtocal()
									+ "（会话：" + sessionId + "）");
						}
					}
				}
				if (!removedMessages.isEmpty()) {
					// The memory removals are already done at this point; any exception here,
					// including one from a missing current user, is only logged and leaves the
					// session preview as it was.
					try {
						ImSessionManager imSessionManager = MyApplication.getInstance().getCoreManager();
						String currentUserId = imSessionManager.getCurrentUser().getUser_uid();
						AlarmsHistoryTable alarmsHistoryTable = AlarmsHistoryTable.getInstance(context);
						alarmsHistoryTable.openDatabase();
						// The session list only needs a refresh if it currently shows one of the expired messages
						boolean needUpdateSessionDisplay = false;
						try {
							Iterator iterator = removedMessages.iterator();

							while (iterator.hasNext()) {
								Message message = (Message) iterator.next();
								// Stops at the first removed message that the alarms table holds
								// for this user and session, since one match is enough to require
								// a refresh.
								if (alarmsHistoryTable.isFingerPrintExists(
										currentUserId, sessionId, message.getFingerPrintOfProtocal())) {
									needUpdateSessionDisplay = true;
									Log.d(logTag, "✅ 检测到群聊会话显示的消息已过期，需要更新会话显示（群ID："
											+ sessionId + "，指纹码：" + message.getFingerPrintOfProtocal() + "）");
									break;
								}
							}
						} finally {
							// Closed in finally so a failing lookup still releases the table;
							// openDatabase itself sits outside this inner try.
							alarmsHistoryTable.close();
						}
						if (needUpdateSessionDisplay) {
							Message latestMessage = null;
							// The last element is read under the same lock used for removal, so it
							// comes from the pruned list.
							synchronized (itemsList) {
								if (!itemsList.isEmpty()) {
									latestMessage = (Message) itemsList.get(itemsList.size() - 1);
								}
							}
							// The preview is rebuilt from the last remaining message and its
							// parent fingerprint; the group name falls back to the session id when
							// the groups provider has no such group.
							if (latestMessage != null) {
								String messageContentPreview = MessageExt.parseMessageContentPreview(
										context, latestMessage.getText(), latestMessage.getMsgType());
								GroupEntity group = imSessionManager.getGroupsProvider().findGroup(sessionId);
								String groupName = group != null ? group.getG_name() : sessionId;
								imSessionManager.getMessageCache().updateGroupSessionPreview(
										latestMessage.getMsgType(), sessionId, groupName,
										latestMessage.getSenderDisplayName(), messageContentPreview,
										0L, 0, false, latestMessage.getFingerPrintOfParent());
								Log.d(logTag, "✅ 已更新群聊会话显示为最新消息（群ID：" + sessionId + "）");
							} else {
								// Every cached message in this session expired, so the preview is
								// reset with an empty sender and text and a null fingerprint.
								GroupEntity group = imSessionManager.getGroupsProvider().findGroup(sessionId);
								String groupName = group != null ? group.getG_name() : sessionId;
								imSessionManager.getMessageCache().updateGroupSessionPreview(0, sessionId, groupName, "", "", 0L, 0, false, null);
								Log.d(logTag, "✅ 已清空群聊会话显示（群ID：" + sessionId + "，所有消息已过期）");
							}
						}
					} catch (Exception e) {
						Log.e(logTag, "更新群聊会话显示失败", e);
					}
				}
				// Called once for each non-empty session visited, whether or not anything expired
				// in it.
				this.notifyAllSessions();
			}
		}
	}

	@Override
	protected void deleteSession(Context context, String sessionId) {
		// Removes all stored history of this group for the current user; nothing happens without a
		// logged-in user or a session id.
		UserEntity currentUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
		if (currentUser != null) {
			if (sessionId != null) {
				UnifiedChatHistoryTable historyTable = null;

				try {
					historyTable = UnifiedChatHistoryTable.newInstance(context);
					historyTable.openDatabase();
					historyTable.deleteGroupHistory(currentUser.getUser_uid(), sessionId);
				} catch (Exception e) {
					Log.w(logTag, e);
				} finally {
					try {
						if (historyTable != null) {
							historyTable.close();
						}
					} catch (Exception e) {
					}

				}

			}
		}
	}

	@Override
	protected void deleteMessageInDb(Context context, String fingerprint) {
		// The delete is keyed only by the user uid and the fingerprint, with no session id, and
		// goes through deleteMessageWithQuotes.
		UserEntity currentUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
		if (currentUser != null) {
			if (fingerprint != null) {
				UnifiedChatHistoryTable historyTable = null;

				try {
					historyTable = UnifiedChatHistoryTable.newInstance(context);
					historyTable.openDatabase();
					historyTable.deleteMessageWithQuotes(currentUser.getUser_uid(), fingerprint);
				} catch (Exception e) {
					Log.w(logTag, e);
				} finally {
					try {
						if (historyTable != null) {
							historyTable.close();
						}
					} catch (Exception e) {
					}

				}

			}
		}
	}

	@Override
	public Long getLastTimestamp(Context context, String groupId) {
		UnifiedChatHistoryTable historyTable = null;

		Long lastTimestamp;
		try {
			historyTable = UnifiedChatHistoryTable.newInstance(context);
			historyTable.openDatabase();
			// Unlike the write methods, this read needs no logged-in user and passes only the
			// group id.
			lastTimestamp = historyTable.getLastGroupTimestamp(groupId);
		} catch (Exception e) {
			Log.w(logTag, "", e);
			// Any failure yields 0; the finally block still closes the table before this value is
			// returned.
			return Long.valueOf(0L);
		} finally {
			if (historyTable != null) {
				historyTable.close();
			}

		}

		return lastTimestamp;
	}

	@Override
	public Message getLastMessage(Context context, String sessionId) {
		UnifiedChatHistoryTable historyTable = null;

		Message rlt;
		try {
			historyTable = UnifiedChatHistoryTable.newInstance(context);
			historyTable.openDatabase();
			rlt = historyTable.getLastGroupMessage(sessionId);
		} catch (Exception e) {
			Log.w(logTag, "查询群聊最后一条消息失败", e);
			// A failed query returns null, the same result a caller gets when nothing is found.
			rlt = null;
		} finally {
			if (historyTable != null) {
				historyTable.close();
			}

		}

		return rlt;
	}

	@Override
	public KeyValueEntry getLastMessageInfo(Context context) {
		UnifiedChatHistoryTable historyTable = null;

		KeyValueEntry lastMessageInfo;
		try {
			historyTable = UnifiedChatHistoryTable.newInstance(context);
			historyTable.openDatabase();
			new KeyValueEntry(Long.valueOf(0L), "");
			lastMessageInfo = historyTable.getLastGroupMessageInfo();
		} catch (Exception e) {
			Log.w(logTag, "", e);
			// On failure a fresh entry of 0 and an empty string is returned in place of the table
			// result.
			return new KeyValueEntry(Long.valueOf(0L), "");
		} finally {
			if (historyTable != null) {
				historyTable.close();
			}

		}

		return lastMessageInfo;
	}

	@Override
	public Message getMessage(String sessionId, String fingerprint) {
		// Looks up by protocol fingerprint through findMessageLocation, whereas the
		// ParentFingerprint methods match a message's parent fingerprint.
		MessageLocation result = this.findMessageLocation(sessionId, fingerprint);
		return result != null ? result.getMessage() : null;
	}

	@Override
	public MessageLocation findMessageLocation(String sessionId, String fingerprint) {
		if (fingerprint != null) {
			ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
			if (observable != null && observable.getItems().size() > 0) {
				for (int i = 0; i < observable.getItems().size(); ++i) {
					Message candidate = (Message) observable.getItems().get(i);
					if (fingerprint.equals(candidate.getFingerPrintOfProtocal())) {
						return new MessageLocation(candidate, i);
					}
				}
			}
		}

		return null;
	}

	@Override
	public ArrayList findQuotingMessages(String sessionId, String fingerprint) {
		// Returns an empty list, never null, when nothing matches; every message quoting the
		// fingerprint is collected, in list order.
		ArrayList quotingList = new ArrayList();
		if (fingerprint != null) {
			ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
			if (observable != null && observable.getItems().size() > 0) {
				Iterator iterator = observable.getItems().iterator();

				while (iterator.hasNext()) {
					Message candidate = (Message) iterator.next();
					// The plain assignment works because Message is a QuoteMeta, which gives
					// access to getQuote_fp.
					QuoteMeta quoteMeta = candidate;
					if (fingerprint.equals(quoteMeta.getQuote_fp())) {
						quotingList.add(candidate);
					}
				}
			}
		}

		return quotingList;
	}

	@Override
	public ArrayListObservable getOrLoadObservable(Context context, String sessionId, long nowMs) {
		ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(sessionId);
		// A cached list that is empty is replaced with a new instance, so anyone still holding the
		// old instance won't see the loaded page; the map is updated only after loading finishes.
		if (observable == null || observable.getItems().isEmpty()) {
			observable = new ArrayListObservable();
			this.loadHistoryPage(context, observable, sessionId, 1, nowMs, true);
			this.sessionObservables.put(sessionId, observable);
		}

		return observable;
	}

	@Override
	public void loadHistoryPage(Context context, ArrayListObservable observable, String chatId, int page, long nowMs, boolean isInit) {
		observable.startLoading();
		UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
		if (currentUser == null) {
			observable.beginPage(0);
		} else {
			UnifiedChatHistoryTable historyTable = null;

			try {
				historyTable = UnifiedChatHistoryTable.newInstance(context);
				historyTable.openDatabase();
				// Expired rows for this user and group are deleted in the database before the page
				// query, using WidgetUtils.serverTimeOffset; the returned count is only logged.
				long markedCount = historyTable.deleteExpiredGroupMessages(currentUser.getUser_uid(), chatId, WidgetUtils.serverTimeOffset);
				Log.i(logTag, "标记消息: " + markedCount + " 条");
				ArrayList list;
				// isInit picks findGroupHistorySearch for the first load and findGroupHistoryPage
				// otherwise; both take the page number, the observable's page size and nowMs.
				if (isInit) {
					list = historyTable.findGroupHistorySearch(currentUser.getUser_uid(), chatId, page, observable.getPageSize(), nowMs);
				} else {
					list = historyTable.findGroupHistoryPage(currentUser.getUser_uid(), chatId, page, observable.getPageSize(), nowMs);
				}

				if (list != null && !list.isEmpty()) {
					// Runs from the end so each message is compared with the one after it in the
					// query result; the last one gets null as its neighbour.
					for (int index = list.size() - 1; index >= 0; --index) {
						Message message = (Message) list.get(index);
						Message nextMessage = index < list.size() - 1 ? (Message) list.get(index + 1) : null;
						markTopTimeIfNeeded(message, nextMessage);
					}

					for (Message message : (ArrayList<Message>) list) {
						// Outgoing messages still marked as sending are tracked by fingerprint, or failed if they have none
						if (message.isOutgoing() && message.getSendStatus() == Message.SendStatus.sending) {
							String fingerprint = message.getFingerPrintOfProtocal();
							if (fingerprint != null) {
								this.ghostMessages.put(fingerprint, message);
							} else {
								message.setSendStatus(Message.SendStatus.sendFaild);
							}
						}
						// Inserting each message at position 0 reverses the query order: a result
						// [A, B, C] ends up as C, B, A at the front of the observable, ahead of
						// anything already there.
						observable.insert(0, message, false);
					}

					Log.i(logTag, "加载第" + page + "页历史消息: " + list.size() + " 条");
					// A non-empty page returns here without calling beginPage(0); only an empty or
					// null result, a missing user or an exception reach beginPage(0). The finally
					// block still closes the table on every return.
					return;
				}

				observable.beginPage(0);
				Log.i(logTag, "没有更多历史消息");
			} catch (Exception e) {
				Log.w(logTag, "加载历史消息分页失败", e);
				observable.beginPage(0);
				return;
			} finally {
				if (historyTable != null) {
					historyTable.close();
				}

			}

		}
	}

	@Override
	public void selectByFingerprint(String chatId, String messageFingerprint) {
		// Does nothing when the chat has no cached list.
		ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(chatId);
		if (observable != null) {
			observable.selectByFingerprint(messageFingerprint);
		}

	}

	/** Tells the group's observers that the message fingerprint changed (e.g. a face reply). */
	public void refreshFaceReply(String gid, String fingerprint) {
		ArrayListObservable observable = (ArrayListObservable) this.sessionObservables.get(gid);
		if (observable != null) {
			// The event carries a null item, so only the fingerprint identifies what changed; no
			// event is sent when the group has no cached list.
			observable.notifyUpdate(new ArrayListObservable.UpdateEvent(
					ArrayListObservable.UpdateTypeToObserver.unknow, null, fingerprint));
		}
	}

	/**
	 * Public aliases: notifyDataChanged notifies every session, and findMessage is getMessage,
	 * matching the protocol fingerprint.
	 */
	public void notifyDataChanged() { notifyAllSessions(); }
	public Message findMessage(String gid, String fingerprint) { return getMessage(gid, fingerprint); }
}
