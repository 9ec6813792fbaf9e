/*
 * Shows a list of share targets built from the caller's list of ShareWith values, and starts the
 * matching activity for a result when a row is tapped. The adapter and the click listener both
 * index the same choices list by row position, so row n always means choices.get(n). An optional
 * message type and Bundle go to MessageFactory to prefill the text; the constructor without them
 * leaves the type null and sends no message extra.
 */
package com.dalsano.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.FBoomMessage;
import com.dalsano.H;
import com.dalsano.R;
import com.dalsano.livestrong.LivestrongFacebookShareActivity;
import com.dalsano.share.MessageFactory;

import java.util.List;

/**
 * Dialog listing the ways to share
 */
public class ShareDialog extends PDialog {
  /**
   * Tapping a row for UNUSED or EMAIL only closes the dialog, and an UNUSED row shows empty text.
   */
  public enum ShareWith { UNUSED, FACEBOOK, TWITTER, EMAIL }
	List<ShareWith> choices;
	/**
	 * Null means no prefilled message is built for either target.
	 */
	MessageFactory.MESSAGE_TYPE shareMessageType = null;
	/**
	 * The second constructor replaces this with the caller's Bundle; the empty default serves the
	 * first constructor.
	 */
	Bundle parameters = new Bundle();
	
	public ShareDialog(Activity activity, List<ShareWith> shareWith) {
		super(activity);
		choices = shareWith;
		createDialog();
	}
	
	public ShareDialog(Activity activity, List<ShareWith> shareWith, MessageFactory.MESSAGE_TYPE shareMessageType, Bundle b) {
		super(activity);
		choices = shareWith;
		this.shareMessageType = shareMessageType;
		this.parameters = b;
		createDialog();
	}

	protected void createDialog() {
		setContentView(R.layout.dialoglist_layout);
		
		setTitle("Share:");
		
		ListView listview = (ListView )this.findViewById(android.R.id.list);
		listview.setTextFilterEnabled(true);

		listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// The dialog is dismissed before the activity starts, and position comes from this
				// list's adapter, so it always falls within choices.
				switch (choices.get(position)) {
					case FACEBOOK:
						// A Livestrong workout-done share on Facebook goes to its own activity,
						// with fixed title and message strings in place of MessageFactory text.
						if (shareMessageType == MessageFactory.MESSAGE_TYPE.LIVESTRONG_WORKOUT_DONE) {
                getActivity().startActivityForResult(
                        new Intent(getActivity(), LivestrongFacebookShareActivity.class)
                            .putExtra("title", getActivity().getResources().getString(R.string.your_fundraising_message))
                            .putExtra("message", getActivity().getResources().getString(R.string.finish_workout_fundraising_message)),
                        H.RQ_livestrongfacebook);
              
            }
            else {
              // Any other Facebook share opens FBoomMessage with RQ_facebookpost, and adds a built
              // message only when a type was given.
              Intent intent = new Intent(getActivity(), FBoomMessage.class);
              if (shareMessageType != null) {
                intent.putExtra("com.dalsano.shareMessage", MessageFactory.getMessage(getActivity(), shareMessageType, MessageFactory.SHARE_WITH.FACEBOOK, parameters));
              }
              getActivity().startActivityForResult(intent, H.RQ_facebookpost);
            }
						break;
					case TWITTER:
						// Twitter reuses FBoomMessage, flagged by com.dalsano.tweet, with request
						// code 2.
						Intent intent = new Intent(getActivity(), FBoomMessage.class)
							.putExtra("com.dalsano.tweet", true);
						if (shareMessageType != null) {
              intent.putExtra("com.dalsano.shareMessage", MessageFactory.getMessage(getActivity(), shareMessageType, MessageFactory.SHARE_WITH.TWITTER, parameters));
            }
						getActivity().startActivityForResult(intent, H.RQ_twitterpost);
						break;
					default:
						break;
				}
			}
		} );

		listview.setAdapter(new DialogListAdapter());
	}
	
	private class DialogListAdapter extends BaseAdapter {
		public DialogListAdapter() {
		}

		public int getCount() {
			// The row count follows choices, so an empty list shows no rows and a null list throws
			// here.
			return choices.size();
		}

		public Object getItem(int position) {
			// The item is the row index itself, not the ShareWith value.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView slv;

			// A recycled view can be cast to ListItemView because this adapter creates no other
			// kind of row.
			if (convertView == null) {
				slv = new ListItemView(getActivity());
			} else {
				slv = (ListItemView )convertView;
			}
			
			String text1 = "";
			String text2 = "";

			switch (choices.get(position)) {
				case FACEBOOK:
					text1 = "FACEBOOK";
					text2 = "Tell friends you're using BOOM. Get live comments back from them.";
					break;
				case TWITTER:
					text1 = "TWITTER";
					text2 = "Twitter to your followers about Nike BOOM";
					break;
				case EMAIL:
					text1 = "EMAIL";
					text2 = "Email friends about Nike BOOM.";
					break;
				default:
					break;
			}
			
			slv.setcontents(text1, text2);

			return slv;
		}
	}
	
	protected class ListItemView extends RelativeLayout {
		private TextView text1;
		private TextView text2;
		
		public ListItemView(Context context) {
			super(context);
			inflate(context, R.layout.sharelistitem, this);
			this.text1 = (TextView )findViewById(R.id.text1);
			this.text2 = (TextView )findViewById(R.id.text2);
		}

    public void setcontents(String t1, String t2) {
      // Clears the drawables on all four sides of the title view before setting the new text.
      text1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      text1.setText(t1);
      text2.setText(t2);
    }
	}
}
