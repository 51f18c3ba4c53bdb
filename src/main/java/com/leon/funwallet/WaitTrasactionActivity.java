/*
 * Shows a transaction status screen with one OK button that closes it. onCreate colors the system
 * bars and fills the description from an intent extra. It then asks the FunctionButtonBar to show
 * a single function, and the bar calls handleClick back with the chosen string resource ID.
 */
package com.leon.funwallet;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.widget.FunctionButtonBar;

import java.util.ArrayList;
import java.util.List;

public class WaitTrasactionActivity extends BaseActivity implements StandardFunctionInterface {

    private ImageView transactionIcon;
    private TextView title;
    private TextView description;
    private Button confirmButton;
    private FunctionButtonBar functionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_progress);

        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        getWindow().setNavigationBarColor(getColor(R.color.my_address_top_bg_color));

        // The "chainName" extra is the value inserted into the sent-to message; a missing extra
        // becomes an empty string.
        String toAddress = getIntent().getStringExtra("chainName");


        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        transactionIcon = findViewById(R.id.transaction_icon);

        functionBar = findViewById(R.id.layoutButtons);

        // Set dynamic texts
        description.setText(
                getString(R.string.transaction_sent_to_format,
                        toAddress != null ? toAddress : ""
                )
        );

        // Setup button
        setupButtons();
    }

    private void setupButtons() {
        functionBar.revealButtons();
        List<Integer> functions = new ArrayList<>();
        functions.add(R.string.ok);
        // The bar reports clicks through this activity's handleClick, passing R.string.ok as the
        // action ID.
        functionBar.setupFunctions(this, functions);
    }

    @Override
    public void handleClick(String action, int actionId) {
        // Any other action ID is ignored and the screen stays open.
        if (actionId == R.string.ok) {
            finish();
        }
    }
}
