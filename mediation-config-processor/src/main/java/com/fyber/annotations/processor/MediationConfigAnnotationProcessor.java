/*
 * Generates a single MediationConfigProvider class in com.fyber.mediation whose getConfigs and
 * getRuntimeConfigs methods return maps from lower-cased network name to that network's settings
 * map. Static settings come from annotations whose types carry @ConfigKey: each explicitly written
 * member becomes a put statement in a private per-network getter, and nested config annotations
 * recurse into further getters. Runtime settings come from methods annotated with
 * @MediationRuntimeConfigs, which are checked to be public static and to return a type assignable
 * to Map<String, Object>, and are then called from the generated code. Both generators append to
 * the shared methodSpecs list, and the class is written only on the first round.
 */
package com.fyber.annotations.processor;

import com.fyber.annotations.FyberSDK;
import com.fyber.annotations.MediationRuntimeConfigs;
import com.fyber.annotations.processor.utils.Utils;
import com.fyber.mediation.annotations.ConfigKey;
import com.google.auto.service.AutoService;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Processor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

@AutoService(Processor.class)
public class MediationConfigAnnotationProcessor extends BaseMediationProcessor {

    /**
     * Set after the first write; later rounds skip generation, since writing the same class again
     * would fail in the Filer.
     */
    private boolean alreadyRun = false;

    /**
     * Both modifiers are required, but containsAll lets extra ones such as final through.
     */
    final List<Modifier> modifiers = Arrays.asList(Modifier.STATIC, Modifier.PUBLIC);

    /**
     * Return type of each per-network getter.
     */
    final ParameterizedTypeName mapType = ParameterizedTypeName.get(Map.class, String.class, Object.class);

    /**
     * Map<String, Map<String, Object>>, the return type of both public generated methods.
     */
    final ParameterizedTypeName configsType = ParameterizedTypeName.get(ClassName.get(Map.class),
            TypeName.get(String.class), mapType);

    /**
     * The javax.lang.model form of Map<String, Object>, used by checkReturnType; built in init
     * because typeUtils is only set after super.init.
     */
    private DeclaredType assignableType;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);

        DeclaredType stringType = typeUtils.getDeclaredType(elementUtils.getTypeElement(String.class.getName()));
        DeclaredType objectType = typeUtils.getDeclaredType(elementUtils.getTypeElement(Object.class.getName()));
        TypeElement mapType = elementUtils.getTypeElement(Map.class.getName());
        assignableType = typeUtils.getDeclaredType(mapType, stringType, objectType);
    }

    @Override
    protected boolean shouldProcess(Set<? extends TypeElement> annotations,  RoundEnvironment roundEnv) {
        return !alreadyRun;
    }

    @Override
    protected String getPackageName() {
        return "com.fyber.mediation";
    }

    @Override
    public boolean doProcess(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Strips the two annotations that are not network configs, so every annotation left in the
        // set is treated as a config annotation type by generateStaticConfigsSpecs.
        TypeElement typeElement = processingEnv.getElementUtils().getTypeElement(MediationRuntimeConfigs.class.getCanonicalName());
        annotations.remove(typeElement);
        typeElement = processingEnv.getElementUtils().getTypeElement(FyberSDK.class.getCanonicalName());
        annotations.remove(typeElement);

        Set<? extends Element> runtimeConfigElems =  roundEnv.getElementsAnnotatedWith(MediationRuntimeConfigs.class);

        // Runtime specs are added first, so in methodSpecs and the generated class
        // getRuntimeConfigs precedes the per-network getters and getConfigs.
        generateRuntimeConfigsSpecs(runtimeConfigElems);
        generateStaticConfigsSpecs(annotations, roundEnv);

        TypeSpec.Builder configProvider = TypeSpec.classBuilder("MediationConfigProvider")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .addMethods(methodSpecs);

        if (shouldAddKeepNameAnnotation) {
            configProvider.addAnnotation(keepNameAnnotation);
        }

        writeJava(configProvider.build());
        alreadyRun = true;
        // Returns false so the annotations stay unclaimed and other processors can still see them.
        return false;
    }

    /**
     * Generates a method called getConfigs(). It returns a map of key-value pairs containing all
     * the values defined in the Mediation SDK configuration file.
     *
     * The properties are generated in the following way:
     * It iterates over all the classes under com.fyber.mediation.configs package which correspond to
     * ad-networks configurations. From it it takes the name of the ad-network and the configs that
     * were defined in the configuration file.
     */
    private void generateStaticConfigsSpecs(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        MethodSpec.Builder builder = MethodSpec.methodBuilder("getConfigs")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(configsType);

        if (shouldAddKeepNameAnnotation) {
            builder.addAnnotation(keepNameAnnotation);
        }

        // With no config annotations no local map is declared, and the method simply returns an
        // empty HashMap.
        if (!annotations.isEmpty()) {
            builder.addStatement("$T configs = new $T<>()", configsType, HashMap.class);
        }

        for(TypeElement annotation : annotations) {
            Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotation);
            // The network name is read from @ConfigKey on the annotation type itself, not from its
            // uses.
            String adapterName = annotation.getAnnotation(ConfigKey.class).name();

            // Each config annotation may be used on exactly one element; with several, every use
            // is reported as an error and no entry is generated for that network.
            if (elements.size() == 1) {
                Element element = elements.iterator().next();
                List<? extends AnnotationMirror> annotationMirrors = element.getAnnotationMirrors();

                // The element may carry several annotations; only those whose @ConfigKey name
                // equals the network name, ignoring case, are used, so "Foo" matches "foo".
                for (AnnotationMirror mirror : annotationMirrors) {
                    ConfigKey configKey = mirror.getAnnotationType().asElement().getAnnotation(ConfigKey.class);

                    // There is also FyberSDK annotation that does not have this annotation
                    if (configKey == null) {
                        continue;
                    }

                    String annotationForAdapter = configKey.name();
                    if (adapterName.equalsIgnoreCase(annotationForAdapter)) {
                        MethodSpec getConfigsForAdapter = generateConfigs(adapterName, mirror);
                        // Null means the annotation has no explicitly written values, and then the
                        // network is left out of the map.
                        if (getConfigsForAdapter != null) {
                            // $N with a MethodSpec emits that method's name, so this becomes
                            // configs.put("foo", getFoo()) for a network named Foo.
                            builder.addStatement("configs.put($S, $N())", adapterName.toLowerCase(), getConfigsForAdapter);
                            methodSpecs.add(getConfigsForAdapter);
                        }
                    }
                }
            } else {
                String msg = String.format("You have defined more than one configuration for %s with annotation @%s"
                        , adapterName, annotation.getSimpleName());

                for (Element element : elements) {
                    messager.printMessage(Diagnostic.Kind.ERROR, msg, element);
                }
            }
        }

        if (annotations.isEmpty()) {
            builder.addStatement("return new $T<>()", HashMap.class);
        } else {
            builder.addStatement("return configs");
        }

        methodSpecs.add(builder.build());
    }

    private void generateRuntimeConfigsSpecs(Set<? extends Element> runtimeConfigElems) {
        MethodSpec.Builder builder = MethodSpec.methodBuilder("getRuntimeConfigs")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(configsType);

        if (shouldAddKeepNameAnnotation) {
            builder.addAnnotation(keepNameAnnotation);
        }

        if (runtimeConfigElems.isEmpty()) {
            builder.addStatement("return new $T<>()", HashMap.class);
        } else {
            // Groups methods by lower-cased network name in insertion order, so two methods naming
            // "Foo" and "foo" fall under one key.
            ListMultimap<String, Element> networkConfigs = LinkedListMultimap.create(runtimeConfigElems.size());

            builder.addStatement("$T configs = new $T<>()", configsType, HashMap.class);

            for (Element element : runtimeConfigElems) {
                // These checks only report errors; the element is still registered and a call to
                // it is still generated.
                checkModifiers(element);
                checkReturnType(element);

                MediationRuntimeConfigs annotation = element.getAnnotation(MediationRuntimeConfigs.class);
                String networkName = annotation.value().toLowerCase();

                networkConfigs.put(networkName, element);
            }

            // Copies every entry, then drops networks with a single method, leaving only the
            // duplicated ones.
            LinkedListMultimap<String, Element> duplicatedConfigs = LinkedListMultimap.create(networkConfigs);

            for (String network : networkConfigs.keySet()) {
                if (networkConfigs.get(network).size() < 2) {
                    duplicatedConfigs.removeAll(network);
                }
            }

            // If any network is duplicated, no put statements are emitted for any network; the
            // error diagnostics fail the compilation anyway.
            if (duplicatedConfigs.isEmpty()) {
                for (String network : networkConfigs.keySet()) {
                    Element element = networkConfigs.get(network).get(0);
                     // Generates a static call on the enclosing type, e.g. method settings() in
                     // class Bar for network "foo" gives configs.put("foo", Bar.settings()).
                     builder.addStatement("configs.put($S, $T.$L())", network, element.getEnclosingElement(), element.getSimpleName());
                }
            } else {
                for (String network : duplicatedConfigs.keySet()) {
                    String msg = String.format("There is more than one @%s annotation for '%s'", MediationRuntimeConfigs.class.getSimpleName(), network);
                    for (Element element : duplicatedConfigs.get(network)) {
                        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg, element);
                    }
                }
            }

            builder.addStatement("return configs");
        }

        methodSpecs.add(builder.build());
    }

    private void checkModifiers(Element element) {
        if (!element.getModifiers().containsAll(modifiers)) {
            String msg = String.format("The method annotated with @%s should be 'public static'", MediationRuntimeConfigs.class.getSimpleName());
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg, element);
        }
    }

    private void checkReturnType(Element element) {
        // Assumes the annotated element is a method.
        TypeMirror methodReturnType = ((ExecutableElement) element).getReturnType();
        // Generics are invariant here, so HashMap<String, Object> passes while Map<String, String>
        // fails.
        if (!typeUtils.isAssignable(methodReturnType, assignableType)) {
            String msg = String.format("The method annotated with @%s should return 'java.util.Map<java.lang.String,java.lang.Object>'", MediationRuntimeConfigs.class.getSimpleName());
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg, element);
        }
    }

    /**
     * Generates a method for the passed ad-network.
     * It will generate a different method for each configuration class, meaning that if a config class
     * has internal nested config, they will be generated in a method as well.
     */
    private MethodSpec generateConfigs(String methodName, AnnotationMirror mirror) {
        // getElementValues holds only values written at the use site, so members left at their
        // defaults produce no entry.
        Set<? extends Map.Entry<? extends ExecutableElement, ? extends AnnotationValue>> entries = mirror.getElementValues().entrySet();

        if (entries.size() > 0) {
			// Nested calls pass the capitalized parent name joined with the capitalized key, so
			// each nesting level gets a distinct getter name.
			MethodSpec.Builder builder = MethodSpec.methodBuilder("get" + Utils.capitalize(methodName))
                    .addModifiers(Modifier.PRIVATE, Modifier.STATIC)
                    .returns(mapType);
            builder.addStatement("$T config = new $T<>()", mapType, HashMap.class);

            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : entries) {
                // Map keys come from @ConfigKey on each annotation member, not from the member's
                // Java name.
                String name = entry.getKey().getAnnotation(ConfigKey.class).name();
                // The branch is chosen by the member's return type as text, e.g.
                // "java.lang.String" or "float".
                String returnTypeString = entry.getKey().getReturnType().toString();

                if (returnTypeString.equals(String.class.getCanonicalName())) {
                    // $S emits a quoted, escaped string literal.
                    builder.addStatement("config.put($S, $S)", name, entry.getValue().getValue());
                } else if (returnTypeString.equals(String[].class.getCanonicalName())) {
                    // An array value arrives as a list of annotation values; each is quoted and
                    // joined, so {"a", "b"} becomes new String[]{"a", "b"}.
                    List list = List.class.cast(entry.getValue().getValue());
                    builder.addStatement("config.put($S, new String[]{$L})", name, Joiner.on(", ").join(Lists.transform(list, surroundWithDoubleQuotes)));
                } else if (returnTypeString.equals(float.class.getCanonicalName())) {
                    // $L prints the annotation value's source form, e.g. 1.5f.
                    builder.addStatement("config.put($S, $L)", name, entry.getValue());
                } else if (returnTypeString.contains("com.fyber.mediation.configs")) {
                    AnnotationMirror annotationMirror = AnnotationMirror.class.cast(entry.getValue().getValue());
                    MethodSpec innerSpec = generateConfigs(Utils.capitalize(methodName) + Utils.capitalize(name), annotationMirror);
                    if (innerSpec != null) {
                        builder.addStatement("config.put($S, $N())", name, innerSpec);
                        methodSpecs.add(innerSpec);
                    }
                } else {
                    // Other types, such as int, long, char or boolean, are emitted through the
                    // value's source form, e.g. 5L or 'c'.
                    builder.addStatement("config.put($S, $L)", name, entry.getValue());
                }
            }



            builder.addStatement("return config");
            return builder.build();
		}

		// No explicit values: callers skip both the put and the method.
		return null;
    }

    /**
     * Leaves text that already starts and ends with a double quote unchanged; otherwise escapes
     * inner quotes and wraps it, so a"b becomes "a\"b".
     */
    Function<Object, String> surroundWithDoubleQuotes = new Function<Object, String>() {
        @Override
        public String apply(Object object) {
            final String string = object.toString();

            if (string.matches("\".*\"")) {
                return string;
            } else {
                return "\"" + string.replace("\"", "\\\"") + "\"";
            }
        }
    };

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> set = new HashSet<>();
        // The trailing .* matches every annotation type in that package.
        set.add("com.fyber.mediation.configs.*");
        set.add(FyberSDK.class.getName());
        set.add(MediationRuntimeConfigs.class.getName());
        return set;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }
}
