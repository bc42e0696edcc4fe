package org.calnolin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * A base class that provides a connection to an android service.
 *
 * @param <T> the class of the service
 */
public abstract class ServiceBinding<T> implements SafeCloseable
{
	private final List<BindListener<T>> listeners = new LinkedList<>();
	private final Context context;
	private final Intent intent;
	private T service;
	private ServiceConnection connection;
	
	public ServiceBinding(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
	}
	
	/**
	 * Convert an {@link IBinder} from a successful service connection to the app-specific service interface
	 *
	 * @param binder the binder returned by the service connection
	 * @return the bound service interface
	 */
	public abstract T toService(IBinder binder);
	
	@Override
	public void close()
	{
		// Listeners still waiting when closed are dropped without being notified.
		if (connection != null)
		{
			try
			{
				context.unbindService(connection);
			}
			catch (IllegalArgumentException e)
			{
				// The state below is reset even when unbinding fails.
				Timber.w("unbindService of %s failed", service);
			}
			connection = null;
			service = null;
			listeners.clear();
		}
	}
	
	/**
	 * Obtain the application specific service from this binding.
	 *
	 * @return the bound service instance, or null if a connection has not yet been made
	 */
	public T getService()
	{
		return service;
	}
	
	/**
	 * Attempt to make a bind connection to the service. If the service
	 * is already bound, the listener is notified immediately.
	 *
	 * @return false if binding to the service could not be started
	 */
	public boolean connect(BindListener<T> listener)
	{
		boolean connected = true;
		if (service != null)
		{
			listener.onBound(service);
		}
		else
		{
			listeners.add(listener);
			// Only one bind runs at a time; later callers just queue their listener for the same
			// callback.
			if (connection == null)
			{
				connection = new BindingServiceConnection();
				// On refusal, state is reset so a later connect retries, and this listener is
				// never notified.
				if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
				{
					connection = null;
					listeners.remove(listener);
					connected = false;
				}
			}
		}
		return connected;
	}
	
	/**
	 * @return the context used to bind the service
	 */
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Service connection used for binding to the underlying service.
	 */
	private class BindingServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder binder)
		{
			service = ServiceBinding.this.toService(binder);
			for (BindListener<T> listener : listeners)
			{
				listener.onBound(service);
			}
			// Listeners are one-shot; later connect calls see the non-null service and are
			// notified at once.
			listeners.clear();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			Timber.w("Service crashed: %s", componentName);
			service = null;
			// The old binding is released; the next connect queues its listener and starts a new bind.
			if (connection == this)
			{
				connection = null;
				context.unbindService(this);
			}
		}
	}
	
	public interface BindListener<T>
	{
		void onBound(T service);
	}
}
