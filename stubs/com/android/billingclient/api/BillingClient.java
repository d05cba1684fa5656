/*
 * Stand-in for the Google Play billing service (see README). It connects at once, describes the
 * subscriptions of its catalog (katalog.json beside it) and answers unpaid: on its purchase sheet
 * the user leaves without paying, so it makes no purchase and lists none.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> productDetailsList;

        QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
            this.productDetailsList = productDetailsList;
        }

        public List<ProductDetails> getProductDetailsList() {
            return productDetailsList;
        }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    /** Play answers on the main thread. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final JSONArray catalog;
    private final List<Purchase> purchases = new ArrayList<>();
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        try (InputStream input = BillingClient.class.getResourceAsStream("katalog.json")) {
            catalog = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Katalog Play tidak terbaca", e);
        }
    }

    /**
     * The context is not used; the client reads its catalog from a class resource instead.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the next main-loop turn with no service to reach, so setup cannot fail
     * as it can with Play.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    /** Products that the catalog lacks are left out of the answer. */
    public void queryProductDetailsAsync(
        QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener
    ) {
        // Runs without checking isReady and calls the listener at once on the caller's thread,
        // whereas Play answers later and reports a disconnected service.
        List<ProductDetails> found = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject entry = catalog.getJSONObject(i);
                    if (entry.getString("productId").equals(product.productId)
                            && entry.getString("productType").equals(product.productType)) {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Katalog Play tidak sah", e);
        }
        detailsListener.onProductDetailsResponse(OK, new QueryProductDetailsResult(found));
    }

    /** Opens the purchase sheet; the listener hears what the user did there. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> {
            List<Purchase> bought = new ArrayList<>();
            BillingResult result = sheet(params, bought);
            synchronized (purchases) {
                purchases.addAll(bought);
            }
            listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought);
        });
        return OK;
    }

    /** What the user does on the purchase sheet, and what it bought: here, leave without paying. */
    BillingResult sheet(BillingFlowParams params, List<Purchase> bought) {
        return new BillingResult(BillingResponseCode.USER_CANCELED, "Lembar pembelian ditutup");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> owned;
        synchronized (purchases) {
            owned = new ArrayList<>(purchases);
        }
        // Answers at once with only the purchases this client recorded, which the sheet leaves
        // empty, not the account's purchases from Play.
        purchasesListener.onQueryPurchasesResponse(OK, owned);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** The stand-in never disconnects. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
