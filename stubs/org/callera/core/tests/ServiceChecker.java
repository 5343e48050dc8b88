package org.callera.core.tests;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the maker's OSGi test support, written from its callers: counts the services
 * matching a filter that come after start, those already there included.
 */
public class ServiceChecker<T> {

	private static final long WAIT_MILLIS = 10000;

	private final ServiceTracker<T, ServiceReference<T>> tracker;
	private int createCount;

	public ServiceChecker(BundleContext context, Filter filter) {
		tracker = new ServiceTracker<T, ServiceReference<T>>(context, filter, null) {
			@Override
			public ServiceReference<T> addingService(ServiceReference<T> reference) {
				synchronized (ServiceChecker.this) {
					createCount++;
					ServiceChecker.this.notifyAll();
				}
				return reference;
			}
		};
	}

	public void start() {
		tracker.open();
	}

	public void stop() {
		tracker.close();
	}

	/**
	 * @param wait whether to wait, within a bound, for the first service
	 * @return how many matching services came since start
	 */
	public synchronized int getCurrentCreateCount(boolean wait) {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		try {
			while (wait && createCount == 0 && System.currentTimeMillis() < end) {
				wait(end - System.currentTimeMillis());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return createCount;
	}

}
