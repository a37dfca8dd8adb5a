/*
 * Integration tests for the generated MediationAdapterStarter. They compile SDK and adapter
 * sources without processors, compile an app against them with processors, then load the result in
 * a fresh class loader and call startAdapters reflectively through a proxy listener. They cover
 * which adapters start and with what configs, the empty case, and the compile errors for a second
 * SDK class or an adapter built for an older API.
 */
package com.fyber.annotations.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.Test;

public class MediationAdapterStarterIT {

    static final String SDK_4 = "package com.fyber.sdk;\n"
            + "@com.fyber.mediation.annotations.MediationAPI(4) public final class Sdk {}\n";

    static final String APP = "package app;\n@com.fyber.annotations.FyberSDK public class App {}\n";

    /**
     * Adapter body that starts only when its merged config holds appId, so a network with no appId
     * stays unstarted.
     */
    static final String STARTS_WITH_APP_ID = "return configs.containsKey(\"appId\");";

    /** An adapter class of the given name and API version whose startAdapter runs the body. */
    static String adapter(String name, int apiVersion, String members, String body) {
        // The package is com.fyber.mediation plus the lower-cased name, and the class is the name
        // plus Adapter; for example, adapter("AdNet", 4, ...) gives
        // com.fyber.mediation.adnet.AdNetAdapter, which BannersIT loads by that name.
        return "package com.fyber.mediation." + name.toLowerCase() + ";\n"
                + "import android.app.Activity;\n"
                + "import java.util.Map;\n"
                + "@com.fyber.mediation.annotations.AdapterDefinition(name = \"" + name + "\", version = \"1.0\", apiVersion = " + apiVersion + ")\n"
                + "public class " + name + "Adapter extends com.fyber.mediation.MediationAdapter {\n"
                + members
                + "    public boolean startAdapter(Activity activity, Map<String, Object> configs) { " + body + " }\n"
                + "}\n";
    }

    static String[] with(String[] base, String... sources) {
        return Stream.concat(Stream.of(base), Stream.of(sources)).toArray(String[]::new);
    }

    /**
     * Sets a listener that keeps what it is called with, calls startAdapters with the server
     * configs and returns the started adapters followed by the listener's two arguments.
     */
    static Object[] startAdapters(Javac javac, Path sdk, Map<String, Map<String, Object>> serverConfigs) throws Exception {
        ClassLoader loader = javac.loader(sdk);
        Class<?> starter = loader.loadClass("com.fyber.mediation.MediationAdapterStarter");
        Class<?> listenerType = loader.loadClass("com.fyber.mediation.AdaptersListener");
        Object[] result = new Object[3];
        // The proxy stores the first two arguments of the listener call it receives; for
        // startedAdapters, these are the started network names and their configs.
        starter.getField("adaptersListener").set(null, Proxy.newProxyInstance(loader, new Class<?>[]{listenerType},
                (proxy, method, args) -> {
                    result[1] = args[0];
                    result[2] = args[1];
                    return null;
                }));
        // The null becomes the Activity argument; Javac.call picks the overload whose last
        // parameter accepts the CompletableFuture.
        result[0] = Javac.call(starter, "startAdapters", null, CompletableFuture.completedFuture(serverConfigs));
        return result;
    }

    static Object adaptersCount(Javac javac, Path sdk) throws Exception {
        return Javac.call(javac.loader(sdk).loadClass("com.fyber.mediation.MediationAdapterStarter"), "getAdaptersCount");
    }

    @Test
    public void startsTheAdaptersThatAcceptTheirMergedConfigs() throws Exception {
        Path sdk = Javac.sdk(with(Javac.sdkBase(), SDK_4, MediationConfigProviderIT.CONFIG,
                adapter("AdNet", 4, "", STARTS_WITH_APP_ID),
                adapter("Other", 4, "", STARTS_WITH_APP_ID),
                adapter("Idle", 4, "", STARTS_WITH_APP_ID),
                adapter("Broken", 4, "", "throw new IllegalStateException(\"broken\");")));
        Javac javac = Javac.app(sdk, List.of(), Map.of(),
                "package app;\n"
                + "import java.util.*;\n"
                + "@com.fyber.annotations.FyberSDK\n"
                + "@com.fyber.mediation.configs.AdNet(appId = \"static\", timeout = 30)\n"
                + "public class App {\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"Other\")\n"
                + "    public static Map<String, Object> other() { return new HashMap<>(Map.of(\"appId\", \"runtime\")); }\n"
                + "}\n").succeeded();

        Object[] started = startAdapters(javac, sdk, Map.of(
                "adnet", new HashMap<>(Map.of("timeout", 60, "region", "eu")),
                "other", new HashMap<>(Map.of("region", "us"))));

        assertEquals(Set.of("adnet", "other"), ((Map<?, ?>) started[0]).keySet());
        assertEquals(Set.of("adnet", "other"), started[1]);
        // Expected merge: for adnet, the app's static timeout 30 wins over the server's 60, while
        // the server adds region eu; other gets appId runtime from the annotated method plus
        // region us. Idle lacks appId and Broken throws, so neither appears.
        assertEquals(Map.of(
                "adnet", Map.of("appId", "static", "timeout", 30, "region", "eu"),
                "other", Map.of("appId", "runtime", "region", "us")), started[2]);
        // The count is of adapters found, 4, not of the 2 that started.
        assertEquals(4, adaptersCount(javac, sdk));
    }

    @Test
    public void withoutAdaptersNothingStarts() throws Exception {
        Path sdk = Javac.sdk(with(Javac.sdkBase(), SDK_4));
        Javac javac = Javac.app(sdk, List.of(), Map.of(), APP).succeeded();

        // Server configs alone start nothing when no adapter class exists, yet the listener is
        // still called, with an empty set and an empty map.
        Object[] started = startAdapters(javac, sdk, Map.of("adnet", new HashMap<>(Map.of("appId", "server"))));

        assertEquals(Map.of(), started[0]);
        assertEquals(Set.of(), started[1]);
        assertEquals(Map.of(), started[2]);
        assertEquals(0, adaptersCount(javac, sdk));
    }

    @Test
    public void aSecondSdkOrAnIncompatibleAdapterIsACompileError() throws Exception {
        // A second class with @MediationAPI, here at version 3, must make the app compile fail.
        Path twoSdks = Javac.sdk(with(Javac.sdkBase(), SDK_4,
                "package com.fyber.other;\n@com.fyber.mediation.annotations.MediationAPI(3) public final class OtherSdk {}\n"));
        Javac javac = Javac.app(twoSdks, List.of(), Map.of(), APP);
        assertNotEquals(0, javac.exitCode);
        assertTrue(javac.output, javac.output.contains("There should be only one \"MediationAPI\" annotation"));

        // An adapter with apiVersion 2 on an API 4 SDK must fail with the incompatibility message
        // that names its name and version.
        Path oldAdapter = Javac.sdk(with(Javac.sdkBase(), SDK_4, adapter("Old", 2, "", "return true;")));
        javac = Javac.app(oldAdapter, List.of(), Map.of(), APP);
        assertNotEquals(0, javac.exitCode);
        assertTrue(javac.output, javac.output.contains("The adapter Old with version 1.0 is not compatible with this SDK"));
    }
}
