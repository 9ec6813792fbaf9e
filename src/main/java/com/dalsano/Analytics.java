/*
 * Reports page views through the AppMeasurement library. Each send call gets the Application from
 * an Activity or Service context and builds a fresh AppMeasurement. It then sets fixed account and
 * server fields plus the page values passed in, and calls track. Calls made from any other kind of
 * context send nothing.
 */
package com.dalsano;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.omniture.AppMeasurement;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** This class handles Omniture analytics.*/
public class Analytics {

//================================================================================================================================================

	/// Log support
	public static final boolean DBG = true;
	static final String TAG = "Analytics";

//================================================================================================================================================
	
	/// Send a discrete hit
	public static void send(Context c,String pagevalue) {send(c,"",pagevalue);}
	/// Send a hit
	public static void send(Context c,String sitesection,String pagevalue) {
		Application application = null;
		// Only Activity and Service expose getApplication here. A plain Context, such as a
		// receiver's, returns before any tracking.
		if (c instanceof Activity)
			application = ((Activity)c).getApplication();
		else if (c instanceof Service)
			application = ((Service)c).getApplication();
		else
			return;
		//-----------------------------------------------------------------
		try {
			AppMeasurement s = new AppMeasurement(application);
			// Two report suites, given as one comma-separated string.
			s.account						= "YOUR_REPORT_SUITE_ID"+","+"YOUR_GLOBAL_REPORT_SUITE_ID";
			s.server						= "YOUR_REPORT_SUITE_ID";
			s.pageURL						= "";
			s.currencyCode					= "USD";
			s.channel						= "acmeblast";
			s.prop12						= "acmeblast";
			s.prop21						= "brand";
			s.events						= "event13";
			//*************************************
			s.debugTracking					= false; //False for Production, True for Development
    		s.trackingServer 				= "metrics.acme.example";
    		s.trackingServerSecure 			= "metrics.acme.example";
    		s.dc							= "112";
			s.visitorNamespace				= "acme";
			//*************************************
			s.prop18						= sitesection;
			// The page name and eVar48 carry the same value. For example, pagevalue "Settings"
			// gives "BLdrAPP>Settings".
			s.pageName						= "BLdrAPP>"+pagevalue;
			s.eVar48						= "BLdrAPP>"+pagevalue;
			//*************************************
			Log.i(TAG,"SENDING "+sitesection+" "+s.pageName);
			s.track();
		} catch (Exception e) {
			// Any failure while building or tracking is logged and dropped, so callers never
			// receive an exception.
			Log.i(TAG,"failed");
		}
	}
	/**
	 * Sends the same hit as the three-argument send, with subsection added as prop19 and without
	 * the SENDING log line.
	 */
	public static void send(Context c,String sitesection,String subsection,String pagevalue) {
		Application application = null;
		if (c instanceof Activity)
			application = ((Activity)c).getApplication();
		else if (c instanceof Service)
			application = ((Service)c).getApplication();
		else
			return;
		//-----------------------------------------------------------------
		try {
			AppMeasurement s = new AppMeasurement(application);
			s.account						= "YOUR_REPORT_SUITE_ID"+","+"YOUR_GLOBAL_REPORT_SUITE_ID";
			s.server						= "YOUR_REPORT_SUITE_ID";
			s.pageURL						= "";
			s.currencyCode					= "USD";
			s.channel						= "acmeblast";
			s.prop12						= "acmeblast";
			s.prop21						= "brand";
			s.events						= "event13";
			//*************************************
			s.debugTracking					= false; //False for Production, True for Development
    		s.trackingServer 				= "metrics.acme.example";
    		s.trackingServerSecure 			= "metrics.acme.example";
    		s.dc							= "112";
			s.visitorNamespace				= "acme";
			//*************************************
			s.prop18						= sitesection;
			s.pageName						= "BLdrAPP>"+pagevalue;
			s.eVar48						= "BLdrAPP>"+pagevalue;
			s.prop19						= subsection;
			//*************************************
			s.track();
		} catch (Exception e) {
			Log.i(TAG,"failed");
		}
	}

//------------------------------------------------------------------------------------------------------------------------------------------------

}
