/*
 * Reacts to a gift-received notification by showing a toast that names the gift and its price. The
 * payload carries the gift id. The gift catalogue is loaded through GiftManager's load task, and
 * the gift is looked up in that task's callback once the catalogue arrives, so the toast appears
 * asynchronously.
 */
package app.chat.forward;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import app.common.ObserverBase;

public class GiftReceivedObserver extends ObserverBase {

    private Activity activity;

    public GiftReceivedObserver(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void onChanged(Observable o, Object arg) {
        // The payload is an Object array: element 0 is the gift id, and element 1, when present,
        // is a GiftInPackageMeta.
        Object[] datas = (Object[]) arg;
        final String giftId = (String)datas[0];
        GiftInPackageMeta giftInPackage = datas.length > 1 ? (GiftInPackageMeta)datas[1] : null;

        new GiftManager.GiftLoadTask(activity).setShowProgress(false).execute(
                GiftManager.getInstance().getGiftsMeta(false),
                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        GiftsMeta gifts = (GiftsMeta)arg;
                        Gift myReceivedGift = gifts.getGift(giftId);

                        // An id that is not in the catalogue shows nothing.
                        if(myReceivedGift != null) {
                            WidgetUtils.showToast(
                                    activity,
                                    MessageFormat.format(activity.getString(R.string.chatting_gift_received_hint), myReceivedGift.getGift_name(), myReceivedGift.getPrice()),
                                    WidgetUtils.ToastType.OK
                            );

                        }
                    }
                });
    }
}
