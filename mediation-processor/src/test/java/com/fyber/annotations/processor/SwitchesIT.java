/*
 * Integration test for the keepname and verbose processor options. With them on, both generated
 * classes carry @KeepName and their source appears in javac's output; with the environment set to
 * false and no, neither happens, even though the options are still passed.
 */
package com.fyber.annotations.processor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SwitchesIT {

    /** The app's KeepName annotation, which it has from play-services-basement. */
    static final String KEEP_NAME = "package com.google.android.gms.common.annotation;\npublic @interface KeepName {}\n";

    static final List<String> CLASSES = List.of("com.fyber.mediation.MediationConfigProvider",
            "com.fyber.mediation.MediationAdapterStarter");

    /** Whether every generated class and every public method carries @KeepName. */
    static boolean keepsNames(String source) {
        String[] lines = source.split("\n");
        int kept = 0;
        for (int i = 1; i < lines.length; i++) {
            // A line counts when it opens a public final class or is a public line with an opening
            // parenthesis, taken as a public method, and the line above it must be @KeepName;
            // requiring kept > 0 makes a file with no such line fail.
            if (lines[i].matches("public final class .*|\\s*public .*\\(.*")) {
                if (!lines[i - 1].trim().equals("@KeepName")) {
                    return false;
                }
                kept++;
            }
        }
        return kept > 0;
    }

    @Test
    public void optionsSwitchKeepNameAndVerboseUnlessTheEnvironmentSetsThem() throws Exception {
        Path sdk = Javac.sdk(MediationAdapterStarterIT.with(Javac.sdkBase(), MediationAdapterStarterIT.SDK_4));
        List<String> options = List.of("-Akeepname=true", "-Averbose=true");

        // KEEP_NAME is compiled with the app so that the @KeepName annotation in the generated
        // code resolves.
        Javac on = Javac.app(sdk, options, Map.of(), KEEP_NAME, MediationAdapterStarterIT.APP).succeeded();
        for (String generated : CLASSES) {
            String source = on.generatedSource(generated);
            assertTrue(source, keepsNames(source));
            assertTrue(on.output, on.output.contains(source));
        }

        Javac off = Javac.app(sdk, options, Map.of("KEEPNAME_ANNOTATION", "false", "VERBOSE", "no"),
                KEEP_NAME, MediationAdapterStarterIT.APP).succeeded();
        for (String generated : CLASSES) {
            String source = off.generatedSource(generated);
            assertFalse(source, source.contains("KeepName"));
            assertFalse(off.output, off.output.contains(source));
        }
    }
}
