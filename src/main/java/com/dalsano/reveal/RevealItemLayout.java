/*
 * A single reveal list row that switches between a past-reveal image, a countdown, a live web
 * page, a hibernation image and a no-connection image by toggling which child views are visible.
 * Each show or set method first hides or clears the views that other states use, then reveals its
 * own, so any of them can be called in any order. The embedded web view runs JavaScript, and its
 * client catches share-scheme links and opens the share dialog instead of loading them. Every web
 * view access is null-guarded, so the row still works when the inflated layout has no web view.
 */
package com.dalsano.reveal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.dialog.ShareDialog;
import com.dalsano.share.MessageFactory;
import com.dalsano.util.Util;

import java.util.List;
import java.util.Vector;

/**
 * Row view whose child references are looked up once in the constructor and then only toggled by
 * the state methods.
 */
public class RevealItemLayout extends LinearLayout{
   private static final String TAG = "RevealItemLayout";
   public ImageView revealImage = null;
   public RelativeLayout countdownLayout = null;
   public WebView webView = null;
   public ImageView hibernateView=null;
   public ImageView noConnectionView=null;
   public TextView previousReveals=null;
   Context context;
   public Activity act=null;
   

   public RevealItemLayout(Context context){
      super(context);
      this.context=context;
      // The cast requires the row to be built with an Activity context, because the share dialog
      // needs an Activity.
      act=(Activity)context;
      inflate(context, R.layout.reveal_list_item, this);
      
      revealImage = (ImageView)findViewById(R.id.reveal_list_image);
      countdownLayout = (RelativeLayout)findViewById(R.id.reveal_countdown_wrapper);
      webView = (WebView)findViewById(R.id.reveal_webview);
      noConnectionView= (ImageView)findViewById(R.id.no_connection);
      hibernateView = (ImageView) findViewById(R.id.hibernate_view);
      previousReveals=(TextView) findViewById(R.id.previousReveals);

      // The web view is only set up if the inflated layout actually contains one.
      if(webView!=null){
	      webView.setWebViewClient(new RevealWebViewClient());
	      WebSettings webSettings = webView.getSettings();
	      webSettings.setJavaScriptEnabled(true);
	      webSettings.setPluginsEnabled(true);
	      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	      webView.setBackgroundColor(0x00000000); //ARGB. Sets the background alpha to 0 so it is transparent with the webView contains alpha, such as a div transparency
      }
   }

   /**
    * Resets the row for reuse: clears the images, hides the optional views and makes the row
    * clickable again, undoing what showHibernate turns off.
    */
   public void setToDefault(){
      revealImage.setImageDrawable(null);
      hibernateView.setImageDrawable(null);
      hibernateView.setVisibility(View.GONE);
 
 		if(webView !=null){
 			webView.setVisibility(View.GONE);
 		}
      noConnectionView.setImageDrawable(null);
      noConnectionView.setVisibility(View.GONE);
      previousReveals.setVisibility(View.GONE);
      this.setClickable(true);
   }
   
   /**
    * Past state: only the reveal image is left visible, and the web view is also cleared so a
    * reused row shows no stale page.
    */
   public void setToPast(){
   	revealImage.setVisibility(VISIBLE);
   	countdownLayout.setVisibility(GONE);
   	hibernateView.setImageDrawable(null);
   	hibernateView.setVisibility(View.GONE);
   	previousReveals.setVisibility(View.GONE);
   	if(webView !=null){
		 webView.setVisibility(GONE);
		 webView.clearView();
	}
   	noConnectionView.setImageDrawable(null);
		noConnectionView.setVisibility(View.GONE);
   }
   
   /**
    * Only acts while a page is showing, so calling it in another state does not switch that row to
    * the past state.
    */
   public void closeWebview(){
   	if(webView !=null){
   		if(webView.getVisibility() == View.VISIBLE){
   			setToPast();
   		}
   	}
   }
   
   /**
    * Hides every other view first, then shows either the web page or the no-connection image,
    * depending on the connection check on the given Activity.
    */
   public void showRevealWebpage(Activity act, String url){
      revealImage.setImageDrawable(null);
      revealImage.setVisibility(View.GONE);
      countdownLayout.setVisibility(View.GONE);
      
      hibernateView.setImageDrawable(null);
      hibernateView.setVisibility(View.GONE);
      previousReveals.setVisibility(View.GONE);
      noConnectionView.setImageDrawable(null);
      noConnectionView.setVisibility(View.GONE);
      
      if (NikeBOOM.detectConnection(act)==true){
         if(webView !=null){
         	webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
         }
      }else{
          noConnectionView.setImageResource(R.drawable.reveal_noconnection);
          noConnectionView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Hibernation shows the hibernation image with the previous-reveals text, and disables clicks
    * on the row until setToDefault is called.
    */
   public void showHibernate(){
      revealImage.setImageDrawable(null);
      revealImage.setVisibility(View.GONE);
      countdownLayout.setVisibility(View.GONE);
      if(webView !=null){
      	webView.setVisibility(View.GONE);
      }
      noConnectionView.setImageDrawable(null);
      noConnectionView.setVisibility(View.GONE);
      
      hibernateView.setImageResource(R.drawable.reveal_hibernation);
      hibernateView.setVisibility(View.VISIBLE);
      previousReveals.setVisibility(View.VISIBLE);
      this.setClickable(false);
   }
   
   /**
    * The countdown wrapper is hidden with the rest and then shown again at the end, leaving it and
    * the previous-reveals text as the only visible parts.
    */
   public void showCountdown() {
      revealImage.setImageDrawable(null);
      revealImage.setVisibility(View.GONE);
      countdownLayout.setVisibility(View.GONE);
      if(webView !=null){
      	webView.setVisibility(View.GONE);
      }
      hibernateView.setImageDrawable(null);
      hibernateView.setVisibility(View.GONE);
      
      noConnectionView.setImageDrawable(null);
      noConnectionView.setVisibility(View.GONE);

      countdownLayout.setVisibility(View.VISIBLE);
      previousReveals.setVisibility(View.VISIBLE);
   }
   
   
   /*
    * When the webview loads a link with scheme share://, it is caught
    * here and the share dialog is opened instead of loading the link.
    */
   private class RevealWebViewClient extends WebViewClient {
   	@Override
      public boolean shouldOverrideUrlLoading(WebView view, String url){
   		Log.i(TAG, "webview load URL: " + Uri.parse(url).getScheme());
   		// Returning true in both branches means the web view never handles a link by itself; other
   		// links are loaded into the same view.
   		if(Uri.parse(url).getScheme().trim().equals("share")) {
   			share();
			} else {
				view.loadUrl(url);
			}
			return true;
      }
   }

	/**
	 * Does nothing when offline; otherwise it offers Facebook and Twitter with the reveal message
	 * type.
	 */
	public void share() {
		if (Util.isConnected(context)) {
			List<ShareDialog.ShareWith> sw = new Vector<ShareDialog.ShareWith>();
			sw.add(ShareDialog.ShareWith.FACEBOOK);
			sw.add(ShareDialog.ShareWith.TWITTER);
			ShareDialog sd = new ShareDialog(act, sw, MessageFactory.MESSAGE_TYPE.REVEAL, null);
			sd.show();
		}
	}
}
