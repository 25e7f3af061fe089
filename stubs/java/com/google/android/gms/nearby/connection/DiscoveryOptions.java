// A stand-in for Google Nearby Connections, loopback only: discovery options.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    /**
     * Kept only; loopback discovery ignores the strategy.
     */
    private final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy);
        }
    }
}
