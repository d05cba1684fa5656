/* Stand-in for the Google Play billing service (see README): a product of the catalog, with its offers. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String name;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();

    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("productId");
        name = product.getString("name");
        JSONArray offers = product.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, offers.getJSONObject(i)));
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null here, even when the offers array is empty; in Google Play Billing this list is
     * null for products that are not subscriptions.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, JSONObject offer) throws JSONException {
            basePlanId = offer.getString("basePlanId");
            offerId = offer.has("offerId") ? offer.getString("offerId") : null;
            // Built from the ids, so product "pro" with base plan "monthly" and no offer id gets
            // "pro/monthly/"; Google Play instead hands out opaque tokens that cannot be rebuilt
            // from the ids.
            offerToken = productId + "/" + basePlanId + "/" + (offerId == null ? "" : offerId);
            pricingPhases = new PricingPhases(offer.getJSONArray("phases"));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** Null for the base plan's own offer. */
        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;

        PricingPhase(JSONObject phase) throws JSONException {
            formattedPrice = phase.getString("formattedPrice");
            priceAmountMicros = phase.getLong("priceAmountMicros");
            priceCurrencyCode = phase.getString("priceCurrencyCode");
            billingPeriod = phase.getString("billingPeriod");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** ISO 8601, such as P1M. */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
