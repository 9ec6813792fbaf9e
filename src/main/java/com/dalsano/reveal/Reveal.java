/*
 * Lists reveal items and classifies each as ended, counting down, live or not yet started by
 * comparing its dates with the current time less a stored offset. When the RevealService binding
 * connects with fresh data or an "Updated" broadcast arrives, the list is taken from the service
 * and RevealListAdapter rebuilds its rows, with row 0 always drawn by the shared topLayout header.
 * The RevealCallback methods switch row 0 to countdown or live, and rebuild the rows when a reveal
 * ends. Tapping a past or live row opens its page in a WebView whose "share" links open a share
 * dialog.
 */
package com.dalsano.reveal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.Analytics;
import com.dalsano.Coachinator;
import com.dalsano.H;
import com.dalsano.NBActivity;
import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.TwitterEnable;
import com.dalsano.dialog.ShareDialog;
import com.dalsano.fb.FacebookShareListener;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.plist.DataModel;
import com.dalsano.share.MessageFactory;
import com.dalsano.util.ImageDownloader;
import com.dalsano.util.Typefaces;
import com.dalsano.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class Reveal extends NBActivity  implements H,RevealCallback,FacebookShareListener {
    
    static private final boolean DBG = true;
    static private String TAG = "Reveal";
    
    ListView list = null;

    private ArrayList<DataModel> reveal_datalist = null;
    private RevealListAdapter adapter = null;
    /**
     * Rebuilt in every onResume and cleared and nulled in onPause; readData only hands item data
     * to it while it is non-null.
     */
    protected Countdown timer = null;
    
    private FacebookSharing facebookShare;
    
    /**
     * Header view reused as row 0 by getView; the Countdown writes into its day and time views.
     */
    protected RevealItemLayout topLayout = null;
   
    /** Time stuff, for countdown **/
    protected int revealItemPosition = 99;
    
    /** Service stuff  **/
    RevealService rService = null;  
    /**
     * Holds the result of bindService, so doUnbindService unbinds only after a successful bind and
     * only once.
     */
    boolean mIsBound = false;
    /**
     * Registered for the "Updated" and "Alarm" actions in onResume; onPause unregisters it and
     * nulls it so the next resume makes a new one.
     */
    private DownloadBroadcastReceiver dlbr = null;
    
    /**
     * Holds "timeoffset", which readData and getView subtract from the clock.
     */
    SharedPreferences settings = null;
    
    /**
     * Lets the inner adapter and listeners pass this activity where a Context is needed.
     */
    Reveal reveal = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.reveal);
        
        // Stays without an adapter until the service connects with fresh data or an "Updated"
        // broadcast arrives.
        list = (ListView) findViewById(R.id.reveal_list);
        getActivityHelper().setupActionBar("BOOM", 0);
        
        settings = this.getSharedPreferences("BOOM", MODE_PRIVATE);
        
        Log.i(TAG, "Bound to Nike Service");
        Log.d("MEMORY","Reveal onCreated");
        
        /******  Facebook Stuff *****/
        facebookShare = new FacebookSharing(this, this);
        
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A reference kept from an earlier binding is flagged so that onServiceConnected reloads
        // the list after the rebind below.
        if (rService != null) {
            rService.updated = true;
        }
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later on the main
        // thread, not inside this call.
        mIsBound = bindService(new Intent(this, RevealService.class),sConnection, Context.BIND_AUTO_CREATE);
        
        // Made before the timer, which is given views from this header.
        topLayout = new RevealItemLayout(this);
        
        if (reveal_datalist == null) {
            Log.i(TAG, "REVEAL_DATALIST IS NULL--------------------------");
        }
        else {
            Log.i(TAG, "REVEAL_DATALIST "+ reveal_datalist.size() +" ITEMS");
        }
        
        
        TextView mDaysCountdown = (TextView)topLayout.findViewById(R.id.reveal_countdown_days);
        TextView mTextCountdown = (TextView)topLayout.findViewById(R.id.reveal_countdown);
        
        /** Let's set the font for the Countdown Timer and labels **/
        RelativeLayout mCountdownWrapper = (RelativeLayout)topLayout.findViewById(R.id.reveal_countdown_wrapper);
        TextView reveal_countdown_days_label = (TextView)mCountdownWrapper.findViewById(R.id.reveal_countdown_days_label);
        TextView reveal_countdown_hours_label = (TextView)mCountdownWrapper.findViewById(R.id.reveal_countdown_hours_label);
        TextView reveal_countdown_mins_label = (TextView)mCountdownWrapper.findViewById(R.id.reveal_countdown_mins_label);
        TextView reveal_countdown_secs_label = (TextView)mCountdownWrapper.findViewById(R.id.reveal_countdown_secs_label);
        TextView reveal_countdown_until_label = (TextView)mCountdownWrapper.findViewById(R.id.reveal_countdown_until_label);
        
        final Typeface tf = Typefaces.get(this, "fonts/HelveticaLTStd-UltraComp.otf");
        
        reveal_countdown_hours_label.setTypeface(tf);
        reveal_countdown_mins_label.setTypeface(tf);
        reveal_countdown_secs_label.setTypeface(tf);
        reveal_countdown_until_label.setTypeface(tf);
        reveal_countdown_days_label.setTypeface(tf);
        
        // The timer draws into the header's day count and time text.
        timer = new Countdown( this, mDaysCountdown, mTextCountdown);
        timer.context = this;
        
        // dlbr is null after onPause, so each resume registers a fresh receiver.
        if (dlbr == null ) {
            dlbr = new DownloadBroadcastReceiver();
        }
      
        IntentFilter filter = new IntentFilter("Updated");
        filter.addAction("Alarm");
        registerReceiver(dlbr,filter);
        
        // Only possible when a reference survives from an earlier binding; on a first resume the
        // data arrives through onServiceConnected instead.
        if (rService != null) {
            rService.refresh();
        }
        
        Analytics.send(this, "reveal");
    }
        
    @Override
    public void onPause() {
        super.onPause();
        
        if (topLayout != null) {
            // Resets the header so no live page stays open while paused.
            topLayout.setToPast();
        }
        if (dlbr != null) {
            // Clears any abort flag before unregistering; nulling it lets onResume create and
            // register a new receiver.
            dlbr.clearAbortBroadcast();
            unregisterReceiver(dlbr);
            dlbr = null;
        }
        if (timer != null) {
            timer.clear();
        }
        // Nulled so readData, if run while paused, does not feed item data to a stopped timer.
        timer = null;
        doUnbindService();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the reveal menu item on this screen
        menu.removeItem(R.id.revealMenuItem);
        // Returning true lets the menu be shown without the removed item.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MEMORY","Reveal onDestroy");
        Log.i(TAG, "ONDESTROY CALLED");
    }
    
    /**
     * The flag check matters because unbindService throws IllegalArgumentException for a
     * connection that is not bound.
     */
    public void doUnbindService() {
        if (mIsBound) {
            unbindService(sConnection);
            mIsBound = false;
        }
    }
    
    /**
     * Casts the binder to RevealService.LocalBinder, so the service must run in this process; the
     * list is only replaced when the service reports new data, otherwise it waits for an "Updated"
     * broadcast.
     */
    private ServiceConnection sConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            rService = ((RevealService.LocalBinder)service).getService(); 
            
            if (rService.updated) {
                
                Log.d(TAG,"'updated' bool is true" );
                reveal_datalist = rService.getData();
                adapter = new RevealListAdapter(Reveal.this);
                list.setAdapter(adapter);
                list.setSelection(0);
            }
            
        }

        // Only the reference is cleared; the receiver then ignores "Updated" until a new
        // connection arrives.
        public void onServiceDisconnected(ComponentName className) {
            
            rService = null;
        }
    };
    
    
    /**
     * On "Updated" the item list is pulled again from the service and the rows rebuilt; "Alarm" is
     * only logged.
     */
    public class DownloadBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            
            Log.d(TAG, "intent=" + intent);
          
            String action =  intent.getAction();
            if ( "Updated".equals(action)) {
                Log.d(TAG,"'Updated' Service Message Received");
                // Nothing to read without a connected service.
                if (rService == null) {
                    return;
                }
                reveal_datalist = rService.getData();
                if (adapter == null) {
                    adapter = new RevealListAdapter(Reveal.this);
                    list.setAdapter(adapter);
                } else {
                    // Rows must be rebuilt before notifying, or getCount and getView would still
                    // see the old list.
                    adapter.readData();
                    adapter.notifyDataSetChanged();
                }
                Log.i(TAG, "isStackFromBottom: " + list.isStackFromBottom());
                // Scrolls back to row 0, the header.
                list.setSelection(0);
            }
            else if ("Alarm".equals(action)) {
                Log.d(TAG,"'Alarm' Service Message Received");
            }
        }
    }
    
    
    /**
     * Each row has a view type in viewTypes and a data index in rows; both lists are always
     * changed together through addRow so index i in one matches index i in the other.
     */
    class RevealListAdapter extends BaseAdapter {
     
        /**
         * Public so countdownStart and revealStart can overwrite the type of row 0 directly.
         */
        public List<Integer> viewTypes = new ArrayList<Integer>();
               
        static final int TYPE_PAST = 0;
        static final int TYPE_CURRENT = 1;
        static final int TYPE_NEXT = 2;    
        static final int TYPE_FUTURE = 3;
        static final int TYPE_HIBERNATE = 4;
        static final int TYPE_COUNTDOWN = 5;
        /**
         * ListView needs every value returned by getItemViewType to be below getViewTypeCount;
         * types run 0 to 5, so the count is 6.
         */
        private static final int TYPE_MAX_COUNT = TYPE_COUNTDOWN + 1;
                
        /**
         * Holds a data index, not a row position; getView shows a WebView only on the row whose
         * item matches it.
         */
        int activeWebViewPosition = 99;
        // Each row's item in reveal_datalist, -1 for a header row without one; kept beside viewTypes.
        List<Integer> rows = new ArrayList<Integer>();
        
        /**
         * Rows are built at once so the adapter has a count before it is attached to the list.
         */
        public RevealListAdapter(Activity activity) {
            readData();
        }
        
        /**
         * Rebuilds viewTypes from reveal_datalist. Every type is inserted at index 0, so the last
         * item classified ends up as row 0. The loop stops at the first item that is current or
         * upcoming. Example: items A (ended), B (in countdown) and C (not started) give [PAST],
         * then [COUNTDOWN, PAST]; C then breaks the loop, leaving [COUNTDOWN, PAST].
         */
        public void readData() {
        
            viewTypes.clear();
            rows.clear();
            // getItem and getView read each row's item from rows.
            long timeOffset = settings.getLong("timeoffset", 0);
            
            // Epoch milliseconds are the same in every zone, so only the stored offset shifts the
            // clock: an offset of 60000 makes "now" one minute earlier than the device time.
            Date mTodayDate = new Date( Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() - timeOffset);
            Date mBeginDate = null;
            Date mCountdownDate = null;
            Date mEndDate = null;
            
            if (reveal_datalist != null) {
            
                boolean hasHibernate = false;
                
                for (DataModel d: reveal_datalist) {
                    
                    // Reset per item so dates from the previous item never carry over after a
                    // failed parse.
                    mBeginDate = null;
                    mEndDate = null;
                    mCountdownDate = null;
                    
                    try {
                        // A parse failure on the first date leaves the later ones null too, so the
                        // item is skipped below.
                        mBeginDate = Util.convertStringDateToDate( d.getRevealBeginDate() );
                        mEndDate = Util.convertStringDateToDate( d.getRevealEndDate() );
                        mCountdownDate = Util.convertStringDateToDate( d.getCountdownBeginDate());
                    } catch (ParseException e) {
                        Log.d("date error", "bad date");
                    }
                    
                    // An item with a date that is missing or fails to parse gets no row at all.
                    if ( mBeginDate == null || mEndDate == null || mCountdownDate == null)
                        continue;
                    
                    // Comparisons are strict, so a boundary is in no state: if now equals the
                    // begin date, current, future, past and countdown are all false, and the item
                    // gets no row while the loop continues.
                    boolean current =  (mTodayDate.after(mBeginDate) && mTodayDate.before(mEndDate));
                    boolean future =   mTodayDate.before(mBeginDate);
                    boolean past =  mTodayDate.after(mEndDate);
                    
                    boolean countdown = ( mTodayDate.after(mCountdownDate) && mTodayDate.before(mBeginDate));
                    
                    // Past is tested first, so an ended item is always a PAST row even if its
                    // countdown dates would also match.
                    if (past) {
                        // indexOf returns the first equal element, so duplicate items would both
                        // map to that first data index.
                        addRow(TYPE_PAST, reveal_datalist.indexOf(d));
                        continue;
                    }
                    
                    // The loop continues after a countdown item, so later items are still
                    // classified and may be placed above it.
                    if (countdown) {
                        addRow(TYPE_COUNTDOWN, reveal_datalist.indexOf(d));
                        if (timer != null) {
                            timer.setData(d);
                        }
                        continue;
                    }
                    else if (current) {
                        addRow(TYPE_CURRENT, reveal_datalist.indexOf(d));
                        if (timer != null) {
                            timer.setData(d);
                        }
                        break;
                    }
                    else if (future) {
                        // A not-yet-started item becomes a HIBERNATE row with its data and ends
                        // the loop, unless a countdown row already leads.
                        if (viewTypes.size() > 0) {
                            // if we already added TYPE_COUNTDOWN, then this field has already
                            // been checked
                            if ( viewTypes.get(0) == TYPE_COUNTDOWN ) {
                                break;
                            }
                        }
                        addRow(TYPE_HIBERNATE, reveal_datalist.indexOf(d));
                        if (timer != null) {
                            timer.setData(d);
                        }
                        break;
                    }
                    
                }
                
                // Row 0 must be one of the header types that topLayout can show. Example: two
                // ended items give [PAST, PAST]; HIBERNATE is prepended with no item, so
                // row 1 reads data item 1.
                if (viewTypes.size() == 0) {
                    // No item produced a row, so the list shows only the header.
                    addRow(TYPE_HIBERNATE, -1);
                } else {
                    // make sure first and second items have correct viewtype
                    if ( ! ((viewTypes.get(0) == TYPE_CURRENT) || 
                             (viewTypes.get(0) == TYPE_HIBERNATE) || 
                             (viewTypes.get(0) == TYPE_COUNTDOWN))) 
                    {
                        addRow(TYPE_HIBERNATE, -1);    
                    }
                }
            }
            else {
                Log.d(TAG,"reveal_datalist for RevealListAdapter is null");
                // Without data the adapter shows a single header row.
                addRow(TYPE_HIBERNATE, -1);
            }
        }

        /**
         * Inserting at index 0 in both lists keeps them aligned and puts the newest classified
         * item at row 0.
         */
        private void addRow(int type, int item) {
            viewTypes.add(0, type);
            rows.add(0, item);
        }

        @Override
        public int getCount() {
            return viewTypes.size();
        }
        
        @Override
        public int getItemViewType(int position) {
            return viewTypes.get(position);
        }
        
        @Override
        public int getViewTypeCount() {
            // Fixed at six even though readData assigns only four of the types.
            return TYPE_MAX_COUNT;
        }

        @Override
        public Object getItem(int position) {
            // rows gives the data index, so row order differs from reveal_datalist order.
            return reveal_datalist.get(rows.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Row positions serve as ids; they change whenever readData rebuilds the rows.
            return position;
        }

        /**
         * This is the main populator method of every item in the ListView 
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            /** Data position of the row's item, final for the onClick listener **/
            final int mPosition = rows.get(position);
            RevealItemLayout childLayout = null;
            
            int type = getItemViewType(position);
            Date mBeginDate = null;
            Date mCountdownBeginDate = null;
            
            if (viewTypes.size() !=0) {
                
                // Row 0 always uses topLayout, whatever convertView is, so the timer's views stay
                // on screen; other rows reuse convertView after setToDefault clears its earlier
                // state.
                if (position == 0)
                    childLayout = topLayout;
                else {
                    if (convertView == null) {
                        childLayout = new RevealItemLayout(reveal);
                    }
                    else {
                        childLayout = (RevealItemLayout) convertView;
                        childLayout.setToDefault();
                    }
                }
                
                // Hibernate rows read no dates.
                if (type != TYPE_HIBERNATE) {
                    // Dates are read only for rows that point at an item; TYPE_NEXT uses them
                    // below.
                    try {
                        mCountdownBeginDate = Util.convertStringDateToDate( reveal_datalist.get(mPosition).getCountdownBeginDate() );
                        mBeginDate = Util.convertStringDateToDate( reveal_datalist.get(mPosition).getRevealBeginDate() );
                    } catch (ParseException e) {
                        Log.d("date error", "bad date");
                    }
                }
                Log.i(TAG,"position=" + position + " type is: " + type);
                
                switch (type) {
                    case TYPE_HIBERNATE:
                        // Drawing a hibernate row also changes the activity background and sends
                        // an analytics event each time it is drawn.
                        changeBackground(R.drawable.bg_main_metal);
                        childLayout.showHibernate();
                        Analytics.send(reveal, "reveal>hibernate");
                        break;
                    case TYPE_COUNTDOWN:
                        childLayout.showCountdown();
                        break;
                    case TYPE_CURRENT:
                        // Loads the live item's page into this row.
                        childLayout.showRevealWebpage(reveal, reveal_datalist.get(mPosition).getWebPageURL());
                        break;
                    case TYPE_NEXT: 
                        childLayout.revealImage.setVisibility(View.VISIBLE);
                        childLayout.countdownLayout.setVisibility(View.VISIBLE);
                        
                        // The pre-reveal image is fetched by its name from the reveal asset host.
                        ImageDownloader.download(
                                "http://reveal-assets.example/Reveal/"+ reveal_datalist.get(mPosition).getPreRevealImageName(),
                                childLayout.revealImage);
                        
                        // Records which data item is the next one to be revealed.
                        revealItemPosition = mPosition;
                        
                        long timeOffset = settings.getLong("timeoffset", 0);
                        
                        Date mTodayDate = new Date( Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() - timeOffset);
                        Log.i(TAG, "mBeginDate is " + mBeginDate);
                        Log.i(TAG, "mCountdownBeginDate is " + mCountdownBeginDate);
                        Log.i(TAG, "mTodayDate is " + mTodayDate);
                        
                        // The countdown analytics event is sent only once the countdown start is
                        // at or before now.
                        if ( (mBeginDate != null) && (mCountdownBeginDate.before(mTodayDate)  || mCountdownBeginDate.equals(mTodayDate) ) ) {
                            Analytics.send(reveal, "reveal>countdown");
                            Log.i(TAG, "is TYPE_NEXT and countdown");
                        }
                        else {
                            Log.i(TAG, "hide timer?");
                        }
                        
                        break;
                    case TYPE_FUTURE: 
                        childLayout.revealImage.setVisibility(View.VISIBLE);
                        childLayout.countdownLayout.setVisibility(View.GONE);
                        
                        ImageDownloader.download(
                                "http://reveal-assets.example/Reveal/"+ reveal_datalist.get(position).getPreRevealImageName(),
                                childLayout.revealImage);
                        
                        break;
                    case TYPE_PAST:
                        // Ended items show their post-reveal image.
                        childLayout.setToPast();
                        ImageDownloader.download(
                                "http://reveal-assets.example/Reveal/"+ reveal_datalist.get(mPosition).getPostRevealImageName(),
                                childLayout.revealImage);
                        break;
                }
                    
                // Recycled views may still show an open WebView, so visibility is reset here from
                // activeWebViewPosition on every draw.
                if (childLayout.webView != null) {
                    if (activeWebViewPosition == mPosition) {
                        childLayout.webView.setVisibility(View.VISIBLE);
                        childLayout.webView.setBackgroundColor(getResources().getColor(R.color.yellow));
                        
                        childLayout.revealImage.setVisibility(View.GONE);
                    }
                    else {
                        childLayout.webView.setVisibility(View.GONE);
                        childLayout.revealImage.setVisibility(View.VISIBLE);
                    }
                }
                
                // Only ended and live rows open their page when tapped.
                if ((type == TYPE_PAST) || (type == TYPE_CURRENT)) {
                    /** *******************OnClick Listener for EACH Reveal ITEM ******************* **/
                    childLayout.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            // Closing the WebView in every visible row first leaves at most one
                            // page open; each visible child must be a RevealItemLayout for the
                            // cast.
                            final int childcount = list.getChildCount();
                            
                            for (int i=0; i < childcount; i++){
                                RevealItemLayout child = (RevealItemLayout) list.getChildAt(i);
                                child.closeWebview();
                            }
                            
                            RevealItemLayout ril = (RevealItemLayout) v;
                            ril.revealImage.setVisibility(View.GONE);
                            ril.countdownLayout.setVisibility(View.GONE);
                            
                            if (ril.webView != null) {
                                ril.webView.setVisibility(View.VISIBLE);
                                // Page links go through RevealWebViewClient so "share" links open
                                // the share dialog.
                                ril.webView.setWebViewClient(new RevealWebViewClient());
                                WebSettings webSettings = ril.webView.getSettings();
                                webSettings.setJavaScriptEnabled(true);
                                webSettings.setPluginsEnabled(true);
                                ril.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                                ril.webView.setBackgroundColor(0x00000000);
                                // mPosition is the data index, so this loads the page of the data
                                // item behind this row.
                                ril.webView.loadUrl(reveal_datalist.get(mPosition).getWebPageURL());
                            }
                            // Recorded so later getView calls keep this item's WebView visible
                            // when rows are redrawn.
                            activeWebViewPosition = mPosition;
                        }
                     });
                }
            }
            
            return childLayout;
        }
    }
    
    
    /**
     * Clears the old drawable's callback before replacing it, so the old drawable holds no
     * reference back to the layout.
     */
    public void changeBackground(final int backgroundDrawable)
    {
      LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

      layout.getBackground().setCallback(null);
      layout.setBackgroundDrawable(null);

      layout.setBackgroundDrawable( getResources().getDrawable(backgroundDrawable) );
    }
    
    
    private class RevealWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "webview load URL: "+Uri.parse(url).getScheme());
            
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            
            if ( scheme.trim().equals("share") ){
                Log.i(TAG, "run share code");
                share();
            }
            else {
                view.loadUrl(url);
            }
            
            return true;
        }
    }

   
    /***** RevealCallback Methods  *****/
    
    @Override
    public void countdownStart() {
        // Expects the adapter to exist; row 0 becomes a countdown row and the list redraws it.
        changeBackground(R.drawable.bg_main_metal);
        adapter.viewTypes.set(0, RevealListAdapter.TYPE_COUNTDOWN);
        if (topLayout != null) {
            topLayout.showCountdown();
        }
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void revealStart() {
        // Row 0 becomes live; the header loads the page of row 0's item and its data index is
        // marked active so getView keeps that WebView visible.
        adapter.viewTypes.set(0, RevealListAdapter.TYPE_CURRENT);
        changeBackground(R.drawable.bg_main_large);
        if (topLayout != null) {
            topLayout.showRevealWebpage(this, ((DataModel) adapter.getItem(0)).getWebPageURL());
            adapter.activeWebViewPosition = adapter.rows.get(0);
        }
    }
    
    @Override
    public void revealEnd() {
        // Rebuilding from the current time moves the ended item into the past rows.
        Log.i(TAG, "revealEnd()");
        if (topLayout != null) {
            adapter.readData();
            adapter.notifyDataSetChanged();
        }
    }
    
    
    public void sharecountdown (View v) {
        // Does nothing without a connection.
        if ( NikeBOOM.isConnected(this) ) {
            
            // The tapped view sits three levels inside the row; getPositionForView returns -1 when
            // the row is not in the list, which the check below handles.
            int position = list.getPositionForView((LinearLayout)v.getParent().getParent().getParent());
            
            // Falls back to the current date when no row is found or the begin date fails to parse.
            Date mBeginDate = new Date();
            // Month abbreviation and day of month, in the device locale.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d");  
            
            if (position >= 0) {
                Log.d(TAG," POSITION:" + position);
                // The adapter's getItem maps the row to its item in reveal_datalist.
                if (list.getAdapter().getItem(position) != null) {
                    DataModel model = (DataModel)list.getAdapter().getItem(position);
                    try {
                        mBeginDate = Util.convertStringDateToDate( model.getRevealBeginDate() );
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            List<ShareDialog.ShareWith> sw = new Vector<ShareDialog.ShareWith>();
            sw.add(ShareDialog.ShareWith.FACEBOOK);
            sw.add(ShareDialog.ShareWith.TWITTER);
            final Bundle parameters = new Bundle();
            parameters.putString("date", simpleDateFormat.format(mBeginDate));
            // Offers Facebook and Twitter with the countdown message, filling its "date"
            // parameter.
            ShareDialog sd = new ShareDialog(this,sw, MessageFactory.MESSAGE_TYPE.COUNTDOWN, parameters);
           
           sd.show();
        }
    }    
    
    
    public void share () {
        // The reveal message needs no parameters, so none are passed.
        if ( NikeBOOM.isConnected(this) ) {
            
            List<ShareDialog.ShareWith> sw = new Vector<ShareDialog.ShareWith>();
            sw.add(ShareDialog.ShareWith.FACEBOOK);
            sw.add(ShareDialog.ShareWith.TWITTER);
         
            ShareDialog sd = new ShareDialog(this,sw, MessageFactory.MESSAGE_TYPE.REVEAL, null);
           
           sd.show();
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without extras are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bundle b = data.getExtras();
        
        switch(requestCode) {
            // Builds a Facebook post from the extras; sportno defaults to 0 and picks the sport
            // name passed with the post.
            case 1:
                // post result to appropriate social network service
                
                String msg = b.getString("com.dalsano.fbmsg");
                String jpegurl = b.getString("com.dalsano.fbjpegurl");
                int sportno = b.getInt("com.dalsano.sportno", 0);
                String name = b.getString("com.dalsano.fb.name");
                String caption = b.getString("com.dalsano.fb.caption");
                String description = b.getString("com.dalsano.fb.description");
                String link = b.getString("com.dalsano.fb.link");
                Log.i(TAG,  "FBPOST RESULT=" + msg);
                if (msg == null || msg.length() == 0) {
                    Toast.makeText(this, "Nothing to post to Facebook", Toast.LENGTH_SHORT).show();
                } else {
                    facebookShare.postWorkoutItem(Coachinator.sportnamestringid.get(sportno), msg, jpegurl, true, name, caption, description, link);
                }
                
                break;
            // A Twitter message is passed on to TwitterEnable with request code 3, so its reply
            // returns to case 3.
            case 2:
                // post result to twitter
                
                msg = b.getString("com.dalsano.fbmsg");
                Log.i(TAG,  "TWITTERPOST RESULT=" + msg);
                sportno = b.getInt("com.dalsano.sportno", 0);
                
                if (msg == null || msg.length() == 0) {
                    Toast.makeText(this, "Nothing to Twitter", Toast.LENGTH_SHORT).show();
                } else {
                    // start twitter activity
                    startActivityForResult(new Intent(this,TwitterEnable.class).putExtra("com.dalsano.twittermessage",msg),3);
                }
                
                break;
            // Shows TwitterEnable's reply when one is given.
            case 3:
                // show "toast" confirm
                
                String tret = b.getString("com.dalsano.twittereply");
                Log.i(TAG, "TWITTER returned " + tret);

                if (tret != null) {
                    Toast.makeText(this, tret, Toast.LENGTH_SHORT).show();
                }
                
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onWallPost(String postId) {
        // Only logs the id of the posted item.
        Log.e(TAG, "Posted in facebook: "+postId);              
    }
    
    @Override
    public void onWallPostError(String errorMessage) {
        // Only logs the error; nothing is retried.
        Log.e(TAG, "Here's our facebook error : "+errorMessage);
        
    }
    
    @Override
    public void onCredentials(String fbtoken, long fbexpires, String fbname,
                              String imageurl, String fbid) {
        
        SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // A token that differs from the stored one stores the new image and clears the saved name.
        String oldtoken = settings.getString("fbtoken", null);
        
        if (!fbtoken.equals(oldtoken)) { // new token, store new image and clear old user name
            editor.putString("fbimage", imageurl);
            editor.putString("fbname", null);
        }
        
        editor.putString("fbtoken", fbtoken);
        editor.putLong("fbexpires", fbexpires);
        if (fbid != null) { // keep any stored id when none is given
            editor.putString("fbid", fbid);
        }
        
        // commit writes the preferences synchronously before returning.
        editor.commit();
    }
    
    
}
