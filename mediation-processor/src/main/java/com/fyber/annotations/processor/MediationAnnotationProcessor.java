/*
 * Generates, at compile time, a MediationAdapterStarter class whose static methods create, start
 * and collect the mediation adapters found on the processor's classpath, plus the Java files those
 * adapters need. It runs only in rounds that carry the FyberSDK annotation. doProcess first builds
 * the configs-based startAdapters, which scans with Reflections, counts compatible adapters and
 * sets the banner flags. The count-dependent helpers and the Future-based startAdapters come next,
 * and the source files are written last. Every generated method is collected in the inherited
 * methodSpecs list, which becomes the body of MediationAdapterStarter.
 */
package com.fyber.annotations.processor;

import com.fyber.annotations.FyberSDK;
import com.fyber.annotations.SDKFeatures;
import com.fyber.annotations.processor.utils.Utils;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.annotations.MediationAPI;
import com.fyber.mediation.annotations.MediationNetworkBannerSize;
import com.google.auto.service.AutoService;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import static javax.tools.Diagnostic.Kind.ERROR;
import static javax.tools.Diagnostic.Kind.NOTE;

/**
 * Processor registered through AutoService. Its instance fields carry results from
 * generateStartAdaptersWithConfigs to the generators that run after it, so the call order in
 * doProcess matters.
 */
@SuppressWarnings("unchecked")
@AutoService(Processor.class)
public class MediationAnnotationProcessor extends BaseMediationProcessor {

    /**
     * Feature name looked up in SDKFeatures and AdapterDefinition.sdkFeatures arrays to decide
     * banner support.
     */
    public static final String BANNERS_FEATURE = "banners";

    /**
     * Runtime types are named by package and simple name strings, so the processor itself never
     * has to load these classes.
     */
    private final ClassName adapterType = ClassName.get("com.fyber.mediation", "MediationAdapter");
    private final ClassName activityType = ClassName.get("android.app", "Activity");
    private final ClassName loggerType = ClassName.get("com.fyber.utils", "FyberLogger");
    private final ClassName networkBannerSizeType = ClassName.get("com.fyber.ads.banners", "NetworkBannerSize");

    /**
     * Map<String, MediationAdapter>: the return type of both startAdapters methods, keyed by
     * lowercased adapter name.
     */
    private final ParameterizedTypeName returnType = ParameterizedTypeName.get(ClassName.get(Map.class),
                    TypeName.get(String.class),
                    adapterType);

    /**
     * Map<String, Object>: the settings of one adapter.
     */
    private final ParameterizedTypeName mapType = ParameterizedTypeName.get(Map.class, String.class, Object.class);

    /**
     * Map<String, Map<String, Object>>: settings for every network, keyed by network name.
     */
    private final ParameterizedTypeName configsType = ParameterizedTypeName.get(ClassName.get(Map.class),
                    TypeName.get(String.class),
                    mapType);

    /**
     * Future of the full configs map, used as the server config source in the generated
     * startAdapters overload.
     */
    private final ParameterizedTypeName futureType = ParameterizedTypeName.get(ClassName.get(Future.class),
                    configsType);

    /**
     * Incremented once per compatible adapter while startAdapters is generated, then baked into
     * getAdaptersCount as a literal. It also decides whether the config helpers are emitted at
     * all.
     */
    private int adaptersCount = 0;
    /**
     * Set by isAdapterCompatible when an API 3 SDK meets an API 4 adapter, so the bundled banner
     * sources get copied in.
     */
    private boolean shouldAddMissingBannerClasses = false;
    /**
     * Set from the single MediationAPI class while startAdapters is generated. It is read later by
     * getAdapterClassName and by doProcess to emit MediationNetworkBannerSize.
     */
    private boolean sdkSupportBanners = false;

    @Override
    protected boolean shouldProcess(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Processing runs only when FyberSDK is among this round's annotations, so other rounds
        // produce no files.
        TypeElement typeElement = processingEnv.getElementUtils().getTypeElement(FyberSDK.class.getCanonicalName());
        // Skip if there is no FyberSDK annotation
        return annotations.contains(typeElement);
    }

    @Override
    protected String getPackageName() {
        return "com.fyber.mediation";
    }

    @Override
    public boolean doProcess(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Must run first: it scans the classpath and sets adaptersCount and sdkSupportBanners,
        // which every later step reads.
        MethodSpec startAdaptersWithConfigs = generateStartAdaptersWithConfigs(roundEnv);
        // Emitted after the scan because the count is written into the generated method as a
        // constant.
        generateAdaptersCount();

        // Stays null when no adapter is compatible. The Future-based startAdapters then takes its
        // branch that never references getConfigs.
        MethodSpec getConfigs = null;

        // getConfigs calls mergeConfigs, and the per-adapter calls use getConfigsForAdapter, so
        // all three are added together only when at least one adapter call exists.
        if (adaptersCount > 0) {
            generateGetConfigsForAdapter();
            getConfigs = generateGetConfigs();
            generateMergeConfigs();
        }

        TypeSpec.Builder classBuilder = TypeSpec.classBuilder("MediationAdapterStarter")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .addField(FieldSpec.builder(String.class, "TAG")
                            .addModifiers(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL)
                            .initializer("$S","MediationAdapterStarter")
                            .build());

        // Abstract method of the generated AdaptersListener interface, called with the started
        // adapter names and the configs used.
        MethodSpec adaptersStartedMethod = MethodSpec.methodBuilder("startedAdapters")
                .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                .addParameter(ParameterizedTypeName.get(Set.class, String.class), "adapters")
                .addParameter(configsType, "configs")
                .build();

        TypeSpec adapterListener = TypeSpec.interfaceBuilder("AdaptersListener")
                .addModifiers(Modifier.PUBLIC)
                .addMethod(adaptersStartedMethod)
                .build();

        // The interface goes into its own source file. The starter refers to it only by simple
        // name through bestGuess.
        writeJava(adapterListener);

        // Public static hook that app code assigns before calling startAdapters(activity, future)
        // if it wants to be notified.
        FieldSpec adaptersListenerField = FieldSpec.builder(ClassName.bestGuess(adapterListener.name),
                "adaptersListener").addModifiers(Modifier.PUBLIC, Modifier.STATIC).build();

        // Needs the configs-based startAdapters and, when adapters exist, getConfigs, so it runs
        // after both. Its result is only used through methodSpecs.
        generateStartAdaptersWithFuture(startAdaptersWithConfigs, getConfigs, adaptersListenerField,
                adaptersStartedMethod);

        // methodSpecs now holds the per-adapter start methods, startAdapters in both forms,
        // getAdaptersCount and, when there are adapters, the config helpers.
        classBuilder.addField(adaptersListenerField)
                    .addMethods(methodSpecs);

        if(shouldAddKeepNameAnnotation) {
            classBuilder.addAnnotation(keepNameAnnotation);
        }

        writeJava(classBuilder.build());

        // Banner size constants are emitted only when the MediationAPI class declares banner
        // support.
        if(sdkSupportBanners) {
            writeJava(generateNetworkBannerSizes());
        }

        // Only an API 3 SDK paired with an API 4 adapter sets this, so the banner classes that SDK
        // lacks are copied from processor resources.
        if(shouldAddMissingBannerClasses) {
            generateMissingBannerClasses();
        }
        // Returning false leaves the FyberSDK annotation unclaimed for other processors.
        return false;
    }

    /**
     * Builds MediationNetworkBannerSize, which holds one constant per field annotated with
     * MediationNetworkBannerSize and, optionally, a list that holds them all. For example, a field
     * BANNER annotated "admob" becomes ADMOB_BANNER = DeclaringClass.BANNER.
     */
    private TypeSpec generateNetworkBannerSizes() {

        TypeName bannerSizeListTypeName = ParameterizedTypeName.get(ClassName.get(List.class), networkBannerSizeType);
        TypeSpec.Builder builder = TypeSpec.classBuilder("MediationNetworkBannerSize")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL);

        // The list field and the static block that fills it are emitted together, guarded by the
        // same inherited flag.
        if (shouldAddNetworkBannerSizeList) {
            FieldSpec networkBannerSizeListFieldSpec = FieldSpec.builder(bannerSizeListTypeName, NETWORK_BANNER_SIZE_LIST)
                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                    .initializer("new $T<>()", ArrayList.class)
                    .build();

            builder.addField(networkBannerSizeListFieldSpec);
        }

        // Scanning reads the processor's own class loader and is limited to com.fyber classes, so
        // it sees compiled libraries on the processor path rather than the sources being compiled.
        FilterBuilder.Include filter = new FilterBuilder.Include("com.fyber.*");
        Collection<URL> urls = ClasspathHelper.forClassLoader(getClass().getClassLoader());

        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .setUrls(urls)
                .setScanners(
                        new SubTypesScanner(false).filterResultsBy(filter),
                        new FieldAnnotationsScanner().filterResultsBy(filter)
                ).filterInputsBy(filter));

        CodeBlock.Builder codeBlockBuilder = CodeBlock.builder();
        Set<Field> networkBannerSizes = reflections.getFieldsAnnotatedWith(MediationNetworkBannerSize.class);
        for(Field networkBannerSizeField : networkBannerSizes) {
            MediationNetworkBannerSize annotation = networkBannerSizeField.getAnnotation(MediationNetworkBannerSize.class);
            String networkName = annotation.value();

            // The constant name joins the uppercased annotation value and the uppercased field
            // name with an underscore. The initializer references the declaring class's field by
            // that uppercased name.
            FieldSpec networkBannerSizeFieldSpec = FieldSpec.builder(
                    networkBannerSizeType,
                    networkName.toUpperCase() + "_" +
                            networkBannerSizeField.getName().toUpperCase())
                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                    .initializer("$T.$L", networkBannerSizeField.getDeclaringClass(),
                            networkBannerSizeField.getName().toUpperCase())
                    .build();
            // Each constant is appended to the static block in scan order, so the list holds the
            // same constants as the fields.
            if (shouldAddNetworkBannerSizeList){
                codeBlockBuilder.addStatement("NETWORK_BANNER_SIZE_LIST.add($N)", networkBannerSizeFieldSpec);
            }
            builder.addField(networkBannerSizeFieldSpec);
        }

        if (shouldAddNetworkBannerSizeList){
            builder.addStaticBlock(codeBlockBuilder.build());
        }

        return builder.build();
    }

    /**
     * Copies every file under the banner_mediation_support resource folder into generated sources
     * under com.fyber.ads.banners. Any IO or URI failure is reported as a compile error instead of
     * being thrown.
     */
    private void generateMissingBannerClasses() {
        try {
            final ClassLoader classLoader = getClass().getClassLoader();
            // A missing resource means nothing is copied and no error is reported.
            final URL resource = classLoader.getResource("banner_mediation_support");
            if(resource != null) {
                final URI uri = resource.toURI();
                final Map<String, String> env = new HashMap<>();
                env.put("create", "true");
                // The resource URI is opened as a zip file system, which requires it to point
                // inside a jar. The file system is closed when the walk ends.
                try(final FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
                    final Path pathInZipfile = zipfs.getPath("/banner_mediation_support");
                    SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                throws IOException {
                            if (Files.isDirectory(file)) {
                                return FileVisitResult.CONTINUE;
                            }
                            // Keeps the relative path up to its first dot, so the extension is
                            // dropped. For example, "sub/Foo.java" becomes "sub/Foo" and then the
                            // source name com.fyber.ads.banners.sub.Foo.
                            String filename = pathInZipfile.relativize(file).toString().split("\\.")[0];

                            JavaFileObject jfo = processingEnv.getFiler().createSourceFile("com.fyber.ads.banners."
                                            + filename.replace(zipfs.getSeparator(), "."));

                            try (Writer writer = jfo.openWriter();
                                 BufferedReader reader = Files.newBufferedReader(file, Charset.defaultCharset())) {

                                    // Copies one character at a time with the platform default
                                    // charset until the reader reports end of stream (-1).
                                    for (int c = reader.read(); c != -1; c = reader.read()) {
                                        writer.write(c);
                                    }
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    };
                    Files.walkFileTree(pathInZipfile, visitor);
                }
            }
        } catch (IOException | URISyntaxException e) {
            // Only the exception message is reported, and it is not tied to any element.
            messager.printMessage(Diagnostic.Kind.ERROR, e.getMessage());
        }
    }

    /**
     * Generates startAdapters(Activity, configs). It calls one generated start method per
     * compatible adapter and returns the map of adapters that started. When there is no FyberSDK
     * element, or no adapters are found, the method only logs and returns an empty map.
     */
    private MethodSpec generateStartAdaptersWithConfigs(RoundEnvironment roundEnv) {

        MethodSpec.Builder builder = MethodSpec.methodBuilder("startAdapters")
                                               .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                                               .addParameter(activityType, "activity", Modifier.FINAL)
                                               .addParameter(configsType, "configs", Modifier.FINAL)
                                               .returns(returnType);

        if(shouldAddKeepNameAnnotation) {
            builder.addAnnotation(keepNameAnnotation);
        }

        // The FyberSDK elements are used both as a trigger and as the element that errors are
        // attached to.
        Set<? extends Element> fyberElements = roundEnv.getElementsAnnotatedWith(FyberSDK.class);

        if (fyberElements != null && !fyberElements.isEmpty()) {
            FilterBuilder.Include filter = new FilterBuilder.Include("com.fyber.*");
            Collection<URL> urls = ClasspathHelper.forClassLoader(getClass().getClassLoader());

            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .filterInputsBy(filter)
                    .setScanners(
                        new SubTypesScanner(false).filterResultsBy(filter),
                        new TypeAnnotationsScanner().filterResultsBy(filter)
                    )
                    .setUrls(urls));

            // Exactly one MediationAPI class is expected. Otherwise an error is attached to each
            // one found, or to the first FyberSDK element if none is found.
            Set<Class<?>> mediationAPI = reflections.getTypesAnnotatedWith(MediationAPI.class);
            // Adapters are found in the same scan. Their iteration order decides the order of
            // start calls in the generated method.
            Set<Class<?>> adapters = reflections.getTypesAnnotatedWith(AdapterDefinition.class);

            if (mediationAPI.size() == 1) {
                Class<?> sdk = mediationAPI.iterator().next();
                MediationAPI api = sdk.getAnnotation(MediationAPI.class);
                int apiVersion = api.value();
                // Sets the shared banner flag before any adapter class name is resolved, because
                // getAdapterClassName reads it.
                SDKFeatures features = sdk.getAnnotation(SDKFeatures.class);
                //Without the SDKFeatures annotation, banner support is derived from the API version.
                sdkSupportBanners = features == null ? (apiVersion == 4) : Utils.contains(features.value(), BANNERS_FEATURE);

                // With the SDK found but no AdapterDefinition classes, the method logs and returns
                // an empty map, and adaptersCount stays 0.
                if (!adapters.isEmpty()) {
                    builder.addStatement("$T map = new $T<>()", returnType, HashMap.class);

                    String message = String.format("Class - %s with MediationAPI version %d", sdk.getName(), apiVersion);

                    messager.printMessage(NOTE, message);

                    for (Class<?> adapter : adapters) {
                        AdapterDefinition annotation = adapter.getAnnotation(AdapterDefinition.class);
                        // Incompatible adapters get no start method and no call, and each one
                        // produces a compile error on the first FyberSDK element.
                        if(isAdapterCompatible(apiVersion, annotation.apiVersion())) {
                            String adapterVersion = annotation.version();

                            message = String.format("Class - %s with AdapterDefinition adapterVersion %s",
                                    adapter.getSimpleName(),
                                    adapterVersion);

                            messager.printMessage(NOTE, message);

                            // The counted adapters match the start calls below one for one, so
                            // getAdaptersCount reports how many adapters the generated code
                            // attempts to start.
                            ++adaptersCount;
                            // May emit and return a compatibility subclass instead of the
                            // adapter's own class.
                            ClassName className = getAdapterClassName(apiVersion, adapter, annotation);
                            MethodSpec startAdapterMethod = generateStartAdapter(className, annotation);
                            // Each adapter gets the settings stored under its lowercased name. The
                            // adapters started so far share one map, which the generated code
                            // fills in.
                            builder.addStatement("$N(activity, getConfigsForAdapter(configs, $S), map)",
                                    startAdapterMethod, annotation.name());
                            methodSpecs.add(startAdapterMethod);
                        } else {
                            String msg = String.format("The adapter %s with version %s is not compatible with this SDK",
                                    annotation.name(),annotation.version());
                            // All compatibility errors are attached to the first FyberSDK element,
                            // because the adapter classes come from the classpath and have no
                            // source element.
                            messager.printMessage(ERROR, msg, fyberElements.iterator().next());
                        }
                    }
                    builder.addStatement("return map");
                } else {
                    builder.addStatement("$T.d(TAG, \"No mediation adapters started for this session\")", loggerType)
                           .addStatement("return $T.emptyMap()", Collections.class);
                }
            } else {
                String msg = "There should be only one \"MediationAPI\" annotation";
                if (mediationAPI.isEmpty()) {
                    messager.printMessage(ERROR, msg, fyberElements.iterator().next());
                }
                // With two or more MediationAPI classes, each one gets the error on its
                // TypeElement, looked up by canonical name.
                for (Class<?> sdkClass : mediationAPI) {
                    TypeElement element = elementUtils.getTypeElement(sdkClass.getCanonicalName());
                    messager.printMessage(ERROR, msg, element);
                }
            }
        } else {
            // Reached when the round has no FyberSDK elements. The generated method still compiles
            // and only returns an empty map.
            messager.printMessage(NOTE, "There was no source class annotated with FyberSDK");
            builder.addStatement("$T.d(TAG, \"No mediation adapters started for this session\")", loggerType)
                   .addStatement("return $T.emptyMap()", Collections.class);
        }

        MethodSpec startAdapters = builder.build();
        // Added after the per-adapter start methods, which were added inside the loop.
        methodSpecs.add(startAdapters);

        return startAdapters;
    }

    /**
     * Returns the class that startAdapters instantiates for an adapter. A banner-capable SDK with
     * an adapter lacking banner support gets a generated subclass, while every other combination
     * uses the adapter class itself.
     */
    private ClassName getAdapterClassName(int apiVersion, Class<?> adapter, AdapterDefinition annotation) {
        ClassName className = ClassName.get(adapter);
        // An adapter counts as banner-capable if it lists the banners feature or declares API
        // version 4, whatever its feature list says.
        boolean adapterSupportsBanners = Utils.contains(annotation.sdkFeatures(), BANNERS_FEATURE) || annotation.apiVersion() == 4;
        // The compatibility class is written immediately, once per adapter that needs it, named
        // after the adapter's name attribute.
        if(sdkSupportBanners && !adapterSupportsBanners) {
            String name = annotation.name() + "CompatibilityAdapter";
            className = ClassName.bestGuess(name);
            writeJava(generateCompatibilityAdapter(name, adapter));
        }

        return className;
    }

    /**
     * Subclass of the adapter that adds getBannerMediationAdapter returning null, for adapters
     * lacking banner support running under a banner-capable SDK.
     */
    private TypeSpec generateCompatibilityAdapter(String name, Class<?> adapter) {

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getBannerMediationAdapter")
                .addModifiers(Modifier.PUBLIC)
                .returns(ClassName.get("com.fyber.ads.banners.mediation", "BannerMediationAdapter"))
                .addStatement("return null");

        TypeSpec.Builder classBuilder = TypeSpec.classBuilder(name)
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .superclass(adapter)
                .addMethod(methodBuilder.build());

        return classBuilder.build();
    }

    /**
     * Compatible when both sides declare the same API version or the pair is 3 and 4 in either
     * order. For example, SDK 4 with adapter 3 is true, and SDK 4 with adapter 2 is false.
     */
    private boolean isAdapterCompatible(int sdkDeclaredAPI, int adapterDeclaredAPI) {
        /**
         * MediationAPI=3 with AdapterDefinition=4 is compatible, but the missing banner classes
         * have to be generated for it.
         */
        if (sdkDeclaredAPI == 3 && adapterDeclaredAPI == 4) {
            shouldAddMissingBannerClasses = true;
        }

        return sdkDeclaredAPI == adapterDeclaredAPI || (sdkDeclaredAPI == 3 && adapterDeclaredAPI == 4) ||
                (sdkDeclaredAPI == 4 && adapterDeclaredAPI == 3);
    }

    /**
     * Generates startAdapters(Activity, Future). It resolves the configs, delegates to the
     * configs-based overload, then tells the listener which adapters started.
     */
    private MethodSpec generateStartAdaptersWithFuture(MethodSpec startAdaptersWithConfigsMethod,
                                                             MethodSpec getConfigs,
                                                             FieldSpec adaptersListenerField,
                                                             MethodSpec adaptersListenerMethod) {

        MethodSpec.Builder builder = MethodSpec.methodBuilder("startAdapters")
                                               .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                                               .addParameter(activityType, "activity", Modifier.FINAL)
                                               .addParameter(futureType,"future", Modifier.FINAL)
                                               .returns(returnType);

        if(shouldAddKeepNameAnnotation) {
            builder.addAnnotation(keepNameAnnotation);
        }

        // Listener notification happens after the adapters start and only if the listener field is
        // non-null. It receives the keys of the started map, not every adapter that was tried.
        if (adaptersCount > 0) {
            builder.addStatement("$T configs = $N(future)", configsType, getConfigs)
                   .addStatement("$T adapters = $N(activity, configs)", returnType, startAdaptersWithConfigsMethod)
                   .beginControlFlow("if ($N != null)", adaptersListenerField)
                   .addStatement("$N.$N(adapters.keySet(), configs)", adaptersListenerField, adaptersListenerMethod)
                   .endControlFlow()
                   .addStatement("return adapters");
        } else {
            // With no adapters, the future is never read, and a set listener still receives an
            // empty set and an empty map.
            builder.beginControlFlow("if ($N != null)", adaptersListenerField)
                   .addStatement("$T<$T> adapters = $T.emptySet()", Set.class, String.class, Collections.class)
                   .addStatement("$T configs = $T.emptyMap()", configsType, Collections.class)
                   .addStatement("$N.$N(adapters, configs)", adaptersListenerField, adaptersListenerMethod)
                   .endControlFlow()
                   .addStatement("return $T.emptyMap()", Collections.class);
        }

        MethodSpec startAdapters = builder.build();
        methodSpecs.add(startAdapters);

        return startAdapters;
    }


    /**
     * Generates the lookup that picks one network's settings by the lowercased adapter name. A
     * missing entry yields an empty map, so the adapter never receives null.
     */
    private MethodSpec generateGetConfigsForAdapter() {
        MethodSpec getConfigsForAdapter = MethodSpec.methodBuilder("getConfigsForAdapter")
                                                    .addModifiers(Modifier.PRIVATE, Modifier.STATIC)
                                                    .addParameter(configsType, "configs")
                                                    .addParameter(String.class, "adapter")
                                                    .returns(mapType)
                                                    .addStatement("$T config = configs.get(adapter.toLowerCase())", mapType)
                                                    .beginControlFlow("if (config == null)")
                                                    .addStatement("config = $T.emptyMap()", Collections.class)
                                                    .endControlFlow()
                                                    .addStatement("return config")
                                                    .build();
        methodSpecs.add(getConfigsForAdapter);

        return getConfigsForAdapter;
    }

    /**
     * Generates getAdaptersCount returning the count reached so far. It is only correct when
     * called after the adapter scan.
     */
    private MethodSpec generateAdaptersCount() {

        MethodSpec.Builder adaptersCountBuilder = MethodSpec.methodBuilder("getAdaptersCount")
                                        .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                                        .returns(int.class)
                                        .addStatement("return $L", adaptersCount);

        if(shouldAddKeepNameAnnotation) {
            adaptersCountBuilder.addAnnotation(keepNameAnnotation);
        }

        MethodSpec getAdaptersCount = adaptersCountBuilder.build();

        methodSpecs.add(getAdaptersCount);
        return getAdaptersCount;
    }

    /**
     * Generates a private start method per adapter, named "start" plus the capitalized adapter
     * name. It instantiates the class, calls startAdapter and, on success, stores the adapter
     * under its lowercased name.
     */
    private MethodSpec generateStartAdapter(ClassName className, AdapterDefinition annotation) {

        String adapterName = annotation.name();
        String adapterVersion = annotation.version();

        MethodSpec.Builder builder = MethodSpec.methodBuilder("start" + Utils.capitalize(adapterName))
                                               .addModifiers(Modifier.PRIVATE, Modifier.STATIC)
                                               .addParameter(activityType, "activity", Modifier.FINAL)
                                               .addParameter(mapType, "configs", Modifier.FINAL)
                                               .addParameter(returnType, "map", Modifier.FINAL);

        // Any Throwable from construction or start is logged and swallowed, so one failing adapter
        // does not stop the rest. A failed adapter is simply absent from the map.
        builder.beginControlFlow("try")
                .addStatement("$T adapter = new $T()", adapterType, className)
                .addStatement("$T.d(TAG, \"Starting adapter $N with version $N\")",
                        loggerType, adapterName, adapterVersion)
                .beginControlFlow("if (adapter.startAdapter(activity, configs))")
                    .addStatement("$T.d(TAG, \"Adapter $N with version $N was started successfully\")",
                            loggerType, adapterName, adapterVersion)
                    .addStatement("map.put($S, adapter)", adapterName.toLowerCase())
                .nextControlFlow("else")
                    .addStatement("$T.d(TAG, \"Adapter $N with version $N was not started successfully\")",
                            loggerType, adapterName, adapterVersion)
                .endControlFlow()
                .nextControlFlow("catch (Throwable throwable)")
                .addStatement("$T.e(TAG, \"Exception occurred while loading adapter $N with version $N - \" + throwable)",
                        loggerType, adapterName, adapterVersion)
                .endControlFlow();

        return builder.build();
    }

    // Merges the provider's static and runtime configs, then the server configs from the future
    private MethodSpec generateGetConfigs() {

        // Static configs come first, then runtime configs are merged in. When the future is
        // non-null, its result is merged last after futureConfig.get() blocks. If that get is
        // interrupted or fails, the merged static and runtime configs are still returned.
        MethodSpec.Builder builder = MethodSpec.methodBuilder("getConfigs")
                                   .addModifiers(Modifier.PRIVATE, Modifier.STATIC)
                                   .addParameter(futureType, "futureConfig", Modifier.FINAL)
                                   .returns(configsType);
        ClassName configProvider = ClassName.get(getPackageName(), "MediationConfigProvider");
        builder.addStatement("$T configs = $T.getConfigs()", configsType, configProvider)
                .addStatement("$T runtimeConfigs = $T.getRuntimeConfigs()", configsType, configProvider)
                .addStatement("configs = mergeConfigs(configs, runtimeConfigs)")
                .beginControlFlow("try")
                .beginControlFlow("if (futureConfig != null)")
                .addStatement("$T serverConfigs = futureConfig.get()", configsType)
                .addStatement("configs = mergeConfigs(configs, serverConfigs)")
                .endControlFlow()
                .nextControlFlow("catch ($T | $T e)", InterruptedException.class, ExecutionException.class)
                .addStatement("$T.e(TAG, \"Exception occurred\", e)", loggerType)
                .endControlFlow()
                .addStatement("return configs");

        MethodSpec methodSpec = builder.build();
        methodSpecs.add(methodSpec);
        return methodSpec;
    }

    /**
     * Generates mergeConfigs, which walks fromConfigs and puts each network's settings into
     * intoConfigs. Both maps and the inner maps of fromConfigs are changed in place, so they must
     * be mutable.
     */
    private MethodSpec generateMergeConfigs() {

        MethodSpec.Builder builder = MethodSpec.methodBuilder("mergeConfigs")
                .addModifiers(Modifier.PRIVATE, Modifier.STATIC)
                .addParameter(configsType, "intoConfigs", Modifier.FINAL)
                .addParameter(configsType, "fromConfigs", Modifier.FINAL)
                .returns(configsType);

        // For a network already present, the into values are copied over the from map, so existing
        // keys win. For example, into {a:{k:1}} and from {a:{k:2,j:3}} give {a:{k:1,j:3}}.
        builder.beginControlFlow("if (fromConfigs != null && !fromConfigs.isEmpty())")
                .beginControlFlow("for ($T entry: fromConfigs.entrySet())", ParameterizedTypeName.get(
                        ClassName.get(Map.Entry.class),
                        ClassName.get(String.class),
                        mapType
                ))
                .addStatement("String network = entry.getKey()")
                .addStatement("$T adapterFromConfigs = entry.getValue()", mapType)
                .addStatement("$T adapterIntoConfigs = intoConfigs.get(network)", mapType)
                .beginControlFlow("if (adapterIntoConfigs != null)")
                .addStatement("adapterFromConfigs.putAll(adapterIntoConfigs)")
                .endControlFlow()
                .addStatement("intoConfigs.put(network, adapterFromConfigs)")
                .endControlFlow()
                .nextControlFlow("else")
                .addStatement("$T.d(TAG, \"There were no configurations to override\")", loggerType)
                .endControlFlow()
                .addStatement("return intoConfigs");

        MethodSpec methodSpec = builder.build();
        methodSpecs.add(methodSpec);

        return methodSpec;
    }

    /**
     * Only FyberSDK is declared, which matches the check in shouldProcess.
     */
    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Collections.singleton(FyberSDK.class.getName());
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

}
