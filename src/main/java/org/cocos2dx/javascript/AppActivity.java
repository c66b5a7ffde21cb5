/*
 * Bridges the game script to BillClass: the static loadList and buyItem forward each script call,
 * with its callIndex, to the one BillClass that onCreate builds. checkPurchase only writes the
 * product id and price to the log.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AppActivity extends Activity
{
    /**
     * This is static so that the static entry points can reach it. onCreate sets it, so loadList
     * and buyItem must only be called after the activity has been created.
     */
    private static BillClass billClass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        billClass = new BillClass(this);
    }

    // 游戏脚本通过 jsb.reflection.callStaticMethod 调用
    public static void loadList(int callIndex, String skus)
    {
        billClass.loadList(callIndex, skus, true);
    }

    public static void buyItem(int callIndex, String sku)
    {
        billClass.buyItem(callIndex, sku, true);
    }

    public void checkPurchase(String sku, String price)
    {
        Log.d("AppActivity", "Purchase completed: " + sku + " " + price);
    }
}
