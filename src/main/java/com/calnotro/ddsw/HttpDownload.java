/*
 * Fetches one URL on a thread that the constructor starts, copying the body into the caller's
 * stream while other threads poll the status, size and byte count. The first final status wins
 * through Finish, so a cancel, an error and the end of the copy cannot overwrite one another. The
 * copy loop stops at the next chunk once the status leaves DOWNLOADING.
 */
package com.calnotro.ddsw;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one URL into an OutputStream on its own thread, started at once. The stream is left open: the caller closes it. */
public final class HttpDownload implements Runnable
{
	public static final int DOWNLOADING	= 0;
	public static final int COMPLETE		= 2;
	private static final int CANCELLED		= 3;
	private static final int ERROR			= 4;

	private final String		Url;
	private final OutputStream	Out;
	private final int			TimeOutSeconds;

	private volatile int		Status = DOWNLOADING;
	private volatile int		Size = -1;
	private volatile int		Downloaded = 0;
	/**
	 * Volatile so cancel, called on another thread, can disconnect the connection that run opened.
	 */
	private volatile HttpURLConnection Connection;

	public HttpDownload(final String InUrl, final OutputStream InOut, final int InTimeOutSeconds)
	{
		Url = InUrl;
		Out = InOut;
		TimeOutSeconds = InTimeOutSeconds;
		new Thread(this).start();
	}

	/** @return DOWNLOADING while under way, COMPLETE when every byte is written after an HTTP 200, another value when it failed or was cancelled. */
	public final int getStatus()
	{
		return Status;
	}

	/** @return the length the server announced, -1 while unknown. */
	public final int getSize()
	{
		return Size;
	}

	public final int getDownloaded()
	{
		return Downloaded;
	}

	/** @return the percent (0 to 100) written so far. */
	public final float getProgress()
	{
		// Example: a Size of 200 with 50 bytes written gives 25.0; an unknown (-1) or zero size
		// gives 0.
		return Size > 0 ? Downloaded * 100.0f / Size : 0.0f;
	}

	public final void cancel()
	{
		// Disconnects only when this call set CANCELLED; a read blocked in run then fails, and its
		// Finish(ERROR) leaves CANCELLED in place.
		if( Finish(CANCELLED) && Connection != null )
		{
			Connection.disconnect();
		}
	}

	private synchronized boolean Finish(final int InStatus)
	{
		if( Status != DOWNLOADING )
		{
			return false;
		}
		Status = InStatus;
		return true;
	}

	public final void run()
	{
		try
		{
			Connection = (HttpURLConnection) new URL(Url).openConnection();
			// Converts seconds to the milliseconds these setters take: 5 gives 5000.
			Connection.setConnectTimeout(TimeOutSeconds * 1000);
			Connection.setReadTimeout(TimeOutSeconds * 1000);
			if( Connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				Finish(ERROR);
				return;
			}
			Size = Connection.getContentLength();
			InputStream In = Connection.getInputStream();
			byte[] buffer = new byte[8192];
			for( int l=0; Status == DOWNLOADING && (l=In.read(buffer)) != -1; )
			{
				Out.write(buffer, 0, l);
				Downloaded += l;
			}
			In.close();
			// Returns false after a cancel, so the status stays CANCELLED.
			Finish(COMPLETE);
		}
		catch( Exception e )
		{
			Finish(ERROR);
			AssetXMLInstaller.OutputMessage("HttpDownload failed: " + Url + " " + e);
		}
		finally
		{
			if( Connection != null )
			{
				Connection.disconnect();
			}
		}
	}
}
