/*
 * Runs each test in Robolectric's sandbox with two changes. The class loader leaves the
 * org.apache.http package to the test's classpath. After every test, the runner waits for the
 * app's other threads through Host before Robolectric's own teardown.
 */
package com.telvedex.myasics;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's Apache HttpClient 4.5 kept apart from the few old org.apache.http
 * classes that android-all still carries: those would be loaded in its place and break it. Each
 * test's background work ends with it, so that none of it runs into the next test.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The sandbox then does not acquire or instrument classes of that package, so the library
        // on the test classpath is the one used.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Host is found through the test class's own loader, so the sandbox copy, the one the
            // test used, does the waiting. An InterruptedException arrives wrapped in a reflective
            // exception and becomes an IllegalStateException.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Host.class.getName())
                    .getMethod("awaitBackground").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs even when the waiting fails, so Robolectric still tears down this test before
            // the next one.
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
