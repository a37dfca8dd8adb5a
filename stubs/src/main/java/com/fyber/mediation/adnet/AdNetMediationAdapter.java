// Stand-in sample adapter for API 4 with banners: it starts when its config holds an app id.
package com.fyber.mediation.adnet;

import android.app.Activity;

import com.fyber.ads.banners.NetworkBannerSize;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.annotations.MediationNetworkBannerSize;

import java.util.Map;

@AdapterDefinition(name = "AdNet", version = "4.0.1", apiVersion = 4, sdkFeatures = {"banners"})
public class AdNetMediationAdapter extends MediationAdapter {

    @MediationNetworkBannerSize("adnet")
    public static final NetworkBannerSize BANNER = new NetworkBannerSize("adnet", 320, 50);

    @Override
    public boolean startAdapter(Activity activity, Map<String, Object> configs) {
        System.out.println("AdNet received " + configs.keySet());
        return configs.get("appId") != null;
    }
}
