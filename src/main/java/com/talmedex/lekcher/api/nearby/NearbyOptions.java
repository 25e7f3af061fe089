package com.talmedex.lekcher.api.nearby;

import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.Strategy;

/**
 * Configuration used to perform a discovery/advertising.
 */

public class NearbyOptions {

    /**
     * Identifier of the service used for advertising and discovery.
     */
    public String service;
    public Strategy strategy;

    /**
     * build() returns the same mutable instance each time, so later setter calls change options
     * already built.
     */
    public static class Builder {
        private final NearbyOptions options = new NearbyOptions();

        /**
         * Manufactures the {@link NearbyOptions} defined by this builder.
         */
        public final NearbyOptions build() {
            return options;
        }

        /**
         * Sets the identifier of the service.
         */
        public Builder setService(String service){
            options.service = service;
            return this;
        }

        /**
         * Sets the connection strategy.
         */
        public Builder setStrategy(Strategy strategy){
            options.strategy = strategy;
            return this;
        }

    }

    /**
     * Only the strategy is carried over. The service id is used elsewhere.
     */
    public DiscoveryOptions toDiscoveryOptions() {
        DiscoveryOptions.Builder builder = new DiscoveryOptions.Builder();
        builder.setStrategy(strategy);
        return builder.build();
    }

    @Override
    public String toString() {
        return "NearbyOptions{" +
                "strategy=" + strategy +
                ", service='" + service + '\'' +
                '}';
    }
}
