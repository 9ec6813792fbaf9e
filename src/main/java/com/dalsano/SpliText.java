package com.dalsano;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** Row widget: left icon and text, right text and icon */
public class SpliText extends RelativeLayout {

	TextView leftext;
	TextView rightext;

	public SpliText(Context context) {
		this(context, null);
	}
	public SpliText(Context context,AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.splitext, this);
		leftext		= (TextView)findViewById(R.id.leftext);
		rightext	= (TextView)findViewById(R.id.rightext);
	}

	//----------------------------------------------------------------
	/// Initialize; a text resource of 0 leaves the text empty
	public void init(int leftdrawable,int lefttext,int righttext,int rightdrawable) {
		init(leftdrawable, lefttext==0 ? "" : getContext().getString(lefttext),
				righttext==0 ? "" : getContext().getString(righttext), rightdrawable);
	}
	public void init(int leftdrawable,String lefttext,String righttext,int rightdrawable) {
		leftext.setText(lefttext);
		leftext.setCompoundDrawablesWithIntrinsicBounds(leftdrawable, 0, 0, 0);
		rightext.setText(righttext);
		rightext.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightdrawable, 0);
	}

	public void setRightText(String text) {rightext.setText(text);}

	public void setTypeface(Typeface tf) {
		leftext.setTypeface(tf);
		rightext.setTypeface(tf);
	}
}
