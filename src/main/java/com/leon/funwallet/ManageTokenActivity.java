/*
 * Shows one chain's contract tokens with a visibility switch each and lets the user add a custom
 * token through AddTokenActivity. Each switch writes the hidden state through
 * TokenVisibilityHelper, keyed by chain and contract. It then updates the row's item and sets
 * RESULT_OK. A successful add reloads the list from CryptoAssetManager and sets RESULT_OK too.
 * chainName is read once in onCreate and shared by the switch listener, the add intent and
 * loadTokens.
 */
package com.leon.funwallet;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leon.funwallet.tokenSupport.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tokens of one chain (the "chainName" extra) with a visibility switch each, and opens
 * AddTokenActivity to add a custom one. Any change is returned as RESULT_OK so TokenMainActivity
 * rebuilds its list.
 */
public class ManageTokenActivity extends BaseActivity {
    private String chainName;
    private TokenVisibilityHelper visibilityHelper;
    private TokenManageAdapter adapter;
    private ActivityResultLauncher<Intent> addTokenLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_token);
        toolbar();
        setTitle(getString(R.string.manage_tokens_title));
        chainName = getIntent().getStringExtra("chainName");
        // A missing extra falls back to the Binance chain, so every later lookup and the add
        // intent get a non-null chain key.
        if (chainName == null) chainName = Constants.chainNameBsc;
        visibilityHelper = new TokenVisibilityHelper(this);

        adapter = new TokenManageAdapter(this);
        adapter.setOnTokenVisibilityChangeListener((token, isVisible) -> {
            if (isVisible) {
                visibilityHelper.showToken(chainName, token.getContractAddress());
            } else {
                visibilityHelper.hideToken(chainName, token.getContractAddress());
            }
            // Keeps the row's own item in step with what was just stored, so the adapter's data
            // matches the helper without a reload.
            token.setVisible(isVisible);
            setResult(RESULT_OK);
        });
        RecyclerView list = findViewById(R.id.token_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Registered in onCreate because the Activity Result API needs registration before the
        // activity starts. A cancelled add leaves both the list and the result untouched.
        addTokenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                loadTokens();
                setResult(RESULT_OK);
            }
        });
        findViewById(R.id.btn_add_token).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddTokenActivity.class);
            intent.putExtra("chainName", chainName);
            addTokenLauncher.launch(intent);
        });
        // Runs after the adapter is attached, so the first items go straight into the visible
        // list.
        loadTokens();
    }

    /** The chain's tokens; main coins (no contract) can't be hidden and are left out. */
    private void loadTokens() {
        List<TokenManageAdapter.TokenManageItem> items = new ArrayList<>();
        for (CryptoAssetManager.CryptoAsset asset : CryptoAssetManager.getInstance().getAssetsByChain(chainName)) {
            String contract = asset.getTokenContract();
            if (contract == null || contract.trim().isEmpty()) continue;
            // A row is marked visible unless the helper has this chain and contract recorded as
            // hidden.
            items.add(new TokenManageAdapter.TokenManageItem(asset.getName(), asset.getSymbol(), asset.getIcon(),
                    !visibilityHelper.isTokenHidden(chainName, contract), contract, asset.getTokenType(),
                    asset.getTokenDecimals()));
        }
        adapter.setTokenList(items);
    }
}
