/*
 * Shows one red envelope to the current user and lets them claim it, posting requests through
 * HttpData on worker threads. onCreate reads the envelope from the intent extras. initView builds
 * the card and calls fetchEnvelopeDetails(false), which downloads the list of claims and sets
 * hasClaimed and envelopeCompletelyClaimed; showClaimResult then uses those flags to pick what the
 * card shows. Tapping claim runs claimEnvelope and tapping the check block runs showClaimDetails,
 * and both lead to showDetailView, which hands the envelope and claim count to
 * ReceiveEnvelopeDetail and closes this screen. The two flags and detailsArray are written on the
 * worker threads and read on the UI thread.
 */
package com.selsatec.chat.walletNew;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.RedEnvelopeClaimCache;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.utils.LocaleUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveRedEnvelopeActivity extends ReceiveRedEnvelopeBaseActivity implements StandardFunctionInterface, View.OnClickListener {
    private static final BigDecimal NEGATIVE_ONE = BigDecimal.ZERO.subtract(BigDecimal.ONE);
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    private static final Random random = new Random();

    /**
     * Set to the newest screen in onCreate; nothing in this class clears it.
     */
    public static ReceiveRedEnvelopeActivity instance = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); 
    private ImageView closeButton;
    private ImageView selfIcon;
    private ImageView tokenIcon;
    private TextView sendEnvelopeText;
    private TextView receiveEnvelopeNum;
    private TextView statusText;
    private TextView checkDetailsText;
    private LinearLayout checkBlock;
    private Button claimButton;
    private TextView tipsText;
    private TextView chainText;
    private TextView chainAddressText;
    private String nickName;
    private String chainName;
    private String faceUrl;
    private String chainId;
    private String redEnvelopeId;
    private String redEnvelopePwd;
    private double redEnvelopeAmount;
    private String tokenName;
    private String tokenAddress;
    private String userId;
    private List envelopeList = new ArrayList();

    private List receiverList = new ArrayList();
    private List pendingList = new ArrayList();
    private int redEnvelopeNum;
    /**
     * Holds the last claim list passed to showDetailView; getDetailsArray exposes it.
     */
    private JSONArray detailsArray = new JSONArray();
    /**
     * Stops repeated taps on the check block from starting several detail fetches. It is set back
     * to true just before this screen finishes or when a detail fetch fails.
     */
    private boolean clickShowDetailOnce = true;
    /**
     * When true, showDetailView only stores the fetched list and opens nothing; showClaimDetails
     * sets it back to false before its own fetch.
     */
    public boolean onlyRefreshDetailData = false;
    /**
     * True once a fetched or claimed list holds an entry whose receiveUuid is the logged-in user;
     * each list scan first resets it to false.
     */
    private boolean hasClaimed = false;              
    /**
     * Starts true, so claimEnvelope does nothing until a fetch finds fewer entries than
     * redEnvelopeNum; a list longer than redEnvelopeNum leaves it unchanged.
     */
    private boolean envelopeCompletelyClaimed = true;
    private int index = 0;
    /**
     * Picks one of three card states on the UI thread: the user's share when hasClaimed is set, a
     * completed notice with the check block when every share is taken, or the claim button with
     * tips otherwise. Each run first hides the wait indicator.
     */
    private void showClaimResult(double receiveNum){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.wait_buttons).setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                tipsText.setVisibility(View.GONE);
                if(hasClaimed) { 
                    statusText.setText(getResources().getString(R.string.received_envelope));
                    statusText.setEnabled(false);
                    checkBlock.setVisibility(View.VISIBLE);
                    receiveEnvelopeNum.setVisibility(View.VISIBLE);
                    // The 0.000 pattern asks for exactly three decimals, so a receiveNum of 1.5
                    // reads 1.500 before the token name.
                    DecimalFormat df = LocaleUtils.createDecimalFormat(ReceiveRedEnvelopeActivity.this, "0.000");
                    String formatAmount = df.format(receiveNum);
                    receiveEnvelopeNum.setText(formatAmount+" "+tokenName);
                }else{
                    // Reached when the user's uid was not in the list; the claim button appears
                    // once a fetch has cleared the flag by finding fewer claims than
                    // redEnvelopeNum.
                    if(envelopeCompletelyClaimed){
                        statusText.setEnabled(false);
                        statusText.setText(getResources().getString(R.string.envelope_completely));
                        checkBlock.setVisibility(View.VISIBLE);
                    }else {
                        statusText.setVisibility(View.GONE);
                        tipsText.setVisibility(View.VISIBLE);
                        claimButton.setVisibility(View.VISIBLE);
                        checkBlock.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    /**
     * Called from the fetch and claim worker threads with the server's claim list and the user's
     * share, which is 0 when the user has no entry. The list is stored every time. Unless
     * onlyRefreshDetailData is set, the envelope fields, receiveNum and the number of claims go to
     * ReceiveEnvelopeDetail and this screen finishes.
     */
    private void showDetailView(JSONArray detailsArray, double receiveNum){
        this.detailsArray = detailsArray;
        Log.d("RedEnvelopeDetailDebug", "showDetailView: detailsArray.length=" + (this.detailsArray == null ? -1 : this.detailsArray.length())
                + ", receiveNum=" + receiveNum
                + ", onlyRefreshDetailData=" + onlyRefreshDetailData
                + ", locale=" + getResources().getConfiguration().locale);
        if(!onlyRefreshDetailData){
            Bundle bundle = new Bundle();
            bundle.putString("nickName", nickName);
            bundle.putString("faceUrl", faceUrl);
            bundle.putString("chainName", chainName);
            // Long.parseLong throws on a non-numeric chainId; the exception reaches the caller's
            // catch on the worker thread, and no detail screen opens.
            bundle.putLong("chainId", Long.parseLong(chainId));
            bundle.putDouble("redEnvelopeAmount", redEnvelopeAmount);
            bundle.putString("tokenName", tokenName);
            bundle.putString("userId", userId);
            bundle.putDouble("receiveNum", receiveNum);
            bundle.putInt("redEnvelopeNum", redEnvelopeNum);
            // The list length is the number of shares already taken; for example, 3 entries in a
            // 5-share envelope send 5 and 3.
            bundle.putInt("haveClaimedRedEnvelopeNum", this.detailsArray.length());
            bundle.putString("tokenAddress", tokenAddress);
            Intent intent = new Intent(ReceiveRedEnvelopeActivity.this,ReceiveEnvelopeDetail.class);
            intent.putExtras(bundle);
            Log.d("RedEnvelopeDetailDebug", "showDetailView: start ReceiveEnvelopeDetail, redEnvelopeNum=" + redEnvelopeNum
                    + ", haveClaimedRedEnvelopeNum=" + this.detailsArray.length());
            ReceiveRedEnvelopeActivity.this.startActivity(intent);
            // Reset before finishing so the guard in showClaimDetails does not stay closed.
            clickShowDetailOnce = true;
            ReceiveRedEnvelopeActivity.this.finish();
        }
    }

    /**
     * Posts getRedenvelope on a new thread with the envelope id, its pwd and the login token, then
     * scans the returned claims. When openReceiveEnvelopeDetail is true the result goes to
     * showDetailView; otherwise it goes to showClaimResult to set up the card. A non-zero status
     * shows a toast and finishes the screen in both modes, while a null response or any exception
     * goes to detailsFetchFailed.
     */
    public void fetchEnvelopeDetails(Boolean openReceiveEnvelopeDetail){
        try {
            Thread redEnvelopeDetailsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    double receiveNum = 0;
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("methodName", "getRedenvelope");
                    params.put("appKey", Constants.appKey);
                    params.put("redenvelopeId", ReceiveRedEnvelopeActivity.this.redEnvelopeId);
                    params.put("pwd", ReceiveRedEnvelopeActivity.this.redEnvelopePwd);
                    params.put("token", Constants.loginToken);
                    params.put("fromUuid", MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid());
                    try{
                        String responseString = HttpData.postWithoutSign(params);
                        if(responseString != null) {
                            JSONObject result = new JSONObject(responseString);
                            String status = result.getString("status");
                            // Status "0" means success, and data carries a JSON array as text, one
                            // object per claim with receiveUuid and receiveAmount.
                            if (status.equals("0")) {
                                String data = result.getString("data");
                                JSONArray detailsArray = new JSONArray(data);
                                // Cleared before the scan so that the flag reflects only this
                                // list.
                                hasClaimed = false;
                                for(int i=0; i<detailsArray.length(); i++){
                                    JSONObject detailsItem = detailsArray.getJSONObject(i);
                                    // Stops at the first entry that matches the logged-in user;
                                    // its receiveAmount becomes receiveNum, which otherwise stays
                                    // 0.
                                    if (detailsItem.getString("receiveUuid").equals(TUILogin.getLoginUser())) {
                                        hasClaimed = true;
                                        // The claim is cached only when the viewer is not userId,
                                        // the uid this screen was opened with.
                                        if(!TUILogin.getLoginUser().equals(userId)){
                                            RedEnvelopeClaimCache.markClaimed(ReceiveRedEnvelopeActivity.this, TUILogin.getLoginUser(), redEnvelopeId);
                                        }
                                        receiveNum = Double.parseDouble(detailsItem.getString("receiveAmount"));
                                        break;
                                    }
                                }

                                // Example with redEnvelopeNum 5: a list of 5 marks the envelope
                                // fully claimed in the cache, a list of 3 clears the flag so the
                                // claim button can appear, and a list of 6 matches neither branch
                                // and keeps the old value.
                                if(detailsArray.length() == redEnvelopeNum){
                                    envelopeCompletelyClaimed = true;
                                    RedEnvelopeClaimCache.markFullyClaimed(ReceiveRedEnvelopeActivity.this, TUILogin.getLoginUser(), redEnvelopeId);
                                }else if(detailsArray.length() < redEnvelopeNum ){
                                    envelopeCompletelyClaimed = false;
                                }
                                if(openReceiveEnvelopeDetail){
                                    ReceiveRedEnvelopeActivity.this.showDetailView(detailsArray, receiveNum);
                                }else{
                                    ReceiveRedEnvelopeActivity.this.showClaimResult(receiveNum);
                                }

                            }else{
                                // Unlike a null response, a server error status closes the screen
                                // even when the user only asked for details.
                                ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                                finish();
                            }
                        }else{
                            detailsFetchFailed(openReceiveEnvelopeDetail);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        detailsFetchFailed(openReceiveEnvelopeDetail);
                    }
                }
            });
            redEnvelopeDetailsThread.start();
        } catch (Exception e) {
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }
    /**
     * A detail fetch with no answer ends there: a detail request can be tapped again, and the
     * first fetch closes the screen.
     */
    private void detailsFetchFailed(boolean openReceiveEnvelopeDetail){
        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        if(openReceiveEnvelopeDetail){
            clickShowDetailOnce = true;
        }else{
            finish();
        }
    }
    /**
     * Returns the last list stored by showDetailView, or the empty array set at construction if no
     * fetch has reached it yet.
     */
    public JSONArray getDetailsArray() {
        return detailsArray;
    }
    /**
     * Returns at once when the user already has a share or no shares remain, which includes the
     * time before the first fetch has finished. Otherwise it posts receiveRedenvelope on a new
     * thread with Constants.addressETH as the receiving address and the local user's uid, nickname
     * and avatar name. On success the returned list is scanned the same way as in
     * fetchEnvelopeDetails and passed to showDetailView.
     */
    public void claimEnvelope(){
        if(hasClaimed || envelopeCompletelyClaimed)
            return;
        try {
            Thread claimEnvelopeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    double receiveNum = 0;
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("methodName", "receiveRedenvelope");
                    params.put("appKey", Constants.appKey);
                    params.put("redenvelopeId", ReceiveRedEnvelopeActivity.this.redEnvelopeId);
                    params.put("receiveAddress",Constants.addressETH);
                    params.put("pwd", ReceiveRedEnvelopeActivity.this.redEnvelopePwd);
                    params.put("token", Constants.loginToken);
                    params.put("receiveUuid", MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid());
                    params.put("receiveNickName", MyApplication.getInstance().getCoreManager().getLocalUserInfo().getNickname());
                    params.put("receiveHeadUrl", MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUserAvatarFileName());
                    params.put("platForm","android");
                    try {
                        String responseString = HttpData.postWithoutSign(params);
                        if (responseString != null) {
                            JSONObject result = new JSONObject(responseString);
                            String status = result.getString("status");
                            if (status.equals("0")) {
                                String data = result.getString("data");
                                JSONArray detailsArray = new JSONArray(data);
                                hasClaimed = false;
                                for(int i=0; i<detailsArray.length(); i++){
                                    JSONObject detailsItem = detailsArray.getJSONObject(i);
                                    if (detailsItem.getString("receiveUuid").equals(TUILogin.getLoginUser())) {
                                        hasClaimed = true;
                                        if(!TUILogin.getLoginUser().equals(userId)){
                                            RedEnvelopeClaimCache.markClaimed(ReceiveRedEnvelopeActivity.this, TUILogin.getLoginUser(), redEnvelopeId);
                                        }
                                        receiveNum = Double.parseDouble(detailsItem.getString("receiveAmount"));
                                        break;
                                    }
                                }
                                if(detailsArray.length() == redEnvelopeNum){
                                    envelopeCompletelyClaimed = true;
                                    RedEnvelopeClaimCache.markFullyClaimed(ReceiveRedEnvelopeActivity.this, TUILogin.getLoginUser(), redEnvelopeId);
                                }else if(detailsArray.length() < redEnvelopeNum ){
                                    envelopeCompletelyClaimed = false;
                                }
                                ReceiveRedEnvelopeActivity.this.showDetailView(detailsArray,receiveNum);

                            } else {
                                // A refusal is shown on the UI thread; result is the effectively
                                // final reply captured from the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorMessage = getString(R.string.network_error_tips);
                                        try {
                                            // The server puts its error text into "data"
                                            if (result.has("data")) {
                                                errorMessage = result.getString("data");
                                            }
                                            findViewById(R.id.wait_buttons).setVisibility(View.GONE);
                                            // setCancelable(false) leaves OK as the only way out,
                                            // and OK runs fetchEnvelopeDetails(true), so the user
                                            // is taken toward the detail screen instead of back to
                                            // this card.
                                            new AlertDialogs.AlertDialogBuilder(ReceiveRedEnvelopeActivity.this)
                                                    .setCancelable(false)
                                                    .setTitle(getString(R.string.general_tip))
                                                    .setMessage(errorMessage)
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, final int which) {
                                                            fetchEnvelopeDetails(true);
                                                        }
                                                    })
                                                    .show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // With no reply, the flags are normally still as the guard left them,
                            // both false, so showClaimResult brings back the claim button with
                            // receiveNum 0 for another try.
                            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                            ReceiveRedEnvelopeActivity.this.showClaimResult(receiveNum);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                        ReceiveRedEnvelopeActivity.this.showClaimResult(receiveNum);
                    }
                }
            });
            claimEnvelopeThread.start();
        }catch (Exception e) {
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }

    /**
     * Starts a fetch that opens ReceiveEnvelopeDetail, but only when isNeedUpdate is true and no
     * earlier request is still pending. clickShowDetailOnce is cleared here and set again by
     * showDetailView or detailsFetchFailed.
     */
    public void showClaimDetails(boolean isNeedUpdate){
        Log.d("RedEnvelopeDetailDebug", "showViewClaimDetails: isNeedUpdate=" + isNeedUpdate
                + ", clickShowDetailOnce=" + clickShowDetailOnce
                + ", onlyRefreshDetailData=" + onlyRefreshDetailData);
        if (isNeedUpdate && clickShowDetailOnce) {
            clickShowDetailOnce = false;
            // Cleared so that showDetailView opens the detail screen instead of only storing the
            // list.
            onlyRefreshDetailData = false;
            fetchEnvelopeDetails(true);
        }
    }

    /**
     * Binds the card views, fills in the sender, chain and token, and wires the close, claim and
     * check-block taps. It needs userId, chainId and tokenAddress from onCreate, and it ends by
     * starting the first fetch, which decides which result views appear.
     */
    private void initView() {

        closeButton = (ImageView) findViewById(R.id.close_btn);

        selfIcon = (ImageView) findViewById(R.id.self_icon);
        String userAvatarFileName;
        // The avatar comes from the local profile when userId is the logged-in uid, from the
        // friend list when userId is a friend, and otherwise from the alarms provider's group
        // entry.
        if (userId.equals(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid())) {
            UserEntity logInUser =MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            userAvatarFileName = logInUser.getUserAvatarFileName();
        }else {
            if (MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(userId) == null) {
                userAvatarFileName = MyApplication.getInstance().getCoreManager().getAlarmsProvider().findAvatarFileName(AlarmsProvider.TYPE_GROUP, userId);
            } else {
                UserEntity memberUser = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(userId);
                userAvatarFileName = memberUser.getUserAvatarFileName();
            }
        }
        AvatarLoader.loadImageAvatar(getApplication(), userId, userAvatarFileName, selfIcon, 100, R.drawable.main_alarms_tenpchat_message_icon,true,false);

        // Pick the chain logo by chain id
        tokenIcon = (ImageView) findViewById(R.id.token_icon);
        // A chainId that matches none of these leaves the image set by the layout.
        if(chainId.equals("1")){
            tokenIcon.setImageResource(R.drawable.ic_token_eth);
        }else if(chainId.equals("56")) {
            tokenIcon.setImageResource(R.drawable.ic_binance_logo);
        }else if(chainId.equals("195")) {
            tokenIcon.setImageResource(R.drawable.icon_tron_frame);
        }else if(chainId.equals("100")){
            tokenIcon.setImageResource(R.drawable.icon_ton_frame);
        }else if(chainId.equals("102")){
            tokenIcon.setImageResource(R.drawable.icon_solana_frame);
        }
        sendEnvelopeText = (TextView) findViewById(R.id.send_envelope_text);
        receiveEnvelopeNum = (TextView) findViewById(R.id.receive_envelope_num);
        statusText = (TextView) findViewById(R.id.red_envelope_status);
        checkDetailsText = (TextView) findViewById(R.id.check_details);
        checkBlock = (LinearLayout) findViewById(R.id.check_block);
        claimButton  = (Button) findViewById(R.id.red_envelope_claim_button);
        tipsText  = (TextView) findViewById(R.id.send_envelope_tips);

        chainText = (TextView) findViewById(R.id.red_envelope_chain);
        chainAddressText = (TextView) findViewById(R.id.red_envelope_chain_address);

        // All result views start hidden; showClaimResult reveals the right ones when the first
        // fetch returns.
        receiveEnvelopeNum.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        checkBlock.setVisibility(View.GONE);
        claimButton.setVisibility(View.GONE);
        tipsText.setVisibility(View.GONE);

        sendEnvelopeText.setText(getResources().getString(R.string.envelope_sentout,nickName));
        chainText.setText(tokenName);
        // The zero address stands for the chain's native coin, which has no contract address to show
        int chainTextVisibility = View.GONE;
        if(tokenAddress.equals("0x0000000000000000000000000000000000000000"))

            chainAddressText.setVisibility(View.GONE);
        else{
            chainTextVisibility = View.VISIBLE;
            chainAddressText.setVisibility(View.VISIBLE);
            chainAddressText.setText(tokenAddress);
        }
        chainText.setVisibility(chainTextVisibility);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wait indicator stays visible until the claim's result or error dialog hides
                // it.
                findViewById(R.id.wait_buttons).setVisibility(View.VISIBLE);
                claimButton.setVisibility(View.GONE);
                claimEnvelope();
            }
        });
        checkBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This catch covers only exceptions thrown on the UI thread; failures inside the
                // fetch thread are handled by that thread's own catch blocks.
                try {
                    showClaimDetails(true);
                } catch (Exception  e) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_request_failed)+
                            e.toString(),Toast.LENGTH_SHORT).show();
                }


            }
        });
        // The first fetch runs in card mode, so its result goes to showClaimResult.
        fetchEnvelopeDetails(false);
    }

    @Override
    public void onClick(View view) {

    }
    /**
     * Reads the envelope from the intent extras, which must be present, styles the window and
     * toolbar, and then builds the view; the extras must be read before initView because it uses
     * userId, chainId and tokenAddress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.layout_receive_red_envelope);
        // The wait indicator stays visible until the first fetch has settled the card.
        findViewById(R.id.wait_buttons).setVisibility(View.VISIBLE);
        Bundle bundle = getIntent().getExtras();
        nickName = bundle.getString("nickName");
        chainId = bundle.getString("chainId");
        chainName = bundle.getString("chainName");
        redEnvelopeId = bundle.getString("redEnvelopeId");
        redEnvelopePwd = bundle.getString("redEnvelopePwd");
        redEnvelopeAmount = bundle.getDouble("redEnvelopeAmount");
        redEnvelopeNum = bundle.getInt("redEnvelopeNum");
        tokenName = bundle.getString("tokenName");
        tokenAddress = bundle.getString("tokenAddress");
        userId = bundle.getString("userId");
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle(getResources().getString(R.string.claim_envelope));
        initView();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

}
