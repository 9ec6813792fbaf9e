/*
 * Runs a background download of new files for the activity it is given and shows progress and
 * result dialogs along the way. Each call to fetch, downloadremaining or fetcher saves the fetch
 * time, cancels any earlier task and starts a FetcherTask. That task calls parseXML on a
 * DownloadBoom, asks a fresh Coachinator how many files to fetch, then loops over performdownload
 * while the UI thread shows dialogs through progdog. The task reports its phases by publishing
 * negative PP codes, and non-negative values are counts of finished files. The background thread
 * and the dialogs share the volatile fields, and any Cancel or Done button stops work by setting
 * abort on the task's Coachinator.
 */
package com.dalsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.Date;

public class Fetcher implements H {
	static final boolean DBG = true;
	private static final String TAG = "Fetcher";

	Activity activity = null;
	public Fetcher(Activity activity) {this.activity = activity;}

	/**
	 * remainingcount starts at the checked-in file count and the background loop lowers it by one
	 * per finished file; it is volatile because other threads may read it.
	 */
	int sportno = 0; boolean bfinishfetch = false; String versionname = ""; volatile int remainingcount = 0;
	boolean internetconnected = false;

	/**
	 * Phase codes passed to progdog; the task publishes them negated so onProgressUpdate can tell
	 * a phase (negative) from a count (zero or more), and PP0 is only shown directly from
	 * onPreExecute.
	 */
	static final int PP0_ANNOUNCE = 0;
	static final int PP1_LOADING = 1;
	static final int PP2_REMOVEOLDFILES = 9;
	static final int PP3_NONEW = 3;
	static final int PP4_THEREARENEW = 4;
	static final int PP4A_LOADINGNEW = 41;
	static final int PP5_SUCCESSFULLOAD = 5;
	static final int PP6_DONE = 6;

	//SAVED FROM THE CALLER FOR USING WITHIN THE FETCHERTASK
	private volatile ProgressDialog mProgressDialog = null; 
	private volatile AlertDialog mAlertDialog = null; 
	/**
	 * fetching is set in onPreExecute and cleared when a run ends; while it is false the
	 * background loops stop and progdog shows only the PP3 and PP5 notices.
	 */
	boolean fetching; private boolean g_hiddensearch; String folder; private boolean g_removefiles; private volatile int maxallowed;
	Coachinator coachinator;

	/**
	 * Set on the UI thread once a dialog is answered; doInBackground polls it after publishing
	 * PP4.
	 */
	private volatile boolean responded;

	/**
	 * Clearing both references also ends the background wait on mAlertDialog, and it lets the next
	 * dialog replace the old one rather than stack on it.
	 */
	private void dismisser()
	{
		if(mProgressDialog!=null) mProgressDialog.dismiss(); mProgressDialog=null;
		if(mAlertDialog!=null) mAlertDialog.dismiss(); mAlertDialog = null;
	}
	private void progdog(int pp) //DOES THE DIALOG ONLY IF fetching, EXCEPT FOR THE SUCCESS AND NO-NEW NOTICES, WHICH ARRIVE AFTER THE TASK HAS CLEARED fetching
	{
		// Always dismissing first keeps at most one dialog on screen.
		dismisser();
		if (fetching || pp == PP5_SUCCESSFULLOAD || pp == PP3_NONEW) g_progdog(pp);
	}
	/**
	 * Builds the dialog for one phase on the UI thread; codes with no case, such as PP1, PP2 and
	 * PP6, show nothing here.
	 */
	private void g_progdog(int pp)
	{
		switch (pp) {
		case PP0_ANNOUNCE: mProgressDialog = new ProgressDialog(activity); mProgressDialog.setTitle("Loading Attaboys"); mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); mProgressDialog.setProgress(0);  mProgressDialog.setMessage("Available Downloads");
		// Cancel only sets abort; the background task stops at its next check of abortified.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int whichButton) { coachinator.setabort(true); }});
		mProgressDialog.show(); break;
		// With a hidden search no alert appears: abort is set and responded marked, so a quiet run
		// ends without waiting for the user.
		case PP3_NONEW:  responded = false; if (g_hiddensearch) { coachinator.setabort(true); responded = true; break; }
		mAlertDialog = new AlertDialog.Builder(activity).setTitle("Loading Attaboys").setMessage("There are no new files")
		.setNegativeButton("Done",new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int whichButton) { coachinator.setabort(true); responded = true; }})
		.show(); break;
		// No question is asked: the choice is logged as a yes and responded set at once, so the
		// background wait falls through and the download bar replaces the spinner.
		case PP4_THEREARENEW: responded = false;
				Analytics.send(activity,"Settings","update>yes");
				 responded = true; progdog(PP4A_LOADINGNEW);  
		break; 
		case PP4A_LOADINGNEW:
			mProgressDialog = new ProgressDialog(activity); mProgressDialog.setTitle("Loading Attaboys"); mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			mProgressDialog.setProgress(0);
			// The bar's maximum is the smaller of the checked-in count and the caller's cap, e.g.
			// 12 new files with a cap of 8 gives a maximum of 8.
			mProgressDialog.setMax(nload < maxallowed ? nload : maxallowed); 
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int whichButton) { coachinator.setabort(true); }});
			mProgressDialog.show(); 
			break;
		case PP5_SUCCESSFULLOAD: responded = false; coachinator.setabort(true); responded = true;
		mAlertDialog = new AlertDialog.Builder(activity).setTitle("Loading Attaboys").setMessage("Downloaded Successful")
		.setNegativeButton("Done",new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int whichButton) { coachinator.setabort(true); responded = true; }})
		.show();
			break;
		default: break;
		}
	}

	int nload = 0;

	/**
	 * A hidden search capped at max files that keeps old files, so finding nothing ends silently.
	 */
	public void fetch(int max) { bfinishfetch = true; fetcher(false,true,max); } 
	/**
	 * Shows the no-new alert when nothing is found, and the very large cap means in effect no
	 * limit.
	 */
	public void downloadremaining(View v) {fetcher(false,false,999999);}
	boolean erred = false;
	/**
	 * Does nothing without a connection.
	 */
	public void fetcher(boolean removefiles, boolean hiddensearch, int incomingmax) 
	{
		if (NikeBOOM.isConnected(activity)) {
			if (fetchertask != null) { fetchertask.cancel(true); fetchertask.coachinator.setabort(true); } // stop the old task's downloads
			SharedPreferences prefs = activity.getSharedPreferences("BOOM", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			Date dt = new Date(); long timelong = dt.getTime(); editor.putLong("fetchtime", timelong);  editor.commit();  // SAVE THE FETCH TIME
			// Stored on the Fetcher before execute so the new task can read them from its
			// background thread.
			g_removefiles = removefiles; g_hiddensearch = hiddensearch;
			(fetchertask = new FetcherTask()).execute(incomingmax);
		}
	}

	/**
	 * Clearing fetchertask lets onCancelled see null and clear fetching; a task cancelled by a
	 * newer fetcher call finds the newer task there and leaves fetching alone.
	 */
	public void cancel()
	{
		if (fetchertask != null) fetchertask.cancel(true); fetchertask = null;
	}

	FetcherTask fetchertask = null;
	private class FetcherTask extends AsyncTask<Integer, Integer, Void> { // Params, Progress, Result
		Coachinator coachinator; // this task's own, so a newer task can't swap it under a running download
		@Override protected void onPreExecute() {
			fetching = true;
			// A fresh Coachinator per run is kept on both the task and the Fetcher, so dialog
			// buttons reach the current one; old dialog references are dropped without being
			// dismissed.
			coachinator = Fetcher.this.coachinator = new Coachinator(activity); coachinator.setabort(false); responded = false; mAlertDialog = null; mProgressDialog = null;
			progdog(PP0_ANNOUNCE);
		}
		@Override protected Void doInBackground(Integer... theinput) {
			// ASSUMES ACCESS TO THE INTERNET HERE
			// CONNECT TO THE URL AND GET THE DATA
			DownloadBoom toshoot = new DownloadBoom(activity, "http://assets.example/");
			// Volatile because g_progdog reads it on the UI thread to set the bar's maximum.
			maxallowed = theinput[0];
			publishProgress(-PP1_LOADING);
			toshoot.parseXML();
			// Old files are removed only when the caller asked for it and nothing has aborted,
			// using a Coachinator of their own.
			if ( fetching && g_removefiles && !coachinator.abortified) {
				publishProgress(-PP2_REMOVEOLDFILES);
				Coachinator tempCoachinator = new Coachinator(activity); tempCoachinator.removeold(activity);
			}
			nload = 0;
			if ( fetching && !coachinator.abortified) {
				nload = coachinator.checkindownload(toshoot, sportno, maxallowed);
			}
			remainingcount = nload;
			// With nothing to fetch, the no-new notice is published unless the run already
			// aborted, e.g. by Cancel during parsing.
			if (nload == 0) { if (!coachinator.abortified) publishProgress(-PP3_NONEW); }
			else if ( fetching) {
				publishProgress(-PP4_THEREARENEW);
				// Polls every 125 ms until the PP4 handling sets responded, so downloads don't
				// start before the bar exists; an abort or a cleared fetching also ends the wait.
				while (responded==false &&  fetching && !coachinator.abortified) try { Thread.sleep(125); } catch (java.lang.InterruptedException e) {}
				int n = 0;
				while ( fetching && !coachinator.abortified) {	int r = coachinator.performdownload();
					if(r < 0) break; else if(r > 0) { n++; remainingcount--; } publishProgress(n);	if(remainingcount <= 0) break;}
				if (coachinator.enddownloadsok()) {  
					publishProgress(-PP5_SUCCESSFULLOAD);  //OK THIS IS NOT A PROGRESS UPDATE, BUT THE UPDATE ARGS ARE JUST -N
				}
			}
				if (!isCancelled()) fetching = false; // a cancelled task leaves the flag to the newer one
			// WAIT UNTIL THE USER CLOSES ANY SHOWING ALERT
			while (mAlertDialog!=null && mAlertDialog.isShowing()) try { Thread.sleep(125); } catch (java.lang.InterruptedException e) {}
			// Published last, so the progress bar closes only after any alert has gone.
			publishProgress(-PP6_DONE); 
			return null; 
		
		}
		/**
		 * Runs on the UI thread: negative values are phase codes, and anything else moves the
		 * horizontal bar.
		 */
		@Override protected void onProgressUpdate(Integer...progress) {
			// mAlertDialog is cleared without being dismissed because the background thread has
			// already waited for it to close.
			switch(progress[0]) { case -PP6_DONE: if(mProgressDialog!=null) mProgressDialog.dismiss(); mAlertDialog = mProgressDialog = null;  break;
			case -PP4_THEREARENEW: progdog(PP4_THEREARENEW); break;
			case -PP3_NONEW: progdog(PP3_NONEW); break;
			case -PP5_SUCCESSFULLOAD: progdog(PP5_SUCCESSFULLOAD); break;
			case -PP1_LOADING: if(mProgressDialog!=null) mProgressDialog.setMessage("Loading"); break;
			case -PP2_REMOVEOLDFILES: if(mProgressDialog!=null) mProgressDialog.setMessage("Removing Old Files"); break;
			default:if(mProgressDialog!=null) { mProgressDialog.setProgress(progress[0]);  } else Log.w(TAG, "Got PROGRESS "+progress[0]+" after dialog was ended");
			break;
			}
		}
		/**
		 * relist runs only when no error was flagged and the host activity is an EditCoaches.
		 */
		@Override protected void onPostExecute(Void result) {
			fetching = false;
			if (!erred && activity instanceof EditCoaches) ((EditCoaches)activity).relist();
		}
		@Override protected void onCancelled() { if (fetchertask == null) fetching = false; }
	}
}
