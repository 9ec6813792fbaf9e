/*
 * A started and bound service that fetches the reveal schedule plist, caches it in internal
 * storage, parses it into a list of DataModel entries, and announces each new list with an
 * "Updated" broadcast. onStartCommand, and refresh after the first good read, run readData on a
 * worker thread and then stop the service. readPlistFromWeb downloads only when the server copy is
 * newer than the cached file. It otherwise falls back to the cache, but only when nothing is in
 * memory yet. When a download succeeds it also stores the gap between the device clock and the
 * server clock. getCurrentRevealData uses that gap to find the current reveal and sets alarms one
 * day before, one hour before and at its start.
 */
package com.dalsano.reveal;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalsano.AlarmReceiver;
import com.dalsano.H;
import com.dalsano.plist.DataModel;
import com.dalsano.plist.ParsePlist;
import com.dalsano.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RevealService extends Service implements H {
	private static final String TAG = "RevealService";

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public RevealService getService() {
			return RevealService.this;
		}
	}
	
	private final IBinder mBinder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
		
	/**
	 * Set once a parsed list has been stored; data then keeps its last good list even when later
	 * reads return nothing.
	 */
	public boolean updated=false;
	protected ArrayList <DataModel> data=null;	
	private Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	private Date mTodayDate=null;
	
	NotificationManager mNotificationManager=null;
	Intent pIntent=null;
	PendingIntent sender=null;
	SharedPreferences settings=null;
	
	
	@Override
	public void onCreate() {
	}
	
	/**
	 * The list and the broadcast are only replaced when parseXML returns a list, so an unchanged
	 * plist or a failed parse keeps the previous data.
	 */
	protected void readData() {
		ArrayList<DataModel> tempData=null;
		
		try {
			tempData=parseXML();
			if(tempData !=null ){
				data = tempData;
				sendBroadcast(new Intent("Updated"));
				updated=true;		
			}
		} catch (IOException e) {
			Log.e(TAG,"Reading PList",e);
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Starting the service");
		// Settings must be loaded here before getCurrentRevealData runs, because that method reads
		// the stored time offset from them.
		settings=getSharedPreferences("BOOM", Context.MODE_PRIVATE);
		
		
        this.pIntent = new Intent("Updated");
		sender = PendingIntent.getBroadcast(this, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Network and file reading run off the main thread; the service stops itself once the read
		// is finished.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// handle loading data from file
				readData();				
				stopSelf();
			}
		}).start();
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
	}
	
	public ArrayList<DataModel> getData(){
		return data;
	}
	
	
	/**
	 * Becomes true once some plist text has been read, whether or not it parsed, and refresh does
	 * nothing until then.
	 */
	boolean firstRead=false;
	public void refresh() {
		if (firstRead==true){		
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// handle loading data from file
					readData();
					stopSelf();
				}
			}).start();
		}//if firstRead
	}
	
	/**
	 * Returns the first entry that is not scheduled and whose end date is still after the
	 * server-adjusted now, marks it CURRENT and sets its alarms. With no match it returns a new
	 * HIBERNATE entry, and with no data a new default entry.
	 */
	public DataModel getCurrentRevealData() {
		DataModel dh=null;
		
		if(data !=null){			
			cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			long timeOffset=settings.getLong("timeoffset", 0);
			// The stored offset is device time minus server time, so subtracting it gives server
			// time: a device 60000 ms fast stores 60000, and now is moved back one minute.
			mTodayDate=new Date(cal.getTimeInMillis()-timeOffset);   
			
			for (DataModel d : data) {
				if (!d.isScheduled()) {
					try {
						Date mEndDate = Util.convertStringDateToDate(d.getRevealEndDate());
						if(mEndDate.after(mTodayDate)){
							createNotifications(Util.convertStringDateToDate(d.getRevealBeginDate()));

							d.setStatus(DataModel.ScheduleStatus.CURRENT);
							dh=d;
						
							Log.i(TAG,"CurrentRevealData:");
							Log.i(TAG,"d.getCountdownBeginDate(): " + d.getCountdownBeginDate());
							Log.i(TAG,"d.getRevealBeginDate(): " + d.getRevealBeginDate());
							Log.i(TAG,"d.getRevealEndDate(): " + d.getRevealEndDate());
							Log.i(TAG,"mTodayDate: " + mTodayDate);
							Log.i(TAG,"Scheduled: " + d.isScheduled());
							return dh;
						}
					} catch (ParseException e) {
						Log.d(TAG,"bad date");
					}
				}
			}
			Log.i(TAG,"HIBERNATE--No CurrentRevealData");
			dh=new DataModel();
			
			dh.setStatus(DataModel.ScheduleStatus.HIBERNATE);
			
		}else{
			dh=new DataModel();
		}
		
			
		return dh;
	}
	
	/**
	 * Sets up to three RTC_WAKEUP alarms for a reveal start, and skips any whose time has already
	 * passed. For a start at 12:00 and a current time of 11:30 on the same day, only the start
	 * alarm is set. Request codes 1, 2 and 3 keep the three PendingIntents apart.
	 */
	private void createNotifications(Date beginDate) {
		//calculate the time for notifications
		cal=Calendar.getInstance();
		// Unlike getCurrentRevealData, this compares against the plain device clock, without the
		// server offset.
		mTodayDate=cal.getTime();
		
		cal.setTime(beginDate);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date dayPriorDate=cal.getTime();
		long dayPrior=cal.getTimeInMillis();
		Log.d("RevealService", "dayPrior: " + dayPrior);
		
		cal.setTime(beginDate);
		cal.add(Calendar.HOUR_OF_DAY, -1);
		Date hourPriorDate=cal.getTime();
		long hourPrior=cal.getTimeInMillis();
		Log.d("RevealService", "hourPrior: " + hourPrior);
		
		cal.setTime(beginDate);
		long revealNow=cal.getTimeInMillis();
		
		Log.d("RevealService", "tc: mTodayDate: " + mTodayDate.getTime());
		Log.d("RevealService", "tc: beginDate: " + beginDate.getTime());
		Log.d("RevealService", "tc: 1 day before: " + dayPriorDate.getTime());
		Log.d("RevealService", "tc: 1 hour before: " + hourPriorDate.getTime());
		

		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.putExtra("type", AlarmReceiver.ALARM_TYPE_ONEDAY);
		AlarmManager alarm = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

			//Notification for 1 day before the reveal
			if (mTodayDate.getTime() <= dayPrior) {
				PendingIntent senderOneDay = PendingIntent.getBroadcast(
						getApplicationContext(), 1, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				alarm.set(AlarmManager.RTC_WAKEUP, dayPrior, senderOneDay);
			}

			//Notification for 1 hour before
			if (mTodayDate.getTime() <= hourPrior) {
				// The same Intent is reused, so the type extra is overwritten before each
				// PendingIntent is made, and each one carries the type set just before it.
				intent.putExtra("type", AlarmReceiver.ALARM_TYPE_ONEHOUR);
				PendingIntent senderOneHour = PendingIntent.getBroadcast(
						getApplicationContext(), 2, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				alarm.set(AlarmManager.RTC_WAKEUP, hourPrior, senderOneHour);
			}

			// Notification for reveal
			if (mTodayDate.getTime() <= revealNow) {
				intent.putExtra("type", AlarmReceiver.ALARM_TYPE_NOW);
				PendingIntent senderNow = PendingIntent.getBroadcast(
						getApplicationContext(), 3, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarm.set(AlarmManager.RTC_WAKEUP, revealNow, senderNow);
			}
	}
	
	/**
	 * Returns fresh plist text when the server copy is newer, or cached text when none is in
	 * memory. Otherwise it returns null, so the caller keeps its current list.
	 */
	private String readPlistFromWeb() throws IOException {		
		BufferedReader br=null;
		StringBuffer sb=new StringBuffer();
		String s=null, url="https://reveal-data.example";
	    	
    	File plist=new File(getFilesDir(), "plist.xml");
    	
		if (Util.isConnected(getApplicationContext())) {
			Date serverDate=new Date(Util.serverDate(getApplicationContext(), url));
			
			
			SharedPreferences.Editor editor=getSharedPreferences("BOOM", Context.MODE_PRIVATE).edit();
			Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Saved as device GMT time minus server time, and read back in getCurrentRevealData.
			editor.putLong("timeoffset", cal.getTime().getTime()-serverDate.getTime());			
			editor.commit();
			
			URL u=new URL(url+"/Reveal/RevealData.plist");
			Date mWebFileModifiedDate=new Date(Util.lastModified(getApplicationContext(),u.toString()));
			Date mLocalFileModifiedDate=null;
			
			if (plist.exists()==true){
				mLocalFileModifiedDate=new Date(plist.lastModified());
				System.out.println("Local file last modified: "+ mLocalFileModifiedDate);
			
			} else {
			 	 // plist hasn't downloaded, so set to year 2000.
				cal=Calendar.getInstance();
				// With no cached file, the local date is set to the year 2000 so that any
				// realistic server modified date counts as newer and triggers a download.
				cal.set(Calendar.YEAR, 2000);
				mLocalFileModifiedDate=cal.getTime();
			}
			
			if (mWebFileModifiedDate.after(mLocalFileModifiedDate)==true){			
				URLConnection connection=u.openConnection();
				int response=-1;
				
				HttpURLConnection httpConnection=(HttpURLConnection)connection;
				response=httpConnection.getResponseCode();
				     
		        if (response==HttpURLConnection.HTTP_OK){
		            InputStream in = httpConnection.getInputStream();
		            
		            try {
		            	br = new BufferedReader(new InputStreamReader(in));
		            	String temp=null;
		            	while ((temp=br.readLine()) !=null) {
		            		// readLine drops line breaks, so the stored and parsed text is the
		            		// plist joined onto a single line.
		            		sb.append(temp);
		            	}
		            } catch (IOException e) {
		                Log.d("Error", "IOException");
		                // a read cut off partway is neither cached nor parsed
		                return null;
		            }finally {
		                try{
		                    br.close();
		                }catch (IOException e) {
		                    Log.d("Error", "IOException");
		                }
		            }            
		            // The cache is only written after the whole body is read, so the file's
		            // modified date marks the last full download.
		            Util.writeInternalStoragePrivate(getApplicationContext(),"plist.xml", sb.toString().getBytes());
		            s=sb.toString();
		        } else {           	
		        	Log.d("Error", "http connection: " + response);
		        	Log.d("Error","http connection: "+ httpConnection.getResponseMessage());
		        	s=null;
		        }
			} else {
	        	s=null;
	        	//Cached plist has not changed since last use
	        	if (data==null || data.size()==0){
	        		s=readPlistFromCache(plist);
	        	}
			}
		} else {
			s=null;
			// No connection, so fall back to the cached plist if nothing is in memory
			if (data==null || data.size()==0){
				s=readPlistFromCache(plist);
			}
		}
		return s;
	}
	
	/**
	 * Returns the cached file as one line of text, or null if the file does not exist yet.
	 */
	private String readPlistFromCache(File plist) throws IOException {
		InputStream instream=null;
		String s=null;
    	try {
    		instream=new FileInputStream(plist);
    		
    		StringBuilder fullString=new StringBuilder();
    		String line;
			
			if( instream !=null ){
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader br = new BufferedReader(inputreader);
	
				while (( line = br.readLine()) != null) {
					fullString.append(line);
					
				}
			}
			instream.close();
			s=fullString.toString();
    	
    	} catch(FileNotFoundException e ) {
    		
    	}
		return s;
	}

	/**
	 * Any parser exception leaves the result null, but firstRead is still set, so refresh becomes
	 * possible after any plist text has been read.
	 */
	public ArrayList <DataModel> parseXML() throws IOException {
		ArrayList <DataModel> list=null;
	
		//check url for plist and read file
		String xml=readPlistFromWeb();
				
		if (xml != null){
			//parse the file
			ParsePlist pp = new ParsePlist();	
			
			try {
				list=pp.parsePlist(xml);
			} catch (Exception e) {
				
			}
			firstRead=true;
		}
		return list;
	}
}
