package app.pool;

import android.util.Log;

import androidx.core.util.Pools;
import androidx.core.util.Pools.Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Factories aimed at reducing the cost of constructing of internal pools.
 */
public abstract class FactoryPools {
	/**
	 * One raw-typed no-op instance is shared by every pool that needs no cleanup, so no resetter
	 * is allocated per pool.
	 */
	private static final Resetter noOpResetter = new Resetter() {
		@Override
		public void reset(Object object) {
			// Do nothing.
		}
	};

	private static <T> Pool<T> withDefaultResetter(Pool<T> pool, Factory<T> factory) {
		return withResetter(pool, factory, defaultResetter());
	}

	private static <T> Pool<T> withResetter(Pool<T> pool, Factory<T> factory,
                                            Resetter<T> resetter) {
		return new FactoryPool<T>(pool, factory, resetter);
	}

	@SuppressWarnings("unchecked")
	private static <T> Resetter<T> defaultResetter() {
		// This unchecked cast cannot fail at run time, because the shared resetter never touches
		// its argument.
		return (Resetter<T>) noOpResetter;
	}

	/**
	 * Creates a new {@link Pool} that uses the given factory to generate new
	 * objects.
	 * 
	 * @param size    The maximum size of the underlying pool.
	 * @param factory The factory to generate new objects.
	 * @param <T>     The type of Object that will be managed by the pool.
	 */
	public static <T> Pool<T> create(int size, Factory<T> factory) {
		// SynchronizedPool lets acquire and release be called from several threads. Size caps only
		// how many idle objects are kept; acquire still creates new ones from the factory when the
		// pool is empty.
		return withDefaultResetter(new Pools.SynchronizedPool<T>(size), factory);
	}

	/**
	 * 创建默认大小(20)的List对象池.
	 */
	public static Pool<List<Object>> createDefault() {
		return createListPool(20);
	}

	/**
	 * 创建指定大小的List对象池, 对象放回池中前会被清空.
	 */
	public static Pool<List<Object>> createListPool(int size) {
		// Lists are cleared when released, so a list taken from the pool always starts empty.
		return withResetter(new Pools.SynchronizedPool<List<Object>>(size),
				new Factory<List<Object>>() {
					@Override
					public List<Object> create() {
						return new ArrayList<Object>();
					}
				}, new Resetter<List<Object>>() {
					@Override
					public void reset(List<Object> object) {
						object.clear();
					}
				});
	}

	/**
	 * Allows implementing classes to reset Objects before they are returned to
	 * the pool.
	 * 
	 * @param <T> The type of the object the resetter will reset.
	 */
	public interface Resetter<T> {
		/**
		 * Reset the data in the given object so it can be reused.
		 *
		 * @param object The object to be reset.
		 */
		 void reset(T object);
	}

	/**
	 * Allows implementing classes to control how new objects are constructed
	 * when the pool is empty.
	 *
	 * @param <T> The type of the object that will be produced by the factory.
	 */
	public interface Factory<T> {

		/**
		 * Returns a new instance of the object.
		 */
		public T create();
	}

	/**
	 * An interface Objects must implement to participate in the more efficient
	 * resource reusue strategy implemented by {@link FactoryPools}.
	 */
	public interface Poolable {

		/**
		 * Returns an {@link ReleaseTracker} that can be used to determine when an object has been
		 * released too many times.
		 */
		public ReleaseTracker getReleaseTracker();
	}

	/**
	 * Wraps a plain pool. Acquire falls back to the factory instead of returning null from an
	 * empty pool, and release resets the object before storing it.
	 */
	private static final class FactoryPool<T> implements Pool<T> {
		private final Factory<T> factory;
		private final Resetter<T> resetter;
		private final Pool<T> pool;

		FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
			this.pool = pool;
			this.factory = factory;
			this.resetter = resetter;
		}

		@Override
		public T acquire() {
			T result = pool.acquire();
			if (result == null) {
				result = factory.create();

				if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
					Log.v("FactoryPools", "Created new " + result.getClass());
				}
			}
			// A reused Poolable is marked not released on every acquire, so throwIfReleased passes
			// while the caller holds it.
			if (result instanceof Poolable) {
				((Poolable) result).getReleaseTracker().setReleased(false);
			}
			return result;
		}

		@Override
		public boolean release(T instance) {
			// The flag and the reset run even when the underlying pool is full and drops the
			// instance. The return value tells whether the instance was kept.
			if (instance instanceof Poolable) {
				((Poolable) instance).getReleaseTracker().setReleased(true);
			}
			// Reset happens before the object goes back into the pool. Otherwise another thread
			// could acquire it while it still holds old contents.
			resetter.reset(instance);

			return pool.release(instance);
		}
	}
}
