/*
 * Lets the current user edit the fundraising shortcut. show() fills in the current full URL and
 * the editable short form. changeFundraisingUrl checks the entry and, when NikeBOOM.isConnected
 * returns true, starts ProcessSaveFundraisingUrl. The task shows a progress dialog and calls
 * updateShortcut off the UI thread, but only when the value has changed. It then turns its result
 * code into either closing the screen or an alert.
 */
package com.dalsano.livestrong;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;

import org.apache.commons.lang3.StringUtils;

public class LivestrongChangeFundraisingUrlActivity extends LivestrongActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.livestrong_change_fundraising_url_layout);
		show();
	}

    protected void show() {

    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
    	((TextView) this.findViewById(R.id.current_fundraising_url)).setText(user.getFullFundraisingUrl());
    	((TextView) this.findViewById(R.id.fundraising_url)).setText(user.getFundraisingUrl());

    }
    public void changeFundraisingUrl(View v) {
    	String fundraisingUrl = ((TextView) this.findViewById(R.id.fundraising_url)).getText().toString();
    	
    	// An empty field is rejected before any network work starts.
    	if (StringUtils.isEmpty(fundraisingUrl)) {
    		failure(R.string.complete_fundraising_url);
    	} else {
    		// When isConnected returns false, no save runs and this method shows nothing itself.
    		if ( NikeBOOM.isConnected( this )) {
                new ProcessSaveFundraisingUrl().execute(fundraisingUrl);
    		}
    	}
    }
    public void success() {
    	finish();
    }
    private class ProcessSaveFundraisingUrl extends AsyncTask<String, Void, Integer> {
        private final ProgressDialog dialog = new ProgressDialog(LivestrongChangeFundraisingUrlActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.dialog.setMessage("Saving...");
            this.dialog.show();          
        }
       
        @Override
        protected Integer doInBackground(String... params) {
        	// 0 means success. A caught LivestrongServiceException replaces it with the
        	// exception's own code.
        	Integer code = 0;

            try {
            	
            	String fundraisingUrl = params[0];
            	
            	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
            	// An unchanged URL skips the service call and still returns 0, so the screen
            	// closes as a success.
            	if (fundraisingUrl.equals(user.getFundraisingUrl())==false) {
            		LivestrongService.getInstance().updateShortcut(fundraisingUrl);
            	}
            	
            } catch (LivestrongServiceException e) {
            	
            	code = e.getCode();
            	
            }
            return code;

        }
       
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if it is still showing.
            if ( this.dialog.isShowing() ) {
                this.dialog.dismiss();
            }
            // Example: 0 closes the screen through success(). A service code of 2613 shows the
            // shortcut error string, and any other code, such as 500, shows the general error.
            if (result==0) {
            	success();
            } else if (result==2613) {
            	failure(R.string.signup_shortcut_error);
            } else {
            	failure(R.string.myinfo_general_error);
            }
       }
    }


}
