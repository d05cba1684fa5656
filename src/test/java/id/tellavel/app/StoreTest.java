/*
 * Tests the billing plugin over the bridge, with the billing library's classes instrumented so
 * that a shadow can replace its purchase sheet. Without that shadow a purchase comes back
 * cancelled. With it, the static code and state fields decide what the simulated user's sheet
 * reports, and @Before resets them to a full payment because statics outlive each test. The checks
 * cover product ids of the form product:basePlan, availability by installer, restore, the
 * subscriptions page intent, and purchases that arrive with no call waiting for them.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The billing package is not part of the Android SDK, so it must be instrumented before the shadow
 * below can take effect.
 */
@Config(instrumentedPackages = "com.android.billingclient.api")
public class StoreTest extends HostTest {
    /** Tests only: a user who pays on the Play sheet, or meets what code and state say. */
    @Implements(value = BillingClient.class, isInAndroidSdk = false)
    public static class ShadowPayingUser {
        /**
         * Static so each test can set them before calling purchase; the shadow reads them on every
         * sheet.
         */
        static int code;
        static int state;

        @Implementation
        protected BillingResult sheet(BillingFlowParams params, List<Purchase> bought) {
            // Only an OK result adds a purchase, in the chosen state; any other code returns with
            // the list empty.
            if (code == BillingClient.BillingResponseCode.OK) bought.add(new Purchase("token-pro", state));
            return new BillingResult(code, "kode " + code);
        }
    }

    @Before
    public void payInFull() {
        ShadowPayingUser.code = BillingClient.BillingResponseCode.OK;
        ShadowPayingUser.state = Purchase.PurchaseState.PURCHASED;
    }

    private JSONObject store(String method, String options) throws Exception {
        return host.call("TellavelStore", method, options);
    }

    private JSONObject purchase(String productId) throws Exception {
        return store("purchase", "{\"productId\":\"" + productId + "\",\"accountToken\":\"akun-1\"}");
    }

    @Test
    public void isAvailableOnlyWhenPlayInstalledTheApp() throws Exception {
        // With no installer recorded, available is false and no installer field is sent.
        assertEquals("{\"available\":false}", store("isAvailable", "{}").getJSONObject("data").toString());
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Only the Play Store package makes the app available; the installer's name is reported in
        // both cases.
        for (String installer : new String[] {"com.amazon.venezia", "com.android.vending"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo(app, installer, installer);
            JSONObject data = store("isAvailable", "{}").getJSONObject("data");
            assertEquals(installer.equals("com.android.vending"), data.getBoolean("available"));
            assertEquals(installer, data.getString("installer"));
        }
    }

    @Test
    public void getProductsGivesEveryBasePlanOfTheProducts() throws Exception {
        // Two ids ask for two base plans, yet three products come back: pro:bulanan also brings
        // pro:tahunan, so every base plan of each named product is listed.
        JSONObject data = store("getProducts", "{\"productIds\":[\"pro:bulanan\",\"tim:bulanan\"]}")
            .getJSONObject("data");
        String products = data.getJSONArray("products").toString();
        assertEquals(3, data.getJSONArray("products").length());
        assertTrue(products, products.contains("{\"productId\":\"pro:bulanan\",\"title\":\"TELLAVEL Pro\","
            + "\"displayPrice\":\"Rp 49.000\",\"price\":49000,\"currency\":\"IDR\",\"period\":\"P1M\"}"));
        assertTrue(products.contains("\"productId\":\"pro:tahunan\""));
        assertTrue(products.contains("\"productId\":\"tim:bulanan\""));
    }

    @Test
    public void getProductsWithoutIdsAnswersAtOnceAndMalformedIdsAreRefused() throws Exception {
        for (String options : new String[] {"{}", "{\"productIds\":[]}"}) {
            // A missing or empty id list answers [] at once.
            assertEquals("{\"products\":[]}", store("getProducts", options).getJSONObject("data").toString());
        }
        Field billing = TellavelStorePlugin.class.getDeclaredField("billing");
        billing.setAccessible(true);
        Object plugin = host.activity.getBridge().getPlugin("TellavelStore").getInstance();
        // The billing client is still not ready, which shows that the empty requests never opened
        // a connection.
        assertFalse(((BillingClient) billing.get(plugin)).isReady());
        // A non-string entry such as 7 makes the whole request fail with ARG.
        assertEquals("ARG", code(store("getProducts", "{\"productIds\":[\"pro:bulanan\",7]}")));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndRestoresNothing() throws Exception {
        assertEquals("{\"status\":\"cancelled\"}", purchase("pro:bulanan").getJSONObject("data").toString());
        assertEquals("{\"purchaseTokens\":[]}", store("restore", "{}").getJSONObject("data").toString());
    }

    @Test
    public void purchaseNeedsAProductAndPlanThatPlayHas() throws Exception {
        // "pro" has no colon and "pro:a:b" has two, so both are malformed and get ARG. A
        // well-formed id with an unknown product or plan gets NOT_FOUND.
        assertEquals("ARG", code(purchase("pro")));
        assertEquals("ARG", code(purchase("pro:a:b")));
        assertEquals("NOT_FOUND", code(purchase("nope:bulanan")));
        assertEquals("NOT_FOUND", code(purchase("pro:mingguan")));
    }

    @Test
    @Config(shadows = ShadowPayingUser.class)
    public void paidPurchaseGivesItsTokenAndRestoresIt() throws Exception {
        assertEquals("{\"status\":\"purchased\",\"purchaseToken\":\"token-pro\"}",
            purchase("pro:tahunan").getJSONObject("data").toString());
        assertEquals("{\"purchaseTokens\":[\"token-pro\"]}", store("restore", "{}").getJSONObject("data").toString());
    }

    @Test
    @Config(shadows = ShadowPayingUser.class)
    public void whatPlayReportsDecidesThePurchaseStatus() throws Exception {
        // A pending purchase is reported as pending, not purchased, and leaves nothing to restore.
        ShadowPayingUser.state = Purchase.PurchaseState.PENDING;
        assertEquals("{\"status\":\"pending\"}", purchase("pro:bulanan").getJSONObject("data").toString());
        ShadowPayingUser.code = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        assertEquals("{\"status\":\"owned\"}", purchase("pro:bulanan").getJSONObject("data").toString());
        // Any other result code, here 6, is a PURCHASE error; none of these three cases leaves a
        // token for restore.
        ShadowPayingUser.code = 6;
        assertEquals("PURCHASE", code(purchase("pro:bulanan")));
        assertEquals("{\"purchaseTokens\":[]}", store("restore", "{}").getJSONObject("data").toString());
    }

    @Test
    public void manageOpensThePlaySubscriptionsOfThisApp() throws Exception {
        // manage answers success, and the host then records one started VIEW intent for the
        // subscriptions page of this app's package.
        assertTrue(store("manage", "{}").getBoolean("success"));
        host.run(50);
        Intent view = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=id.tellavel.app",
            view.getDataString());
    }

    @Test
    public void aPurchaseThatNoCallWaitsForGoesToTransactionListeners() throws Exception {
        host.post(host.message("TellavelStore", "addListener", "{\"eventName\":\"transaction\"}"));
        // Calls run in order on the plugins' thread: once this one answers, the listener is in.
        store("isAvailable", "{}");
        TellavelStorePlugin plugin =
            (TellavelStorePlugin) host.activity.getBridge().getPlugin("TellavelStore").getInstance();
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        // The pending purchase produces no event; only the purchased one reaches the listener,
        // with its token.
        plugin.onPurchasesUpdated(ok, List.of(new Purchase("token-tertunda", Purchase.PurchaseState.PENDING)));
        plugin.onPurchasesUpdated(ok, List.of(new Purchase("token-promo", Purchase.PurchaseState.PURCHASED)));
        host.run(100);
        assertEquals(1, host.events.size());
        assertEquals("{\"purchaseToken\":\"token-promo\"}", host.events.get(0).getJSONObject("data").toString());
    }
}
