/*
 * Checks HttpDownload against a local server: a full 200 response, failures that must not end as
 * COMPLETE, and a cancel in the middle of a slow body. Await polls the status, since the download
 * runs on its own thread.
 */
package com.calnotro.ddsw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public final class HttpDownloadTest
{
	static final byte[] Body = "the served bytes".getBytes();

	HttpServer Server;
	/**
	 * Holds back the rest of /slow until the test or TearDown releases it.
	 */
	final CountDownLatch Release = new CountDownLatch(1);
	final ByteArrayOutputStream Out = new ByteArrayOutputStream();

	@Before
	public void SetUp() throws Exception
	{
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/", Exchange ->
		{
			if( Exchange.getRequestURI().getPath().equals("/file") )
			{
				Exchange.sendResponseHeaders(200, Body.length);
				Exchange.getResponseBody().write(Body);
			}
			else if( Exchange.getRequestURI().getPath().equals("/slow") )
			{
				// Announces 1000 bytes but sends only Body at first, so the client has read part
				// of the body when the handler blocks.
				Exchange.sendResponseHeaders(200, 1000);
				Exchange.getResponseBody().write(Body);
				Exchange.getResponseBody().flush();
				try
				{
					Release.await();
				}
				catch( InterruptedException e )
				{
				}
				Exchange.getResponseBody().write(new byte[1000 - Body.length]);
			}
			else
			{
				Exchange.sendResponseHeaders(404, -1);
			}
			Exchange.close();
		});
		Server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		Server.start();
	}

	@After
	public void TearDown()
	{
		// Frees a blocked /slow handler before the server stops.
		Release.countDown();
		Server.stop(0);
	}

	String Url(final String Path)
	{
		return "http://127.0.0.1:" + Server.getAddress().getPort() + Path;
	}

	static int Await(final HttpDownload Download) throws InterruptedException
	{
		// Returns the status after at most 10 s, even if it is still DOWNLOADING.
		for( long End = System.currentTimeMillis() + 10000; Download.getStatus() == HttpDownload.DOWNLOADING && System.currentTimeMillis() < End; )
		{
			Thread.sleep(10);
		}
		return Download.getStatus();
	}

	@Test
	public void Http200WritesEveryByte() throws Exception
	{
		final HttpDownload Download = new HttpDownload(Url("/file"), Out, 5);
		assertEquals(HttpDownload.COMPLETE, Await(Download));
		assertArrayEquals(Body, Out.toByteArray());
		// Content-Length equals the body length, so progress ends at exactly 100.
		assertEquals(100.0f, Download.getProgress(), 0.0f);
	}

	@Test
	public void FailuresAreNotComplete() throws Exception
	{
		final ServerSocket Silent = new ServerSocket(0);
		try
		{
			// A 404, a refused connection, and a socket that never answers; the last ends only by
			// the 1-second read timeout.
			for( String Url : new String[] { Url("/missing"), AppTest.DeadUrl() + "/file",
				"http://127.0.0.1:" + Silent.getLocalPort() + "/file" } )
			{
				final int Status = Await(new HttpDownload(Url, Out, 1));
				assertNotEquals(Url, HttpDownload.DOWNLOADING, Status);
				assertNotEquals(Url, HttpDownload.COMPLETE, Status);
			}
		}
		finally
		{
			Silent.close();
		}
	}

	@Test
	public void CancelStopsTheTransfer() throws Exception
	{
		final HttpDownload Download = new HttpDownload(Url("/slow"), Out, 5);
		// Waits until the first chunk has been counted.
		while( Download.getDownloaded() == 0 )
		{
			Thread.sleep(10);
		}
		Download.cancel();
		Release.countDown();
		Thread.sleep(200);
		assertNotEquals(HttpDownload.DOWNLOADING, Download.getStatus());
		assertNotEquals(HttpDownload.COMPLETE, Download.getStatus());
		// The count stays at the first chunk: bytes released after the cancel are not taken.
		assertEquals(Body.length, Download.getDownloaded());
	}
}
