/*
 * Callbacks AdPromoteManager sends as an ad loads, shows, fails or closes.
 */
package net.brivabex.ads.promote;

public interface AdPromoteListener {
        void onAdShown();
        void onAdReady(PromoAd ad);
        void onAdError(int errorCode);
        void onAdClosed();
}
