/*
 * Holds static helpers for parsing UTC timestamps, shifting a time by the default zone's offset,
 * reading a URL's Last-Modified or Date header, writing a private app file, and checking network
 * state. Each method is independent and keeps no state between calls.
 */
package com.dalsano.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    /**
     * The pattern expects a literal trailing Z and reads the fields as UTC. Any other suffix, a
     * missing seconds field or a missing (null) date throws ParseException.
     */
    public static Date convertStringDateToDate(String date) throws ParseException {
        if (date == null) throw new ParseException("no date", 0);
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateParser.parse(date);
    }

    /**
     * Moves the instant by the default zone's offset at that instant, since the GMT offset is
     * always zero. For example, in a zone at UTC+2, 12:00 UTC gains 7,200,000 ms, so the returned
     * Date's UTC fields read 14:00.
     */
    public static Date convertFromUTCToLocal(Date dateInUtc) throws ParseException {
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // dateInUtc is the Date in UTC
        calUTC.setTime(dateInUtc);
        Calendar convFromUTCToLocal = new GregorianCalendar(TimeZone.getDefault());
        convFromUTCToLocal.setTimeInMillis(calUTC.getTimeInMillis() + TimeZone.getDefault().getOffset(calUTC.getTimeInMillis()) - TimeZone
                .getTimeZone("GMT").getOffset(calUTC.getTimeInMillis()));
        return convFromUTCToLocal.getTime();
    }

    /*
     * Returns the last-modified date of the given address, or the current time if the server sends none.
     */
    public static long lastModified(Context context, String address) throws MalformedURLException, IOException {
        long date = 0;
        // setFollowRedirects is static, so it turns off redirect following for every
        // HttpURLConnection later created in the process, not just this one.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();

        // getLastModified connects and returns 0 when the header is absent. That 0 is replaced by
        // the current time, which is the same epoch value whatever zone the Calendar uses.
        date = con.getLastModified();
        if (date == 0) {
            System.out.println("No last-modified information.");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            date = cal.getTimeInMillis();
        } else
            System.out.println("Last-Modified: " + new Date(date));
        con.disconnect();
        return date;
    }

    /**
     * Returns the server's Date header in epoch milliseconds, or the current time when the header
     * is missing. A header that fails to parse is logged and the method returns 0.
     */
    public static long serverDate(Context context, String address) throws MalformedURLException, IOException {
        long date = 0;
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();

        String dateString = con.getHeaderField("Date");
        if (dateString == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            date = cal.getTimeInMillis();
        } else {
            // HTTP dates always use English day and month names
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try {
                date = dateParser.parse(dateString).getTime();
            } catch (ParseException e) {
                Log.e("RevealService", "Parsing server time", e);
            }
        }
        con.disconnect();
        return date;
    }
    
    /**
     * MODE_PRIVATE replaces any existing file of that name. Errors are printed rather than thrown,
     * so a caller cannot tell a failed write from a successful one.
     */
    public static void writeInternalStoragePrivate(Context context, String filename, byte[] content) {
        FileOutputStream fos = null;
        try {
            fos = context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Returns false when there is no active network. Otherwise it returns true for a connection
     * that is established or still being set up.
     */
    public static boolean isConnected(Context c) {
        ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i == null || !i.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

}
