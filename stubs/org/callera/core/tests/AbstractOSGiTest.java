/*
 * before only calls doBefore. Each service tracker, checker and configuration a test obtains is
 * recorded. after then calls doAfter, stops the checkers and deletes the recorded configurations,
 * ignoring IllegalStateException. For each pid, it polls every 50 ms, for up to 10 seconds, until
 * no service with that pid is left, and finally closes the trackers.
 */
package org.callera.core.tests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the maker's OSGi test support, written from its callers: gets services and
 * configurations for a test, and after it deletes the configurations it tracked and waits until
 * their services are gone.
 */
public abstract class AbstractOSGiTest {

	private static final long WAIT_MILLIS = 10000;

	private final BundleContext bundleContext;
	private final List<ServiceTracker<?, ?>> trackers = new ArrayList<>();
	private final List<ServiceChecker<?>> checkers = new ArrayList<>();
	private final List<Configuration> configurations = new ArrayList<>();
	private final List<String> configurationPids = new ArrayList<>();

	public AbstractOSGiTest(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public abstract void doBefore();

	public abstract void doAfter();

	@Before
	public void before() {
		doBefore();
	}

	@After
	public void after() throws IOException, InterruptedException, InvalidSyntaxException {
		doAfter();
		checkers.forEach(ServiceChecker::stop);
		for (Configuration configuration : configurations) {
			try {
				configuration.delete();
			} catch (IllegalStateException e) {
				// already deleted
			}
		}
		for (String pid : configurationPids) {
			String filter = "(service.pid=" + pid + ")";
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			while (bundleContext.getServiceReferences((String) null, filter) != null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		trackers.forEach(ServiceTracker::close);
	}

	public ConfigurationAdmin getConfigAdmin() {
		return getService(ConfigurationAdmin.class);
	}

	public <T> T getService(Class<T> clazz) {
		return getService(createFilter("(objectClass=" + clazz.getName() + ")"), WAIT_MILLIS);
	}

	/**
	 * Waits up to timeoutMillis for a service matching the filter; the service stays got until
	 * the test ends.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Filter filter, long timeoutMillis) {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(bundleContext, filter, null);
		tracker.open();
		trackers.add(tracker);
		try {
			return tracker.waitForService(timeoutMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public <T> ServiceChecker<T> createCheckerTrackedForCleanUp(Class<T> clazz) {
		ServiceChecker<T> checker = new ServiceChecker<>(bundleContext, createFilter("(objectClass=" + clazz.getName() + ")"));
		checkers.add(checker);
		return checker;
	}

	/**
	 * @return a started checker on the services made from the configuration
	 */
	public ServiceChecker<?> getServiceCheckerForConfiguration(Configuration configuration) {
		ServiceChecker<?> checker = new ServiceChecker<>(bundleContext, createFilter("(service.pid=" + configuration.getPid() + ")"));
		checkers.add(checker);
		checker.start();
		return checker;
	}

	public Configuration createConfigForCleanup(String factoryPid, String name, String location, Dictionary<String, ?> properties) throws IOException {
		Configuration configuration = registerConfigForCleanup(factoryPid, name, location);
		configuration.update(properties);
		return configuration;
	}

	public Configuration registerConfigForCleanup(String factoryPid, String name, String location) throws IOException {
		Configuration configuration = getConfigAdmin().getFactoryConfiguration(factoryPid, name, location);
		configurations.add(configuration);
		configurationPids.add(configuration.getPid());
		return configuration;
	}

	private Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
