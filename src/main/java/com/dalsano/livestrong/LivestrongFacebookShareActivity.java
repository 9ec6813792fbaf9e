/*
 * Shows a title and an HTML message taken from the intent extras "title" and "message", then posts
 * the message through FacebookSharing with the user's full fundraising URL as the link. The
 * activity is its own FacebookShareListener. A successful wall post sets RESULT_OK and closes the
 * screen, and the caller reads that result; errors are only logged. Credentials it receives are
 * stored in the "BOOM" shared preferences.
 */
package com.dalsano.livestrong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalsano.R;
import com.dalsano.fb.FacebookShareListener;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.share.MessageFactory;

public class LivestrongFacebookShareActivity extends LivestrongActivity implements FacebookShareListener {
	
	public static final String MESSAGE = "com.dalsano.fbmsg";

	private static final String TAG = "LivestrongFacebookShareActivity";

	private FacebookSharing facebookShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.livestrong_fb_message_layout);
		show();
	}
	public void show() {
	    
	    Intent intent = getIntent();
	    
		((TextView) this.findViewById(R.id.title)).setText( intent.getStringExtra("title") );
		((TextView) this.findViewById(R.id.message)).setText( Html.fromHtml(  intent.getStringExtra("message") ) );
		
		// Created after the views are filled. publish() depends on it, so show() must have run
		// first.
		this.facebookShare = new FacebookSharing( this, this );
		
	}
	public void publish(View v) {
    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
		
	    // Reads the rendered text, so any markup from the extra is sent as plain text.
	    String message = ((TextView) this.findViewById(R.id.message)).getText().toString();
		Bundle parameters = new Bundle();
	    parameters.putString("message",  message );
	    parameters.putString("link",  user.getFullFundraisingUrl() );
	    // MessageFactory builds the final message from the Livestrong and Facebook types together
	    // with these parameters.
	    this.facebookShare.shareMessage( 
	    		MessageFactory.getMessage( this, MessageFactory.MESSAGE_TYPE.LIVESTRONG, MessageFactory.SHARE_WITH.FACEBOOK, parameters ), 
	    		false );
	    
	}
	@Override
	public void onWallPost(String postId) {
	    
	    this.setResult(Activity.RESULT_OK);
	    this.finish();
	    
	}
	@Override
	public void onWallPostError(String errorMessage) {
		// The screen stays open with no result set, so the caller marks nothing.
		Log.e(TAG, "Here's our facebook error : " + errorMessage);	
	}
	
	@Override
	public void onCredentials(String fbtoken, long fbexpires, String fbname, String imageurl, String fbid) {
		SharedPreferences settings = getSharedPreferences("BOOM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String oldtoken = settings.getString("fbtoken", null); 
		// A changed token, or no stored token at all, replaces the stored image URL and clears the
		// stored name. fbtoken must not be null here.
		if (fbtoken.equals(oldtoken)==false) {
			editor.putString("fbimage", imageurl);
			editor.putString("fbname", null);
		}
		editor.putString("fbtoken", fbtoken);
		editor.putLong("fbexpires", fbexpires);
		// A null id keeps any id stored earlier.
		if (fbid!=null) {
			editor.putString("fbid", fbid);
		}
		editor.commit();
	}

}
