/*
 * Shows the layout whose resource id comes in the "com.dalsano.layout" extra, finishing at once
 * when the extra is missing or 0. Every clickable view under R.id.layout then closes the screen
 * when tapped.
 */
package com.dalsano;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class EmptyActivity extends Activity {
	public static final boolean DBG = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	int id = getIntent().getIntExtra("com.dalsano.layout", 0);
    	if (id == 0) {
    		finish();
    	} else {
        	setContentView(id);
        	killbuttons((ViewGroup)findViewById(R.id.layout));
    	}
    }

    public void splash(View view) {
	    finish();
    }
	
    /**
     * Walks the tree depth first, last child to first; a clickable group gets the listener and is
     * still descended, so nested views are covered too.
     */
    private void killbuttons(ViewGroup g) {
    	if (g != null) {
    		int n = g.getChildCount();
    		while (--n >= 0) {
    			View v = g.getChildAt(n);
    			if (v.isClickable()) v.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					finish();
    				}
    			});
    			if (v instanceof ViewGroup) {
    				killbuttons((ViewGroup)v);
    			}
    		}
    	}
    }
}
