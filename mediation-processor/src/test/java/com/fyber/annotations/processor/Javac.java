package com.fyber.annotations.processor;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles sources with javac in a separate process, the way an app's build runs the processors:
 * both processors, their libraries and android are on javac's class path. The processor finds the
 * SDK through the URLs of its class loader, which a javac run inside the test JVM would not give it.
 */
final class Javac {

    /** The test JVM's class path: both processors as jars, their libraries and android. */
    static final String PROCESSORS = System.getProperty("java.class.path");

    private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+);");
    private static final Pattern TYPE = Pattern.compile("(?:class|interface|@interface|enum)\\s+(\\w+)");

    final Path out;
    final Path generated;
    final int exitCode;
    final String output;

    private Javac(Path out, Path generated, int exitCode, String output) {
        this.out = out;
        this.generated = generated;
        this.exitCode = exitCode;
        this.output = output;
    }

    /** The SDK stand-in's MediationAdapter and FyberLogger, read from stubs/. */
    static String[] sdkBase() throws Exception {
        return new String[]{stub("mediation/MediationAdapter.java"), stub("utils/FyberLogger.java")};
    }

    static String stub(String path) throws Exception {
        return Files.readString(Paths.get("../stubs/src/main/java/com/fyber", path));
    }

    static String bannerSupport(String path) throws Exception {
        return Files.readString(Paths.get("src/main/resources/banner_mediation_support", path));
    }

    /** Compiles the SDK and its adapters without processors, as they come to the app compiled. */
    static Path sdk(String... sources) throws Exception {
        return compile(PROCESSORS, List.of("-proc:none"), Map.of(), sources).succeeded().out;
    }

    /** Compiles app sources with the processors and the compiled SDK on the class path. */
    static Javac app(Path sdk, List<String> options, Map<String, String> env, String... sources) throws Exception {
        String classPath = sdk == null ? PROCESSORS : PROCESSORS + File.pathSeparator + sdk;
        return compile(classPath, options, env, sources);
    }

    private static Javac compile(String classPath, List<String> options, Map<String, String> env,
                                 String... sources) throws Exception {
        Path dir = Files.createTempDirectory("javac");
        Path out = Files.createDirectories(dir.resolve("out"));
        Path generated = Files.createDirectories(dir.resolve("generated"));
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "javac").toString(),
                "-cp", classPath, "-d", out.toString(), "-s", generated.toString()));
        command.addAll(options);
        for (String source : sources) {
            Matcher pkg = PACKAGE.matcher(source);
            Matcher type = TYPE.matcher(source);
            if (!pkg.find() || !type.find()) {
                throw new IllegalArgumentException(source);
            }
            Path file = dir.resolve("src").resolve(pkg.group(1).replace('.', '/')).resolve(type.group(1) + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source);
            command.add(file.toString());
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().keySet().removeAll(List.of("KEEPNAME_ANNOTATION", "NETWORK_BANNER_SIZE_LIST", "VERBOSE"));
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Javac(out, generated, process.waitFor(), output);
    }

    Javac succeeded() {
        if (exitCode != 0) {
            throw new AssertionError(output);
        }
        return this;
    }

    String generatedSource(String className) throws Exception {
        return Files.readString(generated.resolve(className.replace('.', '/') + ".java"));
    }

    /** A class loader over the classes that the compile wrote and the compiled SDK. */
    ClassLoader loader(Path sdk) throws Exception {
        URL[] urls = sdk == null ? new URL[]{out.toUri().toURL()} : new URL[]{out.toUri().toURL(), sdk.toUri().toURL()};
        return new URLClassLoader(urls, Javac.class.getClassLoader());
    }

    /** Calls a public static method, the overload whose last parameter takes the last argument. */
    static Object call(Class<?> type, String method, Object... args) throws Exception {
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                    && (args.length == 0 || candidate.getParameterTypes()[args.length - 1].isInstance(args[args.length - 1]))) {
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }
}
