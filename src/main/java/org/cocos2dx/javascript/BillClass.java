/*
 * Connects to the Play billing client and answers requests from the JavaScript layer. Each request
 * carries a call index, and javaCallJs returns the result on the GL thread as
 * wwhd.javaCallJs(index, value). loadList and buyItem check the connecting, connected and ready
 * flags first. If they are not connected, they can retry once by calling init with a callback that
 * re-enters them with retry off. loadList caches product details so that buyItem can find them
 * through getItem. Purchase results arrive in onPurchasesUpdated, which consumes the purchases and
 * reports through onBuyResult.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class BillClass implements PurchasesUpdatedListener
{
    private static final String TAG = "BillClass";
    Activity activity;
    /**
     * Set by the setup and disconnect callbacks. While true, init runs its callback at once
     * instead of reconnecting.
     */
    boolean bConnected;
    /**
     * True between startConnection and setup finishing. Meanwhile loadList and buyItem reply 0
     * without waiting.
     */
    boolean bConnecting;
    BillingClient billingClient;
    /**
     * Product details keyed by a(), filled by mergeSkuDetails and read by getItem, so a buy only
     * works for an item some earlier loadList returned.
     */
    List<SkuDetails> _skuDetailsList;
    private int nListCallIndex;
    /**
     * Call index owed a buy result. onBuyResult sets it to -1 once that result is sent.
     */
    private int nBuyCallIndex;
    /**
     * Non-null blocks further unforced buyItem calls until onBuyResult or a disconnect clears it.
     */
    private String skuBuyAgain; // 当前正在购买的商品ID
    BillClass()
    {
    }
    BillClass(Activity _activity)
    {
        activity = _activity;
    }

    /**
     * The client is built once and reused. A later call only reconnects if bConnected is false.
     */
    public void init(final Runnable callback)
    {
        if (billingClient == null) //初始化连接对象并注册监听
        {
            billingClient = BillingClient.newBuilder(activity.getBaseContext())
                    .setListener(this).build();
        }

        //如果已经连接了，就不会再初始化
        if (bConnected)
        {
            // Already connected, so the callback runs synchronously before returning.
            if (callback != null)
                callback.run();
            return;
        }

        // Set before startConnection so that calls arriving before setup finishes are refused
        // rather than starting a second connection.
        bConnecting = true;
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                bConnected = true;
                bConnecting = false;
                if (responseCode == 0)
                {
                    Log.d(TAG, "Success to connect Billing");
                    if (callback != null)
                        callback.run();
                }
                else
                {
                    Log.d(TAG, "" +responseCode);
                }

            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.d(TAG, "You are disconnected from Billing");
                // The callback runs again here, so a retrying caller can be re-entered after a
                // disconnect as well as after setup.
                bConnected = false;
                skuBuyAgain = null;
                if (callback != null)
                    callback.run();
            }
        });
    }

    /**
     * The reply is 0 on any failure. Otherwise it is the a()|c() pairs joined by semicolons.
     */
    public void loadList(final int callIndex,final String skus,final boolean retry)
    {
        if (bConnecting)
        {
            javaCallJs(callIndex,0);
            return;
        }
        //如果还没有初始化连接
        if (!bConnected)
        {
            if (retry)//重试一次
            {
                init(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadList(callIndex,skus,false);
                    }
                });
            }
            else
            { //否则回调错误
                javaCallJs(callIndex,0);
            }
            return;
        }

        //查看billingClient是否就绪
        if (!billingClient.isReady())
        {
            javaCallJs(callIndex,0);
            return;
        }

        // skus "A;B" splits to ["A","B"], which are queried as in-app items.
        String[] skuArray = skus.split(";");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skuArray))
                .setType("inapp").build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) //第二个参数表示所有商品的详细信息，商品名，商品id，商品简介，商品价格等信息
            {
                //如果成功
                if (responseCode == 0)
                {
                    Log.d(TAG, skuDetailsList.toString());
                    //遍历商品详细信息
                    if (skuDetailsList!=null && skuDetailsList.size() > 0)
                    {
                        //合并结果，发回去
                        String skuRetail = "";
                        // Each result is cached before being added to the reply. Two items give
                        // "a1|c1;a2|c2", with a separator only after the first entry.
                        for (SkuDetails item : skuDetailsList)
                        {
                            mergeSkuDetails(item);
                            if (!"".equals(skuRetail))
                                skuRetail += ";";
                            skuRetail += item.a() + "|" +item.c();

                        }
                        javaCallJs(callIndex,skuRetail);
                    }
                    else
                    {
                        javaCallJs(callIndex,0);

                    }
                }
                else
                {
                    Log.d(TAG, "Failed to query Billing details");

                    javaCallJs(callIndex,0);
                }
            }
        });
    }
    //根据商品ID查找已缓存的商品详情
    private SkuDetails getItem(String productID)
    {
        // Linear search of the cache. It returns null when loadList has never succeeded or the
        // item was not returned.
        if (_skuDetailsList == null)
            return null;
        for (SkuDetails p: _skuDetailsList)
        {
            if (productID.equals(p.a()))
            {
                return p;
            }

        }
        return null;
    }



    /**
     * Removes every cached entry with the same a() and then appends, so the latest detail wins and
     * a() stays unique. TextUtils.equals also matches two nulls.
     */
    private void mergeSkuDetails(SkuDetails skuDetail)
    {
        if (_skuDetailsList == null)
            _skuDetailsList = new ArrayList<>();
        for (Iterator<SkuDetails> it = _skuDetailsList.iterator(); it.hasNext(); )
        {
            if (TextUtils.equals(it.next().a(), skuDetail.a()))
            {
                it.remove();
            }
        }
        _skuDetailsList.add(skuDetail);
    }

    /**
     * Unforced buy, used by JavaScript and by the reconnect retry.
     */
    public void buyItem(final int nCallIndex, final String sku, final boolean bTry)
    {
        buyItem(nCallIndex,sku,bTry,false);
    }
    public void buyItem(final int nCallIndex, final String sku, final boolean bTry, final boolean bForce)
    {
        // bForce lets consumeItem relaunch a buy while skuBuyAgain still holds the item being
        // bought.
        if (skuBuyAgain != null && !bForce)
        {
            javaCallJs(nCallIndex,0);
            return;
        }
        if (bConnecting)
        {
            javaCallJs(nCallIndex,0);
            return;
        }
        if (!bConnected)
        {
            if (bTry)
            {
                init(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        buyItem(nCallIndex,sku,false);
                    }
                });
            }
            else
            {
                javaCallJs(nCallIndex,0);
            }
            return;
        }

        //查看billingClient是否就绪
        if (!billingClient.isReady())
        {
            javaCallJs(nCallIndex,0);
            return;
        }
        SkuDetails skuDetails = getItem(sku);
        if (skuDetails == null)
        {
            javaCallJs(nCallIndex,0);
            return;
        }
        // The details must come from the cache, because the flow needs a SkuDetails object and not
        // just the id.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, flowParams);
        // Stored only after launching, so the result callback knows which index to answer and
        // which item to check.
        this.nBuyCallIndex = nCallIndex;
        skuBuyAgain = sku;
    }

    // 购买商品返回结果
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Every returned purchase is consumed, so in-app items can be bought again.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) //匹配购买的 item
            {
                Log.d(TAG, "购买成功：" + purchase.toString());
                consumeItem(purchase);//对于内购项目 这里会消耗这个项目
            }

            // Passes the pending item and its cached c() value to the activity's checkPurchase.
            if (skuBuyAgain!=null)
            {
                SkuDetails sd= getItem(skuBuyAgain);
                if (sd!=null)
                ((AppActivity) activity).checkPurchase(skuBuyAgain,sd.c());
            }

            // Sends 1 and clears the pending state straight after issuing the asynchronous
            // consumes.
            onBuyResult(1); //这一句只管反馈好了
        }
        else if (responseCode == 7)
        {
            // skuBuyAgain is left set here, so getBuyItems can match history entries against it.
            Log.d(TAG, "该商品已经购买过");
            getBuyItems();
        }
        else
        {
            Log.d(TAG, "购买失败：" + responseCode);
            onBuyResult(0);
        }
    }



    //查询购买记录，找到当前商品后消耗掉
    private void getBuyItems()
    {
        // Searches in-app history. A matching entry is consumed, and that consume can relaunch the
        // buy.
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener()
        {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases)
            {
                if (responseCode == 0)
                {
                    Log.d(TAG, "购买记录："+purchases.toString());
                    boolean bFound = false;
                    // Consumes every entry whose a() equals the pending item, not just the first.
                    for(Purchase item:purchases)
                    {
                        if (skuBuyAgain.equals(item.a()))
                        {
                            bFound = true;
                            consumeItem(item);
                        }
                    }
                    if (!bFound)
                    {
                        Log.d(TAG, "没有相应购买记录");
                        onBuyResult(0);

                    }
                }
                else
                {
                    Log.d(TAG, "购买记录查询失败："+responseCode);
                    onBuyResult(0);
                }
            }
        });
    }


    //消耗品
    private void consumeItem(final Purchase purchase)
    {
        // Consumes by the purchase's b() value. The result is only reported here on failure.
        billingClient.consumeAsync(purchase.b(), new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(int responseCode, String outToken)
            {
                if (responseCode == 0)
                {
                    Log.d(TAG, "消耗成功：" + outToken);

                    //仍有待购买的商品时，消耗后重新发起购买
                    if (skuBuyAgain!=null && nBuyCallIndex!=-1)
                    {
                        // Forced relaunch with retry on. This happens only if skuBuyAgain and
                        // nBuyCallIndex are still set when this callback runs, which is the case
                        // on the already-owned path.
                        buyItem(nBuyCallIndex,purchase.a(),true,true);
                    }
                }
                else
                {
                    Log.d(TAG, "消耗失败：" + responseCode + " token是：" + outToken);
                    onBuyResult(0);

                }
            }
        });
    }

    private void onBuyResult(int result)
    {
        // Replies at most once per buy. A second call finds -1 and sends nothing.
        if (nBuyCallIndex!=-1)
        {
            javaCallJs(nBuyCallIndex,result);
            nBuyCallIndex = -1;
        }
        // Clearing this lets the next unforced buyItem proceed.
        skuBuyAgain = null;
    }
    private void javaCallJs(int index,int result)
    {
        javaCallJs(index,""+result);
    }
    private void javaCallJs(int index, String strParams)
    {
        //转义后放进JS单引号字符串
        final String safeParams = String.valueOf(strParams).replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled.
        // For example, index 3 with it's gives wwhd.javaCallJs(3,'it\'s').
        final String script="window.setTimeout(function(){wwhd.javaCallJs("+index+",'"+safeParams+"');},0)";
        // The script must run on the GL thread, where the JavaScript engine lives. setTimeout
        // defers the call to the next JavaScript tick.
        Cocos2dxHelper.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

}
