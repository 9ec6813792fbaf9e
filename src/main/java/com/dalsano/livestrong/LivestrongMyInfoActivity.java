/*
 * Shows and edits the current user's info: the name, the motivation and fundraising message
 * rendered from HTML, and the avatar. It also links to changing the password or fundraising URL
 * and to opening the page in a browser. Tapping the avatar opens an image picker. decodeUri
 * downsamples the picked image and, when the device is connected, ProcessSaveMyPhoto uploads it
 * and then refreshes the avatar. save() reads both text fields, and ProcessSaveMyInfo sends only
 * the ones that differ from the user's stored values. It closes the screen on success and shows an
 * alert otherwise.
 */
package com.dalsano.livestrong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsano.Analytics;
import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;
import com.dalsano.util.DrawableManager;

import java.io.IOException;
import java.io.InputStream;

public class LivestrongMyInfoActivity extends LivestrongActivity {

    /**
     * Request code matched in onActivityResult.
     */
    private static final int PICK_PHOTO = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.livestrong_my_info_layout);
		show();
		Analytics.send(this, "livestrong", "my_info");
	}

    protected void show() {

    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();

    	((TextView) this.findViewById(R.id.username)).setText( 
    			new StringBuilder( String.valueOf(user.getFirstName()) ).append(" ").append( user.getLastName() ).toString()
    			);
    	// When a value is null, the field keeps the layout's own content.
    	if ( user.getMotivation() != null ) {
			((TextView) this.findViewById(R.id.why_iam_doing_this)).setText(
					Html.fromHtml( user.getMotivation() )
				);
		}
    	if ( user.getFundraisingMessage() != null ) {
			((TextView) this.findViewById(R.id.my_fundraising_message)).setText(
					Html.fromHtml( user.getFundraisingMessage() )
				);
		}
    	
    	ImageView avatar = (ImageView) this.findViewById(R.id.avatar);
		if ( user.getPersonalPhotoUrl() != null ) {
			DrawableManager.getInstance().fetchDrawableOnThread( user.getPersonalPhotoUrl(), avatar );
		}

		avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	pickPhoto();
            }
		});

    }
    protected void pickPhoto() {
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    	// Any image MIME type may be picked.
    	photoPickerIntent.setType("image/*");
    	startActivityForResult(photoPickerIntent, PICK_PHOTO); 
    }
    
    public void changePassword(View v) {
    	
    	startActivity(new Intent(this, LivestrongChangePasswordActivity.class));
    	
    }
    public void changeFundraisingUrl(View v) {
    	
    	startActivity(new Intent(this, LivestrongChangeFundraisingUrlActivity.class));
    	
    }    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // Only PICK_PHOTO is handled, and a pick that doesn't return RESULT_OK does nothing.
        switch(requestCode) { 
        case PICK_PHOTO:
            if(resultCode == RESULT_OK){  
                try {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // Decoding happens on the UI thread before the task starts. A failed read only
                    // prints the stack trace, and nothing is uploaded.
                    Bitmap yourSelectedImage = decodeUri(selectedImage);
                    
            		if ( NikeBOOM.isConnected( this )) {
                        new ProcessSaveMyPhoto().execute(yourSelectedImage);
            		}
                	

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // Decodes the image downsampled by a power of two so that it stays near 300px
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the image size into o, without allocating pixels.
        o.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        final int REQUIRED_SIZE = 300;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Halves the size until one more halving would put both sides under 300. Example:
            // 1200x800 becomes 600x400 (scale 2), then 300x200 (scale 4). Halving again gives 150
            // and 100, both below 300, so the loop stops at scale 4.
            if (width_tmp / 2 < REQUIRED_SIZE && height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // The second pass decodes the pixels with the power-of-two sample size. The stream is
        // reopened because the first one was read and closed.
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        in.close();
        return bitmap;
    }


    public void viewFundraisingUrl(View v) {
    	
    	// Opens whatever getFullFundraisingUrl returns, parsed as a URI, with ACTION_VIEW.
    	startActivity(new Intent( android.content.Intent.ACTION_VIEW, 
                Uri.parse( LivestrongService.getInstance().getCurrentUser().getFullFundraisingUrl() ) ));

    }
    public void save(View v) {

    	// The fields hold rendered text, so any HTML in the stored values is sent back as plain
    	// text.
    	String motivation = ((TextView) this.findViewById(R.id.why_iam_doing_this)).getText().toString();
    	String fundraisingMessage = ((TextView) this.findViewById(R.id.my_fundraising_message)).getText().toString();
    	
    	if ( NikeBOOM.isConnected( this )) {
            new ProcessSaveMyInfo().execute(motivation, fundraisingMessage);
    	}
    }
    public void success() {
    	finish();
    }
   
    private class ProcessSaveMyPhoto extends AsyncTask<Bitmap, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(LivestrongMyInfoActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.dialog.setMessage("Saving image...");
            this.dialog.show();          
        }
       
        @Override
        protected Boolean doInBackground(Bitmap... params) {
        	
            // True unless the service throws; false shows the general error. onPostExecute
            // refreshes the avatar from the user's current photo URL whatever the outcome.
            boolean saved = true;

            try {

            	Bitmap newImage = params[0];
            	
            	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
            	// An image equal to the user's current avatar skips both service calls and still
            	// returns true.
            	if ( !newImage.equals( user.getAvatar() )) {
                	LivestrongService.getInstance().uploadPersonalPhoto( newImage );
                	LivestrongService.getInstance().getPersonalPhoto();
            	}
            	
            } catch (LivestrongServiceException e) {
            	saved = false;
            }
            
            return saved;
       }
       
       @Override
       protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if ( this.dialog.isShowing() ) {
                this.dialog.dismiss();
            }

        	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
        	ImageView avatar = (ImageView) findViewById(R.id.avatar);
    		if ( user.getPersonalPhotoUrl() != null ) {
    			DrawableManager.getInstance().fetchDrawableOnThread( user.getPersonalPhotoUrl(), avatar );
    		}
    		if ( !result ) {
    			failure(R.string.myinfo_general_error);
    		}
    		
       }
    }


    private class ProcessSaveMyInfo extends AsyncTask<String, Void, Integer> {
        private final ProgressDialog dialog = new ProgressDialog(LivestrongMyInfoActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.dialog.setMessage("Saving...");
            this.dialog.show();          
        }
       
        @Override
        protected Integer doInBackground(String... params) {
        	// 0 means success. A caught exception's code replaces it, and any non-zero code shows
        	// the general error.
        	Integer code = 0;

            try {
            	
            	String motivation  = params[0];
            	String fundraisingMessage = params[1];
            	
            	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
            	// Each value is sent only if its text changed. The motivation goes through
            	// updatePersonalPageInfo. The fundraising message is set on the user object and
            	// saved by saveUserPreferences, with this activity as the context.
            	if ( !motivation.equals( user.getMotivation() )) {
                	LivestrongService.getInstance().updatePersonalPageInfo( motivation );
            	}
            	if ( !fundraisingMessage.equals( user.getFundraisingMessage() )) {
	            	// The user object is changed before saving, so it keeps the new text even if
	            	// saveUserPreferences throws.
	            	user.setFundraisingMessage( fundraisingMessage );
	                LivestrongService.getInstance().saveUserPreferences( LivestrongMyInfoActivity.this );
            	}
            	
            } catch (LivestrongServiceException e) {
            	
            	code = e.getCode();
            	
            }
            return code;

        }
       
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if ( this.dialog.isShowing() ) {
                this.dialog.dismiss();
            }
            // Example: with both fields unchanged nothing is sent, the task returns 0 and the
            // screen closes.
            if (result==0) {
            	success();
            } else {
            	failure(R.string.myinfo_general_error);
            }
       }
    }


}
