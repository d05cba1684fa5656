/* Stand-in for the Google Play billing service (see README): which purchases to list. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The catalog holds subscriptions alone, so every purchase is of that type. */
    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
