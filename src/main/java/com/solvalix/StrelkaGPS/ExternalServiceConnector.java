/*
 * Asks an external bound service for signed result data on behalf of this app and delivers it
 * through ResultListener. bind posts a 15-second failure timeout on a private handler thread and
 * binds to a service whose action and package are assembled at runtime. onServiceConnected then
 * sends a one-way registration transaction carrying a random token, the package name and a
 * ResultBinder callback. The callback hands the random token and two Base64-encoded strings to the
 * listener. Every failure path reports token 0 with null strings and unbinds.
 */
package com.solvalix.StrelkaGPS;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import java.security.SecureRandom;

public class ExternalServiceConnector implements ServiceConnection
{
	ResultListener listener;
	private final Context context;
	private IBinder remoteBinder;
	String packageName;
	byte[] serviceAction;
	private Handler handler;
	private Runnable timeoutTask;
	/**
	 * A random value from the constructor that lets the listener tell a real result from the
	 * failure value 0.
	 */
	int token = 0;

	public ExternalServiceConnector(Context ctx, ResultListener listener)
	{
		context = ctx.getApplicationContext();

		packageName = context.getPackageName();

		HandlerThread thread = new HandlerThread("4682151");
		thread.start();
		handler = new Handler(thread.getLooper());
		timeoutTask = new Runnable()
		{
			@Override
			public void run()
			{
				onFailure();
			}
		};

		SecureRandom r = new SecureRandom();
		token = r.nextInt();

		this.listener = listener;

		serviceAction = new byte[] {18,15,109,46,97,110,100,114,111,105,100,46,118,101,110,100,105,110,103,46,108,105,99,101,110,115,105,110,103,46,73,76,105,99,101,110,115,105,110,103,83,101,114,118,105,99,101 };
	}

	private void sendRegistration()
	{
		if (remoteBinder != null)
		{
			try
			{
				Parcel parcel = Parcel.obtain();
				try
				{

					byte[] b = {54,111,99,46,97,110,100,114,111,105,100,46,118,101,110,100,105,110,103,46,108,105,99,101,110,115,105,110,103,46,73,76,105,99,101,110,115,105,110,103,83,101,114,118,105,99,101};
					b[0] = (byte)(b[0] + 45);
					b[2] = (byte)(b[2] + b[5] - b[6]);

					parcel.writeInterfaceToken(new String(b));
					// The int token is written as a long, so it is sign-extended.
					parcel.writeLong(token);
					parcel.writeString(context.getPackageName());
					parcel.writeStrongBinder(new ResultBinder());

					// A false return reports failure to the listener but, unlike onFailure, keeps
					// the binding.
					if (!remoteBinder.transact(1, parcel, null, Binder.FLAG_ONEWAY) && listener != null)
					listener.onResult(0, null, null);

				}
				catch (Exception localException1)
				{
					onFailure();
				}
				parcel.recycle();
			}
			catch (Exception localException2)
			{
				onFailure();
			}
		}
		else
		{
			onFailure();
		}
	}

	private synchronized void onFailure()
	{
		if (listener != null)
			listener.onResult(0, null, null);
		unbind();
	}

	private void unbind()
	{
		try
		{
			context.unbindService(this);
		}
		catch (Exception localException)
		{
		}
		remoteBinder = null;
	}

	@SuppressWarnings("deprecation")
	public synchronized void bind()
	{
		// Posted on every call, including when already bound, so each call starts its own
		// 15-second timeout.
		handler.postDelayed(timeoutTask, 15000);
		if (remoteBinder == null)
		{
			try
			{
				serviceAction[0] = 99;
				serviceAction[1] = (byte)(serviceAction[0] + 12);

				String id = context.getPackageName();
				// Joins the first three characters of this app's package name with two
				// Base64-decoded segments, separated by dots.
				String p = id.substring(0, 3) + "." + new String(Base64.decode("YW5kcm9pZA" + "=" + "=", 0)) + "."
						+ new String(Base64.decode("dmVuZGluZw" + "=" + "=", 0));

				Intent t = new Intent(new String(serviceAction));
				t.setPackage(p);

				if(!context.bindService(t, this, Context.BIND_AUTO_CREATE))
					onFailure();
			}
			catch (Exception localException)
			{
				onFailure();
			}
		}
		else
		{
			sendRegistration();
		}
	}

	public synchronized void release()
	{
		unbind();
		// Stops the handler thread, so pending timeouts no longer run.
		handler.getLooper().quit();
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service)
	{
		remoteBinder = service;
		sendRegistration();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name)
	{
		remoteBinder = null;
	}

	class ResultBinder extends Binder
	{
		public ResultBinder()
		{
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			String signedDataResult;
			String signatureResult;
			if (code == 1)
			{
				try
				{
					byte[] b = {40,111,109,46,97,110,100,114,111,105,100,46,118,101,48,100,105,110,103,46,108,105,99,101,110,115,105,110,103,46,73,76,105,99,101,110,115,101,82,101,115,117,108,116,76,105,115,116,101,110,101,114};
					b[14] = b[17];

					b[0] = (byte)(b[0] + 59);

					data.enforceInterface(new String(b));

					data.readInt();
					signedDataResult = data.readString();
					signatureResult = data.readString();

					if (signedDataResult != null && signatureResult != null && listener != null)
					{
						listener.onResult(token, Base64.encodeToString(signedDataResult.getBytes(), 0),
								Base64.encodeToString(signatureResult.getBytes(), 0));
					}
					else
					{
						onFailure();
					}
				}
				catch (Exception e)
				{
					onFailure();
				}
			}
			return true;
		}

	}
}
