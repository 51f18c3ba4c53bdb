/*
 * Holds a blank screen while a wallet login runs. When the base class delivers data it shows a
 * login progress dialog, and a 30-second timer started at init replaces it with a non-cancellable
 * error dialog leading to WalletListLoginActivity. When opened from the import flow for an ETH
 * address already in WalletStore, onInitData turns auto-load off, cancels the timer and progress
 * dialog, and shows an already-added dialog instead. onDestroy cancels both and clears the static
 * instance.
 */
package com.selsatec.chat.walletNew;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.tokenSupport.Constants;

import app.account.AccountService;

import callsettings.WalletStore;

public class EmptyActivity extends DataLoadableActivity {
    private AProgressDialog progressDialog = null;
    private CountDownTimer countDownTimer;
    /**
     * Set in onInitData and cleared in onDestroy only by the same instance.
     */
    private static EmptyActivity instance;

    private void startLoginTimeout() {
        // 30000 ms total with 1000 ms ticks; onTick does nothing, so only onFinish matters.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                showLoginErrorDialog();
            }
        }.start();
    }
    private void showLoginErrorDialog() {
        // The timer can finish while the activity is closing, and a dialog cannot be shown on a
        // finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Not cancellable, so OK is the only way out; it opens WalletListLoginActivity without
        // finishing this activity.
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(getString(R.string.login_form_error_message))
                .setMessage(getString(R.string.login_form_error_tips))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    startActivity(new Intent(EmptyActivity.this, WalletListLoginActivity.class));
                })
                .setCancelable(false)
                .show();
    }
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        instance = this;
        setContentView(R.layout.empty_fragment);
        AccountService.getInstance().init(MyApplication.getInstance());
        // 数据装载
        setAutoLoad(true);
        // Started before the import check, which is why the import branch must cancel it.
        startLoginTimeout();

        boolean isFromImport = getIntent().getBooleanExtra("isFromImport", false);
        WalletStore walletStore = new WalletStore(this);

        // 从导入流程返回时已存在该钱包，则直接提示
        if (isFromImport && walletStore.containsAddress(Constants.addressETH)) {
            // 调用异录方法不执行
            setAutoLoad(false);
            
            // 取消可能存在的进度条和定时器
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissed only if an earlier load already showed it.
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.general_tip))
                    .setMessage(getString(R.string.already_add_wallet))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        startActivity(new Intent(EmptyActivity.this, WalletListLoginActivity.class));
                    })
                    .setCancelable(false)
                    .show();
        }
    }
    @Override
    protected DataFromServer requestData(String... strings) {
        // No request is made here.
        return null;
    }

    @Override
    protected void onDataLoaded(Object result) {
        // 提示用户登录过程
        progressDialog = new AProgressDialog(EmptyActivity.this, getResourceString(R.string.login_form_loading_login));
        progressDialog.show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked so that destroying an older instance does not clear a newer one.
        if (instance == this) {
            instance = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
