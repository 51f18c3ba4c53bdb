/*
 * Shows a page where the user brings in a wallet recovery phrase by typing it, pasting it from the
 * clipboard or scanning a QR code, then imports it and logs in with the new address. What the
 * import button does depends on the "extra_is_first_import" intent extra. On first import it
 * imports straight away on the UI thread. Otherwise it checks the phrase, then logs out on a
 * worker thread with the skip-logout flag set. In the logout callback it resets the core manager,
 * opens EmptyActivity as a new task and runs the same import. importSeedPhrase rejects invalid
 * phrases and addresses already in WalletStore, then starts a LoginTask whose observer opens the
 * main screen.
 */
package com.selsatec.chat.logic.import_seed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.walletNew.EmptyActivity;
import com.example.common.ChatWalletHelper;
import com.king.zxing.CameraScan;
import com.leon.funwallet.BaseActivity;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.util.LtrTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import callsettings.WalletStore;

/**
 * 导入钱包页面
 * 允许用户导入已有的HD私钥（Seed Phrase）来恢复钱包
 */
public class ImportWalletActivity extends BaseActivity {
    
    // 输入框
    private EditText seedInput;
    
    // 粘贴按钮
    private TextView pasteButton;
    
    // 扫描二维码按钮
    private Button scanQrButton;
    
    // 导入按钮
    private Button importButton;
    
    // 剪切板管理器
    private ClipboardManager clipboardManager;
    
    // 建议列表
    private List suggestions = new ArrayList<>();

    // 是否首次导入
    private boolean isFirstImport;
    
    // 是否正在导入（防止重复导入）
    private boolean isImporting = false;

    // 防止快速重复点击
    private static long lastClickTime = 0;
    /**
     * lastClickTime is static, so the three-second window is shared by every instance of this
     * page, not just the current one.
     */
    private static final long CLICK_INTERVAL = 3000; // 3秒内不能重复点击

    /**
     * 检查点击是否过快（防止快速重复点击）
     * @return true表示需要拦截，false表示可以继续执行
     */
    private boolean isRapidRepeat() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastClickTime;
        // Worked example: an accepted press at 10000 ms and a new one at 11500 ms give elapsed
        // 1500, which is blocked. A press at 13000 ms gives 3000, which is not below the interval,
        // so it passes. A zero or negative elapsed time, as after a clock change, also passes.
        if(0L < elapsed && elapsed < CLICK_INTERVAL){
            return true;
        }
        // Only accepted presses move the timestamp, so blocked presses do not stretch the window.
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 导入助记词，并用新钱包地址登录
     */
    private void importSeedPhrase(String mnemonic) {
        // This is reached from the UI thread on first import, and from the logout callback
        // otherwise, so it runs on whatever thread logout calls back on.
        ChatWalletHelper chatWalletHelper = new ChatWalletHelper(getApplicationContext());
        if(chatWalletHelper.checkSeedValid(mnemonic)) {
            // 助记词有效，创建钱包
            chatWalletHelper.importHDKey(mnemonic);
            CryptoAssetManager.getInstance().init(getApplicationContext());
            // The address is read from the helper's current wallet after the import. The same
            // value drives both the duplicate check and the login.
            String address = chatWalletHelper.currentWallet.address;
            
            // 检查地址是否已经存在
            WalletStore walletStore = new WalletStore(this);
            // A duplicate address only shows a toast and stops here. No login task is started and
            // the page stays open. After an offline logout this runs on the import's worker thread,
            // so the toast goes through the UI thread.
            if(walletStore.containsAddress(address)) {
                // 地址已存在，提示用户并返回
                WidgetUtils.showToastOnUiThread(this, getString(R.string.already_add_wallet), WidgetUtils.ToastType.INFO);
                return;
            }
            
            // 助记词有效且是新地址，用新地址登录
            String tronAddress = Constants.addressTRON;
            String tonAddress = Constants.addressTON;
            String solanaAddress = Constants.addressSOLANA;
            // The method reference adapts onImportFinished to Observer, so the login task's
            // notification is what leads to the main screen.
            Observer observer = this::onImportFinished;
            // buildLoginInfo gets two empty strings, the imported address and the three static
            // chain addresses. The task runs on LoginHelper.loginExecutor rather than AsyncTask's
            // default executor.
            LoginHelper.LoginTask loginTask = new LoginHelper.LoginTask(this,
                    com.selsatec.chat.logic.main.loginimpl.LoginHelper.buildLoginInfo(this, "", "", address,
                            tronAddress, tonAddress, solanaAddress),
                    null,
                    observer);
            loginTask.executeOnExecutor(LoginHelper.loginExecutor);
        } else {
            // 助记词无效，提示用户
            Toast.makeText(this, getString(R.string.invalid_phrase), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 导入完成回调，导航到MainActivity
     */
    private void onImportFinished(Observable observable, Object object) {
        // The Observable and its argument are ignored, so any notification from the login task
        // navigates to main.
        LoginHelper.navigateToMain(this);
    }

    /**
     * 更新黏贴按钮文字
     */
    private void updatePasteButtonText() {
        String text = seedInput.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty and the label shows
        // Paste.
        int buttonTextId = text.isEmpty() ? R.string.paste : R.string.general_clear;
        pasteButton.setText(getString(buttonTextId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or a null intent leave the input as it was.
        if(resultCode == RESULT_OK && data != null){
            // 扫码结果
            if(requestCode == 1018){
                // Only request code 1018 is handled. The parsed scan text replaces the whole
                // input.
                String content = CameraScan.parseScanResult(data);
                seedInput.setText(content);
                updatePasteButtonText();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = View.inflate(this, R.layout.activity_import_wallet, null);
        setContentView(root);


        // 初始化页面
        // 设置状态栏颜色为深色背景
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        
        // 设置工具栏
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle(getResources().getString(R.string.i_already_have_a_wallet));
        
        // 阿拉伯语环境下强制 toolbar title 从左到右显示
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        LtrTextUtils.forceLtrTextViewIfArabic(toolbarTitle, this);
        
        // 获取传递的参数，判断是否是首次导入
        isFirstImport = getIntent().getBooleanExtra("extra_is_first_import", true);
        
        // 初始化视图
        TextView tv_enter_seed_hint = root.findViewById(R.id.tv_enter_seed_hint);
        // Views are looked up on the inflated root that was passed to setContentView.
        seedInput = root.findViewById(R.id.et_mnemonic);
        pasteButton = root.findViewById(R.id.btn_paste);
        scanQrButton = root.findViewById(R.id.btn_scan_qr);
        importButton = root.findViewById(R.id.btn_import_wallet);
        
        // 阿拉伯语环境下强制文本从左到右显示
        if (LtrTextUtils.isArabicLocale(this)) {
            LtrTextUtils.forceLtrTextViewIfArabic(tv_enter_seed_hint, this);
            
            // 设置 EditText 的文本方向
            seedInput.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            seedInput.setTextDirection(View.TEXT_DIRECTION_LTR);
            seedInput.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // START with TOP keeps multi-line text anchored at the top-left corner once the
            // direction is forced to LTR.
            seedInput.setGravity(Gravity.START | Gravity.TOP);
            
            // 设置 paste 按钮的文本方向和位置
            pasteButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            pasteButton.setTextDirection(View.TEXT_DIRECTION_LTR);
            pasteButton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            // 使用 RIGHT 对齐，paste 按钮始终显示在右边
            pasteButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        
        // 初始化剪切板
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        
        // 多行文本输入，不使用全屏输入界面，不记录个性化输入
        seedInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | 
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        seedInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | 
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        // 监听输入框文本变化，更新黏贴按钮文字
        updatePasteButtonText();
        // This fires after every edit, including setText from paste, clear and scan. That keeps
        // the label in step with the input; the call just above sets the label for the starting
        // text.
        seedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                updatePasteButtonText();
            }
        });
        
        // 设置粘贴/清除按钮功能
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentText = seedInput.getText().toString().trim();
                
                // This uses the same trimmed-empty test as updatePasteButtonText, so a click does
                // what the label shows: Clear for non-blank text, Paste otherwise.
                if (!currentText.isEmpty()) {
                    // 如果输入框有内容，点击后清除
                    seedInput.setText("");
                } else {
                    // 如果输入框为空，点击后粘贴内容
                    if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemCount() > 0) {
                        // Only the first clip item is read. If its text is null, the input stays
                        // unchanged and no toast is shown.
                        ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
                        CharSequence clipText = item.getText();
                        if (clipText != null) {
                            seedInput.setText(clipText);
                        }
                    } else {
                        Toast.makeText(ImportWalletActivity.this, "剪贴板为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // 设置扫描二维码按钮功能
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeScanActivity.scanWithCamera(ImportWalletActivity.this);
            }
        });
        
        // 设置导入按钮功能
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否快速重复点击
                if(isRapidRepeat()){
                    // A press within three seconds of the last accepted one is dropped before the
                    // input is read.
                    return;
                }
                // isFirstImport is true when the extra is missing.
                if (isFirstImport) {
                    // 首次导入，直接导入钱包并登录
                    String seedPhrase = seedInput.getText().toString().trim();
                    if(!seedPhrase.isEmpty()){
                        // No logout happens on this path. The page stays open until the login
                        // task's observer navigates away.
                        importSeedPhrase(seedPhrase);
                    }else{
                        Toast.makeText(ImportWalletActivity.this, getString(R.string.enter_seed_phrase), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 非首次导入：先登出当前账户，再导入新钱包并登录
                        String seedPhrase = seedInput.getText().toString().trim();
                        if(!seedPhrase.isEmpty()){
                            // 先验证助记词是否有效，如果无效直接提示，不执行导入
                            ChatWalletHelper testHelper = new ChatWalletHelper(getApplicationContext());
                            // Checking before logout means an invalid phrase never ends the
                            // current session.
                            if(!testHelper.checkSeedValid(seedPhrase)){
                                // 助记词无效，提示用户，不要执行任何操作
                                Toast.makeText(ImportWalletActivity.this, getString(R.string.invalid_phrase), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 如果正在导入中，不重复导入
                            if(isImporting){
                                return;
                            }
                            // The flag is set on the UI thread before the worker starts. The
                            // worker clears it in its outer finally, once logout has returned or
                            // thrown.
                            isImporting = true;
                            
                                // 助记词有效，在后台线程中登出当前账户，然后导入新钱包
                                new Thread(() -> {
                                    try {
                                        // 设置跳过登出标志
                                        LoginActivity.setSkipLogoutFlag(true);
                                        // The inner finally clears the skip-logout flag whether
                                        // logout returns or throws. Only after that does the outer
                                        // finally clear isImporting.
                                        try {
                                            // 登出，然后导入钱包
                                            LoginActivity.logout(MyApplication.getInstance(), false, (observable, object) -> {
                                                // 登出完成后，在回调中导入钱包
                                                importWallet(seedPhrase, observable, object);
                                            });
                                        } finally {
                                            // finally 块中清除标志
                                            LoginActivity.clearSkipLogoutFlag();
                                        }
                                    } finally {
                                        isImporting = false;
                                    }
                                }).start();
                        }else{
                            Toast.makeText(ImportWalletActivity.this, getString(R.string.enter_seed_phrase), Toast.LENGTH_SHORT).show();
                        }
                    
                }
            }
            
            /**
             * 登出完成后打开空白页面并导入钱包
             */
            private void importWallet(String seedPhrase, Observable observable, Object object) {
                // The application context is used, and starting an activity from a non-activity
                // context requires FLAG_ACTIVITY_NEW_TASK, which is set below.
                Context context = MyApplication.getInstance();

                // The core manager is reset before EmptyActivity opens and the new wallet is
                // imported.
                MyApplication.getInstance().getCoreManager().reset();
                Intent intent = new Intent(context, EmptyActivity.class);
                intent.putExtra("isFromImport", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // EmptyActivity is started before the import begins and carries isFromImport set
                // to true.
                context.startActivity(intent);

                // importSeedPhrase still uses this activity as the context for WalletStore and the
                // login task, even though EmptyActivity is now on top.
                importSeedPhrase(seedPhrase);

            }
        });
    }
}
