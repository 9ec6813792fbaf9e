/*
 * Lists the current user's gifts and lets the user select one, mark it as thanked, or send thanks
 * through LivestrongFacebookShareActivity. show() binds a DonationsAdapter over the user's gift
 * list. The adapter holds the single selected gift: item clicks set it, and updateButtonState
 * reads it to enable the two buttons. Marking a gift sets its flag, saves the whole list under the
 * user's cons id through LivestrongDatabase, clears the selection and redraws the list. A share
 * that returns RESULT_OK runs the same marking path.
 */
package com.dalsano.livestrong;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.Analytics;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongGift;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.database.LivestrongDatabase;
import com.dalsano.util.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class LivestrongDonationsActivity extends ListActivity {


	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
	
	/**
	 * One formatter serves every row's date column; it is used only from getView on the UI thread.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.livestrong_donations_layout);

		show();

		Analytics.send(this, "livestrong", "my_donations");

	}
	
    protected void show() {

    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
    	
    	// The adapter is built over this same list object, so flags set on its gifts appear in the
    	// rows without reloading.
    	List<LivestrongGift> donations = user.getGifts();
    	
    	getListView().setAdapter( new DonationsAdapter(this, R.layout.livestrong_donations_row_layout, donations) );
    	getListView().setOnItemClickListener( onItemClickListener() );
    	
    	((TextView) this.findViewById(R.id.welcome)).setText(
    			new StringBuilder( String.valueOf(user.getFirstName()) ).append(" ").append( user.getLastName() ).append("'s").toString()
    			);
    	
    	// No gift is selected on first show, so both buttons start disabled.
    	updateButtonState();
    	
    }
	private AdapterView.OnItemClickListener onItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LivestrongGift gift = (LivestrongGift) parent.getItemAtPosition(position);
				
				getAdapter().setSelectedGift(gift);
				// Redraws the visible rows so the grey highlight moves to the new selection.
				getListView().invalidateViews();
				
				updateButtonState();
				
			}
		};
	}
    protected void updateButtonState() {
    	boolean selected = ( getAdapter().getSelectedGift()!=null );
    	// Both buttons are enabled only for a selected gift that is not yet thanked. A thanked
    	// selection disables them and relabels the mark button.
    	boolean thanked = selected && getAdapter().getSelectedGift().isThanked();
    	
    	((Button) this.findViewById(R.id.mark_as_thanked)).setEnabled( selected && !thanked );
    	((Button) this.findViewById(R.id.mark_as_thanked)).setText( thanked ? R.string.already_thanked : R.string.mark_as_thanked );
    	((Button) this.findViewById(R.id.send_thanks)).setEnabled( selected && !thanked );
    }
    public DonationsAdapter getAdapter() {
    	return (DonationsAdapter) getListView().getAdapter();
    }
	public void markAsThanked(View view) {
		LivestrongGift gift = getAdapter().getSelectedGift();
		// A null view is accepted here, because onActivityResult calls this method with null after
		// a share.
		if (gift != null) {
			LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
	    	// The whole list is saved, so the thanked flags of every gift are written together,
	    	// not just this one.
	    	List<LivestrongGift> donations = user.getGifts();
	    	gift.setThanked(true);
			LivestrongDatabase database = new LivestrongDatabase(this);
			database.saveThanked(user.getConsId(), donations);
			// Clearing the selection disables both buttons through updateButtonState.
			getAdapter().setSelectedGift(null);
	    	getListView().invalidateViews();
	    	updateButtonState();
			Analytics.send(this, "livestrong", "my_donations>thank_you");
		}
	}
	public void sendThanks(View view) {
		LivestrongGift gift = getAdapter().getSelectedGift();
		if (gift != null) {
			Intent intent = new Intent(this, LivestrongFacebookShareActivity.class);
			intent.putExtra("title", this.getResources().getString(R.string.your_thank_you_message));
			// The gift's person is formatted into the default message. The request code 0 is not
			// checked when the result comes back.
			intent.putExtra("message", this.getResources().getString(R.string.default_thank_you_message, gift.getPerson()));
			startActivityForResult(intent, 0);		
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Only resultCode is tested. RESULT_OK is what the share screen sets after a successful
	    // wall post; any other result leaves the gift unmarked.
	    switch(resultCode) {
	    	case Activity.RESULT_OK:
	    		markAsThanked(null);
	    		break;
	    }
    }
	
	/**
	 * Holds at most one selected gift, which getView compares with equals to decide the highlight;
	 * null means nothing is selected.
	 */
	class DonationsAdapter extends ArrayAdapter<LivestrongGift> {
		
		private LivestrongGift selectedGift = null;

		public DonationsAdapter(Context context, int textViewResourceId, List<LivestrongGift> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LivestrongGift donation = this.getItem(position);
			DonationView view;
			// A recycled row is reused only when it is a DonationView. Otherwise the row layout is
			// inflated into a new DonationView, and inflate returns that container because it is
			// the root.
			if (convertView instanceof DonationView ) {
				view = (DonationView) convertView;
			} else {
				LayoutInflater inflater = getLayoutInflater();
			    DonationView container = new DonationView( getContext(), donation );
				view = (DonationView) inflater.inflate(R.layout.livestrong_donations_row_layout, container);
			}
			
			view.setDonation(donation);
			// Selected gift rows are light grey and all others white. equals is called on the
			// row's gift, so a null selection simply gives white.
			view.setBackgroundColor(donation.equals(getSelectedGift()) ? 0xffcecece : 0xffffffff);
			view.update();
		
			return view;
		}

		public LivestrongGift getSelectedGift() {
			return selectedGift;
		}

		public void setSelectedGift(LivestrongGift selectedGift) {
			this.selectedGift = selectedGift;
		}
		
		
	}
	/**
	 * Row container whose child views come from the inflated row layout; update() copies the held
	 * gift's fields into them.
	 */
	class DonationView extends RelativeLayout {
		
		private LivestrongGift donation;

		public DonationView(Context context, LivestrongGift donation) {
			super(context);
			this.donation = donation;
		}
		
		/**
		 * The amount is shown with a fixed ".00", so an amount of 25 reads "$25.00". The thanked
		 * icon is visible only for gifts already thanked.
		 */
		public void update() {
			((TextView) findViewById(R.id.text1)).setText( "$" + 
					donation.getAmount() + ".00" );
			((TextView) findViewById(R.id.text2)).setText( donation.getPerson() );
			((TextView) findViewById(R.id.text3)).setText( simpleDateFormat.format(donation.getDate() ) );
			
			if (!donation.isThanked()) {
				((ImageView) findViewById(R.id.thanked)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.thanked)).setVisibility(View.VISIBLE);
			}

		}

		public LivestrongGift getDonation() {
			return donation;
		}

		public void setDonation(LivestrongGift donation) {
			this.donation = donation;
		}
		
	}
}
