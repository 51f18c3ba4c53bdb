/*
 * Shows the details of one received red envelope: summary values arrive as intent extras and fill
 * the header, while the claim list is rebuilt from the JSON array held by
 * ReceiveRedEnvelopeActivity.instance, so that static instance must exist whenever this screen
 * loads or refreshes. loadReceiveItems turns each claim record into a ReceiveEnvelopeItemBean,
 * marks the largest and smallest claims once every envelope is taken, and passes the list to the
 * adapter. requestRecipientProfiles then looks up each distinct claimant over HTTP on a background
 * thread and writes nicknames and avatars back on the UI thread. Pull-to-refresh asks the parent
 * activity to refetch and rebuilds the list half a second later.
 */
package com.selsatec.chat.walletNew;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.LocaleUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.BaseActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ThreadUtils2;

/**
 * Most fields are copied once from intent extras in onCreate or are view references; dataList and
 * claimedNum are rewritten on every loadReceiveItems call.
 */
public class ReceiveEnvelopeDetail  extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RedEnvelopeDetailDebug";
    private ReceiveEnvelopeAdapter adapter;
    /**
     * Raw list whose elements are always ReceiveEnvelopeItemBean; loadReceiveItems replaces it
     * with a new list rather than clearing it, and the adapter receives it through setData.
     */
    private ArrayList dataList = new ArrayList();
    private RecyclerView receiveGrid;
    private JSONArray receiveArray;
    private ShadeImageView tokenIcon;
    private TextView chainNameText;
    private TextView sendEnvelopeText;
    private ShadeImageView selfIcon;
    private String nickName;
    private TextView totalNumText;
    private TextView totalNumSymbolText;
    private TextView totalCountText;
    private TextView tipText1;
    private TextView tipText2;
    private TextView amountText;
    private TextView tokenNameText;
    private TextView remainingText;
    private int totalNum;
    private TextView claimStatusText;
    /**
     * Starts as the intent's claimed count, then is overwritten with the length of the parent's
     * details array in loadReceiveItems.
     */
    private int claimedNum;
    private String faceUrl;
    private long chainId;
    private String chainName;
    private double redEnvelopeAmount;
    private String tokenName;
    private String userId;
    private String groupId;
    private double receivedAmount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String tokenAddress;
    private TextView tokenAddressText;
    private ImageView addIcon;
    private LinearLayout addBlock;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, and the adapter must exist
        // before loadReceiveItems runs, since that method calls adapter.setData.
        setContentView(R.layout.layout_receive_envelope_detail);

        Intent intent = getIntent();
        nickName = intent.getStringExtra("nickName");
        faceUrl = intent.getStringExtra("faceUrl");
        // Numeric extras fall back to 0 when absent, while string extras come back null; userId
        // and tokenAddress are later used with equals, so the caller must supply both.
        chainId = intent.getLongExtra("chainId", 0);
        chainName = intent.getStringExtra("chainName");
        redEnvelopeAmount = intent.getDoubleExtra("redEnvelopeAmount",0);
        tokenName = intent.getStringExtra("tokenName");
        userId = intent.getStringExtra("userId");
        groupId = intent.getStringExtra("groupId");
        receivedAmount = intent.getDoubleExtra("receiveNum",0);
        totalNum = intent.getIntExtra("redEnvelopeNum",0);
        claimedNum=intent.getIntExtra("haveClaimedRedEnvelopeNum",0);
        tokenAddress=intent.getStringExtra("tokenAddress");
        Log.d(TAG, "ReceiveEnvelopeDetail.onCreate: tokenName=" + tokenName
                + ", redEnvelopeNum=" + totalNum
                + ", haveClaimedRedEnvelopeNum=" + claimedNum
                + ", receiveNum=" + receivedAmount
                + ", locale=" + getResources().getConfiguration().locale);

        //设置状态栏颜色
        Window window = getWindow();
        //获得windows对象
        //设置状态栏颜色
        window.setStatusBarColor(getColor(R.color.group_red_envelope_title_color));
        //获得根视图
        View decorView = window.getDecorView();
        // The light status bar flag switches the status bar icons to a dark tint so they stay
        // visible against the colored bar set just above.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        //设置标题栏
        toolbar();
        // Alpha 0 makes the navigation icon draw invisibly without removing it; this assumes the
        // toolbar already has a navigation icon, otherwise getNavigationIcon returns null.
        toolbar().getNavigationIcon().setAlpha(0);

        toolbar().setBackgroundResource(R.color.group_red_envelope_title_color);
        setTitle("");

        tokenIcon = findViewById(R.id.envelope_token_icon);

        chainNameText = findViewById(R.id.envelope_chain_name);

        selfIcon = findViewById(R.id.self_icon);
        fetchUserInfo();

        sendEnvelopeText = findViewById(R.id.send_envelope_text);

        totalNumText = findViewById(R.id.total_num);
        totalNumSymbolText = findViewById(R.id.total_num_symbol);

        totalCountText = findViewById(R.id.waiting_claim_tips);
        tipText1 = findViewById(R.id.waiting_claim_tips1);
        tipText2 = findViewById(R.id.waiting_claim_tips2);
        amountText = findViewById(R.id.waiting_claim_tips3);
        tokenNameText = findViewById(R.id.waiting_claim_tips4);
        remainingText = findViewById(R.id.waiting_claim_tips5);
        claimStatusText = findViewById(R.id.waiting_claim_tips6);

        tokenAddressText=findViewById(R.id.send_token_address);
        addIcon=findViewById(R.id.icon_right_add);
        addIcon.setVisibility(View.GONE);
        addBlock=findViewById(R.id.add_block);

        // The address row is shown only when the token address differs from the all-zero address;
        // otherwise it is hidden.
        if(tokenAddress.equals("0x0000000000000000000000000000000000000000")){
            tokenAddressText.setVisibility(View.GONE);
        }else {
            tokenAddressText.setVisibility(View.VISIBLE);
            tokenAddressText.setText(tokenAddress);}

        chainNameText.setText(tokenName);
        // Three avatar sources: the local user's own entity, an avatar file name found through the
        // alarms provider under TYPE_GROUP when the user is not in the friends list, or the friend
        // entity's avatar file name.
        if (userId.equals(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid())) {
            UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            String avatarFileName = user.getUserAvatarFileName();
            AvatarLoader.loadImageAvatar(getApplication(),userId,avatarFileName,selfIcon, 100,
                    R.drawable.main_alarms_tenpchat_message_icon,true,false);
        } else if (MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(userId) == null) {
            String avatarFileName = MyApplication.getInstance().getCoreManager().getAlarmsProvider().findAvatarFileName(AlarmsProvider.TYPE_GROUP,userId);
            AvatarLoader.loadImageAvatar(getApplication(),userId,avatarFileName,selfIcon, 100,
                    R.drawable.main_alarms_tenpchat_message_icon,true,false);
        } else {
            UserEntity user = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(userId);
            String avatarFileName = user.getUserAvatarFileName();
            AvatarLoader.loadImageAvatar(getApplication(),userId,avatarFileName,selfIcon, 100,
                    R.drawable.main_alarms_tenpchat_message_icon,true,false);
        }

        // The envelope_sentout string resource is formatted with the sender's nickName from the
        // intent.
        sendEnvelopeText.setText(getResources().getString(R.string.envelope_sentout,nickName));
        // The received-amount row is hidden when the amount is exactly 0, which also happens when
        // the receiveNum extra is missing; otherwise it is formatted with the pattern 0.000, so
        // 1.5 is shown as 1.500.
        if(receivedAmount==0){
            totalNumText.setVisibility(View.GONE);
            totalNumSymbolText.setVisibility(View.GONE);

        }else{
            totalNumText.setVisibility(View.VISIBLE);
            totalNumSymbolText.setVisibility(View.VISIBLE);
            DecimalFormat decimalFormat = LocaleUtils.createDecimalFormat(this, "0.000");
            String formattedNumber = decimalFormat.format(receivedAmount);
            totalNumText.setText(formattedNumber);
            totalNumSymbolText.setText(" "+ tokenName);
        }
        // Runs before loadReceiveItems, so the summary uses the claimed count from the intent;
        // reloadReceiveData does not call it again after a refresh.
        refreshSummaryViews();


        // Chain ids 1, 56, 195, 100 and 102 each select their own icon; any other id keeps the
        // image set in the layout.
        if(chainId==1){
            tokenIcon.setImageResource(R.drawable.ic_token_eth);

        }else if(chainId==56){
            tokenIcon.setImageResource(R.drawable.ic_binance_logo);
        }else if(chainId==195){
            tokenIcon.setImageResource(R.drawable.icon_tron_frame);
        }else if(chainId==100){
            tokenIcon.setImageResource(R.drawable.icon_ton_frame);
        }else if(chainId==102){
            tokenIcon.setImageResource(R.drawable.icon_solana_frame);
        }

        //SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // 设置下拉刷新的监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 执行刷新操作
                ReceiveRedEnvelopeActivity.instance.onlyRefreshDetailData = true;
                refreshData();
            }
        });

        //RecyclerView
        receiveGrid = findViewById(R.id.receive_grid);
        adapter = new ReceiveEnvelopeAdapter();
        receiveGrid.setLayoutManager(new LinearLayoutManager(this));
        receiveGrid.setAdapter(adapter);

        // The list must be built first, because requestRecipientProfiles reads dataList and
        // returns immediately when it is empty.
        loadReceiveItems();
        requestRecipientProfiles();
    }

/**
 * Serializable row model for one claim, with package-private fields; loadReceiveItems sets the two
 * draw flags after construction, and applyRecipientProfiles may later rewrite receiveNickName and
 * receiveHeadUrl.
 */
public static class ReceiveEnvelopeItemBean implements Serializable {
    String userId;
    String userName;
    String receiveNum;
    String receiveAddress;
    String receiveTime;
    String faceUrl;
    boolean avatarFrame;
    String checkTransferState;
    String tokenName;

    boolean isLuckiestDraw;
    boolean isUnLuckiestDraw;
    String receiveNickName;
    String receiveHeadUrl;

    public ReceiveEnvelopeItemBean(String userId, String userName, String receiveNum, String receiveAddress, String receiveTime, String faceUrl, boolean avatarFrame, String checkTransferState, String tokenName,boolean isLuckiestDraw,boolean isUnLuckiestDraw,String receiveNickName,String receiveHeadUrl) {
        this.userId = userId;
        this.userName = userName;
        this.receiveNum = receiveNum;
        this.receiveAddress = receiveAddress;
        this.receiveTime = receiveTime;
        this.faceUrl = faceUrl;
        this.avatarFrame = avatarFrame;
        this.checkTransferState = checkTransferState;
        this.tokenName = tokenName;
        this.isLuckiestDraw = isLuckiestDraw;
        this.isUnLuckiestDraw = isUnLuckiestDraw;
        this.receiveNickName = receiveNickName;
        this.receiveHeadUrl = receiveHeadUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getReceiveNum() {
        return receiveNum;
    }

    public void setReceiveNum(String receiveNum) {
        this.receiveNum = receiveNum;
    }

    public String getReceiveAddress() {
        return receiveAddress;
    }

    public void setReceiveAddress(String receiveAddress) {
        this.receiveAddress = receiveAddress;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public boolean getAvatarFrame() {
        return avatarFrame;
    }

    public void setAvatarFrame(boolean avatarFrame) {
        this.avatarFrame = avatarFrame;
    }

    public String getCheckTransferState() {
        return checkTransferState;
    }

    public void setCheckTransferState(String checkTransferState) {
        this.checkTransferState = checkTransferState;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public boolean getLuckiestDraw() {
        return isLuckiestDraw;
    }

    public void setLuckiestDraw(boolean luckiestDraw) {
        isLuckiestDraw = luckiestDraw;
    }

    public boolean getUnLuckiestDraw() {
        return isUnLuckiestDraw;
    }

    public void setUnLuckiestDraw(boolean unLuckiestDraw) {
        isUnLuckiestDraw = unLuckiestDraw;
    }

    public String getReceiveNickName() {
        return receiveNickName;
    }

    public void setReceiveNickName(String receiveNickName) {
        this.receiveNickName = receiveNickName;
    }

    public String getReceiveHeadUrl() {
        return receiveHeadUrl;
    }

    public void setReceiveHeadUrl(String receiveHeadUrl) {
        this.receiveHeadUrl = receiveHeadUrl;
    }
}


    /**
     * Rebuilds dataList from the parent's details array, resets claimedNum to the array length,
     * marks the largest and smallest claim, and pushes the list to the adapter;
     * requestRecipientProfiles depends on this list afterwards.
     */
    public void loadReceiveItems () {
        dataList = new ArrayList();
        // Reads whatever array the parent activity holds at this moment; the length is then logged
        // as -1 when the array is null.
        receiveArray = ReceiveRedEnvelopeActivity.instance.getDetailsArray ();
        Log.d(TAG, "setReceiveEnvelopeItemBean: result.length=" + (receiveArray == null ? -1 : receiveArray.length()));
        claimedNum = receiveArray.length ();

        try {
            String luckiestAmount = "0";
            // Initial upper bound for the smallest-claim search, so the first compared amount is
            // at or below it and gets selected.
            String unLuckiestAmount = "9999999999999999999999999999999999999999999";
            int luckiestDraw = -1;
            int unLuckiestDraw = -1;
            for (int i = 0; i < receiveArray.length (); i++) {
                JSONObject receiveRecord = receiveArray.getJSONObject (i);
                if (receiveRecord != null) {
                    String receiveUuid = receiveRecord.optString ("receiveUuid", "");//接收者uuid
                    String receiveAmount = receiveRecord.optString ("receiveAmount", "0");//抢红包金额
                    String receiveAddress  = receiveRecord.optString ("receiveAddress", "");//接收钱包地址
                    String commitTime  = receiveRecord.optString ("commitTime", "");//接收红包时间
                    String status = receiveRecord.optString ("checkTransferState", "0");
                    String receiveNickName = receiveRecord.optString ("receiveNickName", "");
                    String receiveHeadUrl = receiveRecord.optString ("receiveHeadUrl", "");
                    // When the record has no nickname, the receiver's uuid is shown in its place
                    // until applyRecipientProfiles supplies a profile name.
                    if(TextUtils.isEmpty(receiveNickName)) {
                        receiveNickName = receiveUuid;
                    }

                    Log.d(TAG, "setReceiveEnvelopeItemBean: item[" + i + "]"
                            + ", receiveUuid=" + receiveUuid
                            + ", receiveNickName=" + receiveNickName
                            + ", receiveAmount=" + receiveAmount
                            + ", checkTransferState=" + status);

                    // Both userId and userName take receiveUuid, and both receiveTime and faceUrl
                    // take commitTime; avatarFrame and the two draw flags start false.
                    ReceiveEnvelopeItemBean item = new ReceiveEnvelopeItemBean (
                            receiveUuid
                            , receiveUuid
                            , receiveAmount
                            , receiveAddress
                            , commitTime
                            , commitTime
                            , false
                            , status
                            ,tokenName
                            ,false
                            ,false
                            ,receiveNickName
                            ,receiveHeadUrl
                    );

                    // A non-numeric receiveAmount throws here; the outer catch ends the loop, so
                    // only the items added before that record reach the adapter.
                    double receiveAmountParseDouble = Double.parseDouble(receiveAmount);

                    // Locale.US forces a dot decimal separator, so the result can be parsed by
                    // BigDecimal on the next comparison; the pattern keeps up to eight fraction
                    // digits and drops trailing zeros, so 1.50000000 becomes 1.5 and 0.123456789
                    // becomes 0.12345679.
                    DecimalFormat decimalFormatMax = new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US));
                    String receiveAmountMax = decimalFormatMax.format(receiveAmountParseDouble);
                    DecimalFormat decimalFormatMin = new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.US));
                    String receiveAmountMin = decimalFormatMin.format(receiveAmountParseDouble);
                    // luckiest and unluckiest draws are only marked once every envelope is claimed
                    if (totalNum==claimedNum){

                        // BigDecimal compares the exact decimal strings without double rounding.
                        // Example for amounts 0.5, 1.2, 0.5: the largest moves to index 0, then to
                        // index 1, and stays there; the smallest goes to index 0, skips 1.2, then
                        // moves to index 2.
                        BigDecimal given = new BigDecimal(receiveAmount);
                        BigDecimal luckiest = new BigDecimal(luckiestAmount);
                        BigDecimal unluckiest = new BigDecimal(unLuckiestAmount);

                        // A strict greater-than keeps the first of several equal top amounts as
                        // the luckiest draw.
                        if (given.compareTo(luckiest) > 0) {
                            luckiestAmount = receiveAmountMax;
                            luckiestDraw = i;
                        }


                        // Less-than-or-equal means that among several equal bottom amounts the
                        // last one becomes the unluckiest draw.
                        if (given.compareTo(unluckiest) <= 0) {
                            unLuckiestAmount = receiveAmountMin;
                            unLuckiestDraw = i;
                        }
                    }

                    dataList.add (item);
                }
            }

            // Index i matches the item's position in dataList, because every loop pass that
            // reaches the comparison also adds its item; both indices stay -1 unless every
            // envelope is claimed.
            if(luckiestDraw != -1 && luckiestDraw < dataList.size()) {
                ReceiveEnvelopeItemBean bestLucky  = (ReceiveEnvelopeItemBean)dataList.get(luckiestDraw);
                bestLucky.setLuckiestDraw(true);
            }

            if(unLuckiestDraw != -1 && unLuckiestDraw < dataList.size()) {
                ReceiveEnvelopeItemBean bestUnlucky  = (ReceiveEnvelopeItemBean)dataList.get(unLuckiestDraw);
                bestUnlucky.setUnLuckiestDraw(true);
            }

        } catch (Exception except) {
            except.printStackTrace();
            Log.e(TAG, "setReceiveEnvelopeItemBean: parse error", except);
        }
        // Runs even after a parse error, so the adapter gets whatever items were built before the
        // failure.
        adapter.setData (dataList);

        Log.d(TAG, "setReceiveEnvelopeItemBean: dataList.size=" + dataList.size());
        try {
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "setReceiveEnvelopeItemBean: notifyDataSetChanged error", e);
        }
    }

    /**
     * The pattern 0.0##### gives at least one and at most six fraction digits, so 2 is shown as
     * 2.0 and 0.25 stays 0.25.
     */
    public String formatAmount(double amount) {
        DecimalFormat decimalFormat = LocaleUtils.createDecimalFormat(this, "0.0#####");
        return decimalFormat.format(amount);
    }

    public void fetchUserInfo() {
        List<String> userIDList = new ArrayList<>();
        userIDList.add(userId);
        // Requests the IM SDK profile for this screen's userId alone; onSuccess casts the untyped
        // result to a list of V2TIMUserFullInfo.
        V2TIMManager.getInstance().getUsersInfo(userIDList, new V2TIMValueCallback() {
            @Override
            public void onSuccess(Object o) {
                handleUserInfo((List<V2TIMUserFullInfo>) o);
            }

            public void handleUserInfo(List<V2TIMUserFullInfo> infoList) {
                // Takes the first entry only; an empty result list would throw here.
                V2TIMUserFullInfo info = infoList.get(0);
                if(info.getCustomInfo() != null && info.getCustomInfo().size() != 0) {
                    Set<Map.Entry<String, byte[]>> entries = info.getCustomInfo().entrySet();
                    for(Map.Entry<String, byte[]> item : entries) {
                    }
                }
            }
            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * The reload is scheduled on a fixed 500 ms delay rather than tied to the fetch finishing, so
     * it reads whatever array the parent activity holds at that point.
     */
    private void refreshData() {
        ReceiveRedEnvelopeActivity.instance.fetchEnvelopeDetails(true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            reloadReceiveData();
        }, 500);
    }

    /**
     * After rebuilding the list and requesting profiles, the swipe spinner is stopped; the profile
     * lookup is still running in the background when this returns.
     */
    private void reloadReceiveData() {
        loadReceiveItems();
        requestRecipientProfiles();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Collects distinct non-empty user ids in list order, so ids a, b, a and an empty id become a,
     * b; nothing is started when the list or the result is empty.
     */
    private void requestRecipientProfiles() {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        ArrayList<String> uidList = new ArrayList<>();
        for (Object itemObject : dataList) {
            ReceiveEnvelopeItemBean item = (ReceiveEnvelopeItemBean) itemObject;
            if (item == null || TextUtils.isEmpty(item.getUserId()) || uidList.contains(item.getUserId())) {
                continue;
            }
            uidList.add(item.getUserId());
        }
        if (uidList.isEmpty()) {
            return;
        }

        // The HTTP lookups run off the main thread; their results come back to the UI through
        // runOnUiThread in queryRecipientProfiles.
        ThreadUtils2.runInBackground(() -> queryRecipientProfiles(uidList));
    }

    /**
     * Queries each uid one after another; LinkedHashMap keeps the list order, and the map is only
     * handed to the UI thread when at least one profile was found.
     */
    private void queryRecipientProfiles(ArrayList<String> uidList) {
        try {
            Map<String, UserEntity> profiles = new LinkedHashMap<>();
            for (String uid : uidList) {
                if (TextUtils.isEmpty(uid)) {
                    continue;
                }
                try {
                    // A failure or empty reply for one uid is logged or skipped without stopping
                    // the lookup of the remaining uids.
                    DataFromServer dataFromServer = HttpRestHelper.queryFriendInfo(false, null, uid);
                    if (dataFromServer == null || dataFromServer.getReturnValue() == null) {
                        continue;
                    }
                    UserEntity user = HttpRestHelper.parseUserEntity((String) dataFromServer.getReturnValue());
                    if (user != null) {
                        profiles.put(uid, user);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "refreshRecipientProfilesIfNeeded: query uid failed=" + uid, e);
                }
            }
            if (profiles.isEmpty()) {
                return;
            }
            runOnUiThread(() -> applyRecipientProfiles(profiles));
        } catch (Exception e) {
            Log.w(TAG, "refreshRecipientProfilesIfNeeded error", e);
        }
    }

    /**
     * Matches profiles by user id against the current dataList, so it still works if a refresh has
     * replaced the list since the query began; the adapter is notified only when a field actually
     * changed.
     */
    private void applyRecipientProfiles(Map<String, UserEntity> profiles) {
        boolean changed = false;
        for (Object itemObject : dataList) {
            ReceiveEnvelopeItemBean item = (ReceiveEnvelopeItemBean) itemObject;
            if (item == null || TextUtils.isEmpty(item.getUserId())) {
                continue;
            }
            UserEntity user = profiles.get(item.getUserId());
            if (user == null) {
                continue;
            }
            String nickName = user.getNickname();
            String avatarName = user.getUserAvatarFileName();
            // A nickname replaces the stored one only when it is non-empty and different, so an
            // empty server value never erases the record's fallback name.
            if (!TextUtils.isEmpty(nickName) && !TextUtils.equals(nickName, item.getReceiveNickName())) {
                item.setReceiveNickName(nickName);
                changed = true;
            }
            if (!TextUtils.isEmpty(avatarName) && !TextUtils.equals(avatarName, item.getReceiveHeadUrl())) {
                // The avatar file name, not a URL, is stored into receiveHeadUrl under the same
                // non-empty and changed rule.
                item.setReceiveHeadUrl(avatarName);
                changed = true;
            }
        }

        if (changed) {
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "refreshRecipientProfilesIfNeeded: notifyDataSetChanged error", e);
            }
        }
    }

    /**
     * Both branches show the total count, the formatted envelope amount and the token name; only
     * the remaining count, the status text and its color differ.
     */
    private void refreshSummaryViews() {
        if (totalNum == claimedNum) {
            totalCountText.setText(totalNum + "");
            amountText.setText(formatAmount(redEnvelopeAmount));
            tokenNameText.setText(tokenName + ", ");
            remainingText.setVisibility(View.GONE);
            claimStatusText.setText(getString(R.string.red_envelope_all_claimed));
            claimStatusText.setTextColor(getColor(R.color.number_gold_color));
        } else {
            totalCountText.setText(totalNum + "");
            amountText.setText(formatAmount(redEnvelopeAmount));
            tokenNameText.setText(tokenName + ", ");
            remainingText.setVisibility(View.VISIBLE);
            // Remaining count is total minus claimed, so 10 envelopes with 7 claimed show 3.
            remainingText.setText((totalNum - claimedNum) + "");
            claimStatusText.setText(getString(R.string.red_envelope_to_be_claim));
            claimStatusText.setTextColor(getColor(R.color.waiting_claim_tips));
        }
    }
}
