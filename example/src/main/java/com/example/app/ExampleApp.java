/*
 * Declares an app class with a static AdNet config on it and a runtime config method for OtherNet.
 * At startup it installs a listener that prints the started networks and each one's config, passes
 * server configs to the generated MediationAdapterStarter, and prints what started, the adapter
 * count and the ADNET_BANNER size.
 */
package com.example.app;

import com.fyber.annotations.FyberSDK;
import com.fyber.annotations.MediationRuntimeConfigs;
import com.fyber.mediation.AdaptersListener;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.MediationAdapterStarter;
import com.fyber.mediation.MediationNetworkBannerSize;
import com.fyber.mediation.configs.AdNet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

@FyberSDK
@AdNet(appId = "app-1", zones = {"home", "level"}, ratio = 1.5f, timeout = 30, video = @AdNet.Video(zone = "rewarded"))
public class ExampleApp {

    @MediationRuntimeConfigs("OtherNet")
    public static Map<String, Object> otherNetConfigs() {
        Map<String, Object> configs = new HashMap<>();
        // Concatenation never gives null: an unset user.name yields "key-null", which still passes
        // OtherNetMediationAdapter's non-null apiKey check.
        configs.put("apiKey", "key-" + System.getProperty("user.name"));
        return configs;
    }

    public static void main(String[] args) {
        MediationAdapterStarter.adaptersListener = new AdaptersListener() {
            @Override
            public void startedAdapters(Set<String> adapters, Map<String, Map<String, Object>> configs) {
                System.out.println("Listener: started " + adapters);
                configs.forEach((network, config) -> {
                    StringBuilder line = new StringBuilder("Listener: " + network + " config:");
                    // Arrays print through Arrays.toString, so zones shows as [home, level] rather
                    // than as an array type and hash.
                    config.forEach((key, value) -> line.append(' ').append(key).append('=')
                            .append(value instanceof String[] ? Arrays.toString((String[]) value) : value));
                    System.out.println(line);
                });
            }
        };

        Map<String, Map<String, Object>> serverConfigs = new HashMap<>();
        // Map.of maps are unmodifiable, so each one is copied into a HashMap, as the integration
        // tests also do.
        serverConfigs.put("adnet", new HashMap<>(Map.of("timeout", 60, "region", "eu")));
        serverConfigs.put("othernet", new HashMap<>(Map.of("region", "us")));

        Map<String, MediationAdapter> started =
                MediationAdapterStarter.startAdapters(null, CompletableFuture.completedFuture(serverConfigs));
        System.out.println("Started: " + started.keySet());
        System.out.println("Adapters count: " + MediationAdapterStarter.getAdaptersCount());
        System.out.println("ADNET_BANNER: " + MediationNetworkBannerSize.ADNET_BANNER);
    }
}
