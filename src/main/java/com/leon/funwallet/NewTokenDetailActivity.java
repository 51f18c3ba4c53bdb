/*
 * Loads a wallet's transaction history for one coin or token from block explorer HTTP APIs and
 * shows it as a scrolling list, with send and receive buttons below. onCreate reads the intent
 * extras and picks one loader. The same choice is repeated in loadMoreData for the next page and
 * in refreshData for a reload from the newest records. Each loader sends its request on a new
 * thread, keeps its own loading flag, has-more flag, cursor and row list, turns every record into
 * a display-ready Transaction, and posts the adapter work back with runOnUiThread. Scroll and
 * layout listeners decide when the next page is requested. handleClick sends the two button
 * actions to the matching send screen or to the address screen.
 */
package com.leon.funwallet;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.widget.FunctionButtonBar;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wallet.core.jni.AnyAddress;
import wallet.core.jni.CoinType;
import wallet.core.jni.SolanaAddress;

/**
 * Shows the transaction history of one coin or token and opens the send and receive screens. The
 * loader is picked by tokenName first (Solana, TRON, TON, Link, ETH and BSC chain names) and by
 * tokenType second (tokens). Every loader's isLoadMore flag has the same meaning: false starts
 * over (onCreate and refresh) and true appends the next page (scroll).
 */
public class NewTokenDetailActivity extends BaseActivity implements StandardFunctionInterface {

    /**
     * Read from the intent and used only by handleClick, which forwards it to the receive screen.
     */
    private String chainName;
    /**
     * Must be non-null, because onCreate, loadMoreData, refreshData and handleClick all call
     * equals on it first. The values "Solana", "TRON", "TON" and "Link" and the two Constants
     * chain names each select a native-coin loader before tokenType is looked at.
     */
    private String tokenName;
    private String symbol;
    private String iconUrl;
    /**
     * Goes into the ETH, BSC, TRON and TON token URLs and is the token address for the Solana
     * token loader. It is also forwarded unchanged to every send screen.
     */
    private String tokenContract;
    /**
     * Read only when tokenName matched none of the chain names. onCreate, loadMoreData and
     * refreshData then call equals on it, so in that case it must be non-null; handleClick checks
     * it for null first.
     */
    private String tokenType;
    /**
     * Comes from the intent, with 0 when the extra is missing. Only the TON token loader uses it
     * to scale amounts, and at 0 it shows the raw integer amount; it is also forwarded to the TON
     * and Ethereum-style send screens.
     */
    private int tokenDecimals;
    /**
     * Block cursors for the ETH and BSC loaders. Null means the request has no endblock and starts
     * at the newest block. After each non-empty batch a cursor holds the oldest returned block
     * minus one, and a false call sets it back to null.
     */
    private BigInteger endBlockNumberETH,endBlockNumberBSC;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * adapter serves both Solana loaders, and the other four each belong to one chain family. The
     * TON loaders bind a local adapter and later reach it through recyclerView.getAdapter().
     */
    private TransactionAdapter adapter,adapterBSC,adapterETH,adapterTRON,adapterLINK;

    /**
     * Written by the global layout listener and read by the scroll listener. It stays false while
     * all rows fit on screen, so no next page is requested by scrolling until the content
     * overflows the view.
     */
    private boolean isDataEnoughToScroll = false;


    /**
     * Also becomes pageSize for Solana and the limit in both TRON URLs. The TON URLs write 40
     * themselves, so changing this value does not change the TON page size.
     */
    private static final int LIMIT = 40; // 每次加载的记录数

    /**
     * Shared by both TON loaders. isLoadingTON blocks overlapping requests, endTimestampTON is
     * sent as end_utime, and hasMoreDataTON turns false after an empty batch.
     */
    private boolean isLoadingTON = false;
    private long endTimestampTON = System.currentTimeMillis(); // 当前结束时间点
    private boolean hasMoreDataTON = true;
    private List<Transaction> TONTransactions = new ArrayList<>();

    /**
     * Shared by getTRONTransactions and getTRONTokenTransactions. endTimestampTRON is sent as
     * end_timestamp and moves to the oldest row's timestamp minus one after each batch.
     */
    private boolean isLoadingTRON = false;
    private long endTimestampTRON = System.currentTimeMillis(); // 当前结束时间点
    private boolean hasMoreDataTRON = true;
    private List<Transaction> TRONTransactions = new ArrayList<>();

    /**
     * Solana paging counts pages rather than using a cursor. currentPage starts at 1 and rises
     * after each non-empty page, and these fields change only on the UI thread. isLoading is also
     * the flag the scroll listener checks, whatever the chain.
     */
    private int currentPage = 1;
    private final int pageSize = LIMIT;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    private List<Transaction> transactionList = new ArrayList<>();

    /**
     * LINK requests carry no cursor, so hasMoreDataLINK becomes false after the first batch that
     * has rows.
     */
    private boolean isLoadingLINK = false;
    private long endTimestampLINK = System.currentTimeMillis(); // 当前结束时间点
    private boolean hasMoreDataLINK = true;
    private List<Transaction> LINKTransactions = new ArrayList<>();

    /**
     * Shared by the native and the token BSC loaders. Only one of the two can be in flight at a
     * time, and both write into BSCTransactions.
     */
    private boolean isLoadingBSC = false;
    private long endTimestampBSC = System.currentTimeMillis(); // 当前结束时间点
    private boolean hasMoreDataBSC = true;
    private List<Transaction> BSCTransactions = new ArrayList<>();


    /**
     * Shared by the native and the token ETH loaders, on the same plan as the BSC group above.
     */
    private boolean isLoadingETH = false;
    private long endTimestampETH = System.currentTimeMillis(); // 当前结束时间点
    private boolean hasMoreDataETH = true;
    private List<Transaction> ETHTransactions = new ArrayList<>();

    /**
     * Loads one batch of native BNB transactions for the ETH-format wallet address from the
     * multichain explorer API with chainid=56. The empty-address check and isLoadingBSC are read
     * on the calling thread before the worker starts, so a second call made while a request is
     * running returns at once. The flag is cleared again on the worker, either in finally or at
     * the early return.
     */
    private void getBSCTransactions(boolean isLoadMore) {
        // The same ETH-format address serves BSC. When it is empty nothing is requested and no
        // adapter is bound, so the list stays blank.
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingBSC) return;

        // The flag is set before the thread starts. Setting it inside the thread would let two
        // quick calls both get past the check above.
        isLoadingBSC = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            // A false call starts a new list and re-enables paging, so the hasMoreDataBSC check
            // below only matters for true (paging) calls.
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampBSC = System.currentTimeMillis();
                // Clearing the cursor drops the endblock parameter, so the first page starts at
                // the newest block.
                endBlockNumberBSC = null;
                hasMoreDataBSC = true;
                // A new list object is assigned here instead of clearing the old one. The adapter
                // bound earlier keeps its old rows until the UI step below binds a new adapter
                // over this list.
                BSCTransactions = new ArrayList<>(); // 清空现有数据
            }

            if (!hasMoreDataBSC) {
                // This return sits outside the try, so finally does not run. The flag has to be
                // cleared here, or no later BSC call could start.
                isLoadingBSC = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // sort=desc returns the newest records first. The endblock part is added only once a
            // cursor exists; for example, a cursor of 18999999 adds "&endblock=18999999".
            // Constants.ETHERSCAN_API_KEY_V2 is appended unchanged after the address.
            String url = "https://api.etherscan.io/v2/api?module=account&chainid=56&action=txlist&sort=desc"+(endBlockNumberBSC != null ? "&endblock="+endBlockNumberBSC : "")+"&address="+Constants.addressETH+
            Constants.ETHERSCAN_API_KEY_V2;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            // execute blocks this worker thread until the response arrives. try-with-resources
            // closes the response on every path.
            try (Response response = client.newCall(request).execute()) {
                // An HTTP failure sets hasMoreDataBSC to false in the else branch, which stops
                // scroll paging until a false call. An IOException leaves it true, so the next
                // scroll retries the same cursor.
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // optJSONArray returns null when "result" is missing or is not an array, for
                    // example a text message. Such a response adds no rows and leaves the cursor
                    // unchanged, but the UI step below still runs.
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            // Rows arrive newest first, so the last row has the oldest block.
                            // Subtracting one leaves that block out of the next page: a last
                            // blockNumber of 19000000 makes the next request end at 18999999.
                            if (i == dataArray.length() - 1) {
                                // 更新 endBlockNumberBSC 为当前批次中最后一条交易的区块号减一
                                endBlockNumberBSC = new BigInteger(txObject.getString("blockNumber")).subtract(BigInteger.ONE); // 下次请求的结束区块
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            // An empty functionName is treated as a plain BNB transfer, labelled
                            // sent or received with the other party's address. Any other value is
                            // labelled as a contract call showing only the target address.
                            String functionName = txObject.getString("functionName");
                            String behave;
                            String addressLabel;
                            if(TextUtils.isEmpty(functionName)){
                                // from is compared with the lowercased wallet address, so it
                                // matches only when the API returns from in lowercase. A row that
                                // does not match is shown as received.
                                behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+"BNB" : getString(R.string.have_received)+"BNB";
                                addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);
                            }else {
                                behave = getString(R.string.contract_call);
                                addressLabel = formatAddress(toAddress);
                            }


                            // The wei value is parsed from its string into BigDecimal to keep full
                            // integer precision. It is divided by 10^18 below, so
                            // 1500000000000000000 shows as "- 1.5" in red when sent and "+ 1.5" in
                            // green otherwise. Dividing by a power of ten always terminates, so
                            // divide needs no scale or rounding mode.
                            BigDecimal quant = new BigDecimal(txObject.getString("value"));

                            // timeStamp is in seconds and Date needs milliseconds, so 1000 becomes
                            // 1000000. SimpleDateFormat then prints it in the device's default
                            // time zone.
                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))) : "+ " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))), // 交易金额
                                    formattedDate, // 交易时间
                                    null,   // 代币图标
                                    "BNB",          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        BSCTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // A false call binds a new adapter over the current BSCTransactions, which
                        // is the list replaced above, and sets a click listener that opens the
                        // transaction's explorer page through ACTION_VIEW. A true call only
                        // notifies, because its rows were appended to the list already bound.
                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterBSC = new TransactionAdapter(BSCTransactions);
                            recyclerView.setAdapter(adapterBSC);
                            adapterBSC.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://bscscan.com/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            // notifyDataSetChanged redraws every row, not only the appended ones.
                            adapterBSC.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataBSC = false;
                }
            } catch (IOException e) {
                // The failure is only logged. hasMoreDataBSC stays as it was, so a later scroll
                // tries the same cursor again.
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                // A malformed body is logged and adds no rows.
                e.printStackTrace();
            } finally {
                // Runs on every path through the try, including parse errors, so one failed
                // request does not leave BSC loading blocked.
                isLoadingBSC = false;
            }
        }).start();
    }

    /**
     * Same flow as getBSCTransactions, but it asks for token transfers (action=tokentx) filtered
     * by tokenContract. It shares the BSC flag, cursor and list, so it resets them on false calls
     * exactly as the native loader does.
     */
    private void getBSCTokenTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingBSC) return;

        isLoadingBSC = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            // A false call starts a new shared BSC list before the request.
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampBSC = System.currentTimeMillis();
                endBlockNumberBSC = null;
                hasMoreDataBSC = true;
                BSCTransactions = new ArrayList<>(); // 清空现有数据
            }

            if (!hasMoreDataBSC) {
                isLoadingBSC = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // contractaddress limits the result to tokenContract. With a null tokenContract the
            // text "null" is sent in the URL.
            String url = "https://api.etherscan.io/v2/api?module=account&chainid=56&action=tokentx&sort=desc"+(endBlockNumberBSC != null ? "&endblock="+endBlockNumberBSC : "")+"&address="+Constants.addressETH+"&contractaddress="+tokenContract+Constants.ETHERSCAN_API_KEY_V2;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            if (i == dataArray.length() - 1) {
                                // 更新 endBlockNumberBSC 为当前批次中最后一条交易的区块号减一
                                endBlockNumberBSC = new BigInteger(txObject.getString("blockNumber")).subtract(BigInteger.ONE); // 下次请求的结束区块
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            String symbol = txObject.getString("tokenSymbol"); // 代币符号
                            // The label uses the tokenSymbol of each row, not the symbol field
                            // from the intent.
                            String behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+symbol : getString(R.string.have_received)+symbol;
                            String addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);


                            BigDecimal quant = new BigDecimal(txObject.getString("value"));
                            // The scale comes from each row's tokenDecimal: a value of 2500000
                            // with tokenDecimal 6 shows as 2.5. An exact division by
                            // 10^tokenDecimal always terminates.
                            int tokenDecimal = txObject.getInt("tokenDecimal");

                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(BigDecimal.TEN.pow(tokenDecimal))) : "+ " + decimalFormat().format(quant.divide(BigDecimal.TEN.pow(tokenDecimal))), // 交易金额
                                    formattedDate, // 交易时间
                                    Constants.USDT_ICON_URL,   // 代币图标
                                    symbol,
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        BSCTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // A false call binds a new adapter over the new BSCTransactions list; a
                        // true call notifies the adapter already bound to it.
                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterBSC = new TransactionAdapter(BSCTransactions);
                            recyclerView.setAdapter(adapterBSC);
                            adapterBSC.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://bscscan.com/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            adapterBSC.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataBSC = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                isLoadingBSC = false;
            }
        }).start();
    }

    /**
     * Loads native ETH transactions with chainid=1, on the same plan as getBSCTransactions, using
     * the ETH flag, cursor and list.
     */
    private void getETHTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingETH) return;

        isLoadingETH = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampETH = System.currentTimeMillis();
                endBlockNumberETH = null;
                hasMoreDataETH = true;
                // clear() empties the same list object the bound adapter shows, so before the UI
                // step rebinds, the old adapter already sees an empty list. The BSC loaders assign
                // a new list instead.
                ETHTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataETH) {
                isLoadingETH = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();

            // Differs from the BSC URL only in chainid=1. endblock is added only when a cursor
            // exists.
            String url = "https://api.etherscan.io/v2/api?module=account&chainid=1&action=txlist&sort=desc"+(endBlockNumberETH != null ? "&endblock="+endBlockNumberETH : "")+"&address="+Constants.addressETH+
                    Constants.ETHERSCAN_API_KEY_V2;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            // Newest-first order means the last row has the oldest block. Its
                            // number minus one becomes the end of the next page.
                            if (i == dataArray.length() - 1) {
                                // 更新 endBlockNumberETH 为当前批次中最后一条交易的区块号减一
                                endBlockNumberETH = new BigInteger(txObject.getString("blockNumber")).subtract(BigInteger.ONE); // 下次请求的结束区块
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            String functionName = txObject.getString("functionName");
                            String behave;
                            String addressLabel;
                            if(TextUtils.isEmpty(functionName)){
                                // When functionName is empty the row is labelled as a plain ETH
                                // transfer; otherwise it is labelled as a contract call. from is
                                // compared with the lowercased wallet address.
                                behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+"ETH" : getString(R.string.have_received)+"ETH";
                                addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);
                            }else {
                                behave = getString(R.string.contract_call);
                                addressLabel = formatAddress(toAddress);
                            }


                            BigDecimal quant = new BigDecimal(txObject.getString("value"));

                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))) : "+ " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))), // 交易金额
                                    formattedDate, // 交易时间
                                    null,   // 代币图标
                                    "ETH",          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        ETHTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // A false call binds a new adapter with a click listener that opens the
                        // ETH explorer page for the hash. A true call redraws the existing one.
                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterETH = new TransactionAdapter(ETHTransactions);
                            recyclerView.setAdapter(adapterETH);
                            adapterETH.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://cn.etherscan.com/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            adapterETH.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataETH = false;
                }
            } catch (IOException e) {
                // A network failure is only logged. hasMoreDataETH is unchanged, so the next
                // scroll repeats the same request.
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                // A malformed body is logged and adds no rows.
                e.printStackTrace();
            } finally {
                isLoadingETH = false;
            }
        }).start();
    }

    /**
     * ETH counterpart of getBSCTokenTransactions. It requests tokentx for tokenContract with
     * chainid=1 and shares the ETH flag, cursor and list with getETHTransactions.
     */
    private void getETHTokenTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingETH) return;

        isLoadingETH = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampETH = System.currentTimeMillis();
                endBlockNumberETH = null;
                hasMoreDataETH = true;
                ETHTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataETH) {
                isLoadingETH = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();

            // The cursor parameter is added only after a first batch; contractaddress limits the
            // rows to tokenContract.
            String url = "https://api.etherscan.io/v2/api?module=account&chainid=1&action=tokentx&sort=desc"+(endBlockNumberETH != null ? "&endblock="+endBlockNumberETH : "")+"&address="+Constants.addressETH+"&contractaddress="+tokenContract+Constants.ETHERSCAN_API_KEY_V2;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            if (i == dataArray.length() - 1) {
                                // 更新 endBlockNumberETH 为当前批次中最后一条交易的区块号减一
                                endBlockNumberETH = new BigInteger(txObject.getString("blockNumber")).subtract(BigInteger.ONE); // 下次请求的结束区块
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            String symbol = txObject.getString("tokenSymbol"); // 代币符号
                            String behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+symbol : getString(R.string.have_received)+symbol;
                            String addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);


                            BigDecimal quant = new BigDecimal(txObject.getString("value"));
                            // Each row carries its own decimals: a value of 1000000 with
                            // tokenDecimal 6 shows as 1.
                            int tokenDecimal = txObject.getInt("tokenDecimal");

                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(BigDecimal.TEN.pow(tokenDecimal))) : "+ " + decimalFormat().format(quant.divide(BigDecimal.TEN.pow(tokenDecimal))), // 交易金额
                                    formattedDate, // 交易时间
                                    Constants.USDT_ICON_URL,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        ETHTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterETH = new TransactionAdapter(ETHTransactions);
                            recyclerView.setAdapter(adapterETH);
                            adapterETH.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://cn.etherscan.com/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            adapterETH.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataETH = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                isLoadingETH = false;
            }
        }).start();
    }

    /**
     * Loads native LK transfers from a fixed explorer URL. The request has no paging parameter, so
     * one call returns everything this loader can show.
     */
    private void getLINKTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingLINK) return;

        isLoadingLINK = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampLINK = System.currentTimeMillis();
                // Resetting the flag lets a refresh load again after the first batch set it to
                // false.
                hasMoreDataLINK = true;
                LINKTransactions.clear(); // 清空现有数据
            }

            // After a batch with rows hasMoreDataLINK is false, so every scroll call ends here
            // without a request.
            if (!hasMoreDataLINK) {
                isLoadingLINK = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();

            // No endblock, page or key is added. Each call would get the same newest records the
            // server returns.
            String url = "https://explorer.example/api?module=account&action=txlist&sort=desc&address="+Constants.addressETH;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            if (i == dataArray.length() - 1) {
                                // The request carries no paging cursor, so this response already
                                // holds every row it can return.
                                hasMoreDataLINK = false;
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            // 金额按字符串读取，避免大数溢出
                            BigDecimal quant = new BigDecimal(txObject.getString("value"));

                            // from is compared with the lowercased wallet address. Amounts are
                            // divided by a fixed 10^18.
                            String behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+" LK" : getString(R.string.have_received)+" LK";
                            String addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            // timeStamp is in seconds; multiplying by 1000 gives the milliseconds
                            // Date expects.
                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))) : "+ " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))), // 交易金额
                                    formattedDate, // 交易时间
                                    null,   // 代币图标
                                    "LK",          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        LINKTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // A false call binds a new adapter whose click opens the fixed explorer's
                        // transaction page. A true call only notifies.
                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterLINK = new TransactionAdapter(LINKTransactions);
                            recyclerView.setAdapter(adapterLINK);
                            adapterLINK.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://explorer.example/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            adapterLINK.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataLINK = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                isLoadingLINK = false;
            }
        }).start();
    }

    /**
     * Loads token transfers for one contract from the same fixed explorer, with no paging cursor.
     * It shares the LINK flag and list with getLINKTransactions.
     */
    private void getLINKTokenTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressETH)) return;
        if (isLoadingLINK) return;

        isLoadingLINK = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampLINK = System.currentTimeMillis();
                hasMoreDataLINK = true;
                LINKTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataLINK) {
                isLoadingLINK = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();

            // The contract address is written into the URL, so this loader does not use the
            // tokenContract field.
            String url = "https://explorer.example/api?module=account&action=tokentx&contractaddress=0x528b0Fc49b2CdB6A27F8B6F01634fa9013590175&sort=desc&address="+Constants.addressETH;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("result");

                    List<Transaction> newTransactions = null;
                    if (dataArray != null && dataArray.length() > 0) {
                        newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timeStamp");
                            if (i == dataArray.length() - 1) {
                                // The request carries no paging cursor, so this response already
                                // holds every row it can return.
                                hasMoreDataLINK = false;
                            }

                            String hash = txObject.getString("hash"); // 交易 hash
                            String fromAddress = txObject.getString("from"); // 发送地址
                            String toAddress = txObject.getString("to"); // 接收地址

                            // Amounts are scaled by a fixed 10^18; no decimals field of the row is
                            // read. The row's tokenSymbol goes into both the label and the symbol
                            // column.
                            String symbol = txObject.getString("tokenSymbol"); // 代币符号
                            // 金额按字符串读取，避免大数溢出
                            BigDecimal quant = new BigDecimal(txObject.getString("value"));
                            String behave = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.have_send)+symbol : getString(R.string.have_received)+symbol;
                            String addressLabel = fromAddress.equals(Constants.addressETH.toLowerCase()) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            long transferTime = timestamp*1000;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "- " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))) : "+ " + decimalFormat().format(quant.divide(new BigDecimal("1000000000000000000"))), // 交易金额
                                    formattedDate, // 交易时间
                                    Constants.USDT_ICON_URL,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressETH.toLowerCase()) ? "red" : "green"
                            ));

                        }
                    }


                    // 如果有新的数据
                    if (newTransactions!=null) {

                        // 追加新数据到现有列表
                        LINKTransactions.addAll(newTransactions);
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // A false call binds a new adapter over LINKTransactions; a true call only
                        // redraws.
                        if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                            adapterLINK = new TransactionAdapter(LINKTransactions);
                            recyclerView.setAdapter(adapterLINK);
                            adapterLINK.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://explorer.example/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });
                        }else {
                            adapterLINK.notifyDataSetChanged(); // 通知适配器数据已更改
                        }
                    });
                } else {
                    // 处理响应失败的情况
                    hasMoreDataLINK = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 处理请求失败的情况
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                isLoadingLINK = false;
            }
        }).start();
    }

    /**
     * Loads TRX transfers for the TRON address by time window. end_timestamp starts at the current
     * clock and then moves back past each batch.
     */
    private void getTRONTransactions(boolean isLoadMore) {
        // Without a TRON address nothing is requested and no adapter is bound.
        if(TextUtils.isEmpty(Constants.addressTRON)) return;
        if (isLoadingTRON) return;

        isLoadingTRON = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampTRON = System.currentTimeMillis();
                hasMoreDataTRON = true;
                TRONTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataTRON) {
                isLoadingTRON = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // sort=-timestamp returns the newest first, with at most LIMIT (40) rows per call.
            // end_timestamp is the upper bound of the window for this page.
            String url = "https://apilist.tronscanapi.com/api/transfer?address="+Constants.addressTRON+"&sort=-timestamp&count=true&limit="+LIMIT+"&end_timestamp="+endTimestampTRON;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // A missing or empty "data" array sets hasMoreDataTRON to false in the else
                    // branch below, which ends scroll paging.
                    JSONArray dataArray = jsonObject.optJSONArray("data");

                    if (dataArray != null && dataArray.length() > 0) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            long timestamp = txObject.getLong("timestamp");
                            // The cursor is taken before the risk check, so a skipped last row
                            // still moves the window: a last timestamp of 5000 makes the next
                            // request end at 4999.
                            if (i == dataArray.length() - 1) {
                                // 更新 endTimestampTRON 为当前批次中最后一条交易的 timestamp
                                endTimestampTRON = timestamp - 1; // 下次请求的结束时间点
                            }

                            // 跳过风险交易
                            boolean contract_ret = txObject.getBoolean("riskTransaction");
                            // Rows flagged as risky are left out, so a page can show fewer than 40
                            // rows even when more data exists.
                            if (contract_ret) {
                                continue;
                            }

                            String hash = txObject.getString("transactionHash"); // 交易 hash
                            String fromAddress = txObject.getString("transferFromAddress"); // 发送地址
                            String toAddress = txObject.getString("transferToAddress"); // 接收地址
                            // amount is read as a long integer of the token's smallest units.
                            Long amount = txObject.getLong("amount");

                            // optInt gives 0 when tokenDecimal is missing, which divides by 10^0 =
                            // 1. With 6 decimals an amount of 2500000 shows as 2.5; the division
                            // is done in double.
                            int tokenDecimals = txObject.getJSONObject("tokenInfo").optInt("tokenDecimal");

                            // The from address is compared with the TRON address exactly, case
                            // included.
                            String behave = fromAddress.equals(Constants.addressTRON) ? getString(R.string.have_send)+" TRX" : getString(R.string.have_received)+" TRX";
                            String addressLabel = fromAddress.equals(Constants.addressTRON) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            // This timestamp is already in milliseconds and goes straight into
                            // Date.
                            Date date = new Date(timestamp);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressTRON) ? "- " + decimalFormat().format(amount/Math.pow(10,tokenDecimals)) : "+ " + decimalFormat().format(amount/Math.pow(10,tokenDecimals)), // 交易金额
                                    formattedDate, // 交易时间
                                    iconUrl,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressTRON) ? "red" : "green"
                            ));


                        }

                        // 追加新数据到现有列表
                        TRONTransactions.addAll(newTransactions);

                        // 在主线程中更新 UI
                        runOnUiThread(() -> {

                            // A false call binds a new adapter over TRONTransactions with a click
                            // that opens the transaction's explorer page. A true call only
                            // notifies.
                            if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                                adapterTRON = new TransactionAdapter(TRONTransactions);
                                recyclerView.setAdapter(adapterTRON);
                                adapterTRON.setOnItemClickListener(transaction -> {
                                    String txHash = transaction.getHash();
                                    // Handle item click event
                                    String explorerUrl = "https://tronscan.org/#/transaction/"+txHash;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                    startActivity(intent);
                                });
                            }else {
                                adapterTRON.notifyDataSetChanged(); // 通知适配器数据已更改
                            }
                        });
                    } else {
                        hasMoreDataTRON = false;
                    }
                } else {
                    // 处理响应失败的情况
                    System.err.println("Request failed: " + response.message());
                }
            } catch (Exception e) {
                // Every exception, JSON errors included, ends here. Rows from a failed batch are
                // never appended, because addAll runs only after the loop.
                e.printStackTrace();
                // 处理请求失败的情况
            } finally {
                // The flag is cleared on every path after the early return, so a failed request
                // does not block later TRON loads.
                isLoadingTRON = false;
            }
        }).start();
    }

    /**
     * The entry check also looks at hasMoreDataTON, so once an empty batch has ended paging, even
     * a false call returns here. Only refreshData sets the flag true again first.
     */
    private void getTONTransactions(boolean isLoadMore) {
        if (isLoadingTON || !hasMoreDataTON) return;

        isLoadingTON = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampTON = System.currentTimeMillis();
                hasMoreDataTON = true;
                TONTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataTON) {
                isLoadingTON = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // limit is 40 with offset 0, and end_utime marks the upper end of the window. The
            // first request sends the millisecond clock value; later ones send the oldest "now"
            // value minus one.
            String url = "https://toncenter.com/api/v3/transactions?account="+Constants.addressTON+"&limit=40&offset=0&sort=desc&end_utime="+endTimestampTON;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // A missing or empty "transactions" array sets hasMoreDataTON to false, yet
                    // the UI step still runs and binds or redraws.
                    JSONArray dataArray = jsonObject.optJSONArray("transactions");

                    if (dataArray != null && dataArray.length() > 0) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);
                            // A transaction with at least one out message is shown as sent, using
                            // only the first out message. Otherwise one with an in message is
                            // shown as received, and a transaction with neither is skipped.
                            if(txObject.has("out_msgs") && txObject.getJSONArray("out_msgs").length()>0) {
                                long timestamp = txObject.getLong("now");

                                JSONObject outObject = txObject.getJSONArray("out_msgs").getJSONObject(0);

                                // value is in units of 10^-9 TON: 1500000000 shows as "- 1.5".
                                long quant = outObject.getLong("value");
                                String hash = outObject.getString("hash"); // 交易 hash
                                String toAddress = outObject.getString("destination"); // 接收地址
                                // AnyAddress parses the raw destination as a TON address, and
                                // description() gives the text the label shows.
                                AnyAddress toAnyAddress = new AnyAddress(toAddress, CoinType.TON);
                                toAddress = toAnyAddress.description();

                                String behave = getString(R.string.have_send)+" TON";
                                String addressLabel = getString(R.string.wallet_transfer_to)+formatAddress(toAddress);

                                long transferTime = timestamp*1000;
                                Date date = new Date(transferTime);
                                String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                                // 添加到 Transaction 对象中
                                newTransactions.add(new Transaction(hash,
                                        "- " + decimalFormat().format(quant/Math.pow(10,9)), // 交易金额
                                        formattedDate, // 交易时间
                                        iconUrl,   // 代币图标
                                        symbol,          // 代币符号
                                        behave,
                                        addressLabel,
                                        "red"
                                ));
                            } else if(txObject.has("in_msg") && txObject.getJSONObject("in_msg").getString("value")!=null) {
                                // The incoming branch reads amount, hash and source from in_msg
                                // and always shows the row as received, in green, with "+ ".
                                long timestamp = txObject.getLong("now");

                                JSONObject inObject = txObject.getJSONObject("in_msg");

                                // Scaled by 10^9 as in the outgoing branch: 250000000 shows as "+
                                // 0.25".
                                long quant = inObject.getLong("value");
                                String hash = inObject.getString("hash"); // 交易 hash
                                String fromAddress = inObject.getString("source"); // 发送地址
                                AnyAddress fromAnyAddress = new AnyAddress(fromAddress, CoinType.TON);
                                // The source address goes through the same AnyAddress conversion
                                // before it is shortened for the label.
                                fromAddress = fromAnyAddress.description();

                                String behave = getString(R.string.have_received)+" TON";
                                String addressLabel = getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                                long transferTime = timestamp*1000;
                                Date date = new Date(transferTime);
                                String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                                // 添加到 Transaction 对象中
                                newTransactions.add(new Transaction(hash,
                                        "+ " + decimalFormat().format(quant/Math.pow(10,9)), // 交易金额
                                        formattedDate, // 交易时间
                                        iconUrl,   // 代币图标
                                        symbol,          // 代币符号
                                        behave,
                                        addressLabel,
                                        "green"
                                ));
                            }
                        }

                        // 追加新数据到现有列表
                        TONTransactions.addAll(newTransactions);
                        // 更新 endTimestampTON 为当前批次中最后一条交易的时间
                        endTimestampTON = dataArray.getJSONObject(dataArray.length() - 1).getLong("now") - 1;
                    } else {
                        // An empty batch ends TON paging. Both TON loaders and the entry checks
                        // read this flag.
                        hasMoreDataTON = false;
                    }

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {

                        // Runs even when the batch was empty. A false call binds a new adapter over
                        // the whole TONTransactions list; a true call notifies the bound one.
                        if (isLoadMore && recyclerView.getAdapter() != null) {
                            // A true call redraws whatever adapter is bound and returns. A false
                            // call, or one with no adapter yet, falls through and binds a new
                            // adapter over TONTransactions.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            return;
                        }
                        TransactionAdapter adapter = new TransactionAdapter(TONTransactions);
                        recyclerView.setAdapter(adapter);
                        adapter.setOnItemClickListener(transaction -> {
                            String txHash = transaction.getHash();
                            // Handle item click event
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The hash arrives in Base64. It is decoded to bytes and passed to
                                // HexUtils.toHexString for the explorer URL. java.util.Base64
                                // needs API 26, so on older devices the click does nothing.
                                String explorerUrl = "https://tonviewer.com/transaction/"+HexUtils.toHexString(Base64.getDecoder().decode(txHash));
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            }
                        });


                    });
                }
            } catch (Exception e) {
                // A failure in any row, in JSON or in address parsing, lands here and drops the
                // whole batch, because rows are appended only after the loop.
                e.printStackTrace();
                // 处理请求失败的情况
            } finally {
                isLoadingTON = false;
            }
        }).start();
    }

    /**
     * Loads transfers of the TON token whose master is tokenContract for the TON address. It
     * shares every TON field with getTONTransactions and has the same entry check.
     */
    private void getTONTokenTransactions(boolean isLoadMore) {
        if (isLoadingTON || !hasMoreDataTON) return;

        isLoadingTON = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampTON = System.currentTimeMillis();
                hasMoreDataTON = true;
                TONTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataTON) {
                isLoadingTON = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // end_utime bounds the window and limit is 40. owner_address and jetton_master select
            // the wallet and the token.
            String url = "https://toncenter.com/api/v3/jetton/transfers?owner_address="+Constants.addressTON+"&jetton_master="+tokenContract+"&limit=40&sort=desc&end_utime="+endTimestampTON;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // The array is processed even when empty. An empty batch ends paging below,
                    // while a missing array leaves the flags as they were.
                    JSONArray dataArray = jsonObject.optJSONArray("jetton_transfers");

                    if (dataArray != null) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        // 本批次中最早的交易时间
                        long minTimestamp = endTimestampTON;
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            String hash = txObject.getString("transaction_hash"); // 交易 hash

                            long quant = txObject.getLong("amount");
                            long transactionNow = txObject.getLong("transaction_now"); // 交易时间戳
                            // The window for the next page ends just before the oldest row of this
                            // batch. With endTimestampTON 1000 and rows at 990 and 985,
                            // minTimestamp becomes 985 and the next end is 984.
                            minTimestamp = transactionNow < minTimestamp ? transactionNow : minTimestamp;
                            // The scale comes from the intent's tokenDecimals, not from the row:
                            // an amount of 2500000 with 6 shows as 2.5, and with the default 0 it
                            // shows as 2500000.
                            int decimals = tokenDecimals;
                            Date date_time = new Date(transactionNow * 1000L);
                            SimpleDateFormat timeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String time = timeDate.format(date_time);

                            // Direction is decided by comparing the converted source with
                            // Constants.addressTON exactly as stored. A row that does not match is
                            // shown as received.
                            String sourceWalletAddress = Constants.addressTON;

                            String fromAddress = txObject.getString("source"); // 发送代币地址
                            // Both addresses go through AnyAddress so the labels use one text form
                            // whatever form the API returned.
                            AnyAddress fromAnyAddress = new AnyAddress(fromAddress, CoinType.TON);
                            fromAddress = fromAnyAddress.description();
                            String toAddress = txObject.getString("destination"); // 接收代币地址
                            AnyAddress toAnyAddress = new AnyAddress(toAddress, CoinType.TON);
                            toAddress = toAnyAddress.description();


                            String behave = (fromAddress.equals(sourceWalletAddress) ? getString(R.string.have_send) : getString(R.string.have_received)) + " " + symbol;
                            String addressLabel = fromAddress.equals(sourceWalletAddress) ? getString(R.string.wallet_transfer_to) + formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+ formatAddress(fromAddress);


                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(sourceWalletAddress) ? "- " + decimalFormat().format(quant/Math.pow(10,decimals)) : "+ " + decimalFormat().format(quant/Math.pow(10,decimals)), // 交易金额
                                    time, // 交易时间
                                    iconUrl,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(sourceWalletAddress) ? "red" : "green"
                            ));

                        }
                        // An empty batch ends paging and leaves the cursor where it was. A
                        // non-empty batch moves the cursor and appends the rows.
                        if(newTransactions.isEmpty()) {
                            hasMoreDataTON = false;
                        }else {
                            // 下次请求的结束时间点
                            endTimestampTON = minTimestamp - 1;
                            TONTransactions.addAll(newTransactions);

                        }

                        // 在主线程中更新 UI
                        runOnUiThread(() -> {

                            // A false call binds a new adapter over the full list; a true
                            // call notifies the bound one.
                            if (isLoadMore && recyclerView.getAdapter() != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                                return;
                            }
                            TransactionAdapter adapter = new TransactionAdapter(TONTransactions);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The same Base64-to-hex conversion as in the TON coin list,
                                    // with the same API 26 condition.
                                    String explorerUrl = "https://tonviewer.com/transaction/"+HexUtils.toHexString(Base64.getDecoder().decode(txHash));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                    startActivity(intent);
                                }
                            });


                        });
                    }
                } else {
                    // 处理响应失败的情况
                    System.err.println("Request failed: " + response.message());
                }
            } catch (Exception e) {
                // Any failure, including an unparsable address, drops the batch and only logs. The
                // finally block then clears the loading flag.
                e.printStackTrace();
                // 处理请求失败的情况
            } finally {
                isLoadingTON = false;
            }
        }).start();
    }

    /**
     * Loads TRC20 transfers of tokenContract for the TRON address by time window. It shares the
     * TRON flag, cursor and list with getTRONTransactions.
     */
    private void getTRONTokenTransactions(boolean isLoadMore) {
        if(TextUtils.isEmpty(Constants.addressTRON)) return;
        if (isLoadingTRON) return;

        isLoadingTRON = true;

        // 在后台线程中执行网络请求
        new Thread(() -> {
            if (!isLoadMore) {
                // 第一次加载，初始化参数
                endTimestampTRON = System.currentTimeMillis();
                hasMoreDataTRON = true;
                TRONTransactions.clear(); // 清空现有数据
            }

            if (!hasMoreDataTRON) {
                isLoadingTRON = false;
                return; // 如果没有更多数据，直接返回
            }

            OkHttpClient client = HttpData.client();
            // relatedAddress matches the wallet as either sender or receiver, and contract_address
            // limits the rows to one token. The window end moves back after each batch.
            String url = "https://apilist.tronscanapi.com/api/token_trc20/transfers?relatedAddress="+Constants.addressTRON+"&sort=-timestamp&count=true&limit="+LIMIT+"&contract_address="+tokenContract+"&end_timestamp="+endTimestampTRON;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("token_transfers");

                    // Only a missing array ends paging. An empty array appends nothing, keeps
                    // hasMoreDataTRON true and still redraws.
                    if (dataArray != null) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);

                            // block_ts is already in milliseconds and goes into Date unchanged.
                            long timestamp = txObject.getLong("block_ts");
                            // The cursor is updated before risky rows are skipped, so the window
                            // still moves past a risky last row.
                            if (i == dataArray.length() - 1) {
                                // 更新 endTimestampTRON 为当前批次中最后一条交易的 timestamp
                                endTimestampTRON = timestamp - 1; // 下次请求的结束时间点
                            }

                            // 跳过风险交易
                            boolean contract_ret = txObject.getBoolean("riskTransaction");
                            if (contract_ret) {
                                continue;
                            }

                            String hash = txObject.getString("transaction_id"); // 交易 hash
                            String fromAddress = txObject.getString("from_address"); // 发送代币地址
                            String toAddress = txObject.getString("to_address"); // 接收代币地址
                            // The amount is kept as a string and parsed into BigDecimal below, so
                            // large integers keep their precision.
                            String quant = txObject.getString("quant"); // 交易金额
                            // optInt gives 0 for a missing tokenDecimal, and the divisor then
                            // becomes 1.
                            int tokenDecimals = txObject.getJSONObject("tokenInfo").optInt("tokenDecimal");

                            String behave = fromAddress.equals(Constants.addressTRON) ? getString(R.string.have_send)+" "+symbol : getString(R.string.have_received)+" "+symbol;
                            String addressLabel = fromAddress.equals(Constants.addressTRON) ? getString(R.string.wallet_transfer_to)+formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            long transferTime = timestamp;
                            Date date = new Date(transferTime);
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                            // 添加到 Transaction 对象中
                            BigDecimal quantBigDecimal = new BigDecimal(quant);
                            // BigDecimal.valueOf(Math.pow(10, 6)) is 1000000.0. The divisor is
                            // exact for ordinary decimal counts.
                            BigDecimal divisor = BigDecimal.valueOf(Math.pow(10, tokenDecimals));
                            // Dividing with a scale of tokenDecimals and rounding DOWN truncates:
                            // "1234567891" with 6 decimals gives 1234.567891. decimalFormat then
                            // prints at most six fraction digits.
                            BigDecimal result = quantBigDecimal.divide(divisor, tokenDecimals, RoundingMode.DOWN);

                            newTransactions.add(new Transaction(hash,
                                    fromAddress.equals(Constants.addressTRON) ?
                                            "- " + decimalFormat().format(result) :
                                            "+ " + decimalFormat().format(result), // 交易金额
                                    formattedDate, // 交易时间
                                    iconUrl,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressTRON) ? "red" : "green"
                            ));

                        }
                        // Runs even for an empty batch. The UI step then binds or redraws with no
                        // new rows.
                        TRONTransactions.addAll(newTransactions);

                        // 在主线程中更新 UI
                        runOnUiThread(() -> {

                            if(!isLoadMore) {// 第一次加载时初始化适配器和点击监听器
                                adapterTRON = new TransactionAdapter(TRONTransactions);
                                recyclerView.setAdapter(adapterTRON);
                                adapterTRON.setOnItemClickListener(transaction -> {
                                    String txHash = transaction.getHash();
                                    // Handle item click event
                                    String explorerUrl = "https://tronscan.org/#/transaction/"+txHash;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                    startActivity(intent);
                                });
                            }else {
                                adapterTRON.notifyDataSetChanged(); // 通知适配器数据已更改
                            }
                        });
                    } else {
                        // Reached only when "token_transfers" is missing. An HTTP failure leaves
                        // hasMoreDataTRON unchanged.
                        hasMoreDataTRON = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 处理请求失败的情况
            } finally {
                isLoadingTRON = false;
            }
        }).start();
    }

    /**
     * Loads one page of SOL transfers by page number. A false call does not reset currentPage or
     * hasMoreData itself: onCreate relies on the field values at start, and refreshData resets
     * them before calling. isLoading, hasMoreData and currentPage change only on the UI thread, so
     * isLoading stays true until the posted step runs.
     */
    private void getSOLANATransactions(boolean isLoadMore) {
        if(isLoading || !hasMoreData) return;

        isLoading = true;


        // 在后台线程中执行网络请求
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            String ownerAddress = Constants.addressSOLANA;
            // page and page_size select the page; the token parameter is a fixed value.
            // Constants.SOLSCAN_TRANSACTIONS_SOURCE is the base the path is added to, and
            // Constants.SOLSCAN_PRO_KE is sent in a header.
            String url = Constants.SOLSCAN_TRANSACTIONS_SOURCE+"account/transfer?address="+ownerAddress+"&page="+currentPage+"&page_size="+pageSize+"&token=So11111111111111111111111111111111111111111";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("token", Constants.SOLSCAN_PRO_KE)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("data");

                    if (dataArray != null && dataArray.length() > 0) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);
                            String hash = txObject.getString("trans_id"); // 交易 hash
                            String fromAddress = txObject.getString("from_address"); // 发送代币地址
                            String toAddress = txObject.getString("to_address"); // 接收代币地址
                            // amount is a long integer of the smallest units, and token_decimals
                            // gives the scale. optInt returns 0 when the field is missing.
                            long amountLong = txObject.getLong("amount"); // 交易金额

                            String time = txObject.getString("time");
                            int decimals = txObject.optInt("token_decimals");



                            // from_address is compared with the Solana address exactly. A row that
                            // does not match is shown as received.
                            String behave = fromAddress.equals(Constants.addressSOLANA) ? getString(R.string.have_send)+" SOL" : getString(R.string.have_received)+" SOL";
                            String addressLabel = fromAddress.equals(Constants.addressSOLANA) ? getString(R.string.wallet_transfer_to)+ formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            // 处理时间戳
                            String formattedDate = "";
                            // time is parsed as an ISO-8601 instant and printed in the device's
                            // time zone. Below API 26 the date stays an empty string, and a value
                            // Instant.parse cannot read throws and drops the page.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Instant instant = Instant.parse(time);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                formattedDate = instant.atZone(ZoneId.systemDefault()).format(formatter);
                            }

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(
                                    hash,
                                    fromAddress.equals(Constants.addressSOLANA) ? "- " + decimalFormat().format(amountLong/Math.pow(10,decimals)) : "+ " + decimalFormat().format(amountLong/Math.pow(10,decimals)), // 交易金额
                                    formattedDate, // 时间戳
                                    "",   // 代币图标
                                    "SOL",          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressSOLANA) ? "red" : "green"
                            ));
                        }

                        // 在主线程中更新 RecyclerView
                        runOnUiThread(() -> {
                            // A false call replaces the whole list on the UI thread and binds a
                            // new adapter. A load-more call appends and reports only the inserted
                            // range.
                            if (!isLoadMore) { // 第一次加载时调用
                                transactionList.clear();
                                transactionList.addAll(newTransactions);
                                adapter = new TransactionAdapter(transactionList);
                                recyclerView.setAdapter(adapter);
                            } else {
                                // If 40 rows are shown and 40 arrive, notifyItemRangeInserted(40,
                                // 40) announces positions 40 to 79.
                                int previousSize = transactionList.size();
                                transactionList.addAll(newTransactions);
                                adapter.notifyItemRangeInserted(previousSize, newTransactions.size());
                            }
                            // The click listener is set again after every page, and each click
                            // opens the transaction's explorer page.
                            adapter.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://solscan.io/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });

                            // A short page ends paging: 25 rows against a pageSize of 40 sets
                            // hasMoreData to false.
                            if (newTransactions.size() < pageSize) {
                                hasMoreData = false; // 没有更多数据可加载
                            }
                            // The page number rises after every non-empty page, the first
                            // included, so after page 1 the next request asks for page 2.
                            currentPage++;
                            isLoading = false;
                        });
                    } else {
                        // 如果没有新数据，更新状态以停止加载
                        runOnUiThread(() -> {
                            // An empty or missing "data" array ends paging without touching the
                            // list or the adapter.
                            hasMoreData = false;
                            isLoading = false;
                        });
                    }
                } else {
                    // 处理响应失败的情况
                    runOnUiThread(() -> {
                        System.err.println("Request failed: " + response.message());
                        // An HTTP failure clears only isLoading. currentPage and hasMoreData stay
                        // as they were, so the next scroll asks for the same page.
                        isLoading = false;
                    });
                }
            } catch (Exception e) {
                // 处理请求失败的情况
                runOnUiThread(() -> {
                    // The exception is printed on the UI thread, together with clearing the flag,
                    // so a failed page does not block later loads.
                    e.printStackTrace();
                    isLoading = false;
                });
            }
        }).start();
    }

    //SOL
    private void getSOLANATokenTransactions(boolean isLoadMore) {
        if(isLoading || !hasMoreData) return;

        isLoading = true;


        // 在后台线程中执行网络请求
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            String ownerAddress = Constants.addressSOLANA;
            String tokenAddress = tokenContract;
            String address = getSolanaSubCoinAddress(ownerAddress, tokenAddress);
            // The URL uses the owner address and the token address directly, with the same page
            // and page_size paging.
            String url = Constants.SOLSCAN_TRANSACTIONS_SOURCE+"account/transfer?address="+ownerAddress+"&token="+tokenAddress+"&page="+currentPage+"&page_size="+pageSize;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("token", Constants.SOLSCAN_PRO_KE)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray dataArray = jsonObject.optJSONArray("data");

                    if (dataArray != null && dataArray.length() > 0) {
                        List<Transaction> newTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject txObject = dataArray.getJSONObject(i);
                            String hash = txObject.getString("trans_id"); // 交易 hash
                            String fromAddress = txObject.getString("from_address"); // 发送代币地址
                            String toAddress = txObject.getString("to_address"); // 接收代币地址
                            long amountLong = txObject.getLong("amount"); // 交易金额

                            String time = txObject.getString("time");
                            int decimals = txObject.optInt("token_decimals");



                            // The label adds a space and the intent's symbol to the sent or
                            // received text.
                            String behave = fromAddress.equals(Constants.addressSOLANA) ? getString(R.string.have_send)+" "+symbol : getString(R.string.have_received)+" "+symbol;
                            String addressLabel = fromAddress.equals(Constants.addressSOLANA) ? getString(R.string.wallet_transfer_to)+ formatAddress(toAddress) : getString(R.string.wallet_transfer_from)+formatAddress(fromAddress);

                            // 处理时间戳
                            String formattedDate = "";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Instant instant = Instant.parse(time);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                formattedDate = instant.atZone(ZoneId.systemDefault()).format(formatter);
                            }

                            // 添加到 Transaction 对象中
                            newTransactions.add(new Transaction(
                                    hash,
                                    fromAddress.equals(Constants.addressSOLANA) ? "- " + decimalFormat().format(amountLong/Math.pow(10,decimals)) : "+ " + decimalFormat().format(amountLong/Math.pow(10,decimals)), // 交易金额
                                    formattedDate, // 时间戳
                                    iconUrl,   // 代币图标
                                    symbol,          // 代币符号
                                    behave,
                                    addressLabel,
                                    fromAddress.equals(Constants.addressSOLANA) ? "red" : "green"
                            ));
                        }

                        // 在主线程中更新 RecyclerView
                        runOnUiThread(() -> {
                            if (!isLoadMore) { // 第一次加载时调用
                                transactionList.clear();
                                transactionList.addAll(newTransactions);
                                adapter = new TransactionAdapter(transactionList);
                                recyclerView.setAdapter(adapter);
                            } else {
                                int previousSize = transactionList.size();
                                transactionList.addAll(newTransactions);
                                adapter.notifyItemRangeInserted(previousSize, newTransactions.size());
                            }
                            adapter.setOnItemClickListener(transaction -> {
                                String txHash = transaction.getHash();
                                // Handle item click event
                                String explorerUrl = "https://solscan.io/tx/"+txHash;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl));
                                startActivity(intent);
                            });

                            if (newTransactions.size() < pageSize) {
                                hasMoreData = false; // 没有更多数据可加载
                            }
                            currentPage++;
                            isLoading = false;
                        });
                    } else {
                        // 如果没有新数据，更新状态以停止加载
                        runOnUiThread(() -> {
                            hasMoreData = false;
                            isLoading = false;
                        });
                    }
                } else {
                    // 处理响应失败的情况
                    runOnUiThread(() -> {
                        System.err.println("Request failed: " + response.message());
                        isLoading = false;
                    });
                }
            } catch (Exception e) {
                // 处理请求失败的情况
                runOnUiThread(() -> {
                    e.printStackTrace();
                    isLoading = false;
                });
            }
        }).start();
    }

    /**
     * Returns what wallet-core's SolanaAddress.defaultTokenAddress gives for the owner address and
     * the token address.
     */
    public String getSolanaSubCoinAddress(String ownerAddress, String tokenAddress) {
        SolanaAddress solanaAddress = new SolanaAddress(ownerAddress);
        return solanaAddress.defaultTokenAddress(tokenAddress);
    }


    /**
     * Builds a new formatter on each call. Locale.US symbols keep '.' as the decimal separator
     * whatever the device locale. The pattern has no grouping and drops trailing zeros, with at
     * most six fraction digits rounded half-even: 1.23456789 gives "1.234568", 3.0 gives "3" and
     * 0.0000004 gives "0".
     */
    private static DecimalFormat decimalFormat(){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // 强制使用英文的小数点符号
        return new DecimalFormat("#.######", symbols);
    }

    /**
     * Shortens a long address to its first and last six characters: "0x1234567890abcdef" (18
     * characters) becomes "0x1234...abcdef".
     */
    private String formatAddress(String address) {
        if (address.length() > 12) {
            return address.substring(0, 6) + "..." + address.substring(address.length() - 6);
        } else {
            return address; // If length is less than or equal to 12, return the original address
        }
    }
    /**
     * One display-ready row of the list. Every field is text formatted by the loaders, so the
     * adapter only shows values and does no arithmetic or locale work.
     */
    public class Transaction {
        private String hash;
        private String amount;
        private String date;
        private String iconUrl;
        private String symbol;
        private String behave;

        /**
         * Holds the "to" or "from" label text with a shortened address, not a raw address.
         */
        private String address;
        /**
         * Holds "red" for rows the wallet sent and "green" for received rows, matching the "- " or
         * "+ " prefix on amount.
         */
        private String balanceColor;

        public String getAddress() {
            return address;
        }

        /**
         * All eight parameters are strings matched by position, so swapping two arguments still
         * compiles. Callers pass hash, signed amount, formatted date, icon URL, symbol, behave
         * text, address label and colour in that order.
         */
        public Transaction(String hash, String amount, String date, String iconUrl,String symbol,String behave,String address,String balanceColor) {
            this.hash = hash;
            this.amount = amount;
            this.date = date;
            this.iconUrl = iconUrl;
            this.symbol = symbol;
            this.behave = behave;
            this.address = address;
            this.balanceColor = balanceColor;
        }

        public String getAmount() {
            return amount;
        }



        public String getDate() {
            return date;
        }


        public String getHash() {
            return hash;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getBehave() {
            return behave;
        }
        public String getIconUrl() {
            return iconUrl;
        }

        public String getBalanceColor() {
            return balanceColor;
        }
    }

    @Override
    public void handleClick(String action, int id) {
        Intent intent;
        if(id == R.string.send_action_button){
            // Native chains are checked by tokenName before any token type, as in onCreate, so a
            // native coin never reaches the tokenType branches.
            if(tokenName.equals("Solana")){
                intent = new Intent(this, SOLANAWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("symbol",symbol);
                // A null icon is sent as an empty string, so the receiving screen gets a non-null
                // extra.
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else if(tokenName.equals("TRON")){
                intent = new Intent(this, TRONWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else if(tokenName.equals("TON")){
                intent = new Intent(this, TONWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                // Only the TON and Ethereum-style send screens get tokenDecimals.
                intent.putExtra("tokenDecimals",tokenDecimals);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else if(tokenName.equals("Link") || tokenName.equals(Constants.chainNameBsc) || tokenName.equals(Constants.chainNameEth)){
                intent = new Intent(this, EthereumWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("tokenDecimals",tokenDecimals);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else if (tokenType != null  && "trc20".equalsIgnoreCase(tokenType)) {
                intent = new Intent(this, TRONWalletActivity.class);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");

            }else if (tokenType != null  && "solSubCoin".equalsIgnoreCase(tokenType)) {
                intent = new Intent(this, SOLANAWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            } else if (tokenType != null  && "tonSubCoin".equalsIgnoreCase(tokenType)) {
                intent = new Intent(this, TONWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("tokenDecimals",tokenDecimals);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else if (tokenType != null  && ("erc20_link".equalsIgnoreCase(tokenType) || "erc20_bsc".equalsIgnoreCase(tokenType) || "erc20_eth".equalsIgnoreCase(tokenType))) {
                intent = new Intent(this, EthereumWalletActivity.class);
                intent.putExtra("tokenContract",tokenContract);
                intent.putExtra("tokenType",tokenType);
                intent.putExtra("tokenName",tokenName);
                intent.putExtra("tokenDecimals",tokenDecimals);
                intent.putExtra("symbol",symbol);
                intent.putExtra("iconUrl",iconUrl != null ? iconUrl : "");
            }else {
                // An unknown token type opens nothing.
                return;
            }
        }else if(id == R.string.receive){
            // The receive screen gets only chainName; no token extras are passed.
            intent = new Intent(this, NewMyAddressActivity.class);
            intent.putExtra("chainName",chainName);
        }else {
            return;
        }
        startActivity(intent);
    }

    /**
     * Builds the screen, reads the intent extras and starts the first load. setupRecyclerView runs
     * before the extras are read, which is fine because its listeners read tokenName and tokenType
     * only when they fire, after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_details_new); // 使用自定义布局
        Window window = getWindow();
        // The status bar and the toolbar both take my_address_top_bg_color.
        window.setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);

        recyclerView = findViewById(R.id.transaction_list); // Ensure your layout has a RecyclerView with this ID
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // A pull starts refreshData, which reloads from the newest record after a one-second
        // delay.
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        setupRecyclerView();
        chainName = getIntent().getStringExtra("chainName");
        tokenName = getIntent().getStringExtra("tokenName");
        symbol = getIntent().getStringExtra("symbol");
        iconUrl = getIntent().getStringExtra("iconUrl");
        tokenContract = getIntent().getStringExtra("tokenContract");
        tokenType = getIntent().getStringExtra("tokenType");
        // A missing extra gives 0, which shows TON token amounts unscaled.
        tokenDecimals = getIntent().getIntExtra("tokenDecimals",0);
        setTitle(tokenName + " (" + symbol + ")");

        // tokenName is checked before tokenType, and the first match alone picks the loader. When
        // a token type reaches the tokenType checks, tokenType must be non-null, because equals is
        // called on it. An unknown type loads nothing and leaves the list empty.
        if(tokenName.equals("Solana")){
            getSOLANATransactions(false);
        }else if(tokenName.equals("TRON")){
            getTRONTransactions(false);
        }else if(tokenName.equals("TON")){
            getTONTransactions(false);
        }else if(tokenName.equals("Link")){
            getLINKTransactions(false);
        }else if(tokenName.equals(Constants.chainNameEth)){
            getETHTransactions(false);
        }else if(tokenName.equals(Constants.chainNameBsc)){
            getBSCTransactions(false);
        }else if(tokenType.equals("trc20")){
            getTRONTokenTransactions(false);
        }else if(tokenType.equals("solSubCoin")){
            getSOLANATokenTransactions(false);
        }else if (tokenType.equals("tonSubCoin")) {
            getTONTokenTransactions(false);
        }else if (tokenType.equals("erc20_link")) {
            getLINKTokenTransactions(false);
        }else if (tokenType.equals("erc20_eth")) {
            getETHTokenTransactions(false);
        }else if (tokenType.equals("erc20_bsc")) {
            getBSCTokenTransactions(false);
        }

        // The buttons are set up after the load starts, because the load only starts a thread and
        // returns.
        setupButtons();


    }

    /**
     * Passes the send and receive string resource ids in that order. They are the ids handleClick
     * receives and compares.
     */
    private void setupButtons(){
        FunctionButtonBar functionButtonBar = findViewById(R.id.layoutButtons);
        functionButtonBar.revealButtons();
        List<Integer> functionList = new ArrayList<>();
        functionList.add(R.string.send_action_button);
        functionList.add(R.string.receive);
        functionButtonBar.setupFunctions(this,functionList);
    }


    /**
     * Installs two listeners that decide together when scrolling asks for the next page. The
     * layout listener updates isDataEnoughToScroll each time the view is laid out, and the scroll
     * listener reads it.
     */
    private void setupRecyclerView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && isDataEnoughToScroll) {
                    // The next page is requested when the last visible row is the last item: with
                    // 40 items and position 39 visible, 39 + 1 >= 40. isLoading is the Solana
                    // flag, and the other chains' loaders drop duplicates with their own flags.
                    if (!isLoading && layoutManager.findLastVisibleItemPosition() + 1 >= layoutManager.getItemCount()) {
                        loadMoreData();
                    }
                }
            }
        });

        // Adds up the heights of the child views currently attached. If 10 rows of 120 pixels give
        // 1200 against a view height of 1000, the content is taller than the view and scroll
        // loading is allowed.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                int totalRecyclerViewHeight = 0;
                int recyclerViewHeight = recyclerView.getHeight();

                // 计算所有可见项的总高度
                for (int i = 0; i < layoutManager.getChildCount(); i++) {
                    View view = layoutManager.getChildAt(i);
                    if (view != null) {
                        totalRecyclerViewHeight += view.getHeight();
                    }
                }

                // 判断是否需要滚动查看更多内容
                isDataEnoughToScroll = totalRecyclerViewHeight > recyclerViewHeight;
            }
        });
    }

    /**
     * Calls the matching loader with true after one second on the thread that made the Handler,
     * here the main thread. Each scroll event past the end posts one call, and the loaders' own
     * flags drop those that arrive while a request is in flight.
     */
    private void loadMoreData() {
        new Handler().postDelayed(() -> {

            // Uses the same choice order as onCreate, so the loader that filled the list is the
            // one that appends to it.
            if(tokenName.equals("Solana")){
                getSOLANATransactions(true);
            }else if(tokenName.equals("TRON")) {
                getTRONTransactions(true);
            }else if(tokenName.equals("TON")) {
                getTONTransactions(true);
            }else if(tokenName.equals("Link")) {
                getLINKTransactions(true);
            }else if(tokenName.equals(Constants.chainNameEth)) {
                getETHTransactions(true);
            }else if (tokenName.equals(Constants.chainNameBsc)) {
                getBSCTransactions(true);
            }else if (tokenType.equals("trc20")) {
                getTRONTokenTransactions(true);
            }else if (tokenType.equals("solSubCoin")) {
                getSOLANATokenTransactions(true);
            } else if (tokenType.equals("tonSubCoin")) {
                getTONTokenTransactions(true);
            }else if (tokenType.equals("erc20_link")) {
                getLINKTokenTransactions(true);
            }else if (tokenType.equals("erc20_eth")) {
                getETHTokenTransactions(true);
            }else if (tokenType.equals("erc20_bsc")) {
                getBSCTokenTransactions(true);
            }
        }, 1000); // 延迟1秒加载数据
    }

    /**
     * Resets only the Solana, TRON and TON paging fields here. The BSC, ETH and LINK loaders reset
     * their own cursor, flag and list when called with false. Clearing the loading flags lets the
     * reload pass the loaders' guards even while an earlier request is still running.
     */
    private void refreshData() {
        // 重置相关变量
        currentPage = 1;
        // Without this the Solana loaders and the TON entry checks would return at once after
        // paging had ended.
        hasMoreData = true;
        isLoading = false;

        hasMoreDataTRON = true;
        isLoadingTRON = false;

        hasMoreDataTON = true;
        isLoadingTON = false;

        // The spinner stops before the reload starts, so it does not wait for the network
        // response.
        new Handler().postDelayed(() -> {
            // 结束刷新
            swipeRefreshLayout.setRefreshing(false);
            if(tokenName.equals("Solana")){
                getSOLANATransactions(false);
            }else if(tokenName.equals("TRON")) {
                getTRONTransactions(false);
            }else if(tokenName.equals("TON")) {
                getTONTransactions(false);
            }else if(tokenName.equals("Link")) {
                getLINKTransactions(false);
            }else if(tokenName.equals(Constants.chainNameEth)) {
                getETHTransactions(false);
            }else if (tokenName.equals(Constants.chainNameBsc)) {
                getBSCTransactions(false);
            }else if (tokenType.equals("trc20")) {
                getTRONTokenTransactions(false);
            }else if (tokenType.equals("solSubCoin")) {
                getSOLANATokenTransactions(false);
            } else if (tokenType.equals("tonSubCoin")) {
                getTONTokenTransactions(false);
            }else if (tokenType.equals("erc20_link")) {
                getLINKTokenTransactions(false);
            }else if (tokenType.equals("erc20_eth")) {
                getETHTokenTransactions(false);
            }else if (tokenType.equals("erc20_bsc")) {
                getBSCTokenTransactions(false);
            }
        }, 1000); // 延迟1秒刷新数据
    }


}
