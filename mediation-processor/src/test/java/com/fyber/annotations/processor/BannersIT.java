/*
 * Integration tests that compile an SDK with adapters, then compile an app against it with the
 * processors, and check how banner support turns out. They cover the generated
 * MediationNetworkBannerSize class and its fields, which adapter class is started for each
 * network, and which banner classes are added when the SDK lacks them. They reuse the source
 * builders and the startAdapters helper from MediationAdapterStarterIT.
 */
package com.fyber.annotations.processor;

import static com.fyber.annotations.processor.MediationAdapterStarterIT.APP;
import static com.fyber.annotations.processor.MediationAdapterStarterIT.adapter;
import static com.fyber.annotations.processor.MediationAdapterStarterIT.startAdapters;
import static com.fyber.annotations.processor.MediationAdapterStarterIT.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BannersIT {

    static final String BANNER_FIELDS = "    public static final com.fyber.ads.banners.NetworkBannerSize BANNER =\n"
            + "            new com.fyber.ads.banners.NetworkBannerSize(\"adnet\", 320, 50);\n"
            + "    @com.fyber.mediation.annotations.MediationNetworkBannerSize(\"adnet\")\n"
            + "    public static com.fyber.ads.banners.NetworkBannerSize banner;\n";

    static String[] sdkWithBanners(String sdk, String... adapters) throws Exception {
        // Order matters only for readability: the base sources, then the two banner classes read
        // from the processor's resources, then the SDK source, then the adapters.
        return with(with(Javac.sdkBase(), Javac.bannerSupport("NetworkBannerSize.java"),
                Javac.bannerSupport("mediation/BannerMediationAdapter.java"), sdk), adapters);
    }

    @Test
    public void bannerSdkGetsBannerSizesAndCompatibilityAdapters() throws Exception {
        Path sdk = Javac.sdk(sdkWithBanners(MediationAdapterStarterIT.SDK_4,
                adapter("AdNet", 4, BANNER_FIELDS, "return true;"),
                adapter("Legacy", 3, "", "return true;")));
        // Javac.app removes NETWORK_BANNER_SIZE_LIST from the environment, so only this option
        // decides whether NETWORK_BANNER_SIZE_LIST is generated.
        Javac javac = Javac.app(sdk, List.of("-Anetworkbannersizelist=true"), Map.of(), APP).succeeded();

        ClassLoader loader = javac.loader(sdk);
        Class<?> sizes = loader.loadClass("com.fyber.mediation.MediationNetworkBannerSize");
        Object banner = loader.loadClass("com.fyber.mediation.adnet.AdNetAdapter").getField("BANNER").get(null);
        assertSame(banner, sizes.getField("ADNET_BANNER").get(null));
        assertEquals(List.of(banner), sizes.getField("NETWORK_BANNER_SIZE_LIST").get(null));

        Map<?, ?> started = (Map<?, ?>) startAdapters(javac, sdk, Map.of())[0];
        assertEquals("AdNetAdapter", started.get("adnet").getClass().getSimpleName());
        // The API 3 adapter is expected to be wrapped: the started object is a
        // LegacyCompatibilityAdapter, not the compiled LegacyAdapter.
        assertEquals("LegacyCompatibilityAdapter", started.get("legacy").getClass().getSimpleName());
    }

    @Test
    public void sdkFeaturesWithoutBannersWinOverApiVersion4() throws Exception {
        // The SDK declares API 4, but @SDKFeatures lists only video; the test expects no banner
        // size class and the API 3 adapter started unwrapped.
        Path sdk = Javac.sdk(sdkWithBanners("package com.fyber.sdk;\n"
                        + "@com.fyber.annotations.SDKFeatures({\"video\"})\n"
                        + "@com.fyber.mediation.annotations.MediationAPI(4) public final class Sdk {}\n",
                adapter("Legacy", 3, "", "return true;")));
        Javac javac = Javac.app(sdk, List.of(), Map.of(), APP).succeeded();

        assertFalse(Files.exists(javac.generated.resolve("com/fyber/mediation/MediationNetworkBannerSize.java")));
        Map<?, ?> started = (Map<?, ?>) startAdapters(javac, sdk, Map.of())[0];
        assertEquals("LegacyAdapter", started.get("legacy").getClass().getSimpleName());
    }

    @Test
    public void api3SdkWithAnApi4AdapterGetsTheMissingBannerClasses() throws Exception {
        // No banner sources are compiled into this API 3 SDK, yet the app compile is expected to
        // write NetworkBannerSize and BannerMediationAdapter into its own output.
        Path sdk = Javac.sdk(with(Javac.sdkBase(),
                "package com.fyber.sdk;\n@com.fyber.mediation.annotations.MediationAPI(3) public final class Sdk {}\n",
                adapter("AdNet", 4, "", "return true;")));
        Javac javac = Javac.app(sdk, List.of(), Map.of(), APP).succeeded();

        assertTrue(Files.exists(javac.out.resolve("com/fyber/ads/banners/NetworkBannerSize.class")));
        assertTrue(Files.exists(javac.out.resolve("com/fyber/ads/banners/mediation/BannerMediationAdapter.class")));
        assertEquals(List.of("adnet"), List.copyOf(((Map<?, ?>) startAdapters(javac, sdk, Map.of())[0]).keySet()));
    }
}
