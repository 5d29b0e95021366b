/*
 * Robolectric test runner that keeps some classes out of Robolectric's instrumenting sandbox
 * loader: the org.apache.http classes, and the matchday package, so tests run NotificationApi's
 * server outside the sandbox.
 */
package org.syvanex.www.syvanex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient 4.5 instead of android-all's old org.apache.http
 * classes, and the notification API's replacement outside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from super's configuration keeps Robolectric's defaults. Each doNotAcquire
        // entry makes matching names load from the parent class loader instead of being
        // instrumented.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("matchday.")
                .build();
    }
}
