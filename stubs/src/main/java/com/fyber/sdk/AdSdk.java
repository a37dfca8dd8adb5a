// Stand-in for the ad SDK's main class: it declares mediation API 4, which has banners.
package com.fyber.sdk;

import com.fyber.mediation.annotations.MediationAPI;

@MediationAPI(4)
public final class AdSdk {
}
