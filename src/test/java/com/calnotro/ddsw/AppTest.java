/*
 * Base for the Robolectric tests. Before each test a local HTTP server serves stubs/content,
 * StatFs reports 400 MiB free, and the active network is WiFi. Tests launch ddapp, answer its
 * dialogs by polling the main looper, wait for the install thread to end, then compare the files
 * under the external files directory with the stubs. The main looper must be idled while waiting,
 * since the installer's messages and questions are posted there.
 */
package com.calnotro.ddsw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Starts ddapp as Android would, with stubs/content served at the bundled DownloadInfo.xml's address, the device on WiFi with free storage. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	static final File Stubs = new File("stubs/content");

	ContentServer Content;
	File Storage;
	ActivityController<ddapp> Controller;
	private AlertDialog Answered;

	@Before
	public void SetUp() throws Exception
	{
		// A fixed port, unlike the extra servers that tests start on port 0.
		Content = new ContentServer(8642);
		Storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		SetFreeMegs(400);
		SetWifi(true);
	}

	@After
	public void TearDown()
	{
		Content.Stop();
	}

	/** Serves stubs/content, as the content servers do; Overrides put other bytes (null: 404) at a path. */
	static final class ContentServer implements HttpHandler
	{
		final HttpServer Server;
		/**
		 * Thread-safe collections, since handler threads add to them while the test reads them.
		 */
		final List<String> Requests = new CopyOnWriteArrayList<String>();
		final Map<String, byte[]> Overrides = Collections.synchronizedMap(new HashMap<String, byte[]>());
		volatile String GatedPath = "";
		volatile CountDownLatch Reached, Release;

		ContentServer(final int Port) throws IOException
		{
			Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
			Server.createContext("/", this);
			// Uses a pool rather than one thread, so a gated request does not hold up the others.
			Server.setExecutor(Executors.newCachedThreadPool());
			Server.start();
		}

		String Url()
		{
			return "http://127.0.0.1:" + Server.getAddress().getPort();
		}

		/** Holds the answer for Path until Release is counted down. */
		void Gate(final String Path)
		{
			Reached = new CountDownLatch(1);
			Release = new CountDownLatch(1);
			// Set last, so both latches exist before any request can match the path.
			GatedPath = Path;
		}

		void Stop()
		{
			if( Release != null )
			{
				// Frees a handler that is still gated, so the server can stop.
				Release.countDown();
			}
			Server.stop(0);
		}

		public void handle(final HttpExchange Exchange) throws IOException
		{
			final String Path = Exchange.getRequestURI().getPath();
			Requests.add(Path);
			if( Path.equals(GatedPath) )
			{
				// Tells the test the request has arrived before it is answered.
				Reached.countDown();
				try
				{
					Release.await();
				}
				catch( InterruptedException e )
				{
				}
			}
			final File Served = new File(Stubs, Path);
			// containsKey lets an override of null mean 404 even when the stub file exists;
			// otherwise the stub is served, or 404 when there is none.
			final byte[] Body = Overrides.containsKey(Path) ? Overrides.get(Path) : Served.isFile() ? Files.readAllBytes(Served.toPath()) : null;
			if( Body == null )
			{
				Exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				Exchange.sendResponseHeaders(200, Body.length);
				Exchange.getResponseBody().write(Body);
			}
			Exchange.close();
		}
	}

	/** An address on this machine where nothing listens. */
	static String DeadUrl() throws Exception
	{
		// Port 0 picks a free port; closing the socket leaves nothing listening there, so
		// connections are refused.
		final ServerSocket Socket = new ServerSocket(0);
		Socket.close();
		return "http://127.0.0.1:" + Socket.getLocalPort();
	}

	static void SetFreeMegs(final int Megs)
	{
		final File Storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// 256 blocks of the shadow's 4096 bytes make one MiB: 400 gives 102400 blocks, which ddapp
		// reads back as 400.
		ShadowStatFs.registerStats(Storage, Megs * 256, Megs * 256, Megs * 256);
	}

	static void SetWifi(final boolean OnWifi)
	{
		final ConnectivityManager Manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The state is CONNECTED either way; only the type decides ddapp's bIsOnWifi.
		shadowOf(Manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			OnWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void Idle()
	{
		// Runs the tasks posted to the main looper, such as message updates and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ddapp Launch()
	{
		// setup() takes the activity through creation to resume, so onCreate has already started
		// the install thread.
		Controller = Robolectric.buildActivity(ddapp.class).setup();
		return Controller.get();
	}

	/** Waits for the next question, checks its text, and presses a button (DialogInterface.BUTTON_*) as the user would. */
	AlertDialog Answer(final int Question, final int Button) throws InterruptedException
	{
		// Polls every 10 ms for up to 20 s, idling each time so that posted dialogs appear.
		for( long End = System.currentTimeMillis() + 20000; System.currentTimeMillis() < End; Thread.sleep(10) )
		{
			Idle();
			final AlertDialog Dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Answered skips a dialog that was already handled, so a repeated question must come
			// as a new dialog.
			if( Dialog != null && Dialog != Answered && Dialog.isShowing() )
			{
				Answered = Dialog;
				assertEquals(RuntimeEnvironment.getApplication().getString(Question), shadowOf(Dialog).getMessage().toString());
				// Button 0 only waits for the question and leaves it open.
				if( Button != 0 )
				{
					Dialog.getButton(Button).performClick();
					Idle();
				}
				return Dialog;
			}
		}
		throw new AssertionError("no question asked");
	}

	static void AwaitEnd(final ddapp App) throws InterruptedException
	{
		// Idles while waiting so the dialogs and messages the install thread posts are handled;
		// the last Idle runs those posted just before it ended.
		for( long End = System.currentTimeMillis() + 30000; App.InstallThread.isAlive(); Thread.sleep(10) )
		{
			if( System.currentTimeMillis() > End )
			{
				throw new AssertionError("install did not end");
			}
			Idle();
		}
		Idle();
	}

	/** A first install: ddapp started, the download question answered Yes. */
	ddapp Install() throws InterruptedException
	{
		final ddapp App = Launch();
		Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_POSITIVE);
		AwaitEnd(App);
		return App;
	}

	static String Message(final ddapp App)
	{
		// Child 0 is the TextView that ddapp sets as content; a progress bar may be added after
		// it.
		return ((android.widget.TextView) Screen(App).getChildAt(0)).getText().toString();
	}

	static ViewGroup Screen(final ddapp App)
	{
		return (ViewGroup) App.findViewById(android.R.id.content);
	}

	File Installed(final String Path)
	{
		return new File(Storage, Path);
	}

	static byte[] Read(final File InFile) throws IOException
	{
		return Files.readAllBytes(InFile.toPath());
	}

	static byte[] Stub(final String Path) throws IOException
	{
		return Read(new File(Stubs, Path));
	}

	static byte[] Gunzip(final byte[] Packed) throws IOException
	{
		final InputStream In = new GZIPInputStream(new java.io.ByteArrayInputStream(Packed));
		final ByteArrayOutputStream Out = new ByteArrayOutputStream();
		In.transferTo(Out);
		return Out.toByteArray();
	}

	static String Md5(final byte[] Bytes) throws Exception
	{
		// Signum 1 keeps the digest positive, and %032x restores leading zeros: a digest starting
		// with byte 0x0f prints 0f…, not f….
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Bytes)));
	}

	/** A DownloadInfo.xml with one server. */
	static byte[] DownloadInfo(final int Version, final int BinaryVersion, final String PushURL, final String Server)
	{
		// One URL element with Priority 0, whose Path is Server.
		return ("<DownloadInfo Version=\"" + Version + "\" BinaryVersion=\"" + BinaryVersion + "\" PushURL=\"" + PushURL + "\">"
			+ "<URL Path=\"" + Server + "\" Priority=\"0\" /></DownloadInfo>").getBytes();
	}
}
