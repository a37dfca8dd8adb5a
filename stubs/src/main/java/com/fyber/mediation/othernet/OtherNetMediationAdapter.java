// Stand-in sample adapter for API 3, without banners: it starts when its config holds an api key.
package com.fyber.mediation.othernet;

import android.app.Activity;

import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;

import java.util.Map;

@AdapterDefinition(name = "OtherNet", version = "3.2.0", apiVersion = 3)
public class OtherNetMediationAdapter extends MediationAdapter {

    @Override
    public boolean startAdapter(Activity activity, Map<String, Object> configs) {
        System.out.println("OtherNet received " + configs.keySet());
        return configs.get("apiKey") != null;
    }
}
