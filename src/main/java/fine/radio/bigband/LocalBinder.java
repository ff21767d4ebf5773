package fine.radio.bigband;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a connection kept by a
 * client does not keep a destroyed service alive.
 */
public class LocalBinder<T>
	extends Binder
{
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
