/*
 * Integration tests for the generated MediationConfigProvider. Each test compiles app sources with
 * the processors but without an SDK, loads the provider and reads getConfigs, built from config
 * annotations on the app class, and getRuntimeConfigs, built from @MediationRuntimeConfigs
 * methods. A last test checks that misused configs fail the compile with the expected messages.
 */
package com.fyber.annotations.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MediationConfigProviderIT {

    static final String CONFIG = "package com.fyber.mediation.configs;\n"
            + "import com.fyber.mediation.annotations.ConfigKey;\n"
            + "@ConfigKey(name = \"AdNet\")\n"
            + "public @interface AdNet {\n"
            + "    @ConfigKey(name = \"appId\") String appId() default \"\";\n"
            + "    @ConfigKey(name = \"zones\") String[] zones() default {};\n"
            + "    @ConfigKey(name = \"ratio\") float ratio() default 0f;\n"
            + "    @ConfigKey(name = \"timeout\") int timeout() default 0;\n"
            + "    @ConfigKey(name = \"debug\") boolean debug() default false;\n"
            + "    @ConfigKey(name = \"video\") Video video() default @Video;\n"
            + "    @ConfigKey(name = \"Video\") @interface Video { @ConfigKey(name = \"zone\") String zone() default \"\"; }\n"
            + "}\n";

    /**
     * A config type the app applies with no values; the test expects it to be left out of
     * getConfigs.
     */
    static final String UNSET_CONFIG = "package com.fyber.mediation.configs;\n"
            + "import com.fyber.mediation.annotations.ConfigKey;\n"
            + "@ConfigKey(name = \"Quiet\")\n"
            + "public @interface Quiet { @ConfigKey(name = \"key\") String key() default \"\"; }\n";

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> configs(Javac javac, String method) throws Exception {
        // loader(null) covers only the app output, since these compiles have no SDK.
        Class<?> provider = javac.loader(null).loadClass("com.fyber.mediation.MediationConfigProvider");
        return (Map<String, Map<String, Object>>) Javac.call(provider, method);
    }

    @Test
    public void staticConfigsHoldTheValuesSetOnTheAppClass() throws Exception {
        // The appId literal holds an escaped quote, which checks that the generated source escapes
        // strings: the value must read back as a"b.
        Javac javac = Javac.app(null, List.of(), Map.of(), CONFIG, UNSET_CONFIG,
                "package app;\n"
                + "@com.fyber.mediation.configs.Quiet\n"
                + "@com.fyber.mediation.configs.AdNet(appId = \"a\\\"b\", zones = {\"home\", \"level\"}, ratio = 1.5f,\n"
                + "        timeout = 30, debug = true, video = @com.fyber.mediation.configs.AdNet.Video(zone = \"v\"))\n"
                + "public class App {}\n").succeeded();

        Map<String, Map<String, Object>> configs = configs(javac, "getConfigs");
        // Only the network that set values appears, keyed by its name lower-cased, so AdNet gives
        // adnet.
        assertEquals(List.of("adnet"), List.copyOf(configs.keySet()));
        Map<String, Object> adNet = configs.get("adnet");
        assertEquals("a\"b", adNet.get("appId"));
        assertArrayEquals(new String[]{"home", "level"}, (String[]) adNet.get("zones"));
        assertEquals(1.5f, adNet.get("ratio"));
        assertEquals(30, adNet.get("timeout"));
        assertEquals(true, adNet.get("debug"));
        // The nested annotation comes back as a map of its own members.
        assertEquals(Map.of("zone", "v"), adNet.get("video"));
        assertEquals(Map.of(), configs(javac, "getRuntimeConfigs"));
    }

    @Test
    public void runtimeConfigsComeFromTheAnnotatedMethod() throws Exception {
        Javac javac = Javac.app(null, List.of(), Map.of(),
                "package app;\n"
                + "import java.util.*;\n"
                + "public class App {\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"AdNet\")\n"
                + "    public static Map<String, Object> adNet() { return new HashMap<>(Map.of(\"appId\", \"runtime\")); }\n"
                + "}\n").succeeded();

        // The value AdNet in @MediationRuntimeConfigs becomes the key adnet, holding exactly the
        // map the method returns.
        assertEquals(Map.of("adnet", Map.of("appId", "runtime")), configs(javac, "getRuntimeConfigs"));
        assertEquals(Map.of(), configs(javac, "getConfigs"));
    }

    @Test
    public void misusedConfigsAreCompileErrors() throws Exception {
        // Four misuses: AdNet set on two classes, a non-public runtime method, a method returning
        // Map<String, String>, and two methods for Twice and twice, which clash because their
        // names are compared ignoring case.
        Javac javac = Javac.app(null, List.of(), Map.of(), CONFIG,
                "package app;\n"
                + "import java.util.*;\n"
                + "@com.fyber.mediation.configs.AdNet(appId = \"one\")\n"
                + "public class App {\n"
                + "    @com.fyber.mediation.configs.AdNet(appId = \"two\") static class Other {}\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"Hidden\")\n"
                + "    static Map<String, Object> hidden() { return null; }\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"Strings\")\n"
                + "    public static Map<String, String> strings() { return null; }\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"Twice\")\n"
                + "    public static Map<String, Object> first() { return null; }\n"
                + "    @com.fyber.annotations.MediationRuntimeConfigs(\"twice\")\n"
                + "    public static HashMap<String, Object> second() { return null; }\n"
                + "}\n");

        assertNotEquals(0, javac.exitCode);
        String output = javac.output;
        assertTrue(output, output.contains("You have defined more than one configuration for AdNet with annotation @AdNet"));
        assertTrue(output, output.contains("The method annotated with @MediationRuntimeConfigs should be 'public static'"));
        assertTrue(output, output.contains("The method annotated with @MediationRuntimeConfigs should return 'java.util.Map<java.lang.String,java.lang.Object>'"));
        assertTrue(output, output.contains("There is more than one @MediationRuntimeConfigs annotation for 'twice'"));
        // Exactly six errors are expected, though only four distinct messages are checked above;
        // the limit -1 makes split count every occurrence, so three occurrences give four pieces.
        assertEquals(output, 6, output.split("error: ", -1).length - 1);
    }
}
