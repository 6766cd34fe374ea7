/*
 * Wraps a Provider so that its value is created once and then reused. get uses double-checked
 * locking on the volatile instance field, with UNSET meaning "not created yet", and drops the
 * delegate after the first success.
 */
package di;

import inject.Provider;

public final class ScopedProvider implements Provider {
	public static final Object UNSET = new Object();
	public volatile Provider delegate;
	public volatile Object instance;

	public static Provider wrap(Provider provider) {
		// An already scoped provider is returned as it is, so nothing gets wrapped twice.
		if (provider instanceof ScopedProvider) {
			return provider;
		}
		ScopedProvider scoped = new ScopedProvider();
		scoped.instance = UNSET;
		scoped.delegate = provider;
		return scoped;
	}

	@Override
	public final Object get() {
		Object result = instance;
		Object obj = UNSET;
		if (result == obj) {
			synchronized (this) {
				result = instance;
				if (result == obj) {
					result = delegate.get();
					Object obj2 = instance;
					// If the delegate re-entered get on this thread and stored a different value,
					// this throws instead of keeping two instances.
					if (obj2 != obj && obj2 != result) {
						throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + obj2 + " & " + result + ". This is likely due to a circular dependency.");
					}
					instance = result;
					delegate = null;
				}
			}
		}
		return result;
	}
}
