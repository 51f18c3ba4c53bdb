/*
 * Shows a network-failure banner while the account service reports no connection and hides it
 * otherwise; tapping the banner opens the system settings screen. The constructor calls refresh
 * once so the banner starts in the right state. refresh reads the connection state anew on each
 * call.
 */
package chat.ui2;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;

import app.account.AccountService;

public class NetFailViewHolder {
    private Fragment fragment;
    private View root;

    private ViewGroup netFailLayout = null;

    public NetFailViewHolder(Fragment fragment, View root) {
        this.fragment = fragment;
        this.root = root;

        this.findViews();
        this.bindClick();
        this.refresh();
    }

    private void bindClick() {
        this.netFailLayout.setOnClickListener((view) -> {
            this.onClick(view);
        });
    }

    private void findViews() {
        this.netFailLayout = root.findViewById(R.id.main_alarms_list_netFaildRL);
    }

    private void onClick(android.view.View view) {
        fragment.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public void refresh() {
        this.netFailLayout.setVisibility(
			AccountService.getInstance().isConnected() ? View.GONE :View.VISIBLE
		);
    }
}
