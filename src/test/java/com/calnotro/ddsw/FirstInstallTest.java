/*
 * Runs a first install through ddapp and compares the result with stubs/content. Plain files must
 * be copied, gzipped ones unpacked and split parts joined, each with an MD5 check file, and
 * .nomedia and .complete markers written. The test also records every text the message view shows
 * and every view added to the screen, and prints the texts.
 */
package com.calnotro.ddsw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The start: ddapp on a fresh device, stubs/content served, the download question answered Yes. Prints what the screen shows. */
public final class FirstInstallTest extends AppTest
{
	@Test
	public void FirstInstallDownloadsEveryFileFromDdapp() throws Exception
	{
		final ddapp App = Launch();
		final List<String> Shown = new CopyOnWriteArrayList<String>();
		final List<View> Added = new CopyOnWriteArrayList<View>();
		((TextView) Screen(App).getChildAt(0)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
			public void afterTextChanged(final Editable s)
			{
				Shown.add(s.toString());
				System.out.println("[screen] " + s.toString().trim().replace("\n", " | "));
			}
		});
		Screen(App).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			public void onChildViewAdded(final View parent, final View child)
			{
				Added.add(child);
			}
			public void onChildViewRemoved(final View parent, final View child) {}
		});

		// Answered only after the listeners are in place, so no text change or added view is
		// missed.
		Answer(R.string.DownloadGameContent, AlertDialog.BUTTON_POSITIVE);
		AwaitEnd(App);

		final ByteArrayOutputStream Joined = new ByteArrayOutputStream();
		// Textures.pak must be part 0 as stored, followed by part 1 unpacked.
		Joined.write(Stub("ETC/CookedTegra/Textures.pak.0"));
		Joined.write(Gunzip(Stub("ETC/CookedTegra/Textures.pak.1")));
		assertArrayEquals(Stub("ETC/Data/Intro.txt"), Read(Installed("Data/Intro.txt")));
		assertArrayEquals(Gunzip(Stub("ETC/CookedTegra/Level.pak")), Read(Installed("CookedTegra/Level.pak")));
		assertArrayEquals(Joined.toByteArray(), Read(Installed("CookedTegra/Textures.pak")));
		for( String File : new String[] { "Data/Intro.txt", "CookedTegra/Level.pak", "CookedTegra/Textures.pak" } )
		{
			// Each _check file holds the installed file's MD5 as 32 lowercase hex digits.
			assertEquals(Md5(Read(Installed(File))), new String(Read(Installed(File + "_check"))));
		}
		// Parts and intermediate files must be gone once they are joined or unpacked.
		assertFalse(Installed("CookedTegra/Textures.pak.0").exists() || Installed("CookedTegra/Textures.pak.1").exists());
		assertFalse(Installed("CookedTegra/Textures.pak.0_check").exists() || Installed("CookedTegra/Level.pakCOM").exists());
		assertTrue(Installed("Data/.nomedia").exists() && Installed("CookedTegra/.nomedia").exists());
		assertTrue(Installed(".complete").exists());

		// One CustomProgressBar is added, and by the end the screen is back to a single child.
		assertTrue(Added.size() == 1 && Added.get(0) instanceof CustomProgressBar);
		assertEquals(1, Screen(App).getChildCount());
		assertEquals(App.getString(R.string.Downloading), Shown.get(0));
		// Messages count parts and files, for example the second of two parts of Textures.pak.
		assertTrue(Shown.toString(), Shown.stream().anyMatch(s -> s.contains(App.getString(R.string.SplitFile) + " (2 of 2) Textures.pak.1")));
		assertTrue(Shown.toString(), Shown.stream().anyMatch(s -> s.contains(App.getString(R.string.File) + " (1 of 2) Level.pak")));
	}
}
