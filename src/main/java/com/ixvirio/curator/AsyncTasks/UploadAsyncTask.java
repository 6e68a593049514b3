/*
 * Zips two files from external storage, the hotspot service's current log and an eval-mode text
 * file, into logs.zip and opens a mail chooser with the archive attached, all from a background
 * task started by a fragment. doInBackground drives the work: it checks the HotspotService
 * singleton, removes any old archive, calls zip, then emailCompressedLogFile, which starts the
 * chooser through the fragment given to the constructor. Without the service it posts a toast on
 * the UI thread instead. The execute arguments are not read, and the result is always null, so
 * onPostExecute only logs.
 */
package com.ixvirio.curator.AsyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.service.HotspotService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadAsyncTask extends AsyncTask<String, Integer, Double>
{
	public UploadAsyncTask(Fragment fragment){
		mFragment =  fragment;
	}
	
	/**
	 * Starts the chooser activity and supplies the host Activity for the toast.
	 */
	final Fragment mFragment;
	final static String TAG = "UploadAsyncTask";
	/**
	 * Used both as the read chunk size and as the BufferedInputStream buffer size, in bytes.
	 */
	private final static int BUFFER = 10000;
	/**
	 * Zip the files in _files placing the result in resultZipFile
	 *  
	 * @param _files array of files to add to zip
	 * @param resultZipFile the result zip file
	 */
	public void zip(File[] _files, File resultZipFile) 
	{
		try 
		{
		  BufferedInputStream origin = null;
		  FileOutputStream dest = new FileOutputStream(resultZipFile);
	      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
		                                        dest));
	      byte data[] = new byte[BUFFER];

		  // Each source becomes one flat entry named only by its base name, so no directory path
		  // is stored.
		  for(int i = 0; i < _files.length; i++) 
		  {
			  Log.v("Compress", "Adding: " + _files[i]);
			  FileInputStream fi = new FileInputStream(_files[i]);
			  origin = new BufferedInputStream(fi, BUFFER);
			  ZipEntry entry = new ZipEntry(_files[i].getName());
			  out.putNextEntry(entry);
			  int count;
			  // read returns up to BUFFER bytes, or -1 at end of file; only count bytes are
			  // written, so for a 12500-byte file the second pass writes 2500 bytes, not 10000.
			  while((count = origin.read(data, 0, BUFFER)) != -1) 
			  {
				  out.write(data, 0, count);
			  }
			  origin.close();
		    }
	        // Closing finishes the last entry and writes the archive's central directory, without
	        // which the zip cannot be read.
	        out.close();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	private boolean emailCompressedLogFile(File compressedLogFile){
		String emailIntentChooserTitle = "Send logs ...";
		String mimeType            = "text/plain";
		String defaultRecipient    = "client_eng@support.example";
		String additionalRecipient = "client_qa@support.example";
		String subjectLine         = String.format( "Client Diagnostic Log - %s", new Date() );
		// Size is shown in whole KB by integer division, so 1536 bytes shows as 1 and a file under
		// 1024 bytes as 0.
		String messageBody         = String.format( "<Problem Description Goes Here>\n\nAttached Log Name: %s, Log Size: %d KB",
				                                     compressedLogFile.getName(),
				                                     compressedLogFile.length() / 1024
				                                   );
		Intent uploadIntent = new Intent( Intent.ACTION_SEND );
		uploadIntent.setType( mimeType );
		uploadIntent.putExtra( Intent.EXTRA_EMAIL,   new String[]{defaultRecipient, additionalRecipient} );
		uploadIntent.putExtra( Intent.EXTRA_SUBJECT, subjectLine   );
		uploadIntent.putExtra( Intent.EXTRA_TEXT,    messageBody   );
		if(compressedLogFile != null){
			Uri attachmentUri = Uri.fromFile( compressedLogFile );
			uploadIntent.putExtra( Intent.EXTRA_STREAM, attachmentUri );
		}
		// The chooser lets the user pick a mail app; this method returns true whenever it gets
		// this far.
		mFragment.startActivity( Intent.createChooser( uploadIntent, emailIntentChooserTitle ) );
		return true;	
	}
		
	/**
	 * Zips the log files and offers the archive for sending by e-mail
	 * @param params unused
	 * @return always null
	 */
	protected Double doInBackground(String... params) {
		try{
			// Only this branch builds and sends the archive; otherwise the user just sees a toast.
			if(HotspotService.getInstance() != null) {
				String evalLogFile = HotspotService.getInstance().getLogFileName();
				File storage = Environment.getExternalStorageDirectory();
				// An existing logs.zip is deleted first, so each run builds the archive from
				// scratch.
				File zipFile = new File(storage, "logs.zip");
				if(zipFile.exists()) zipFile.delete();
				// The log name comes from the service and, like the eval-mode file, is resolved
				// against the external storage root.
				File[] source = {new File(storage, evalLogFile),
						         new File(storage, "ds_eval_mode.txt")}; 
				zip(source, zipFile);
				emailCompressedLogFile(zipFile);
			} else {
				// A toast needs a looper, so it is shown from the UI thread.
				final Activity activity = mFragment.getActivity();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Hotspot service not available!", Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			// do nothing
		}
		// Always null, which is what onPostExecute receives.
		return null;
	}

	protected void onPostExecute(Double result) {
		Log.i(TAG, "Command sent");
	}

	protected void onProgressUpdate(Integer... progress) {
		Log.i(TAG, "Progress =" + progress[0]);
	}
}
