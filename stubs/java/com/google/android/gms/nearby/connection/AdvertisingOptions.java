// A stand-in for Google Nearby Connections, loopback only: advertising options.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    /**
     * Kept only; loopback connections ignore the strategy.
     */
    private final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions(strategy);
        }
    }
}
