/*
 * Turns an alarm broadcast into a status-bar notification whose text depends on the int extra
 * type, one of the ALARM_TYPE constants. Nothing is posted when the notifications setting in the
 * BOOM preferences is false.
 */
package com.dalsano;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** This class handles reveal alarms.*/
public class AlarmReceiver extends BroadcastReceiver {

//================================================================================================================================================
	
	///=============================================================
	public static final int REVEAL_NOTIFICATION_ID	= 2445;
	
	//---------------------------------------
	public static final int 	ALARM_TYPE_ONEDAY	= 1;
	public static final int 	ALARM_TYPE_ONEHOUR	= 2;
	public static final int 	ALARM_TYPE_NOW		= 3;
	
//================================================================================================================================================
    
	@Override
	public void onReceive(Context context, Intent intent) {
    	int resourceId = 0;
    	///=============================================================
    	Bundle b	= intent.getExtras();
    	// A missing type reads as 0. That value matches no case below and leaves the message
    	// empty.
    	int type	= b.getInt("type");
    	///=============================================================
        SharedPreferences settings	= context.getSharedPreferences("BOOM", Context.MODE_PRIVATE);
        // Notifications count as enabled until the setting is stored as false.
        boolean  notificationsEnabled	= settings.getBoolean	("notifications", true);
		///=============================================================
		if (notificationsEnabled) {
			resourceId	= R.drawable.reps_cell_icon;
			String s	= "";
	    	switch (type) {
	    	case ALARM_TYPE_ONEDAY:
	    		s	= "You have 1 day left until the next big reveal!";
	    		break;
	    	case ALARM_TYPE_ONEHOUR:
	    		s	= "You have 1 hr. until the next big reveal!";
	    		break;
	    	case ALARM_TYPE_NOW:
	    		s	= "The latest Acme reveal has dropped! Get your exclusive Acme access now!";
	    		break;
	    	}
	    	// Uses the older Notification constructor and setLatestEventInfo, with the current
	    	// time as the timestamp.
	    	Notification notice			= new Notification(resourceId,s,new Date().getTime());
	    	notice.flags				|= Notification.FLAG_AUTO_CANCEL;
	    	// AUTO_CANCEL removes the notification when it is tapped. INSISTENT repeats its sound
	    	// until the notification is cancelled or the panel is opened.
	    	notice.flags				|= Notification.FLAG_INSISTENT;
	    	Intent notificationIntent	= new Intent(context, NikeBOOM.class);
	    	// Tapping the notification opens NikeBOOM. Request code 0 and no flags are the same on
	    	// every call.
	    	PendingIntent contentIntent	= PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    	notice.setLatestEventInfo(context, "Acme BOOM", s, contentIntent);
	    	//---------------------------------------------------------
	    	NotificationManager nm	= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	// Because the id is fixed, a newer reveal notification replaces any that is still
	    	// showing.
	    	nm.notify(REVEAL_NOTIFICATION_ID, notice);
		}
	}

//------------------------------------------------------------------------------------------------------------------------------------------------

}
