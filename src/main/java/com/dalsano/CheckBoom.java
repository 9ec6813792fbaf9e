/*
 * Labelled check box built from the checkboom layout, where both the container and the inner
 * CheckBox toggle one checked state. The constructors only inflate the layout. init must run
 * before setEnabled, setChecked, isChecked or setTypeface, because init is what finds cbx and
 * text.
 */
package com.dalsano;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** Custom check box widget*/
public class CheckBoom extends RelativeLayout {

//================================================================================================================================================

	/// Log support
	public static final boolean DBG = true;
	static final String TAG = "CheckBoom";
	
//================================================================================================================================================

	TextView text;
	/**
	 * Null until init runs.
	 */
	public CheckBox cbx;
	Context context;
	
//================================================================================================================================================
	
	public CheckBoom(Context context) {
		super(context);
		this.context 	= context;
		View.inflate(context, R.layout.checkboom, this);
	}
	public CheckBoom(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.context 	= context;
		View.inflate(context, R.layout.checkboom, this);
	}
	public CheckBoom(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		this.context 	= context;
		View.inflate(context, R.layout.checkboom, this);
	}

	//----------------------------------------------------------------
	/// Initialize
	public void init(int label,int leftdrawable,boolean checked) {
		// label is a string resource id; 0 keeps the layout's own text.
		init(null,leftdrawable, checked);
		if (label!=0)
			text.setText(label);
	}
	public void init(String label,int leftdrawable,boolean checked) {
		cbx				= (CheckBox)findViewById(R.id.cxbx);
		text			= (TextView)findViewById(R.id.text);
		if (label!=null)
			text.setText(label);
		// A leftdrawable of 0 shows no icon to the left of the label.
		text.setCompoundDrawablesWithIntrinsicBounds(leftdrawable, 0, 0, 0);
		cbx.setChecked(checked);
		// Pushes the container's current enabled state down to the box and label that were just
		// found.
		setEnabled(isEnabled());
		//-----------------------------------------
		cbx.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The CheckBox has already toggled itself before this runs, so this line undoes
				// that. performClick then hands the tap to the container's listener, which makes
				// the single toggle. An owner that replaces that listener, as AttaboyFrequency
				// does, must make the toggle itself.
				cbx.setChecked(!cbx.isChecked());
				performClick();
			}
		});
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Default container behaviour: a tap anywhere on the row flips the box.
				cbx.setChecked(!cbx.isChecked());
			}
		});
	}
	
	//----------------------------------------------------------------
	/// typeface
	public void setTypeface(Typeface tf) {text.setTypeface(tf);}
	
	//----------------------------------------------------------------
	/// enable
	public void setEnabled(boolean enab) {
		super.setEnabled(enab);
		cbx.setEnabled(enab);
		text.setEnabled(enab);
		// Clickability and focus follow the enabled state, so a disabled row ignores taps on the
		// container.
		setClickable(enab);
		setFocusable(enab);
	}
	
	//----------------------------------------------------------------
	/// checked
	public void setChecked(boolean c) {
		// Ignored while disabled, so this method cannot change a disabled box.
		if (isEnabled())
			cbx.setChecked(c);
	}
	
	//----------------------------------------------------------------
	/// checked
	public boolean isChecked() {return(cbx.isChecked());}
	
	
//------------------------------------------------------------------------------------------------------------------------------------------------

}
