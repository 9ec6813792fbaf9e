/*
 * A compound view that edits one integer between a low and a high bound, shown as a plain number
 * or as minutes:seconds. It offers plus and minus buttons and an optional slider and increment
 * button. init must run before the value methods, because it finds the child views and stores the
 * bounds. Holding plus or minus drives PressHandler, which repeats steps at a shrinking delay, and
 * a click on a setter expands it while collapsing its sibling setters.
 */
package com.dalsano;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MinuteSetter extends RelativeLayout {

	public static final boolean DBG = true ;
	static final String TAG = "MinuteSetter";
	/**
	 * Invariant: vlow <= vcurrent <= vlow + range, and the seekbar progress is vcurrent - vlow.
	 */
	private int vcurrent ;
	private	int vlow ;
	private int range ;
	TextView minutenumber ;
	SeekBar seekbar ;
	View plus ;
	View minus ;
	View increment ;
	/**
	 * While false, its default, init hides the seekbar and the increment button and keeps the
	 * plus/minus pair; when true the pair is hidden instead.
	 */
	boolean useslider = false ;
	Style mStyle = Style.MS_VALUE_STYLE ;

    /**
     * Step per repeat (+1, -1, or 0 when stopped) and the delay before the next step, both driven
     * by PressHandler.
     */
    private int curdelta = 0;
    private int curdelay;
    private PressHandler presshandler = new PressHandler();
    private OnClickListener folduiListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		dofold() ;
    	}
    };
    /**
     * Kept so that PressHandler can reach a hosting Intervals1 and refresh its total.
     */
    Context context ;

	
	/**
	 * Each constructor inflates the minutesetter layout into this view; the child lookups in init
	 * depend on that layout's ids.
	 */
	public MinuteSetter(Context icontext) {
		super(icontext);
		context = icontext ;
		inflate(icontext, R.layout.minutesetter, this);
	}
	public MinuteSetter(Context icontext, AttributeSet attrs) {
		super(icontext, attrs);
		context = icontext ;
		inflate(icontext, R.layout.minutesetter, this);
	}
	public MinuteSetter(Context icontext, AttributeSet attrs, int defStyle) {
		super(icontext, attrs, defStyle);
		context = icontext ;
		inflate(icontext, R.layout.minutesetter, this);
	}
    
	public void setUnits(String s) {
		TextView tv = (TextView) findViewById(R.id.minuteunits) ;
		tv.setText(s) ;
	}
	
    /**
     * Runs the base init first, then sets the icon image.
     */
    public void init( String label, int low, int current, int hi, int iconid) {
    	init(label, low, current, hi) ;
    	ImageView vim = (ImageView) findViewById(R.id.micon) ;
    	vim.setImageResource(iconid) ;	
    }
    
	public void init( String label, int low, int current, int hi) {
	    	plus = findViewById(R.id.plus) ;
	    	minus = findViewById(R.id.minus) ;
			TextView tv = (TextView) findViewById(R.id.label) ;
			tv.setText(label) ;
			vlow = low ;
			vcurrent = current ;
			// The slider runs from 0 to hi - low; for example, low 5 and current 30 give progress
			// 25.
			range = hi - low ;
			minutenumber = (TextView) findViewById(R.id.minutenumber) ;
			seekbar = (SeekBar) findViewById(R.id.minuteseekbar) ;
			seekbar.setTag(this) ;		// lets seekbar listeners find this instance
			seekbar.setMax(range) ;
			seekbar.setProgress(current - low) ;
			showcurrent() ; 
			// Maps slider progress back to a value; a host that sets its own listener on the same
			// seekbar, as Intervals1 does, replaces this one.
			seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onProgressChanged(SeekBar seekBar, 
			                                  int progress, 
			                                  boolean fromUser)
			    {
			    	if ( fromUser ) {
			    		vcurrent = vlow + progress ;
						showcurrent() ;
			    	}
			    }

			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar)
			    {
			    }

			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar)
			    {
			    }
			});
			increment = findViewById(R.id.increment) ;
			increment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds one only while below the top bound, then moves the slider to match.
					if ( vcurrent+1 <= vlow+range ) {
						seekbar.setProgress(++vcurrent - vlow) ;
						showcurrent() ;
					}
				}
			}) ;
			// A down event starts repeating +1 steps and moves are ignored. Any other action, such
			// as up or cancel, stops the steps and restores the normal image. Returning true keeps
			// the rest of the gesture coming to this listener.
			plus.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
			           switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
							v.setBackgroundResource(R.drawable.btn_plus_pressed);
		                  	presshandler.start(1);
		                  	break;
		            case MotionEvent.ACTION_MOVE:		
							break;
		            default:
					    	presshandler.stop();
							v.setBackgroundResource(R.drawable.btn_plus);

						}
			           return true ;	
				}
			}); 
			// Same as the plus listener, but with -1 steps and the minus images.
			minus.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
			           switch (event.getAction()) {
		              case MotionEvent.ACTION_DOWN:
								  v.setBackgroundResource(R.drawable.btn_minus_pressed);
			                      presshandler.start(-1);
			                      break ;
					  case MotionEvent.ACTION_MOVE:		
						  		break;
					  default:
			                      presshandler.stop();
								  v.setBackgroundResource(R.drawable.btn_minus);
							}
			                return true ;
					}
				}) ;
				// A click on the setter itself runs dofold(), expanding this setter and collapsing
				// its siblings.
				setOnClickListener(folduiListener) ;
				setOnFocusChangeListener( new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}        	
				});
				if ( useslider )
					findViewById(R.id.plusminus).setVisibility(View.GONE) ;
				else {
					increment.setVisibility(View.GONE);
					seekbar.setVisibility(View.GONE) ;
				}

	 }

	 public void setStyle( Style style ) {
			mStyle = style ;
	}

	/**
	 * Takes a slider progress, not a value, and enables plus below the top and minus above the
	 * bottom. It does not redraw the number, so callers follow it with showcurrent.
	 */
	public int setCurrent( int progress) {
		vcurrent = vlow + progress ;
		plus.setEnabled(vcurrent < vlow+range) ;
		minus.setEnabled(vcurrent > vlow) ;
		return vcurrent ;
	}

	/**
	 * Time style treats the value as seconds, so 90 shows as 1:30. A button that becomes disabled
	 * at a bound gets its unpressed image back.
	 */
	public void showcurrent() {
		if ( mStyle == Style.MS_VALUE_STYLE )
			minutenumber.setText(  "   " + vcurrent +"  " ) ;
		else if ( mStyle == Style.MS_TIME_STYLE ) {
            minutenumber.setText( "   "
                    + String.format( "%d:%02d", vcurrent/60, vcurrent%60 ) 
                    + "  ") ;
		}
		plus.setEnabled(vcurrent < vlow+range) ;
		if ( ! plus.isEnabled() )
			plus.setBackgroundResource(R.drawable.btn_plus);
        minus.setEnabled(vcurrent > vlow) ;
		if ( ! minus.isEnabled() )
			minus.setBackgroundResource(R.drawable.btn_minus);
	}

	/**
	 * Expands this setter and collapses every other MinuteSetter in the same parent. This one
	 * becomes unfocusable and disabled, and the others focusable and enabled. The parent must be a
	 * ViewGroup.
	 */
	public void dofold() {					// called on UI click
        ViewGroup vp = (ViewGroup) getParent() ;
        for ( int i = 0 ; i < vp.getChildCount() ; ++i ) { 
        	View wp = vp.getChildAt(i);
        	if ( wp instanceof MinuteSetter ) {
        		final boolean isthis = ( wp == this ) ;
        		((MinuteSetter) wp).dofold(isthis) ;
        		wp.setFocusable(!isthis) ; 
        		wp.setEnabled(!isthis) ; 
        	}
        }
	}
	
	public int getCurrent() {
		return vcurrent ;
	}

	/**
	 * Shows or hides the lower child, touching it only when it exists and its visibility differs.
	 */
	public void dofold( boolean show ) {
		final int visibility = show ? View.VISIBLE : View.GONE ;
		View lower = findViewById(R.id.lower) ;
		if ( lower != null && lower.getVisibility() != visibility ) {
			lower.setVisibility(visibility) ;	
		}
	}

	// Handler to increment values from the plus/minus buttons
	class PressHandler extends Handler {
	    /**
	     * Applies one step clamped to the bounds; reaching a bound sets curdelta to 0, which ends
	     * the repeats. Otherwise it updates the slider, the number and a host's total, then
	     * reschedules itself with a delay that shrinks as d/2 + 20: 256, 148, 94, 67, 53, and on
	     * toward 40 ms.
	     */
	    @Override
		public void handleMessage(Message msg) {
				int vnew = vcurrent + curdelta ;
				if ( vnew < vlow ) vnew = vlow ;
				if ( vnew > vlow + range ) vnew = vlow + range ;
				if ( vnew == vcurrent ) curdelta = 0 ;
				if (curdelta != 0) {
					vcurrent = vnew ;
					seekbar.setProgress(vcurrent - vlow) ; ;
	                showcurrent() ;
	                if ( context instanceof Intervals1 ) {
	                	Intervals1 act = (Intervals1) context ;
	                	act.doshowtotaltime() ;
	                }
	                sleep(curdelay);
	                curdelay = (curdelay/2)+20;
				}
	    }
	    /**
	     * Drops any pending step message first, so only one step is ever queued.
	     */
	    public void sleep(long delayMillis) {
	            removeMessages(0);
	            sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	    /**
	     * Sets the direction, resets the delay to 256 and posts the first step at once.
	     */
	    public void start(int delta) {
	    	curdelta = delta;
	        curdelay = 256;
	        sleep(0);
	    }
	    /**
	     * Only clears the step; the next queued message then finds no change and does not
	     * reschedule.
	     */
	    public void stop() {
	        curdelta = 0;
	    }
	}

	public enum Style {
		MS_TIME_STYLE,
		MS_VALUE_STYLE
	}
}
