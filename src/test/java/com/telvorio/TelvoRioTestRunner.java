package com.telvorio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric's runner, but the sandbox also loads com.sun.pdfview (the PDF stand-in): Robolectric leaves every
 * com.sun.* class to the outer class loader, where it can't link to the sandbox's android classes.
 */
public class TelvoRioTestRunner extends RobolectricTestRunner {
    public TelvoRioTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration c = super.createClassLoaderConfig(method);
        // Each process of ./run.sh's app (AppHost.main) gets a sandbox of its own, where every static starts afresh.
        Set<String> notAcquired = new HashSet<>(get(c, "classesToNotAcquire"));
        notAcquired.add("apphost.process." + System.getProperty("apphost.process", ""));
        return new InstrumentationConfiguration(get(c, "classNameTranslations"), get(c, "interceptedMethods"),
                get(c, "instrumentedPackages"), get(c, "instrumentedClasses"), notAcquired,
                get(c, "packagesToNotAcquire"), get(c, "classesToNotInstrument"), get(c, "packagesToNotInstrument"),
                get(c, "classesToNotInstrumentRegex")) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("com.sun.pdfview.") || super.shouldAcquire(name);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(InstrumentationConfiguration c, String name) {
        try {
            Field f = InstrumentationConfiguration.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
