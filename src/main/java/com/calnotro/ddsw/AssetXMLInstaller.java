/*
 * Installs game content into a folder on storage. It reads a bundled DownloadInfo.xml, compares it
 * with the copy already on storage and with one fetched from a push location, and registers the
 * listed download servers by priority. It then fetches the AndroidAssets.xml manifest and walks
 * its Directory and File entries, syncing each file, checking it against the manifest MD5 and
 * writing a "_check" file so later runs can skip it. InstallAssets is the entry point and must run
 * on a worker thread: it calls LoadInformation, then UpdateAssetList, then the per-file loop. Its
 * yes/no dialogs block by polling volatile flags that listeners set on the UI thread, which is
 * reached through CallingActivity's handler. Failures append localized text to ErrorMessage and
 * move on to the next server through SyncFailure, and a ".complete" marker records a finished
 * install so later runs stop early.
 */
package com.calnotro.ddsw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AssetXMLInstaller
{
	/**
	 * Activity used for strings, dialogs, the UI handler and the network and focus flags; this
	 * class reads those flags from its worker thread while the UI thread updates them.
	 */
	ddapp 					CallingActivity;
	
	/**
	 * Collects localized error texts; each GotError call appends, so several failures in one run
	 * concatenate, and GetError returns the whole text.
	 */
	private String			ErrorMessage;
	/**
	 * Base URL of the server in use, first set by UpdateDownloadURLS and advanced by SyncFailure;
	 * file URLs are built as DownloadUrl/GraphicsType/BinaryName/FileName.
	 */
	private String			DownloadUrl;
	private String			AssetDownloadUrl;
	/**
	 * Path segment inserted after the server URL for both the manifest and each content file.
	 */
	private String			GraphicsType;
	
	/**
	 * Assigned on the UI thread once a posted dialog is shown, so it can still hold an older
	 * dialog just after a post; ForcedWouldYouLikeToBeOnWifi dismisses it when the connection
	 * arrives.
	 */
	public  AlertDialog     ActiveDialog;
	/**
	 * True while one of the blocking question dialogs is open;
	 * WouldYouLikeToCancelDownloadMessageBox checks it so its box is not stacked on top of a
	 * question the worker is waiting on.
	 */
	private volatile boolean	bDialogOpen;
	/**
	 * Written by dialog listeners on the UI thread and polled by the worker thread, which is why
	 * both flags are volatile.
	 */
	public  volatile boolean	bDialogCompleted;
	public  volatile boolean	bDialogPositive;				// true is yes to continue, either vs wifi or vs download.
	
	private BasicUpdateMessage MessageUpdater;
	
	private AssetManager	OurAssets;
	private String			InstallPath;
	
	/**
	 * Speed window shared across SyncFile calls: seconds and bytes accumulate until the window
	 * passes 10 seconds and is then reset, so it can span several small files.
	 */
	private float			RunningDownloadingTime;
	private int				RunningDownloadedAmmount;
	/**
	 * Counts speed samples so the current speed is logged only on every tenth one.
	 */
	private int				CheckDownloadHealthTimer = 0;
	
	/**
	 * Free space in megabytes, compared in InstallAssets with the manifest TotalSize plus a 10 MB
	 * margin.
	 */
	private int				MegsAvailable;
	/**
	 * Chooses the source in SyncFile: true downloads from DownloadUrl, false copies from bundled
	 * assets under BinaryName/FileName.
	 */
	private boolean			IsDownload;
	private boolean			bUpdateInProgress;
	/**
	 * TotalFiles and TotalSize come from the manifest Information element; CurrentFiles and
	 * CurrentSize grow as entries are processed and drive the percentage and progress bar.
	 */
	private int				TotalFiles;
	private int				TotalSize;
	private int				CurrentFiles;
	private int				CurrentSize;
	private String			TotalDownloadMessage;
	/**
	 * Progress prefix built per file in InstallAssets; SyncFile appends the download percentage to
	 * it for each status update.
	 */
	private String			CurrentMessage;
	/**
	 * Set by UpdateAssetList from the ".complete" marker and read by InstallAssets to skip the
	 * file loop.
	 */
	private boolean			bIsGameInstalled;

	/**
	 * Opened from bundled assets in the constructor; LoadInformation parses and closes it, and
	 * ResetLoadInfo reopens it to copy it to storage.
	 */
	private InputStream		DownloadInfoXmlStream;
	private String          DownloadInfoXMLPath;
	private String          TempDownloadInfoXMLPath;
	private String          AssetXMLPath;
	private String          TempAssetXMLPath;
	/**
	 * Marker file whose mere existence means a previous install finished.
	 */
	private String          CompletenessPath;

	/**
	 * Servers grouped by priority; UpdateDownloadURLS fills it and SyncFailure draws the next
	 * server from it.
	 */
	private ServerPrioritySystem	DownloadServers			= new ServerPrioritySystem();
	private int						CurrentDownloadURLIndex;

	/**
	 * False until some file actually needs syncing; while false, files already verified do not
	 * push status messages.
	 */
	private boolean			bMessageReporting;
	
	/**
	 * Global switch for console logging through OutputMessage.
	 */
	private static boolean bAllowMessageOuput = true;

	/**
	 * Created on the UI thread in InstallAssets and removed at the end of the install; it may
	 * still be null when early progress updates run, hence the null checks.
	 */
	public CustomProgressBar DownloadProgressBar;

	/**
	 * Failure kinds, each mapped by GotError to one localized string resource.
	 */
	enum ErrorType
	{
	    Download_Failed,
	    Checksum_Failed,
	    SyncFile_Failed,
	    Composite_Failed,
	    NoNetwork_Failed,
	    CouldntConnect_Failed,
	    UnknownError_Failed,
	    NotEnoughSpace_Failed
	};
	
	/**
	 * Appends the localized text for InType to ErrorMessage without clearing earlier errors, so
	 * the reported message can name several failures.
	 */
	private void GotError(final ErrorType InType)
	{
		switch (InType)
		{
		case Download_Failed:
			ErrorMessage+=CallingActivity.getString(R.string.Download_Failed);
			break;
		case Checksum_Failed:
			ErrorMessage+=CallingActivity.getString(R.string.Checksum_Failed);
			break;
		case SyncFile_Failed:
			ErrorMessage+=CallingActivity.getString(R.string.SyncFile_Failed);
			break;
		case Composite_Failed:
			ErrorMessage+=CallingActivity.getString(R.string.Composite_Failed);
			break;
	    case NoNetwork_Failed:
	    	ErrorMessage+=CallingActivity.getString(R.string.NoNetwork_Failed);
			break;
	    case CouldntConnect_Failed:
	    	ErrorMessage+=CallingActivity.getString(R.string.CouldntConnect_Failed);
			break;
	    case UnknownError_Failed:
	    	ErrorMessage+=CallingActivity.getString(R.string.UnknownError_Failed);
			break;
	    case NotEnoughSpace_Failed:
	    	ErrorMessage+=CallingActivity.getString(R.string.NotEnoughSpace);
	    	break;
	    default:
	    	break;
		}
	}

	public static void OutputMessage( String InMsg )
	{
		if( bAllowMessageOuput )
		{
			System.out.println( InMsg );
		}
	}

	/**
	 * Only stores inputs and builds paths; no I/O beyond opening the bundled DownloadInfo.xml. If
	 * that open fails the failure is only logged, the stream stays null, and the later parse in
	 * LoadInformation throws, so InstallAssets returns false.
	 */
	public AssetXMLInstaller(final ddapp InCallingActivity, final BasicUpdateMessage InMessageUpdater, final String InGraphicsType, final AssetManager InAssets, final String InInstallPath, final int InMegsAvailable )
	{
		CallingActivity = InCallingActivity; 

		MessageUpdater = InMessageUpdater;
		
		OurAssets = InAssets;
		
		InstallPath = InInstallPath;

		bMessageReporting = false;
		ErrorMessage	=	"";
		DownloadUrl		=	"";
		CurrentDownloadURLIndex = 0;
		AssetDownloadUrl=	"";
		
		GraphicsType	=	InGraphicsType;
		
		bDialogOpen		=   false;
		try
		{
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");
		}
		catch(Exception e)
		{
			OutputMessage("Failed initial open DownloadInfoXmlStream");
		}

		RunningDownloadingTime = 0.0f;
		RunningDownloadedAmmount = 0;
		
		MegsAvailable = InMegsAvailable;

		IsDownload = true;
		bUpdateInProgress = false;
		TotalFiles = 0;
		TotalSize = 0;
		TotalDownloadMessage = "";

		bIsGameInstalled = false;

		// InstallPath is joined to file names without adding a separator, so it must already end
		// with one, e.g. "base/" gives "base/.complete".
		DownloadInfoXMLPath = InstallPath + "DownloadInfo.xml";
		TempDownloadInfoXMLPath = InstallPath + "TempDownloadInfo.xml";
		AssetXMLPath = InstallPath + "AndroidAssets.xml";
		TempAssetXMLPath = InstallPath + "TempAndroidAssets.xml";
		CompletenessPath = InstallPath + ".complete";
		
		ActiveDialog = null;
	}

	/**
	 * Returns every error text appended so far, or an empty string if nothing failed.
	 */
	public final String GetError()
	{
		return ErrorMessage;
	}

	/**
	 * Moves DownloadUrl to the next registered server; returns false when none is left, which
	 * tells callers to give up instead of retrying the same file.
	 */
	private boolean SyncFailure()
	{
		if( DownloadServers.HasNextServer() )
		{
			DownloadUrl = DownloadServers.GrabNextServer();
			return true;
		}
		return false;
	}

	/**
	 * Turns a digest into lowercase hex, high nibble first, two characters per byte; e.g.
	 * (byte)0xA5 gives "a5". The mask after the unsigned shift keeps a sign-extended byte in
	 * 0..15, and because output is lowercase the manifest MD5 values must be lowercase for equals
	 * to match.
	 */
	private static String convertToHex(final byte[] data) 
	{
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) 
        {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do 
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	/**
	 * Overwrites the "_check" file with the hex digest; HasValidCheckSum later compares its whole
	 * content, so nothing else may be written to it.
	 */
	private static boolean WriteCheckSum( final String CheckSumCheckPath, final String CheckSum )
	{
		try
		{
			BufferedWriter crcOut = new BufferedWriter(new FileWriter(CheckSumCheckPath));
			crcOut.write(CheckSum);
			crcOut.close();
			OutputMessage("Wrote checksum File: " + CheckSumCheckPath);
			return true;
		}
		catch(Exception e)
		{
			OutputMessage("Failed WriteCheckSum " + CheckSumCheckPath);
		}
		return false;
	}
	
	/**
	 * Returns the file's full text with no trimming, or whatever was read before an error
	 * (possibly empty), so a failed read simply fails the later checksum comparison.
	 */
	private static String readFileAsString(final String filePath)
	{
		StringBuffer fileData = new StringBuffer(8096);
		try
		{
			BufferedReader reader = new BufferedReader( new FileReader(filePath), 8096);
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
			reader.close();
		}
		catch( Exception e )
		{
			OutputMessage("Failed readFileAsString " + filePath);
		}
		return fileData.toString();
	}
	
	/**
	 * True only when the "_check" file exists and its content equals FileMD5 exactly; a missing
	 * file or different text means the data must be synced again.
	 */
	private static boolean HasValidCheckSum( final String CheckSumPath, final String FileMD5 )
	{
		File CheckSumFile = new File(CheckSumPath);
		if(CheckSumFile.exists())
		{
			String StoredChecksum = readFileAsString( CheckSumPath );
			if( FileMD5.equals(StoredChecksum ) )
			{
				OutputMessage( "Matched CheckSum on:" + CheckSumFile );
				return true;
			}
			OutputMessage( "Failed CheckSum on:" + CheckSumFile );
		}
		else
		{
			OutputMessage("No CheckSum file on:" + CheckSumFile);
		}
		return false;
	}
	
	/**
	 * Removes each listed path that exists; an exception stops the loop and is only logged.
	 */
	private static void DeleteFiles( final ArrayList<String> TheFiles )
	{
		
		try
		{
			for( int i = 0; i < TheFiles.size(); i++ )
			{
				File OneFile = new File( TheFiles.get(i) );
				if( OneFile.exists() )
				{
					OneFile.delete();
				}
			}
		}
		catch(Exception e)
		{
			OutputMessage("Failed DeleteFiles");
		}
	}
	
	/**
	 * Makes FilePath hold verified content and returns an open stream on it that the caller must
	 * close, or null after appending an error. When Compressed, the download goes to
	 * FilePath+"COM", is gunzipped into FilePath and the temporary file is deleted. The MD5 is
	 * always computed over the final uncompressed bytes and compared with infoFileMD5; a match
	 * writes the "_check" file.
	 */
	private InputStream SyncFile(final String BinaryName, final String FileName, final String infoFileSize, final String infoFileMD5, final String FilePath, final String CheckPath, final boolean Compressed)
	{
		OutputMessage("SyncFile:" + FileName);
		try
		{
			File OneFile = new File(FilePath);
			// A matching "_check" file is trusted without rehashing the data, which is what lets
			// reruns skip finished files quickly.
			if( HasValidCheckSum(CheckPath, infoFileMD5) )
			{
				return new FileInputStream(OneFile);
			}
			
			OutputStream OneFileOut;
			if( Compressed )
			{
				OneFileOut = new FileOutputStream(new File( FilePath + "COM" ));
			}
			else
			{
				OneFileOut = new FileOutputStream(OneFile);
			}
			
	        MessageDigest md = MessageDigest.getInstance("MD5");
			
			InputStream OneFileIn;
			if( IsDownload )
			{
				// E.g. server "S", graphics type "G", directory "D", file "f.bin" give
				// "S/G/D/f.bin"; for split parts BinaryName is the directory's LocalPath.
				final String Url = DownloadUrl + "/" + GraphicsType + "/" + BinaryName + "/" + FileName;
				int	TimeOut	=15;
				
				HttpDownload HttpDl = new HttpDownload( Url, OneFileOut, TimeOut );
				
				long currentTime = System.currentTimeMillis();
				int PreviousDownloadedAmmount = 0;
				int NewDownloadedAmmount = 0;
				
				// Polls every 100 ms while HttpDownload runs in the background, reporting
				// percentage and sampling speed.
				while( HttpDl.getStatus() == HttpDownload.DOWNLOADING )
				{
					Thread.sleep(100);
					
					if( HttpDl.getProgress() > 0.0f )
					{
						String UpdateMessage = CurrentMessage;
						UpdateMessage += String.format("%s %3.0f%s \n", CallingActivity.getString(R.string.Downloaded), HttpDl.getProgress(), "%");
						MessageUpdater.MessageUpdate(UpdateMessage);
					}
					
					NewDownloadedAmmount = HttpDl.getDownloaded();
					// Accumulates elapsed seconds and new bytes into the shared window; speed is
					// bytes / seconds / 1024. E.g. 51,200 bytes over 10.5 s is about 4.8 KB/s,
					// below 10, so if another server exists the download is cancelled and treated
					// as failed.
					RunningDownloadingTime += (float)( ( System.currentTimeMillis() - currentTime ) / 1000.0 );
					RunningDownloadedAmmount += NewDownloadedAmmount - PreviousDownloadedAmmount;
					currentTime = System.currentTimeMillis();
					PreviousDownloadedAmmount = NewDownloadedAmmount;

					if( RunningDownloadingTime > 0.0f )
					{
						float DownloadSpeedKBS = RunningDownloadedAmmount / RunningDownloadingTime / 1024.0f;
						
						if( RunningDownloadingTime > 10.0f )
						{
							// Too slow while another server is available: give up on this one.
							if( DownloadSpeedKBS < 10.0f && DownloadServers.HasNextServer()  )
							{
								OutputMessage("Switching Server consider download a failure");
								HttpDl.cancel();
								break;
							}
							// A healthy or sole server restarts the window, so each check judges
							// only the last ten or so seconds.
							RunningDownloadingTime = 0.0f;
							RunningDownloadedAmmount = 0;
						}
						++CheckDownloadHealthTimer;
						if( (CheckDownloadHealthTimer % 10) == 0 )
						{
							OutputMessage(String.format("Current Download Speed %fKBs", DownloadSpeedKBS));
						}
					}
				}
				
				// Any status other than COMPLETE, including a cancel for slowness, ends here: a
				// known size with some bytes received counts as an unknown error, otherwise as a
				// failure to connect.
				if( HttpDl.getStatus() != HttpDownload.COMPLETE )
				{
					if( HttpDl.getSize() > 0 && HttpDl.getDownloaded() > 0 )
					{
						GotError( ErrorType.UnknownError_Failed );						
					}
					else
					{
						GotError( ErrorType.CouldntConnect_Failed );
					}
					OutputMessage("Failed to download " + Url );
					OneFileOut.close();
					return null;
				}
				OutputMessage("Downloaded " + Url);
				
				OneFileOut.close();
				
				if(Compressed)
				{
					OutputMessage("Decompressing " + (FilePath + "COM") + " to " + (FilePath ) );
					
					OutputStream DeOut = new FileOutputStream(OneFile);
					
					// Size from the manifest; a non-numeric value throws into the catch below
					// (SyncFile_Failed), and zero leaves FilePath empty without reading the gzip
					// data.
					int RawSize = Integer.parseInt( infoFileSize.trim() );

					if( RawSize> 0 )
					{
						GZIPInputStream GzipIn = new GZIPInputStream( new FileInputStream(FilePath + "COM") );
						byte[]	buffer	=	new byte[1024];
						int l=0;
						while((l=GzipIn.read(buffer)) > 0 )
						{
							DeOut.write(buffer, 0, l);
						}
						GzipIn.close();
					}
					DeOut.close();
					File CompressedFile = new File( FilePath + "COM");
					if( CompressedFile.exists() )
					{
						CompressedFile.delete();
					}
				}
				
				// Rehashes the finished file from storage so the digest covers the decompressed
				// bytes actually written.
				OneFileIn = new FileInputStream(OneFile);
				
				byte[]	buffer	=	new byte[1024];
				for( int l=0;(l=OneFileIn.read(buffer))>0;)
				{
					md.update(buffer, 0, l);
				}
				OneFileIn.close();
			}
			else
			{
				// Asset mode hashes and copies in one pass from the bundled BinaryName/FileName.
				OneFileIn = OurAssets.open(BinaryName + "/" + FileName);
				byte[]	buffer	=	new byte[1024];
				for( int l=0;(l=OneFileIn.read(buffer))>0;)
				{
					md.update(buffer, 0, l);
					OneFileOut.write(buffer, 0, l);
				}
				OneFileOut.close();
				OneFileIn.close();
			}
		
			// Reopened for the caller, who reads it again (split parts are appended to the
			// composite file) or just closes it.
			OneFileIn = new FileInputStream(OneFile);
			bMessageReporting = true;
			
			byte[] Checksum = md.digest();
			
			final String ComputedMD5 = convertToHex(Checksum);
			
			// Only a match records the digest, so a bad file keeps failing HasValidCheckSum and is
			// fetched again next time.
			if( infoFileMD5.equals( ComputedMD5 ) )
			{
				// Welcome! Everything is good!
				WriteCheckSum(CheckPath, ComputedMD5);
			}
			else
			{
				OutputMessage("FAILED checksums: " + infoFileMD5 + " to " + ComputedMD5 );
				GotError( ErrorType.Checksum_Failed );
				OneFileIn.close();
				OneFileIn = null;
			}
			return OneFileIn;
		}
		catch( Exception e )
		{
			GotError( ErrorType.SyncFile_Failed );
			OutputMessage("FAILED SyncFile: " + FileName + e.getMessage() );
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies byte for byte, overwriting FinalPath; failures are only logged, so callers cannot
	 * tell whether the copy happened.
	 */
	private static void CopyFile( final String SourcePath, final String FinalPath )
	{
		try
	    {
		    File src = new File(SourcePath);
	        File dst = new File(FinalPath);
	        InputStream in = new FileInputStream(src);
	        OutputStream out = new FileOutputStream(dst);
	        
	        byte[]	buffer	=	new byte[1024];
	        for( int l=0;(l=in.read(buffer))>0;)
	        {
	            out.write(buffer, 0, l);
	        }
	        in.close();
	        out.close();
	        OutputMessage("File copied.");
	    }
	    catch(Exception e)
	    {
	    	OutputMessage(e.getMessage());
	    }
	}
	
	/**
	 * Deleting the marker and the stored manifest forces a fresh manifest download and a full
	 * verification pass; "_check" files stay, so files already verified are still skipped. With
	 * bWipeDownloadXmls the stored and temporary DownloadInfo copies go too.
	 */
	private void InvalidateGameInstall(final boolean bWipeDownloadXmls)
	{
		OutputMessage("InvalidateGameInstall");
		try
		{
			File deleteFile = new File(CompletenessPath);
			if ( deleteFile.exists() )
			{
				deleteFile.delete();
			}

			deleteFile = new File(AssetXMLPath);
			if ( deleteFile.exists() )
			{
				deleteFile.delete();
			}

			if ( bWipeDownloadXmls )
			{
				deleteFile = new File(DownloadInfoXMLPath);
				if ( deleteFile.exists() )
				{
					deleteFile.delete();
				}

				deleteFile = new File(TempDownloadInfoXMLPath);
				if ( deleteFile.exists() )
				{
					deleteFile.delete();
				}
			}
		}
		catch(Exception e)
		{
			OutputMessage("Failed InvalidateGameInstall");
		}
	}

	/**
	 * The marker's presence alone decides; its content is never read.
	 */
	private boolean IsGameInstalled()
	{
		try
		{
			File CheckFile = new File(CompletenessPath);
			if( CheckFile.exists() )
			{
				return true;
			}
		}
		catch(Exception e)
		{
			OutputMessage("Failed IsGameInstalled");
		}
		
		return false;
	}
	
	
	
	//Thread stuff

	private void ShowDefaultAlertDialogBoxOnMainThread(final String Message, final String PositiveButton, final DialogInterface.OnClickListener PositiveListener, final String NegativeButton, final DialogInterface.OnClickListener NegativeListener, final DialogInterface.OnCancelListener CancelListener)
	{
		// Builds and shows the dialog on the UI thread through the activity's handler and returns
		// at once, so the blocking callers must wait on flags. Returning true consumes only the
		// Search key; other keys such as Back get default handling, which cancels the dialog and
		// runs CancelListener.
		Runnable showDialog = new Runnable()
		{
			public final void run()
			{
				AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder( CallingActivity )
				.setMessage(Message)
				.setPositiveButton(PositiveButton, PositiveListener)
				.setNegativeButton(NegativeButton, NegativeListener)
				.setOnCancelListener(CancelListener);
				AlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() 
        		{
					public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
					{
						OutputMessage("Dialog Key Pressed" + keyCode + event);
						if( keyCode == KeyEvent.KEYCODE_SEARCH )
						{
							//Consume the search key
							OutputMessage("Search Pressed!!!");
							return true;
						}
						return false;
					}
        		});
				ActiveDialog = AlertDialogBuilder.show();
			}
		};
		
		CallingActivity.GetHandler().post(showDialog);
	}

	//////////////////////////////////////////////Methods for message display////////////////////////
	
	/** Presents a cancel download message box with yes and no buttons. Yes kills the process, No leaves the download running.
	 * 
	 */
	public final void WouldYouLikeToCancelDownloadMessageBox()
	{
		// Skipped while a blocking question is open so two dialogs never compete.
		if( !bDialogOpen )
		{
			ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.CancelDownload),
	            	CallingActivity.getString(R.string.Yes),
	                new DialogInterface.OnClickListener()
	                {
	                	public final void onClick(final DialogInterface dialog, final int which)
	                	{
	                		// Yes ends the whole process at once, abandoning any running download;
	                		// No and cancel do nothing, so the worker thread carries on.
	                		android.os.Process.killProcess(android.os.Process.myPid());
	                	}
	                }
	                ,CallingActivity.getString(R.string.No),
	                new DialogInterface.OnClickListener()
	                {
	                	public final void onClick(final DialogInterface dialog, final int which)
	                	{
	                		
	                	}
	                },
	                new DialogInterface.OnCancelListener()
			        {
	                	public final void onCancel(final DialogInterface dialog)
	                	{
	                		
	                	}
	                });
		}
	}
	
	/** Asks whether the game content should be downloaded, with yes and no buttons. This method blocks until the dialog is answered or cancelled.
	 * 
	 * 
	 * @return True if Yes is clicked, false otherwise.
	 */
	private boolean WouldYouLikeToDownloadMessageBox()
	{
		// Flags are reset before posting so an answer left from an earlier dialog cannot end this
		// wait at once.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;

		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.DownloadGameContent),
            	CallingActivity.getString(R.string.Yes),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = true;
                	}
                }
                ,CallingActivity.getString(R.string.No),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{bDialogCompleted = true;
            		bDialogPositive = false;
                	}
                },
                new DialogInterface.OnCancelListener()
		        {
                	public final void onCancel(final DialogInterface dialog)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = false;
                	}
                });

		// Wait on this worker thread while the dialog is shown on the UI thread.
		while(!bDialogCompleted)
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{
				
			}
		}
		// Cleared only after the answer arrives, re-enabling the cancel-download box.
		bDialogOpen = false;

		return bDialogPositive;
	}
	
	/**Asks whether an available content update should be installed, with yes and no buttons. This method blocks until the dialog is answered or cancelled.
	 * 
	 * 
	 * @return True if Yes is clicked, false otherwise.
	 */
	private boolean WouldYouLikeUpdateMessageBox()
	{
		// Same reset-then-post pattern as the download question; the worker polls every 10 ms
		// until a listener sets bDialogCompleted.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.UpdateMessageBox),
            	CallingActivity.getString(R.string.Yes),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = true;
                	}
                }
                ,CallingActivity.getString(R.string.No),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = false;
                	}
                },
                new DialogInterface.OnCancelListener()
		        {
                	public final void onCancel(final DialogInterface dialog)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = false;
                	}
                });

		// Wait on this worker thread while the dialog is shown on the UI thread.
		while(!bDialogCompleted)
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{
				
			}
		}
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	/**Presents the WiFi message box with WiFi Settings and Exit buttons. This method blocks until a button is pressed, the dialog is cancelled or the device is fully connected; in the last case the dialog is dismissed.
	 * 
	 * 
	 * @return True if WiFi Settings is clicked or the connection came up, false otherwise.
	 */
	private boolean ForcedWouldYouLikeToBeOnWifi()
	{
		// Reset first so only this dialog's answer or a new connection can end the wait.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.WifiMessageBox),
			CallingActivity.getString(R.string.WifiSettings),
	        new DialogInterface.OnClickListener()
	        {
	        	public final void onClick(final DialogInterface dialog, final int which)
	        	{
	        		bDialogCompleted = true;
	        		bDialogPositive = true;
	        	}
	        }
	        ,CallingActivity.getString(R.string.Exit),
	        new DialogInterface.OnClickListener()
	        {
	        	public final void onClick(final DialogInterface dialog, final int which)
	        	{
	        		bDialogCompleted = true;
	        		bDialogPositive = false;
	        	}
	        },
	        new DialogInterface.OnCancelListener()
	        {
	        	public final void onCancel(final DialogInterface dialog)
	        	{
	        		bDialogCompleted = true;
	        		bDialogPositive = false;
	        	}
	        });

		// Wait on this worker thread while the dialog is shown on the UI thread.
		while(!bDialogCompleted && !CallingActivity.bIsFullyConnected)
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{
				
			}
		}
		// The loop ended because the device connected while the dialog was still up: it is closed
		// and the outcome counts as positive, so the caller goes on to its connection checks.
		if( !bDialogCompleted )
		{
			try
			{
				if(ActiveDialog!=null)
					ActiveDialog.dismiss();
			}
			catch(Exception e)
			{
			
			}
			bDialogPositive = true;
		}
		
		bDialogOpen = false;
		
		return bDialogPositive;
	}
	
	/*Asks whether the user wants to get a newer binary, with yes and no buttons.
	 * 
	 * Blocks until the dialog is answered or cancelled.
	 * 
	 * @return True if Yes is clicked, false otherwise.
	 * 
	 */
	private boolean WouldYouLikeToGetNewBinary()
	{
		// Blocks like the other questions; callers continue with the content checks whichever
		// answer is given.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;

		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.BinaryUpdateMessage),
            	CallingActivity.getString(R.string.Yes),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = true;
                	}
                }
                ,CallingActivity.getString(R.string.No),
                new DialogInterface.OnClickListener()
                {
                	public final void onClick(final DialogInterface dialog, final int which)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = false;
                	}
                },
                new DialogInterface.OnCancelListener()
		        {
                	public final void onCancel(final DialogInterface dialog)
                	{
                		bDialogCompleted = true;
                		bDialogPositive = false;
                	}
                });

		// Wait on this worker thread while the dialog is shown on the UI thread.
		while(!bDialogCompleted)
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{
				
			}
		}
		bDialogOpen = false;
		return bDialogPositive;
	}
	/////////////////////////////////////Methods for message display/////////////////////////////////
	
	private void UpdateDownloadURLS( NodeList InURLs )
	{
		DownloadServers.ServerBlocks.clear();
		for(int d=0; d<InURLs.getLength(); d++)
		{
			Node nURLNode = InURLs.item(d);

			if(nURLNode.getNodeType()==Node.ELEMENT_NODE)
			{
				Element eURLElement	=	(Element) nURLNode;
				final String Path		=	eURLElement.getAttribute("Path");
				final String PriorityStr	=	eURLElement.getAttribute("Priority");
				int Priority = 0;
				if( PriorityStr != null && !PriorityStr.equals("") )
				{
					Priority = Integer.parseInt(PriorityStr);
				}

				// Add to the block of the same priority, or create a new block after the last lower priority one.
				boolean bFoundBlock = false;
				int InsertIndex = -1;
				for( int b = 0; b < DownloadServers.ServerBlocks.size(); b++ )
				{
					if( DownloadServers.ServerBlocks.get(b).Priority == Priority )
					{
						DownloadServers.ServerBlocks.get(b).ServerLists.add( DownloadServers.new FServerList( Path ) );
						bFoundBlock = true;
						break;
					}
					if( Priority > DownloadServers.ServerBlocks.get(b).Priority )
					{
						InsertIndex = b + 1;
					}
				}
				if( !bFoundBlock )
				{
					if( InsertIndex != -1 )
					{
						DownloadServers.ServerBlocks.add( InsertIndex, DownloadServers.new FServerBlock( Path, Priority ) );
					}
					else
					{
						DownloadServers.ServerBlocks.add( 0, DownloadServers.new FServerBlock( Path, Priority ) );
					}
				}
				OutputMessage( "URL: " + Path + " Priority: " + Priority );
			}
		}

		// Finalizes the blocks inside ServerPrioritySystem before the first GrabNextServer call
		// below.
		DownloadServers.CompletePushedList();
		DownloadServers.PrintInfo();
		
		DownloadUrl = DownloadServers.GrabNextServer();			
	}
	
	/**
	 * Deletes children depth first and then RemovalFile itself; a path that does not exist goes
	 * straight to delete, and any exception is only logged.
	 */
	private static void deleteDirectory( final File RemovalFile )
	{
		try
		{
			if( RemovalFile.exists() )
			{
				File[] children = RemovalFile.listFiles();
				for( int i = 0; i < children.length; i++)
				{
					if(children[i].isDirectory())
					{
						deleteDirectory(children[i]);
					}
					else
					{
						children[i].delete();
					}
				}
			}
			RemovalFile.delete();
		}
		catch( Exception e )
		{
			OutputMessage("EXCEPTION - deleteDirectory: " + e.getMessage());
		}
	}

	/**
	 * Fetches DownloadInfo.xml from InPushURL into the temp path, waiting at most five one-second
	 * polls; if still running it is cancelled and false is returned. A newer BinaryVersion offers
	 * a new binary. A pushed Version above InfoVersion asks the user and, on yes, makes the pushed
	 * file the stored copy and switches servers. Returns true only when such an update was
	 * accepted.
	 */
	private boolean CheckInfoPush( final String InPushURL, final int InfoVersion, final int BinaryVersion )
	{
		try
		{
			File TempInfoFile = new File(TempDownloadInfoXMLPath);
			OutputStream InfoOut = new FileOutputStream(TempInfoFile);

			String DownloadInfoPath = InPushURL + "/DownloadInfo.xml";
			HttpDownload HttpDl = new HttpDownload( DownloadInfoPath, InfoOut, 5 );

			int WaitLength = 5;
			int WaitCnt = 0;
			while( HttpDl.getStatus() == HttpDownload.DOWNLOADING && WaitCnt < WaitLength )
			{
				Thread.sleep(1000);
				++WaitCnt;
			}
			
			// Still downloading after the wait: the slow push source is skipped so installs are
			// not held up by it.
			if( HttpDl.getStatus() == HttpDownload.DOWNLOADING )
			{
				OutputMessage("Skipped Downloading Downloadinfo.xml");
				HttpDl.cancel();
				Thread.sleep(100);
				InfoOut.close();
				return false;
			}
			
			InfoOut.close();
			if( HttpDl.getStatus() == HttpDownload.COMPLETE )
			{
				File PushedInfoFile = new File(TempDownloadInfoXMLPath);

				InputStream DownloadInfoXmlStream = new FileInputStream(PushedInfoFile);

		    	DocumentBuilderFactory dbf	=	DocumentBuilderFactory.newInstance();
		    	DocumentBuilder db	=	dbf.newDocumentBuilder();
		    	Document doc;
		    	try
		    	{
		    		doc	=	 db.parse(DownloadInfoXmlStream);
		    	}
		    	finally
		    	{
		    		DownloadInfoXmlStream.close();
		    	}
		    	doc.getDocumentElement().normalize();

				// Version is required: a missing or non-numeric value throws, the catch below logs
				// it, and the push is ignored.
				int Version		=	Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
				int BinVersion	=	0;
				try
				{
					BinVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
				}
				catch( Exception e )
				{
					OutputMessage("FAILED Parse: " + e.getMessage() );
				}
				
		    	if( BinVersion > BinaryVersion )
		    	{
		    		// On yes control is handed to CallingActivity.GoToOurApp; either way the
		    		// content version check continues.
		    		if( WouldYouLikeToGetNewBinary() )
		    		{
		    			CallingActivity.GoToOurApp();
		    		}
		    	}
		    	
				// E.g. stored Version 4 and pushed 4 or lower: nothing new, nothing changes.
				if( InfoVersion >= Version )
				{
					return false;
				}
				if( WouldYouLikeUpdateMessageBox() )
				{
					bUpdateInProgress = true;

					// False keeps both DownloadInfo copies, since the temp file is copied to the
					// stored path next.
					InvalidateGameInstall(false);
					CopyFile(TempDownloadInfoXMLPath, DownloadInfoXMLPath);
					// Files kept under this folder, with their "_check" files, are removed so the
					// next pass fetches them again.
					deleteDirectory( new File( InstallPath + "/CookedTegra" ) );
					
					// Servers from the pushed file replace those set by LoadInformation, so the
					// manifest and files come from the new list.
					UpdateDownloadURLS( doc.getElementsByTagName("URL") );
					return true;
				}
				return false;				
			}
		}
		catch( Exception e )
		{
			OutputMessage( "FAILED CheckInfoPush: " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Starts over from the bundled info: wipes the marker, the stored manifest and both
	 * DownloadInfo copies, then copies the bundled DownloadInfo.xml to storage so it becomes the
	 * stored copy. Copy errors are only logged; false is returned only when opening or closing the
	 * asset stream fails.
	 */
	private boolean ResetLoadInfo( final boolean bDidFindOld )
	{
		try
		{
			if( bDidFindOld )
			{
				OutputMessage("Found a download info on Storage that is old, re-verifying whole download process");
			}
			else
			{
				OutputMessage("No download info on Storage that is old, re-verifying whole download process");
			}

			InvalidateGameInstall(true);

			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");

			try
			{
				File OneFile = new File(DownloadInfoXMLPath);
				OutputStream OneFileOut = new FileOutputStream(OneFile);

				byte[]	buffer	=	new byte[1024];
		        for( int l=0;(l=DownloadInfoXmlStream.read(buffer))>0;)
		        {
		            OneFileOut.write(buffer, 0, l);
		        }
		        OneFileOut.close();
		        OutputMessage("File copied.");
		    }
		    catch(Exception e)
		    {
		    	OutputMessage(e.getMessage());
		    }

			DownloadInfoXmlStream.close();

			return true;
		}
		catch( Exception e )
		{
			OutputMessage( "FAILED LoadInformation: " + e.getMessage() );
		}
		return false;
	}
	
	private boolean LoadInformation()
	{
		/*
		 * DownloadInfo.xml attributes:
		 * 
		 * Version - compared against the copy on storage to detect content updates.
		 * 
		 * BinaryVersion - when the stored or pushed copy is newer, the user is offered a new binary.
		 * 
		 * PushURL - location checked for a newer DownloadInfo.xml.
		 * 
		 * URL elements - download servers, each with a Path and a Priority.
		 */
		
		try 
		{
			DocumentBuilderFactory dbf	=	DocumentBuilderFactory.newInstance();
	    	DocumentBuilder db	=	dbf.newDocumentBuilder();
	    	// Consumes the stream opened in the constructor; it is closed right after, so this
	    	// method relies on that single open.
	    	Document doc	=	 db.parse(DownloadInfoXmlStream);
	    	doc.getDocumentElement().normalize();
			
			DownloadInfoXmlStream.close();
			
			int NewGameVersion = 0;
			int NewBinaryVersion = 0;
			String PushURL = "";
			NodeList InURLs = null;
			
			// Bundled Version is required (parse failure makes the method return false);
			// BinaryVersion falls back to 0 when missing or invalid.
			int Version		=	Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
			int BinVersion	=	0;
			try
			{
				BinVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
			}
			catch( Exception e )
			{
				OutputMessage("FAILED Parse: " + e.getMessage() );
			}
			PushURL = doc.getDocumentElement().getAttribute("PushURL");
			InURLs = doc.getElementsByTagName("URL");
			NewGameVersion = Version;
			NewBinaryVersion = BinVersion;

	    	// A stored copy's values win, so a previously accepted push keeps its push URL and
	    	// servers. E.g. bundled 5 and stored 6 keep the stored data; stored 4 and bundled 5
	    	// reset to the bundled values.
	    	File OldInfoFile = new File(DownloadInfoXMLPath);
			if( OldInfoFile.exists() )
			{
				FileInputStream OldInStream = new FileInputStream(OldInfoFile);
				
				DocumentBuilderFactory OldDbf	=	DocumentBuilderFactory.newInstance();
		    	DocumentBuilder OldDb	=	OldDbf.newDocumentBuilder();
		    	Document OldDoc	=	 OldDb.parse(OldInStream);
		    	OldDoc.getDocumentElement().normalize();
				
				OldInStream.close();
				
				Version		=	Integer.parseInt(OldDoc.getDocumentElement().getAttribute("Version"));
				BinVersion	=	0;
				try
				{
					BinVersion = Integer.parseInt(OldDoc.getDocumentElement().getAttribute("BinaryVersion"));
				}
				catch( Exception e )
				{
					OutputMessage("FAILED Parse: " + e.getMessage() );
				}
				PushURL = OldDoc.getDocumentElement().getAttribute("PushURL");
				InURLs = OldDoc.getElementsByTagName("URL");
				
				// A stored BinaryVersion above the bundled one can only have come from a push, and
				// means a newer binary was announced.
				if( BinVersion > NewBinaryVersion )
		    	{
		    		if( WouldYouLikeToGetNewBinary() )
		    		{
		    			CallingActivity.GoToOurApp();
		    		}
		    	}

				if( Version < NewGameVersion )
				{
					ResetLoadInfo( true );
					Version = NewGameVersion;
					PushURL = doc.getDocumentElement().getAttribute("PushURL");
					InURLs = doc.getElementsByTagName("URL");
				}
			}
			else
			{
				// No stored copy: first run, or the files were wiped, so the bundled info is
				// copied to storage and used.
				ResetLoadInfo( false );
				Version = NewGameVersion;
				PushURL = doc.getDocumentElement().getAttribute("PushURL");
				InURLs = doc.getElementsByTagName("URL");
			}
			
			//Register the download servers by priority.
			UpdateDownloadURLS( InURLs );
			
			// Version is the effective stored or bundled version; NewBinaryVersion stays the
			// bundled value, so pushed binary versions are always compared with it.
			if( CheckInfoPush( PushURL, Version, NewBinaryVersion ) )
			{
				OutputMessage("New Info Update Processing");
			}
			else
			{
				OutputMessage("No Info Update Processing");
			}
			return true;
		}
		catch( Exception e )
		{
			OutputMessage( "FAILED LoadInformation: " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Checks only that the first line contains "<Assets>"; a reply whose first line lacks it, such
	 * as an error page, is rejected, and so is a manifest whose tag sits on a later line.
	 */
	private static boolean IsValidAssetXml( File TestFile )
	{
		try
		{
			FileInputStream fstream = new FileInputStream(TestFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));
			String line = reader.readLine();

			boolean ret = (line != null && line.indexOf("<Assets>") >= 0);

			reader.close();
			return ret;
		}
		catch( Exception e )
		{
			OutputMessage( "FAILED IsValidAssetXml: " + e.getMessage() );
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true at once when the marker exists. Otherwise it makes sure the network is up,
	 * downloads the manifest to a temp file and copies it over the stored one when valid. On
	 * failure an existing stored manifest is used; if there is none, it retries with the next
	 * server by recursion, whose depth is bounded by the number of servers.
	 */
	private boolean UpdateAssetList()
	{
		try
		{
			bIsGameInstalled = IsGameInstalled();
			
			if( bIsGameInstalled )
			{
				OutputMessage("Game Already installed");
				return true;
			}
			
			//Game is not installed at this point.
			
			if( !bIsGameInstalled )
			{
				OutputMessage("Game not installed");

				//Not on wifi: keep asking until the device is fully connected.
				if( !CallingActivity.bIsOnWifi )
				{
					// Not on WiFi: repeats the WiFi dialog until the activity reports a full
					// connection; Exit or cancel ends the process.
					while( !CallingActivity.bIsFullyConnected )
					{
						if( !ForcedWouldYouLikeToBeOnWifi() )
						{
							android.os.Process.killProcess(android.os.Process.myPid());
							continue;
						}
						// Positive answer: opens the system WiFi settings; if that cannot start, a
						// plain notice is posted on the UI thread and the loop asks again.
						Intent intentWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
						intentWifi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						try
						{
							CallingActivity.startActivity(intentWifi);
						}
						catch(Exception e)
						{
							CallingActivity.GetHandler().post(new Runnable() {
								public final void run() {
									AlertDialog.Builder Builder = new AlertDialog.Builder(CallingActivity);
									Builder.setMessage("Unable to launch WiFi settings.");
									Builder.show();
								}
							});
						}
						
						//Let user go to wifi, we want focus to be true to the app again and for us to have wifi too.
						Thread.sleep(2000);
						// Waits for the user to come back to the app before checking the network,
						// polling focus every 500 ms.
						while( !CallingActivity.bWindowHasFocus )
						{
							Thread.sleep(500);
						}

						OutputMessage("Window has regained focus after wifi settings.");

						int Attempted = 0;
						// Up to five one-second refreshes of the network status; if still not
						// connected, the outer loop shows the dialog again.
						while( !CallingActivity.bIsFullyConnected && Attempted < 5 )
						{
							Thread.sleep(1000);
							++Attempted;
							CallingActivity.UpdateNetworkStatus();
						}
					}
				}
				else
				{
					// Already on WiFi: waits up to seven seconds for a full connection but
					// continues either way, leaving failures to the download below.
					int Attempted = 0;
					while( !CallingActivity.bIsFullyConnected && Attempted < 7 )
					{
						OutputMessage("Waiting for wifi full connection...");
						Thread.sleep(1000);
						++Attempted;
					}
					
					OutputMessage("Wifi full connection: " + CallingActivity.bIsFullyConnected);
				}
			}
			
			
	    	File TargetFile = new File(AssetXMLPath);
	    	
	    	if( !bIsGameInstalled )
			{
	    		File Target = new File(TempAssetXMLPath);
				OutputStream Out = new FileOutputStream(Target);
				
		        final String Url = DownloadUrl + "/" + GraphicsType + "/" + "AndroidAssets.xml";
				
		        HttpDownload HttpDl = new HttpDownload( Url, Out, 5 );
		        
				// No extra timeout here; the wait ends when HttpDownload stops reporting
				// DOWNLOADING.
				while( HttpDl.getStatus() == HttpDownload.DOWNLOADING )
				{
					Thread.sleep(100);
				}
				Out.close();
				
				// Only a complete and plausible download replaces the stored manifest, so a bad
				// reply cannot overwrite a good one.
				if( (HttpDl.getStatus() == HttpDownload.COMPLETE) && IsValidAssetXml(Target) )
				{
					OutputMessage("Downloaded " + Url);
					CopyFile( TempAssetXMLPath, TargetFile.getPath() );
				}
				else
				{
					// An older manifest on storage is good enough to continue the install.
					if( TargetFile.exists() )
					{
						return true;
					}

					if( HttpDl.getSize() > 0 && HttpDl.getDownloaded() > 0 )
					{
						GotError( ErrorType.UnknownError_Failed );						
					}
					else
					{
						GotError( ErrorType.CouldntConnect_Failed );
					}
					OutputMessage("Failed to download " + Url );
					
					//SyncFailure will try to reconnect to next url if it exists and return success based on if it could even try to perform a sync method.
					if( SyncFailure() )
					{
						//If it has a successive success, then return the UpdateAssetList too.
						if( UpdateAssetList() )
						{
							return true;
						}
					}
					return false;
				}
			}
		}
		catch( Exception e )
		{
			OutputMessage( "FAILED UpdateAssetList: " + e.getMessage() );
			return false;
		}
		return true;
	}
	
	/**
	 * Main entry, blocking and meant for a worker thread. Returns true when content is already
	 * installed or the install finished, false on declined download, lack of space or any failure,
	 * with the reason in GetError except when the user declines. Files are verified one by one, so
	 * a rerun after failure resumes from the first unverified file.
	 */
	public final boolean InstallAssets()
	{
		OutputMessage("***************************");
		OutputMessage("****** InstallAssets ******");
		OutputMessage("***************************");

		try
		{
	    	MessageDigest Summer = MessageDigest.getInstance("MD5");
			byte[]	BaseMD5	=	Summer.digest();
			String BaseMD5Str	=	convertToHex(BaseMD5);
			OutputMessage("Base MD5: " + BaseMD5Str );
			
			File WriteFoldersToHere = new File(InstallPath);
			// The install root must exist before the info and manifest files are written into it.
			WriteFoldersToHere.mkdirs();

			if( !LoadInformation() )
			{
				return false;
			}
			
			if( !UpdateAssetList() )
			{
				OutputMessage("FAILED UpdateAssetList");
				return false;
			}
			
	    	if( bIsGameInstalled )
	    	{
	    		OutputMessage("Skipping install game found...");
	    		return true;
	    	}
	    	
	    	// Declining ends the install with no text appended to ErrorMessage.
	    	if( !WouldYouLikeToDownloadMessageBox() )
	    	{
	    		return false;
	    	}

	    	MessageUpdater.MessageUpdate( CallingActivity.getString(R.string.Downloading) );

	    	// The progress bar is created later on the UI thread, so progress posts below check it
	    	// for null.
	    	CallingActivity.GetHandler().post(new Runnable() {
	    		public final void run() {

	    	    	DownloadProgressBar = new CustomProgressBar(CallingActivity);
	    	    	CallingActivity.addContentView(DownloadProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    	    }
	    	});
	    	
    		File AssetXmlFile = new File(AssetXMLPath);
	    	InputStream AssetXmlStream = new FileInputStream(AssetXmlFile);

	    	DocumentBuilderFactory dbf	=	DocumentBuilderFactory.newInstance();
	    	DocumentBuilder db	=	dbf.newDocumentBuilder();
	    	// Parses the stored manifest, which UpdateAssetList has just refreshed or kept.
	    	Document doc	=	 db.parse(AssetXmlStream);
	    	AssetXmlStream.close();
	    	doc.getDocumentElement().normalize();
	    	int i=0;
	    	NodeList nList	=	doc.getElementsByTagName("Information");
			// Reads only the first Information element; missing or non-numeric totals, or sizes
			// above the int range, throw and make the install return false.
			while(i<nList.getLength() && i <= 0)
			{
				Node nAssetNode = nList.item(0);
				
				if(nAssetNode.getNodeType()==Node.ELEMENT_NODE)
				{
					Element eAssetElement	=	(Element) nAssetNode;
					TotalFiles = Integer.parseInt(eAssetElement.getAttribute("TotalNumberOfFiles").trim());
					TotalSize = Integer.parseInt(eAssetElement.getAttribute("TotalSize").trim());
				}
				i++;
			}

			OutputMessage("Checking Space for Installation: " + MegsAvailable + " Requires: " + TotalSize/(1024*1024)+"10");
			// Whole megabytes by integer division plus a 10 MB margin. E.g. TotalSize 734,003,200
			// bytes is 700 MB, needs 710, and fails with 700 available.
			if( TotalSize / (1024*1024) + 10 > MegsAvailable )
			{
				GotError( ErrorType.NotEnoughSpace_Failed );						
				return false;
			}
			
			NodeList nodeLst = doc.getElementsByTagName("Directory");
		    OutputMessage("Root element " + doc.getDocumentElement().getNodeName());
		    
		    
		    OutputMessage("Information of all Directories");

			// Each Directory element's LocalPath is a folder under InstallPath holding its File
			// entries.
			for (int s = 0; s < nodeLst.getLength(); s++)
			{
			    
			    Node fstNode = nodeLst.item(s);
			    
			    if(fstNode.getNodeType() == Node.ELEMENT_NODE)
			    {
			    	//For each directory, now get each file
				    	
			    	Element fstElmnt = (Element) fstNode;

			    	NodeList nDirectoryList	=	fstElmnt.getElementsByTagName("File");
	    			final String localPath = fstElmnt.getAttribute("LocalPath");
	    			
	    			OutputMessage("Checking/Installing Directory:" + s + " " + localPath );
	    			
	    			//Make the directory already.
	    			File LocalFile = new File(InstallPath + localPath);
	    			// The folder is created before any file is written, and an empty ".nomedia"
	    			// file keeps the media scanner from indexing the content.
	    			LocalFile.mkdirs();
	    			
	    			//Exclude the directory from the MediaStore
	    			LocalFile = new File(InstallPath + localPath + "/.nomedia");
	    			OutputStream Out = new FileOutputStream(LocalFile);
	    			Out.close();
	    			
	    			final String DirectoryMsg = String.format("%s (%d of %d)\n", CallingActivity.getString(R.string.InstallDirectory), s + 1, nodeLst.getLength() );
	    			
	    			int iDirectoryList=0;
	    			
	    			// The index advances only when a file is verified or synced; after a failure
	    			// that SyncFailure answers with another server, the same file is tried again.
	    			while(iDirectoryList<nDirectoryList.getLength())
	    			{
	    				Node DirectoryItem = nDirectoryList.item(iDirectoryList);
	    				
	    				if( DirectoryItem.getNodeType() == Node.ELEMENT_NODE )
	    				{
	    					Element DirectoryElement = (Element) DirectoryItem;
		    				final String FileName = DirectoryElement.getAttribute("Name");
		    				final String FileSize = DirectoryElement.getAttribute("Size");
		    				final String ChkSum	= DirectoryElement.getAttribute("MD5");
		    				final String Split	= DirectoryElement.getAttribute("Split");
		    				
			
		    			
		    				final String FinalFileName = InstallPath + localPath + "/" + FileName;
		    				final String CheckSumCheckPath = FinalFileName + "_check";

		    				final String FileMsg = String.format("%s (%d of %d) %s\n", CallingActivity.getString(R.string.File), iDirectoryList + 1, nDirectoryList.getLength(), FileName); 
		    				
		    				// Overall percentage is CurrentSize / TotalSize before this file is
		    				// counted; e.g. 50 MB of 200 MB shows 25%.
		    				TotalDownloadMessage = String.format("%s %3.0f%s %s (%d of %d)\n", CallingActivity.getString(R.string.Downloaded), CurrentSize/(float)TotalSize * 100.0f, "%", CallingActivity.getString(R.string.File), CurrentFiles, TotalFiles);
		    				CurrentMessage = TotalDownloadMessage + DirectoryMsg + FileMsg;
		    				
		    				final float Progress = CurrentSize/(float)TotalSize;
		    				
		    				CallingActivity.GetHandler().post(new Runnable() {
		    					public final void run() {
		    						if( DownloadProgressBar != null )
		    						{
		    							DownloadProgressBar.Progress = Progress;
		    						}
		    					}
		    				});
		    				++CurrentFiles;
		    				CurrentSize += Integer.parseInt(FileSize.trim());
		    				
		    				// Already verified from an earlier run: skipped without reading the
		    				// data.
		    				if( HasValidCheckSum( CheckSumCheckPath, ChkSum ) )
		    				{
		    					if( bMessageReporting )
		    					{
		    						MessageUpdater.MessageUpdate( CurrentMessage );
		    					}
		    					++iDirectoryList;
		    				}
		    				else
		    				{
		    					// The first file needing work switches reporting on, so later
		    					// skipped files also update the message.
		    					bMessageReporting = true;
			    				if( bMessageReporting )
								{
									MessageUpdater.MessageUpdate( CurrentMessage );
								}
			    				
			    				OutputMessage("On FinalFileName:" + FileName + " " + iDirectoryList + " CHK " + ChkSum );
			    				
								// Split files are assembled from parts: each part is synced and
								// verified alone, then appended to the final file while one
								// running digest covers the whole; part files and their "_check"
								// files are deleted afterwards.
								if( Split.equals("YES") )
								{
									File OneFile = new File(FinalFileName);
									OutputStream OneFileOut = new FileOutputStream(OneFile);

									MessageDigest md = MessageDigest.getInstance("MD5");

									ArrayList<String> CheckFiles = new ArrayList<String>();

									OutputMessage("SplitFile");
									NodeList nSplitList = DirectoryElement.getElementsByTagName("SplitFile");
									int iSplit = 0;
									while( iSplit < nSplitList.getLength() )
									{
										Node SplitFile		= nSplitList.item(iSplit);
										if( SplitFile.getNodeType() == Node.ELEMENT_NODE )
										{
					    					Element SplitElement= (Element) SplitFile;
											final String SFN 	= SplitElement.getAttribute("Name");
											final String SFS 	= SplitElement.getAttribute("Size");
											final String SFCS	= SplitElement.getAttribute("MD5");
											final String SFC	= SplitElement.getAttribute("Compressed");
											
											final String SFNPath= InstallPath + localPath + "/" + SFN;
											final String SFNCheckSumCheckPath = SFNPath + "_check";
			
											File OnePartFile		= new File(SFNPath);
											
											final String MsgLow = String.format("%s (%d of %d) %s\n", CallingActivity.getString(R.string.SplitFile), iSplit + 1, nSplitList.getLength(), SFN);
											CurrentMessage = TotalDownloadMessage + DirectoryMsg + FileMsg + MsgLow;
				    						if( bMessageReporting )
				    						{
				    							MessageUpdater.MessageUpdate( CurrentMessage );
				    						}
											
				    						OutputMessage("On SplitFileName:" + SFN + " " + iSplit );
				    						
											// Parts use their own Compressed attribute and are
											// fetched from the directory's LocalPath on the
											// server.
											InputStream PartIn =  SyncFile(localPath, SFN, SFS, SFCS, SFNPath, SFNCheckSumCheckPath, SFC.equals("YES") );
											if( PartIn != null )
											{
						        				int l;
						        				byte[] buffer = new byte[1024];
												while( (l=PartIn.read(buffer)) > 0 )
												{
													md.update(buffer, 0, l);
													OneFileOut.write(buffer, 0, l);
												}
												PartIn.close();
												CheckFiles.add(SFNCheckSumCheckPath);
												CheckFiles.add(SFNPath);

												++iSplit;
											}
											else
											{
												// A failed part wrote nothing to the final file, so
												// after switching server the same part is retried;
												// with no server left the install stops.
												if( !SyncFailure() )
												{
													OneFileOut.close();
													return false;
												}
											}
										}
										else
										{
											++iSplit;
										}
									}
									OneFileOut.close();
									byte[] MD5Of = md.digest();

									DeleteFiles(CheckFiles);
									final String ComputedMD5 = convertToHex(MD5Of);
									
									// The digest is recorded before the comparison; a wrong value
									// stored here never equals ChkSum, so the file is rebuilt on
									// the next run.
									WriteCheckSum(CheckSumCheckPath, ComputedMD5);

									if( !ChkSum.equals( ComputedMD5 ) )
									{
										GotError( ErrorType.Composite_Failed );		
										OutputMessage("FAILED COMPOSITE CHECKSUM" + ChkSum+ " to " + ComputedMD5 );
										return false;
									}
									OutputMessage("CHECKSUM MATCHES!!!");
									++iDirectoryList;
								}
								else
								{
									OutputMessage("NormalFile");
									// Normal files rely on SyncFile's verification; the returned
									// stream is only closed.
									InputStream FileIn =  SyncFile(localPath, FileName, FileSize, ChkSum, FinalFileName, CheckSumCheckPath, DirectoryElement.getAttribute("Compressed").equals("YES") );
									if( FileIn != null )
									{
										FileIn.close();
										++iDirectoryList;
									}
									else 
									{
										if( !SyncFailure() )
										{
											return false;
										}
									}
								}
								
							}
		    			}
	    				else
	    				{
	    					// Text and other non-element nodes between File entries are skipped.
	    					++iDirectoryList;
	    				}
	    			}
			    }
		    }
		}
		catch( Exception e )
		{
			// Any uncaught exception, including XML parse or number errors, ends the install with
			// false and leaves the marker unwritten.
			OutputMessage( "FAILED LowLevelInstallation: " + e.getMessage() );
			return false;
		}

		//Install completed fully
		OutputMessage("CompleteGameInstall");
    	try
    	{
    		// A one-byte marker; only its existence matters. A write failure is only logged, so
    		// the next run repeats the checks but skips verified files.
    		File CompleteFile = new File(CompletenessPath );
    		OutputStream Out = new FileOutputStream(CompleteFile);
			byte[] OutBuf=new byte[1];
			OutBuf[0] = 1;
    		Out.write(OutBuf);
    		Out.close();
    	}
    	catch( Exception e)
    	{
    		OutputMessage("Failed CompleteGameInstall");
    	}

    	// The bar is removed on the UI thread and the field cleared, so late progress posts find
    	// null and do nothing.
    	CallingActivity.GetHandler().post(new Runnable() {
        	public final void run() {
        		if( DownloadProgressBar != null )
				{
        			ViewGroup parent = (ViewGroup)DownloadProgressBar.getParent();
        			parent.removeView(DownloadProgressBar);
        			DownloadProgressBar = null;
				}
        	}
        });
    	
		return true;
	}
}
