/*
 * Exposes Google Play subscription billing to the web layer. Every store call first goes through
 * pastikanTersambung, which runs its work once the shared BillingClient is connected. Ids travel
 * as "product:basePlan": produkDari reduces them to product ids for SUBS queries, and getProducts
 * and purchase then pick each plan's base offer, the one with no offerId. purchase parks its call
 * in pembelianBerjalan and keeps it alive until onPurchasesUpdated, or a launch that fails at
 * once, hands the result to selesaikan. selesaikan clears the field and answers the call exactly
 * once, while restore and manage answer directly.
 */
package id.tellavel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Berlangganan lewat Google Play Billing.
 *
 * Method yang tersedia: {@code isAvailable}, {@code getProducts},
 * {@code purchase}, {@code restore}, {@code manage}.
 *
 * Satu produk berlangganan bisa punya banyak <em>base plan</em> (paket).
 * Karena itu productId di sini berbentuk {@code produk:basePlan}.
 */
@CapacitorPlugin(name = "TellavelStore")
public class TellavelStorePlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Created once in load() and shared by every method; the listener is this plugin, so every
     * purchase update arrives in onPurchasesUpdated.
     */
    private BillingClient billing;

    /** Panggilan yang sedang menunggu alur Billing menjawab satu hasil. */
    private PluginCall pembelianBerjalan;

    @Override
    public void load() {
        // Pending purchases are enabled for one-time products, and automatic service reconnection
        // restores a dropped connection, which is why onBillingServiceDisconnected below has
        // nothing to do.
        billing = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build();
    }

    // --- Sambungan ----------------------------------------------------

    private interface Siap { void jalan(); }

    /** Pastikan Billing tersambung sebelum memakainya, lalu jalankan kerja. */
    private void pastikanTersambung(PluginCall call, Siap lanjut) {
        // When the client is already connected, the work runs at once on the calling thread and no
        // new connection is started.
        if (billing.isReady()) {
            lanjut.jalan();
            return;
        }
        // Otherwise the work waits for setup; on any non-OK setup result the call is rejected with
        // UNAVAILABLE and lanjut never runs, so the call still gets exactly one answer.
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    lanjut.jalan();
                } else {
                    call.reject(
                        "Google Play Billing tidak tersedia: " + result.getDebugMessage(),
                        "UNAVAILABLE"
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Sambungan ulang lewat enableAutoServiceReconnection.
            }
        });
    }

    /**
     * Returns the package name of the app that installed this one, or null. API 30 (R) and up use
     * getInstallSourceInfo, older versions use getInstallerPackageName, and any exception yields
     * null instead of failing the call.
     */
    private String pemasang() {
        try {
            PackageManager pm = getContext().getPackageManager();
            String nama = getContext().getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(nama).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(nama);
        } catch (Exception e) {
            return null;
        }
    }

    /** true hanya bila aplikasi dipasang dari Google Play. */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        String dari = pemasang();
        // available is true only when the installer is the Google Play Store package; a null
        // installer gives false, and the raw installer name is returned alongside it.
        ret.put("available", "com.android.vending".equals(dari));
        ret.put("installer", dari);
        call.resolve(ret);
    }

    // --- Produk & paket -----------------------------------------------

    /** Bangun daftar QueryProductDetailsParams dari daftar "produk:basePlan". */
    private List<QueryProductDetailsParams.Product> produkDari(List<String> ids) {
        // Kumpulkan id produk yang unik (satu produk bisa punya beberapa base plan).
        Set<String> unik = new HashSet<>();
        // Only the text before the first colon is kept, so "pro:monthly" and "pro:yearly" both
        // become "pro" and the set sends it once; an id without a colon is used whole.
        for (String id : ids) unik.add(id.split(":")[0]);
        List<QueryProductDetailsParams.Product> daftar = new ArrayList<>();
        // Every product is queried as a subscription (SUBS); because the ids come from a HashSet,
        // the request order need not match the input order.
        for (String id : unik) {
            daftar.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            );
        }
        return daftar;
    }

    /** Harga dan periode setiap paket dasar dari produk yang diminta. */
    @PluginMethod
    public void getProducts(PluginCall call) {
        List<String> ids;
        try {
            // A missing productIds becomes an empty array; a malformed one rejects with ARG before
            // any Billing work.
            ids = call.getArray("productIds", new JSArray()).toList();
            // toList does not check the element type, so an id that is no string is caught here.
            for (Object id : ids) {
                if (!(id instanceof String)) throw new JSONException("productIds: " + id);
            }
        } catch (JSONException e) {
            call.reject("productIds tidak sah", "ARG");
            return;
        }
        // An empty list resolves at once with no products and never connects to Billing.
        if (ids.isEmpty()) {
            JSObject kosong = new JSObject();
            kosong.put("products", new JSArray());
            call.resolve(kosong);
            return;
        }
        pastikanTersambung(call, () -> {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(produkDari(ids))
                .build();
            billing.queryProductDetailsAsync(params, (result, hasil) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject(
                        "Produk Google Play tidak dapat dimuat: " + result.getDebugMessage(),
                        "PRODUCTS"
                    );
                    return;
                }
                List<ProductDetails> detail = hasil.getProductDetailsList();
                JSArray products = new JSArray();
                for (ProductDetails pd : detail) {
                    // Paket masuk lewat list subscriptionOfferDetails (bisa null):
                    // satu penawaran per base plan tanpa offerId.
                    if (pd.getSubscriptionOfferDetails() == null) continue;
                    // One product can yield several entries, one per base plan, so "pro" with
                    // monthly and yearly plans gives two items.
                    for (ProductDetails.SubscriptionOfferDetails offer :
                            pd.getSubscriptionOfferDetails()) {
                        // Hanya penawaran dasar (tanpa offerId) — bukan promosi.
                        if (offer.getOfferId() != null) continue;
                        List<ProductDetails.PricingPhase> fase =
                            offer.getPricingPhases().getPricingPhaseList();
                        // Fase terakhir adalah harga berulang, bukan percobaan gratis.
                        ProductDetails.PricingPhase harga = fase.get(fase.size() - 1);
                        JSObject item = new JSObject();
                        // The id is rebuilt as product:basePlan so the web layer can pass it
                        // straight back to purchase().
                        item.put("productId", pd.getProductId() + ":" + offer.getBasePlanId());
                        item.put("title", pd.getName());
                        item.put("displayPrice", harga.getFormattedPrice());
                        // Prices arrive in micros, millionths of a currency unit: 1_990_000 micros
                        // becomes 1.99.
                        item.put("price", harga.getPriceAmountMicros() / 1_000_000.0);
                        item.put("currency", harga.getPriceCurrencyCode());
                        // period is the phase's billing period as an ISO 8601 duration string,
                        // such as P1M for one month.
                        item.put("period", harga.getBillingPeriod());
                        products.put(item);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("products", products);
                call.resolve(ret);
            });
        });
    }

    // --- Pembelian ------------------------------------------------------

    /**
     * Buka lembar Google Play untuk satu paket. productId berbentuk
     * "produk:basePlan". accountToken, bila ada, dikirim sebagai
     * obfuscatedAccountId.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        // An absent productId becomes "", which splits into one part and is rejected below.
        String productId = call.getString("productId", "");
        String akun = call.getString("accountToken");
        String[] bagian = productId.split(":");
        // Exactly one colon is required: both "pro" and "pro:monthly:x" fail with ARG before any
        // connection is made.
        if (bagian.length != 2) {
            call.reject("productId harus berbentuk produk:basePlan", "ARG");
            return;
        }
        // The activity is captured before the asynchronous work, because the billing sheet is
        // launched from it later.
        Activity activity = getActivity();

        pastikanTersambung(call, () -> {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(produkDari(List.of(productId)))
                .build();
            billing.queryProductDetailsAsync(params, (result, hasil) -> {
                List<ProductDetails> detail = hasil.getProductDetailsList();
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || detail.isEmpty()) {
                    call.reject("Produk tidak ditemukan di Google Play", "NOT_FOUND");
                    return;
                }
                // Only one product was requested, so the first details entry is the one to buy.
                ProductDetails pd = detail.get(0);
                // Cocokkan penawaran dasar berdasarkan basePlanId untuk ambil offerToken-nya.
                String tokenPaket = null;
                if (pd.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offer :
                            pd.getSubscriptionOfferDetails()) {
                        // The plan id from the second half of productId must match, and the offer
                        // must be the plain base offer; promotional offers on the same plan are
                        // skipped.
                        if (bagian[1].equals(offer.getBasePlanId())
                                && offer.getOfferId() == null) {
                            tokenPaket = offer.getOfferToken();
                        }
                    }
                }
                // No matching base offer means the plan is not offered for this product, so the
                // call is rejected before it is stored.
                if (tokenPaket == null) {
                    call.reject("Paket " + bagian[1] + " tidak tersedia",
                        "NOT_FOUND");
                    return;
                }

                BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd)
                            .setOfferToken(tokenPaket)
                            .build()
                    ));
                // accountToken is optional and is passed to Billing as the account id only when
                // present.
                if (akun != null) {
                    flow.setObfuscatedAccountId(akun);
                }
                // A purchase already waiting for its result keeps its call; this one is refused.
                if (pembelianBerjalan != null) {
                    call.reject("Pembelian lain sedang berjalan", "BUSY");
                    return;
                }
                // The call is stored before launch so onPurchasesUpdated can tell a reply to this
                // purchase apart from other updates.
                pembelianBerjalan = call;
                // Hasil Billing datang nanti lewat callback; biarkan panggilan hidup.
                call.setKeepAlive(true);
                // The flow is launched on the UI thread. A non-OK launch result goes straight to
                // selesaikan, so the kept-alive call is still answered: USER_CANCELED resolves as
                // cancelled, and most other codes reject.
                activity.runOnUiThread(() -> {
                    BillingResult hasilLuncur =
                        billing.launchBillingFlow(activity, flow.build());
                    if (hasilLuncur.getResponseCode()
                            != BillingClient.BillingResponseCode.OK) {
                        selesaikan(null, hasilLuncur);
                    }
                });
            });
        });
    }

    /** Dipanggil Google Play setelah ada pembaruan pembelian. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> daftar) {
        // Only the first purchase in the list is examined; a null or empty list leaves it null,
        // which selesaikan treats as no purchase.
        Purchase pembelian = (daftar != null && !daftar.isEmpty())
            ? daftar.get(0) : null;

        // With no stored call, the update is not a reply to purchase() here. Only a purchase in
        // PURCHASED state is announced; pending and failed updates are dropped.
        if (pembelianBerjalan == null) {
            // Bukan jawaban dari purchase() kita. Teruskan tokennya
            // lewat event "transaction" bila pembelian sudah selesai.
            if (pembelian != null && pembelian.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                JSObject data = new JSObject();
                data.put("purchaseToken", pembelian.getPurchaseToken());
                notifyListeners("transaction", data);
            }
            return;
        }
        selesaikan(pembelian, result);
    }

    /**
     * Takes and clears the stored call first, so any later result finds null and returns; this
     * keeps resolve or reject to exactly once per purchase.
     */
    private void selesaikan(Purchase pembelian, BillingResult result) {
        PluginCall call = pembelianBerjalan;
        pembelianBerjalan = null;
        if (call == null) return;
        // Releases the keep-alive set in purchase() before answering.
        call.setKeepAlive(false);

        JSObject ret = new JSObject();
        int kode = result.getResponseCode();
        // Mapping: USER_CANCELED gives cancelled; OK with a PENDING purchase gives pending with no
        // token; OK with any other state gives purchased plus its token; ITEM_ALREADY_OWNED gives
        // owned; anything else, including OK with no purchase, rejects with PURCHASE.
        if (kode == BillingClient.BillingResponseCode.USER_CANCELED) {
            ret.put("status", "cancelled");
        } else if (kode == BillingClient.BillingResponseCode.OK && pembelian != null) {
            if (pembelian.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                ret.put("status", "pending");
            } else {
                ret.put("status", "purchased");
                ret.put("purchaseToken", pembelian.getPurchaseToken());
            }
        } else if (kode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            ret.put("status", "owned");
        } else {
            call.reject("Pembelian gagal: " + result.getDebugMessage(), "PURCHASE");
            return;
        }
        call.resolve(ret);
    }

    // --- Pulihkan & kelola -------------------------------------------

    /** Token langganan yang masih aktif di akun Google ini. */
    @PluginMethod
    public void restore(PluginCall call) {
        // Lists the subscriptions the Billing library reports for the signed-in account and
        // returns tokens only for those in PURCHASED state; pending ones are left out.
        pastikanTersambung(call, () -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            billing.queryPurchasesAsync(params, (result, daftar) -> {
                JSArray tokens = new JSArray();
                for (Purchase p : daftar) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        tokens.put(p.getPurchaseToken());
                    }
                }
                JSObject ret = new JSObject();
                ret.put("purchaseTokens", tokens);
                call.resolve(ret);
            });
        });
    }

    /** Buka Google Play › Langganan, tempat penagihan diurus. */
    @PluginMethod
    public void manage(PluginCall call) {
        // Opens the Play subscriptions page for this app's package through a VIEW intent.
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(
                "https://play.google.com/store/account/subscriptions?package="
                    + getContext().getPackageName()
            )
        );
        // NEW_TASK lets startActivity run from the plugin's Context; the call resolves as soon as
        // the intent is sent, without waiting for the user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}
