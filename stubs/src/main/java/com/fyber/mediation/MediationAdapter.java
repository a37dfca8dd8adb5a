// Stand-in for the ad SDK's MediationAdapter: only the member that the generated starter calls.
package com.fyber.mediation;

import android.app.Activity;

import java.util.Map;

public abstract class MediationAdapter {

    /**
     * Starts the network with its config. Returns whether it started.
     */
    public abstract boolean startAdapter(Activity activity, Map<String, Object> configs);
}
