package com.fyber.ads.banners.mediation;

/**
 * Shows a network's banners. A mediation adapter that has no banners returns null for it.
 */
public abstract class BannerMediationAdapter {
}
