/*
 * Starts the content install on a worker thread at creation and relays the installer's messages to
 * a single TextView through the main-thread Handler. Connectivity broadcasts keep the WiFi flags
 * current, and window focus is mirrored in a flag. While the install thread runs, the back key is
 * routed to the installer's cancel question.
 */
package com.calnotro.ddsw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.TextView;

/** The launcher: installs the game content on a worker thread and shows the installer's messages. */
public class ddapp extends Activity
{
	private static final String GraphicsType = "ETC";

	/**
	 * Volatile so a thread other than the main one sees each update.
	 */
	public volatile boolean		bIsOnWifi;
	public volatile boolean		bIsFullyConnected;
	public volatile boolean		bWindowHasFocus;

	private final Handler		MainHandler = new Handler(Looper.getMainLooper());
	private TextView			MessageView;
	volatile AssetXMLInstaller	Installer;
	Thread						InstallThread;

	private final BroadcastReceiver NetworkReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(final Context InContext, final Intent InIntent)
		{
			UpdateNetworkStatus();
		}
	};

	/**
	 * The installer calls this on its own thread; posting to the main looper keeps every TextView
	 * change on the UI thread.
	 */
	private final BasicUpdateMessage MessageUpdater = new BasicUpdateMessage()
	{
		public final void MessageUpdate(final String InMessage)
		{
			MainHandler.post(new Runnable()
			{
				public final void run()
				{
					MessageView.setText(InMessage);
				}
			});
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MessageView = new TextView(this);
		setContentView(MessageView);

		// Sets the flags before the receiver is registered, so they hold valid values before the
		// first broadcast.
		UpdateNetworkStatus();
		registerReceiver(NetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		final String InstallPath = getExternalFilesDir(null) + "/";
		// Floors the available bytes to whole MiB: 419430400 bytes give 400.
		final int MegsAvailable = (int)( new StatFs(InstallPath).getAvailableBytes() / (1024 * 1024) );

		InstallThread = new Thread(new Runnable()
		{
			public final void run()
			{
				// Built on the worker thread, so the field can still be null when onKeyDown runs;
				// it is volatile for that read.
				Installer = new AssetXMLInstaller(ddapp.this, MessageUpdater, GraphicsType, getAssets(), InstallPath, MegsAvailable);
				if( !Installer.InstallAssets() )
				{
					MessageUpdater.MessageUpdate( Installer.GetError() );
				}
			}
		});
		InstallThread.start();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(NetworkReceiver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		bWindowHasFocus = hasFocus;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Consumes the back key only while an install is running; otherwise the default action
		// applies.
		if( keyCode == KeyEvent.KEYCODE_BACK && Installer != null && InstallThread.isAlive() )
		{
			Installer.WouldYouLikeToCancelDownloadMessageBox();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** bIsOnWifi: the active network is WiFi; bIsFullyConnected: that WiFi network is connected. */
	public final void UpdateNetworkStatus()
	{
		final NetworkInfo Active = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		bIsOnWifi = Active != null && Active.getType() == ConnectivityManager.TYPE_WIFI;
		// A connected mobile network leaves both flags false.
		bIsFullyConnected = bIsOnWifi && Active.isConnected();
	}

	public final Handler GetHandler()
	{
		return MainHandler;
	}

	/** Opens this app's store page. */
	public final void GoToOurApp()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}
}
