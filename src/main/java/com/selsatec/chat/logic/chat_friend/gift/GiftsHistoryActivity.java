/*
 * Lists the history records of one gift for one user. initDataFromIntent takes the uid and gift
 * ident from the intent, requestData passes both to HttpRestHelper.queryGifRecord, and
 * onDataLoaded parses the response string as a JSON array of arrays, reading each inner array by
 * column position into a GiftHistory. GiftHistoryAdapter then shows each record's gift image,
 * friend nickname, formatted receive time and price.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.BaseListAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftHistory;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 礼物历史记录界面。
 */
public class GiftsHistoryActivity extends DataLoadableActivity
{
	private ListView listView;
	private GiftHistoryAdapter historyAdapter;
	/**
	 * Set in initDataFromIntent and read by requestData, so they must be filled before the request
	 * runs.
	 */
	private String myUid, giftIdent;
	
	private class GiftHistoryAdapter extends BaseListAdapter
	{
		public GiftHistoryAdapter(Activity act)
		{
			super(act, R.layout.chatting_gift_history_list_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean firstLoad = convertView == null;
			GiftHistory history = (GiftHistory)items.get(position);
			if(firstLoad)
			{
				convertView = inflater.inflate(layoutId, null);
			}

			ImageView imageView = (ImageView)convertView.findViewById(R.id.chatting_gift_history_list_item_imageView);
			TextView nicknameView = (TextView)convertView.findViewById(R.id.chatting_gift_history_list_item_nickname);
			TextView givetimeView = (TextView)convertView.findViewById(R.id.chatting_gift_history_list_item_givetime);
			TextView descView = (TextView)convertView.findViewById(R.id.chatting_gift_history_list_item_desc);

			GiftsMeta.showGiftDrawable(this.context, imageView, history.getRes_drawable_id());
			nicknameView.setText(history.getFriendNickName());
			// get_time2 is formatted as "yyyy-MM-dd HH:mm:ss" by TimeToolKit.
			givetimeView.setText(TimeToolKit.convertTimstampToDefaultTimeZone(history.getGet_time2(), "yyyy-MM-dd HH:mm:ss"));
			// The description line shows the record's price string as it arrived.
			descView.setText(history.getPrice());
			
			return convertView;
		}
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.chatting_gift_history_titleBar;
		this.setContentView(R.layout.chatting_gift_history);
		this.setTitle(R.string.chatting_gift_history_title);
		
		this.listView = (ListView)this.findViewById(R.id.chatting_gift_history_list_view);
		this.historyAdapter = new GiftHistoryAdapter(this);
		this.listView.setAdapter(this.historyAdapter);
	}

	@Override
	protected void onAfterInit()
	{
	}
	
	@Override
	protected DataFromServer requestData(String... params)
	{
		// The uid and gift ident read from the intent are the only query arguments.
		return HttpRestHelper.queryGifRecord(myUid, giftIdent);
	}

	@Override
	protected void onDataLoaded(Object loadedData)
	{
		Gson json = new Gson();
		// loadedData must be a String holding a JSON array of arrays. Gson fills raw inner Vectors
		// with whatever element types the JSON gives.
		Vector<Vector> recArray = json.fromJson((String)loadedData, new TypeToken<Vector<Vector>>(){}.getType());
		ArrayList<GiftHistory> history = new ArrayList<GiftHistory>();
		// An empty array still falls through to setItems with an empty list, which clears rows
		// from an earlier load.
		if(recArray.size() > 0)
		{
			GiftHistory his = null;
			for(Vector dtoArr : recArray)
			{
				his = new GiftHistory();
				// Columns 0 to 9 map in fixed order to the fields set below. Each one is cast to
				// String, so a JSON number in any column, which Gson reads as Double, throws
				// ClassCastException.
				his.setMy_gift_rec_id((String)dtoArr.get(0));
				his.setUser_uid((String)dtoArr.get(1));
				his.setFrom_user_uid((String)dtoArr.get(2));
				his.setGet_time((String)dtoArr.get(3));
				his.setGet_time2((String)dtoArr.get(4));
				his.setSrc_consume_id((String)dtoArr.get(5));
				his.setGift_ident((String)dtoArr.get(6));
				his.setFriendNickName((String)dtoArr.get(7));
				his.setPrice((String)dtoArr.get(8));
				his.setRes_drawable_id((String)dtoArr.get(9));
				
				history.add(his);
			}
		}
		
		// The new list replaces the adapter's items, and notifyDataSetChanged redraws them.
		historyAdapter.setItems(history);
		historyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initDataFromIntent()
	{
		// The parsed list must hold at least two entries, or the get calls below throw.
		ArrayList<String> historyArgs = ActivityIntents.parseGiftsHistoryArgs(this.getIntent());
		
		// Position 0 of the parsed args (the local uid) and position 1 (the gift ident) are sent
		// to queryGifRecord.
		myUid = historyArgs.get(0); // uid
		giftIdent = historyArgs.get(1); // gift ident
	}
}
