/*
 * Shows a web page in a WebView, taking the url and an optional done-button label from the extras
 * of the starting intent. A page start puts up a cancelable loading spinner and a page finish
 * takes it down. onPause blanks the view and onResume reloads it, and Back steps through the
 * WebView's history before leaving. Any exception during setup closes the screen through finishme.
 */
package com.dalsano;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class Gearup extends NBActivity {
	WebView mWebView = null;
	ProgressDialog dialog = null;
	boolean cleared = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
		setContentView(R.layout.layout_gearup);
		getActivityHelper().setupActionBar("BOOM", 0); 
		mWebView = (WebView) findViewById(R.id.webview);
		String theurl = getIntent().getExtras().getString("com.dalsano.url");
		String donetext = getIntent().getExtras().getString("com.dalsano.done");
		Button b = (Button) findViewById(R.id.endwebview);
		// Without a done label the button is hidden entirely.
		if (donetext != null) b.setText(donetext); else b.setVisibility(View.GONE);
		// The event name depends on the same url marker that onPrepareOptionsMenu tests.
		if(theurl.contains("sparq")) { Analytics.send(Gearup.this, "sparq_rated"); } else { Analytics.send(Gearup.this,"gearup"); }
			
		mWebView.setWebViewClient(new WebViewClient(){
			// Records whether the last event was a start or a redirect; onPageFinished closes the
			// spinner only after a start, so the finish of a redirect leaves it up for the page
			// that follows.
			private int webViewPreviousState;
			private final int PAGE_STARTED = 0x1;
			private final int PAGE_REDIRECTED = 0x2;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				webViewPreviousState = PAGE_REDIRECTED;
				mWebView.loadUrl(urlNewString);
				return false; 
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				webViewPreviousState = PAGE_STARTED;
				// A new spinner is made only when none is showing, so chained starts don't stack
				// dialogs; the user can cancel it, and the cancel listener does nothing more.
				if (dialog == null || !dialog.isShowing()) dialog = ProgressDialog.show(Gearup.this, "", getString(R.string.loadingmessage), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				});
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if(webViewPreviousState==PAGE_STARTED)
				{
					if (dialog != null) { dialog.dismiss(); dialog = null; }
				}
			}
		});
		setUpWebView(theurl);
		} catch (Exception e) { e.printStackTrace(); finishme(null); }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes the menu item of the same kind as the current page, using the same url test as
		// onCreate.
		if(getIntent().getExtras().getString("com.dalsano.url").contains("sparq")) menu.removeItem(R.id.sparqMenuItem); else menu.removeItem(R.id.gearupMenuItem);
		return true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// onPause blanks the page, so it is loaded again when the screen comes back
		if (cleared) mWebView.reload();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		mWebView.clearView();
		// cleared stays true after the first pause, so every later resume reloads the page.
		cleared = true;
	}
	public void finishme(View v)
	{
		Gearup.this.finish();
		// Applies R.anim.down as the enter animation and no exit animation.
		overridePendingTransition(R.anim.down, 0);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the page history first and leaves the screen only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true; }
		return super.onKeyDown(keyCode, event);
	}
	private void setUpWebView(String url) {
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled before loadUrl, so the first page already runs with it.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
	}

}
