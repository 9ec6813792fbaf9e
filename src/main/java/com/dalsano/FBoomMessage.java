/*
 * Fills in the text, image link and post fields for a social share, shows the message for the user
 * to check, and sends them back to the calling activity as result extras. onCreate reads the tweet
 * flag and an optional ShareMessage from the intent, then picks tweetmessages or sportmessages.
 * send formats the final text and finishes with RESULT_OK.
 */
package com.dalsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsano.share.ShareMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FBoomMessage extends Activity implements H {	
    
	private boolean bTweet = false;
	private TextView ebody;
	private String postImageURL = null;
	private int sportno;
	private String message = null;
	private String name = "Sportsbrand BOOM";
	private String caption = "www.sportsbrand.example";
	private String description = "Power your workouts with encouragements from your favorite athletes and coaches";
	private String link = null;
	private ShareMessage shareMessage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
		
	 // A missing extras bundle throws here; the catch leaves bTweet false and shareMessage null,
	 // so a plain share with defaults is shown.
	 try {
			bTweet = getIntent().getExtras().getBoolean("com.dalsano.tweet", false);
			if(getIntent().getExtras().get("com.dalsano.shareMessage") != null ){
				shareMessage = (ShareMessage) getIntent().getExtras().get("com.dalsano.shareMessage");}
		}catch (Exception e) {}
			
		// set  the default sport  to be crosstraining configured with a generic image/photo
		sportno  =  S_CROSSTRAINING;
			
		setContentView(R.layout.fbmessage_layout);
	
		if (bTweet) {
			tweetmessages();			
		} else {
			sportmessages();
		}					
		 ebody = (TextView)findViewById(R.id.emailtext);
		 ebody.setText(message);

	}
	
	private void tweetmessages() {
		if(shareMessage != null) 
			message = shareMessage.getMessage();
	}
	

	private void sportmessages() {
               // sportno is always S_CROSSTRAINING at this point, so that case is the one taken.
               switch (sportno) {
                case S_FOOTBALL:
                        postImageURL = "http://share-images.sportsbrand.example/Football/facebook_share_football.jpg";
                        break;
                case S_BASKETBALL:
                        postImageURL = "http://share-images.sportsbrand.example/Basketball/facebook_share_basketball.jpg";
                        break;
                case S_HOCKEY:
                        postImageURL = "http://share-images.sportsbrand.example/Hockey/facebook_share_hockey.jpg";
                        break;
                case S_BASEBALL:
                        postImageURL = "http://share-images.sportsbrand.example/Baseball/facebook_share_baseball.jpg";
                        break;
                case S_SOCCER:
                        postImageURL = "http://share-images.sportsbrand.example/Soccer/facebook_share_soccer.jpg";
                        break;
                case S_RUGBY:
                        postImageURL = "http://share-images.sportsbrand.example/Rugby/facebook_share_rugby.jpg";
                        break;
                case S_CROSSTRAINING:
                        postImageURL = "http://share-images.sportsbrand.example/Crosstraining/facebook_share_crosstraining.jpg";
                        break;
                }  
       // A ShareMessage replaces every default, including the image link, and sportno 0 goes back
       // to the caller so no sport-specific post is assumed.
       if(shareMessage != null){   
    	                                    message = shareMessage.getMessage();
                                           postImageURL = shareMessage.getPostImageUrl();
                                           name = shareMessage.getName();
                                           caption = shareMessage.getCaption();
                                           description = shareMessage.getDescription();
                                           link = shareMessage.getLink();
                                           sportno = 0;
       }

	}
	
	
	public void send(View v) {
		String msg = message;
	
		Analytics.send(this, "share>"+(bTweet ? "twitter" : "facebook"));
	
		// The tweet text is prefixed with the current time and cut to 139 characters; for example
		// "9:05 " plus a 150-character message is 155 characters, so only the first 139 are sent.
		if (bTweet) {
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
			msg = sdf.format(new Date().getTime()) + " " + msg;
			if (msg.length() >= 140) msg = msg.substring(0, 139);
		}
	
		Intent  ret  = new Intent();
		ret.putExtra("com.dalsano.fbmsg", msg);
		ret.putExtra("com.dalsano.sportno", sportno);
    	ret.putExtra("com.dalsano.fb.name", name);
    	ret.putExtra("com.dalsano.fb.caption", caption);
    	ret.putExtra("com.dalsano.fb.description", description);
    	ret.putExtra("com.dalsano.fb.link", link);
		// The image extra is left out entirely when there is no link, so the caller sees it as
		// absent rather than null.
		if (postImageURL != null) ret.putExtra("com.dalsano.fbjpegurl", postImageURL);
		this.setResult(RESULT_OK, ret);
		
		// Closing the Activity and go back to the caller
		this.finish();	
	}
}
