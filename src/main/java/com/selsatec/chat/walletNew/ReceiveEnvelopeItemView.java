/*
 * A list row that shows one claim of a red envelope: avatar, ID, display name, amount with token,
 * claim time with a shortened receiving address, an optional best-luck badge and a transfer status
 * icon. The constructor inflates the row layout into this frame and caches its child views.
 * setItemData then fills those views from one item bean.
 */
package com.selsatec.chat.walletNew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.utils.LocaleUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiveEnvelopeItemView extends FrameLayout {
    private TextView userIdText, userNameText, numText, addressText, timeText;   //用户id，用户名，领取数量，领取地址，领取时间
    private ShadeImageView headIcon;
    private ImageView statusIcon;
    private ImageView luckiestIcon; // 手气最佳图标

    private void initViews() {
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_receive_envelope_list_item_layout, this);

        userIdText = view.findViewById(R.id.receive_userid);
        userNameText = view.findViewById(R.id.receive_username);
        numText = view.findViewById(R.id.receive_num);
        addressText = view.findViewById(R.id.receive_address);
        timeText = view.findViewById(R.id.receive_time);
        headIcon = this.findViewById(R.id.head_icon);
        statusIcon = this.findViewById(R.id.receive_status);
        // 直接获取ImageView
        luckiestIcon = this.findViewById(R.id.icon_luckiest_draw);
    }

    public ReceiveEnvelopeItemView(Context context) {
        super(context);
        initViews();
    }

    public void setItemData(ReceiveEnvelopeDetail.ReceiveEnvelopeItemBean itemData) {
        AvatarLoader.loadImageAvatar(getContext(),itemData.getUserId(), itemData.getReceiveHeadUrl(), headIcon, 100, R.drawable.main_alarms_tenpchat_message_icon, true, false);
        userIdText.setText("ID" + ": " + itemData.getUserId());
        // A missing nickname falls back to the user ID as the display name.
        if(TextUtils.isEmpty(itemData.getReceiveNickName())){
            userNameText.setText(itemData.getUserId());
        }else{
            userNameText.setText(itemData.getReceiveNickName());
        }
        // 使用DecimalFormat，保留三位小数
        DecimalFormat format = LocaleUtils.createDecimalFormat(getContext(), "0.000");
        // getReceiveNum must hold a decimal string, since parseDouble throws otherwise. The 0.000
        // pattern keeps three decimals, so 1.5 shows as 1.500 followed by the token name.
        double num = Double.parseDouble(itemData.getReceiveNum());
        String numStr = format.format(num);
        numText.setText(numStr + " " + itemData.getTokenName());
        SimpleDateFormat sdf;
        String timeStr = itemData.getReceiveTime();
        // The received time, read as yyyy-MM-dd HH:mm:ss, is shown without its year as MM-dd
        // HH:mm:ss, both in the device's default locale.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat receiveSdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date receiveDate = sdf.parse(timeStr);
            timeStr = receiveSdf.format(receiveDate);
            // Keeps the first and last six characters around an ellipsis, so a 42-character
            // address becomes 15 characters. The address needs at least six characters, or
            // substring throws.
            String address = itemData.getReceiveAddress().substring(0, 6) + "..." + itemData.getReceiveAddress().substring(itemData.getReceiveAddress().length() - 6);
            addressText.setText(timeStr + "    " + address);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        // 设置luckiest draw标记的显示和隐藏逻辑
        if(itemData.getLuckiestDraw()){
            timeText.setVisibility(View.VISIBLE);
            luckiestIcon.setVisibility(View.VISIBLE);
            timeText.setText(R.string.luckiest_draw);
            timeText.setTextColor(getContext().getColor(R.color.luckiest_draw_color));
            // 设置icon背景图标
            luckiestIcon.setBackgroundResource(R.drawable.icon_luckiest_draw);
        } else {
            timeText.setVisibility(View.GONE);
            luckiestIcon.setVisibility(View.GONE);
        }
        
        // State 1 shows the finished icon and any other value the in-progress icon; the state must
        // not be null.
        if(itemData.getCheckTransferState().equals("1")){
            statusIcon.setImageResource(R.drawable.ic_finish);
        }else{
            statusIcon.setImageResource(R.drawable.ic_inprogress);
        }
    }

}
