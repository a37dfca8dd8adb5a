/*
 * Provides the shared setup for annotation processors that write generated Java sources. init
 * captures the compiler's messager and type and element utilities, then resolves three boolean
 * switches, each read first from an OS environment variable and otherwise from a processor option,
 * and false when neither is set. process hands the round to the subclass's doProcess only when
 * shouldProcess allows it. Subclasses collect generated methods in the shared methodSpecs list and
 * pass the finished type to writeJava, which writes it under the subclass's package name.
 */
package com.fyber.annotations.processor;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

public abstract class BaseMediationProcessor extends AbstractProcessor {

    /**
     * Upper-case names are environment variable keys and lower-case names are processor option
     * keys, passed as -Anetworkbannersizelist=true.
     */
    public static final String NETWORK_BANNER_SIZE_LIST = "NETWORK_BANNER_SIZE_LIST";
    public static final String NETWORKBANNERSIZELIST = "networkbannersizelist";

    public static final String KEEPNAME_ANNOTATION = "KEEPNAME_ANNOTATION";
    public static final String KEEPNAME = "keepname";

    /**
     * One word serves both lookups: VERBOSE in the environment and verbose as a processor option.
     */
    public static final String VERBOSE = "VERBOSE";

    /**
     * Only the class name is referenced, so the annotation type need not be on the processor's own
     * classpath.
     */
    protected final ClassName keepNameAnnotation = ClassName.get("com.google.android.gms.common.annotation", "KeepName");

    protected Messager messager;
    protected Types typeUtils;
    protected Elements elementUtils;

    protected boolean shouldAddKeepNameAnnotation;
    protected boolean shouldAddNetworkBannerSizeList;
    protected boolean verboseMode;

    /**
     * Accumulates generated methods across calls; nothing here clears it, so every add becomes
     * part of the next class built from it.
     */
    protected List<MethodSpec> methodSpecs = new LinkedList<>();

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        messager = processingEnv.getMessager();
        elementUtils = processingEnv.getElementUtils();
        typeUtils = processingEnv.getTypeUtils();

        // These lookups must follow super.init, because checkEnvironmentParams reads the
        // processingEnv field that super.init assigns.
        shouldAddKeepNameAnnotation = shouldAddKeepNameAnnotation();
        shouldAddNetworkBannerSizeList = shouldAddNetworkBannerSizeList();
        verboseMode = isVerboseMode();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Returning true on a skipped round claims the round's annotations, so later processors
        // are not asked to handle them.
        if (shouldProcess(annotations, roundEnv))
            return doProcess(annotations, roundEnv);
        else
            return true;
    }

    private boolean shouldAddKeepNameAnnotation() {
        return checkEnvironmentParams(KEEPNAME_ANNOTATION, KEEPNAME);
    }

    private boolean shouldAddNetworkBannerSizeList() {
        return checkEnvironmentParams(NETWORK_BANNER_SIZE_LIST, NETWORKBANNERSIZELIST);
    }

    private boolean isVerboseMode() {
        return checkEnvironmentParams(VERBOSE, VERBOSE.toLowerCase());
    }

    /**
     * A present environment variable wins even when its value is not "true": VERBOSE=yes with
     * -Averbose=true gives false, since parseBoolean("yes") is false and the option is never read.
     */
    private boolean checkEnvironmentParams(String systemEnvParam, String processingEnvParam) {
        if (System.getenv().containsKey(systemEnvParam)) {
            return Boolean.parseBoolean(System.getenv().get(systemEnvParam));
        } else if (processingEnv.getOptions().containsKey(processingEnvParam)) {
            return Boolean.parseBoolean(processingEnv.getOptions().get(processingEnvParam));
        } else {
            return false;
        }
    }

    protected abstract String getPackageName();
    protected abstract boolean doProcess(Set<? extends TypeElement> annotations,  RoundEnvironment roundEnv);
    protected abstract boolean shouldProcess(Set<? extends TypeElement> annotations,  RoundEnvironment roundEnv);

    protected void writeJava(TypeSpec javaSpec) {
        writeJava(javaSpec, getPackageName());
    }

    protected void writeJava(TypeSpec javaSpec, String packageName) {
        JavaFile javaFile = JavaFile.builder(packageName, javaSpec).build();
        try {
            // In verbose mode the generated source is echoed to standard output before the file is
            // written.
            if (verboseMode) {
                javaFile.writeTo(System.out);
            }

            javaFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            // Write failures, such as the Filer refusing to create the same file twice, become
            // compile errors instead of propagating.
            messager.printMessage(Diagnostic.Kind.ERROR, e.getMessage());
        }
    }
}
