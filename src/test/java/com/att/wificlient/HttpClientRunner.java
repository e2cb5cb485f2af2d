package com.att.wificlient;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests that reach a server through the app's Apache HttpClient 4.5: android-all carries the old
 * org.apache.http classes, which the sandbox would load ahead of the app's, so that package is left to the test's
 * own class path.
 */
public class HttpClientRunner extends RobolectricTestRunner {
	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Built on Robolectric's own configuration, so its defaults stay and only org.apache.http is
	 * taken from the test's class path.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Robolectric's sandbox cache leaves package rules out of its key: a class rule keeps this sandbox apart
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
