/*
 * Runs the activity under Robolectric with the stub billing library and checks what AppActivity's
 * static calls send back to the script. Each answer is read as the newest log line of the stub JS
 * bridge, taken after the main Looper has drained, because the stub client delivers every listener
 * callback through posts to that Looper.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    private AppActivity activity;

    @Before
    public void setUp()
    {
        // PRICES and paid are static, so each test resets them first. The apostrophe in gem's
        // price tests how the answer is quoted.
        BillingClient.PRICES.clear();
        BillingClient.PRICES.put("gold", "$1");
        BillingClient.PRICES.put("gem", "it's 2");
        BillingClient.paid = false;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    // What the script got last, once the posted work has run
    private static String lastScript()
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
        // Only the newest entry counts, because earlier calls in the same test also write to this
        // log.
        return logs.get(logs.size() - 1).msg;
    }

    private static void assertAnswer(int callIndex, String result)
    {
        String script = lastScript();
        assertTrue(script, script.contains("wwhd.javaCallJs(" + callIndex + ",'" + result + "')"));
    }

    @Test
    public void loadListAnswersKnownIdsWithPricesElseZero()
    {
        AppActivity.loadList(1, "gold;gem;none");
        // The test expects id|price pairs joined by semicolons, with the apostrophe escaped for
        // the single-quoted JS string, and the unknown id none left out.
        assertAnswer(1, "gold|$1;gem|it\\'s 2");
        AppActivity.loadList(2, "none");
        assertAnswer(2, "0");
    }

    @Test
    public void buyBeforeListOrUnpaidAnswersZero()
    {
        // With no list loaded yet, the buy answers 0. After loading, paid is still false, so the
        // stub reports a cancel (code 1) and the answer is again 0.
        AppActivity.buyItem(1, "gold");
        assertAnswer(1, "0");
        AppActivity.loadList(2, "gold");
        assertAnswer(2, "gold|$1");
        AppActivity.buyItem(3, "gold");
        assertAnswer(3, "0");
    }

    @Test
    public void paidBuyChecksPurchaseAndAnswersOne()
    {
        BillingClient.paid = true;
        AppActivity.loadList(1, "gem");
        // Drains the list query so that its details exist before buyItem is called.
        lastScript();
        AppActivity.buyItem(2, "gem");
        assertAnswer(2, "1");
        assertEquals("Purchase completed: gem it's 2", ShadowLog.getLogsForTag("AppActivity").get(0).msg);
    }

    @Test
    public void ownedPurchaseIsConsumedAndBoughtAgain()
    {
        BillingClient.paid = true;
        // A second client on the shared store buys gold first, so AppActivity's purchase gets the
        // stub's already-owned code. The test expects BillClass to consume the purchase, log 消耗成功
        // and then answer 1.
        BillingClient other = BillingClient.newBuilder(activity).setListener((code, purchases) -> { }).build();
        final List<SkuDetails> details = new ArrayList<>();
        other.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(List.of("gold")).setType("inapp").build(), (code, list) -> details.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        other.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());

        AppActivity.loadList(1, "gold");
        lastScript();
        AppActivity.buyItem(2, "gold");
        assertAnswer(2, "1");
        assertTrue(ShadowLog.getLogsForTag("BillClass").stream().anyMatch(item -> item.msg.startsWith("消耗成功")));
    }
}
