/*
 * Runs the other install scenarios through ddapp against the shared content server: declining, an
 * install that is already complete, resuming, a pushed content update, a newer binary, and a newer
 * bundled DownloadInfo.xml. It also covers server fallback by priority, a stalled server, error
 * messages, the WiFi question and cancelling with the back key. Most tests first install, then
 * change the stored files or the served bytes and launch again, asserting on which paths each
 * server was asked for.
 */
package com.calnotro.ddsw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Every install job but the first install, each run from ddapp. */
public final class InstallJobsTest extends AppTest
{
	/**
	 * The content paths in the order a full install requests them.
	 */
	static final List<String> ContentFiles = Arrays.asList("/ETC/Data/Intro.txt", "/ETC/CookedTegra/Level.pak",
		"/ETC/CookedTegra/Textures.pak.0", "/ETC/CookedTegra/Textures.pak.1");

	static List<String> ContentRequests(final ContentServer Server)
	{
		// Drops the .xml requests so that only content downloads are compared.
		return Server.Requests.stream().filter(Path -> !Path.endsWith(".xml")).collect(Collectors.toList());
	}

	void Store(final String Path, final byte[] Bytes) throws Exception
	{
		Files.write(Installed(Path).toPath(), Bytes);
	}

	@Test
	public void DownloadAnsweredNoInstallsNothing() throws Exception
	{
		final ddapp App = Launch();
		Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_NEGATIVE);
		AwaitEnd(App);
		assertEquals(Collections.emptyList(), ContentRequests(Content));
		assertFalse(Installed(".complete").exists());
	}

	@Test
	public void InstalledGameAsksAndFetchesNothing() throws Exception
	{
		Install();
		final AlertDialog Before = ShadowAlertDialog.getLatestAlertDialog();
		Content.Requests.clear();
		AwaitEnd(Launch());
		// The same latest dialog means the second launch asked no question; only DownloadInfo.xml
		// was fetched.
		assertSame(Before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("/DownloadInfo.xml"), Content.Requests);
	}

	@Test
	public void ResumeFetchesOnlyFilesWithoutAValidCheck() throws Exception
	{
		Install();
		Installed(".complete").delete();
		// With .complete gone, a wrong check for Level.pak leaves only that file to fetch again.
		Store("CookedTegra/Level.pak_check", "0".getBytes());
		Content.Requests.clear();
		Install();
		assertEquals(Arrays.asList("/ETC/CookedTegra/Level.pak"), ContentRequests(Content));
		assertTrue(Installed(".complete").exists());
	}

	@Test
	public void ContentUpdateFromThePushUrl() throws Exception
	{
		Install();
		final ContentServer Pushed = new ContentServer(0);
		try
		{
			// Version 2 is served at Content's DownloadInfo.xml, keeping Content as PushURL and
			// naming Pushed as the only server.
			final byte[] Info = DownloadInfo(2, 1, Content.Url(), Pushed.Url());
			Content.Overrides.put("/DownloadInfo.xml", Info);
			Content.Requests.clear();
			ddapp App = Launch();
			// Declining the update fetches nothing more and keeps the install marked complete.
			Answer(R.string.UpdateMessageBox, AlertDialog.BUTTON_NEGATIVE);
			AwaitEnd(App);
			assertEquals(Arrays.asList("/DownloadInfo.xml"), Content.Requests);
			assertTrue(Installed(".complete").exists());

			// A stray file that the accepted update must remove.
			Store("CookedTegra/Old.pak", new byte[] { 1 });
			App = Launch();
			Answer(R.string.UpdateMessageBox, AlertDialog.BUTTON_POSITIVE);
			Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_POSITIVE);
			AwaitEnd(App);
			assertArrayEquals(Info, Read(Installed("DownloadInfo.xml")));
			assertFalse(Installed("CookedTegra/Old.pak").exists());
			// Intro.txt is not in this list, so it is not downloaded again from Pushed.
			assertEquals(Arrays.asList("/ETC/AndroidAssets.xml", "/ETC/CookedTegra/Level.pak", "/ETC/CookedTegra/Textures.pak.0",
				"/ETC/CookedTegra/Textures.pak.1"), Pushed.Requests);
			assertTrue(Installed(".complete").exists());
		}
		finally
		{
			Pushed.Stop();
		}
	}

	@Test
	public void NewerBinaryVersionOpensTheStorePage() throws Exception
	{
		Store("DownloadInfo.xml", DownloadInfo(1, 2, Content.Url(), Content.Url()));
		Content.Overrides.put("/DownloadInfo.xml", DownloadInfo(1, 2, Content.Url(), Content.Url()));
		final ddapp App = Launch();
		// The binary question is asked twice; each Yes opens the store page, which is checked
		// below as two intents.
		Answer(R.string.BinaryUpdateMessage, AlertDialog.BUTTON_POSITIVE);
		Answer(R.string.BinaryUpdateMessage, AlertDialog.BUTTON_POSITIVE);
		Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_NEGATIVE);
		AwaitEnd(App);
		for( int i = 0; i < 2; i++ )
		{
			final Intent Store = shadowOf(App).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, Store.getAction());
			assertEquals("market://details?id=com.calnotro.ddsw", Store.getDataString());
		}
	}

	@Test
	public void NewerBundledDownloadInfoResetsTheStoredOne() throws Exception
	{
		final String Dead = DeadUrl();
		// An older stored DownloadInfo.xml with unreachable addresses plus a .complete marker; the
		// install must still replace it with the bundled file and fetch every file from Content.
		Store("DownloadInfo.xml", DownloadInfo(0, 1, Dead, Dead));
		Store(".complete", new byte[] { 1 });
		Install();
		assertArrayEquals(Read(new File("src/main/assets/DownloadInfo.xml")), Read(Installed("DownloadInfo.xml")));
		assertEquals(ContentFiles, ContentRequests(Content));
		assertTrue(Installed(".complete").exists());
	}

	@Test
	public void ServersAreTriedLowestPriorityFirst() throws Exception
	{
		final ContentServer Second = new ContentServer(0);
		final ContentServer Third = new ContentServer(0);
		try
		{
			final String Dead = DeadUrl();
			Second.Overrides.put("/ETC/CookedTegra/Level.pak", null);
			// The URLs are listed out of Priority order: Dead (0) refuses, Second (1) serves until
			// its 404 on Level.pak, and Third (2) serves the rest.
			Store("DownloadInfo.xml", ("<DownloadInfo Version=\"1\" BinaryVersion=\"1\" PushURL=\"" + Dead + "\">"
				+ "<URL Path=\"" + Third.Url() + "\" Priority=\"2\" /><URL Path=\"" + Second.Url() + "\" Priority=\"1\" />"
				+ "<URL Path=\"" + Dead + "\" Priority=\"0\" /></DownloadInfo>").getBytes());
			Install();
			assertEquals(Arrays.asList("/ETC/AndroidAssets.xml", "/ETC/Data/Intro.txt", "/ETC/CookedTegra/Level.pak"), Second.Requests);
			assertEquals(ContentFiles.subList(1, 4), Third.Requests);
			assertTrue(Installed(".complete").exists());
		}
		finally
		{
			Second.Stop();
			Third.Stop();
		}
	}

	@Test
	public void SlowServerIsLeftForTheNextOne() throws Exception
	{
		final ContentServer Second = new ContentServer(0);
		try
		{
			// Content has Priority 0, so it is asked first; its Intro.txt request is held back and
			// would return stale bytes.
			Store("DownloadInfo.xml", ("<DownloadInfo Version=\"1\" BinaryVersion=\"1\" PushURL=\"" + Content.Url() + "\">"
				+ "<URL Path=\"" + Content.Url() + "\" Priority=\"0\" /><URL Path=\"" + Second.Url() + "\" Priority=\"1\" /></DownloadInfo>").getBytes());
			Content.Overrides.put("/ETC/Data/Intro.txt", "stale bytes".getBytes());
			Content.Gate("/ETC/Data/Intro.txt");
			Install();
			// The install ended while Content still held the request, with every file taken from
			// Second.
			assertEquals(ContentFiles, ContentRequests(Second));
			Content.Release.countDown();
			Thread.sleep(500);
			// The late stale answer, released now, did not replace the installed file.
			assertArrayEquals(Stub("ETC/Data/Intro.txt"), Read(Installed("Data/Intro.txt")));
			assertTrue(Installed(".complete").exists());
		}
		finally
		{
			Second.Stop();
		}
	}

	@Test
	public void ErrorsReachTheMessageView() throws Exception
	{
		final String Dead = DeadUrl();
		Store("DownloadInfo.xml", DownloadInfo(1, 1, Dead, Dead));
		ddapp App = Launch();
		// Ends with no dialog answered; deleting the stored file afterwards lets the later runs
		// use the bundled one.
		AwaitEnd(App);
		assertEquals(App.getString(R.string.CouldntConnect_Failed), Message(App));
		Installed("DownloadInfo.xml").delete();

		// With 9 MiB free, the install stops before any content request.
		SetFreeMegs(9);
		App = Install();
		assertEquals(App.getString(R.string.NotEnoughSpace), Message(App));
		assertEquals(Collections.emptyList(), ContentRequests(Content));
		SetFreeMegs(400);

		// Each step keeps the storage of the one before; these Intro.txt bytes fail their
		// checksum.
		Content.Overrides.put("/ETC/Data/Intro.txt", "other bytes".getBytes());
		App = Install();
		assertEquals(App.getString(R.string.Checksum_Failed), Message(App));
		// Cleared so that the next run fails only from the altered AndroidAssets.xml.
		Content.Overrides.clear();

		Content.Overrides.put("/ETC/AndroidAssets.xml", new String(Stub("ETC/AndroidAssets.xml"))
			.replace("21b0801ddb8d6a1e6b2cff4fff0039ea", "00000000000000000000000000000000").getBytes());
		App = Install();
		assertEquals(App.getString(R.string.Composite_Failed), Message(App));
		assertFalse(Installed(".complete").exists());
	}

	@Test
	public void WifiQuestionWaitsForWifi() throws Exception
	{
		SetWifi(false);
		final ddapp App = Launch();
		// On mobile the WiFi question comes twice, and after No then Yes the process is killed,
		// which Robolectric only records.
		Answer(R.string.WifiMessageBox, AlertDialog.BUTTON_NEGATIVE);
		Answer(R.string.WifiMessageBox, AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Regaining focus asks the question again; this time it stays open.
		Controller.windowFocusChanged(true);
		final AlertDialog Question = Answer(R.string.WifiMessageBox, 0);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(App).getNextStartedActivity().getAction());

		SetWifi(true);
		// The broadcast reaches ddapp's receiver, which now sees WiFi; the download question
		// replaces the open WiFi one.
		App.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_POSITIVE);
		assertFalse(Question.isShowing());
		AwaitEnd(App);
		assertTrue(Installed(".complete").exists());
	}

	@Test
	public void BackKeyAsksToCancelTheDownload() throws Exception
	{
		for( int Button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE } )
		{
			Installed(".complete").delete();
			// Each round removes the marker and the Level.pak check so the install fetches
			// Level.pak again.
			Installed("CookedTegra/Level.pak_check").delete();
			Content.Gate("/ETC/CookedTegra/Level.pak");
			final ddapp App = Launch();
			Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_POSITIVE);
			// Waits until Level.pak is being requested, so the back key arrives during the
			// download.
			assertTrue(Content.Reached.await(20, TimeUnit.SECONDS));
			App.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Answer(R.string.CancelDownload, Button);
			// Only Yes kills the process; under Robolectric the kill is recorded and the install
			// goes on.
			assertEquals(Button == AlertDialog.BUTTON_POSITIVE, ShadowProcess.wasKilled(Process.myPid()));
			Content.Release.countDown();
			AwaitEnd(App);
			// Both answers still end with a complete install once Level.pak is released.
			assertTrue(Installed(".complete").exists());
		}
	}
}
