/*
 * Shows six about pages in a ViewFlipper, each a FrameLayout whose first child is an ImageView
 * backdrop, with title and description text. onResume inflates the layout, collects the pages into
 * frames in flip order and sets their fonts. onPause drops every backdrop bitmap and empties
 * frames, so the two must alternate. The left and right button handlers first call index to hide
 * one neighbour page and load the other, then animate the flipper. closeButton finishes, or opens
 * NikeBOOM when started with a true launchmain extra.
 */
package com.dalsano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalsano.util.Typefaces;

import java.util.ArrayList;
import java.util.Iterator;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** About BOOM.*/
public class AboutBoom extends Activity {

//================================================================================================================================================

    ViewFlipper         flipper;
    /**
     * Page containers are looked up again on every onResume, because onResume calls setContentView
     * each time and replaces the views.
     */
    private FrameLayout aboutLayout;
    private FrameLayout revealLayout;
    private FrameLayout workoutLayout;
    private FrameLayout livestrongLayout;
    private FrameLayout sparqLayout;
    private FrameLayout gearupLayout;
    /**
     * Pages in flip order. A page's index here is also its backdrop's index in bgid. Filled in
     * onResume and emptied in onPause.
     */
    private final ArrayList<FrameLayout> frames = new ArrayList<FrameLayout>();
    /**
     * True only when the starting intent carries a true launchmain extra.
     */
    private boolean launchmain = false;
    /**
     * Backdrop drawables by page index, in the same order as frames; index loads bgid[i] into page
     * i.
     */
    static int[] bgid = {
    	R.drawable.about_boom,
    	R.drawable.about_reveal,
    	R.drawable.about_workout,
    	R.drawable.about_livestrong,
    	R.drawable.about_sparq,
    	R.drawable.about_grearup,
   	  };

	/**
	 * Font for the description text. It is set in onResume before setFonts runs.
	 */
	Typeface tfNormal = null;
	
//================================================================================================================================================
	
    private Animation inFromRightAnimation() {

		// Slides the incoming page from one parent width to the right into place. The matching out
		// animation uses the same 450 ms, so both pages move together.
		TranslateAnimation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(450);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;

	}

    /**
     * Moves the leaving page from its place to one parent width left. It is paired with
     * inFromRightAnimation.
     */
    private Animation outToLeftAnimation() {
		TranslateAnimation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoLeft.setDuration(450);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

    private Animation inFromLeftAnimation() {

        // Mirror of the right-hand pair, timed at 500 ms to match outToRightAnimation.
        TranslateAnimation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;

    }

    private Animation outToRightAnimation() {
        TranslateAnimation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

//================================================================================================================================================
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// With no extras, the layout is set here. With extras, only launchmain is read. onResume
    	// sets the layout in both cases.
    	Bundle extras = getIntent().getExtras();
    	if(extras==null)
    		setContentView(R.layout.about);
    	else {
    		// An absent launchmain key reads as false.
    		launchmain = extras.getBoolean("launchmain");
    	}
	}

    //----------------------------------------------------------------
    /// Resume activity
	@Override
	public void onResume() {
		super.onResume();
		// Each resume inflates a fresh view tree, so every field below must be looked up again.
		setContentView(R.layout.about);
        flipper = (ViewFlipper)findViewById(R.id.flipper);
        aboutLayout = (FrameLayout)findViewById(R.id.aboutBoom);
        revealLayout = (FrameLayout)findViewById(R.id.aboutReveal);
        workoutLayout = (FrameLayout)findViewById(R.id.aboutWorkout);
        livestrongLayout = (FrameLayout)findViewById(R.id.aboutLivestrong);
        sparqLayout = (FrameLayout)findViewById(R.id.aboutSparq);
        gearupLayout = (FrameLayout)findViewById(R.id.aboutGearup);
        // Cleared first so that a resume which was not preceded by onPause cannot add the pages
        // twice.
        frames.clear();
        frames.add(aboutLayout);
        frames.add(revealLayout);
        frames.add(workoutLayout);
        frames.add(livestrongLayout);
        frames.add(sparqLayout);
        frames.add(gearupLayout);
        // Loaded before the loop because setFonts reads tfNormal.
        tfNormal = Typefaces.get(this, "fonts/Gotham-Black.otf");
        Iterator<FrameLayout> iter = frames.iterator();
        while (iter.hasNext())
        	setFonts(iter.next());
	}

    //----------------------------------------------------------------
    /// Pause activity
	@Override
	public void onPause() {
		super.onPause();
        // Releases each page's backdrop bitmap. The cast requires the first child of every page to
        // be an ImageView.
        for (FrameLayout layout: frames)
        	((ImageView)layout.getChildAt(0)).setImageDrawable(null);
        // Emptied, so index matches no page until onResume rebuilds the list.
        frames.clear();
		System.gc();
	}

	private void setFonts(View v)
	{
		Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
        TextView titleText = (TextView)v.findViewById(R.id.titleText);
        titleText.setTypeface(tf);
        TextView descriptionText = (TextView)v.findViewById(R.id.descriptionText);
        descriptionText.setTypeface(tfNormal);
	}

    /// Hides the frame being left and loads the image of the frame being shown
    private int index(View v,int di)
    {   
    	// The page is the button's grandparent: the button sits in a container directly inside the
    	// page's FrameLayout.
    	ViewParent parent = v.getParent();
    	ViewGroup vg = (ViewGroup)parent.getParent();
    	int id = vg.getId();
    	//---------------
    	int ix = frames.size();
    	// Searches from the end for the page with that id. ix ends at -1 when none matches, and
    	// then nothing is hidden or loaded.
    	while (--ix >= 0)
    		if (id == frames.get(ix).getId())
    			break;
    	//---------------
    	if (ix >= 0) {
        	// Neighbours on either side of the current page. Moving right (di = +1) from page 2
        	// hides page 1 and loads page 3. Moving left (di = -1) from page 2 hides page 3 and
        	// loads page 1.
        	int ixoff = ix-di;
        	int ixon = ix+di;
        	// Out-of-range neighbours are skipped. For example, moving left from page 0 gives
        	// ixoff 1 and ixon -1, so page 1 is only hidden.
        	if (ixoff >= 0 && ixoff < frames.size()) {
        		FrameLayout vx = frames.get(ixoff);
        		vx.setVisibility(View.GONE);
        		View childAt = vx.getChildAt(0);
        		if (childAt instanceof ImageView)
        			((ImageView)childAt).setImageDrawable(null);
        	}
        	if (ixon >= 0 && ixon < frames.size()) {
        		FrameLayout vx = frames.get(ixon);
        		View childAt = vx.getChildAt(0);
        		if (childAt instanceof ImageView)
        			((ImageView)childAt).setImageResource(bgid[ixon]);
        		vx.setVisibility(View.VISIBLE);
        	}
    	}
    	//---------
    	return (ix);
    }
    
    //----------------------------------------------------------------
    /// Left button
    public void leftButton(View v) {
    	// Runs before showPrevious, so the page being entered is visible and has its image when
    	// the animation starts.
    	index(v,-1);
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showPrevious();
    }

    //----------------------------------------------------------------
    /// Right button
    public void rightButton(View v) {
    	index(v,+1);
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext(); 
    }
 
    //----------------------------------------------------------------
    /// Close button
   public void closeButton(View v) {
        // FLAG_ACTIVITY_SINGLE_TOP reuses a NikeBOOM instance already at the top of the task
        // instead of stacking a new one.
        if (launchmain)
        	startActivity(new Intent(this,NikeBOOM.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        else
        	finish();
    }

//------------------------------------------------------------------------------------------------------------------------------------------------

}
