/*
 * Builds the share post for a given message kind and destination, taking the body text from string
 * resources and, for some kinds, values from the params Bundle. getMessage sends FACEBOOK requests
 * to getFacebookMessage and every other target to getTwitterMessage. The Facebook builder uses the
 * six-argument ShareMessage form with extra strings, a link and an image URL. The Twitter builder
 * passes only the text. The builders share no state, so they can be called in any order.
 */
package com.dalsano.share;

import android.content.Context;
import android.os.Bundle;

import com.dalsano.R;

public class MessageFactory {
    /**
     * The two image URLs and the two link URLs are the only values the Facebook builder passes as
     * link and image arguments, apart from the charity link taken from params.
     */
    private static final String FACEBOOK_BOOM_IMAGE = "http://images.sportco.example/facebook_share_generic.png";
    private static final String FACEBOOK_LIVESTRONG_IMAGE = "http://images.sportco.example/facebook_share_charityco.jpg";
    private static final String MARKET_URL = "http://bit.ly/oAwjR2";
    private static final String NIKE_URL = "http://go.sportco.example/share";
    private static final String DEFAULT_DESCRIPTION =
            "Power your workouts with encouragements from your favorite athletes and coaches";

    public static enum SHARE_WITH {
        FACEBOOK, TWITTER
    };

    public static enum MESSAGE_TYPE {
        REVEAL, COUNTDOWN, WORKOUT_START, WORKOUT_START_CHEERLESS, WORKOUT_DONE, LIVESTRONG, LIVESTRONG_WORKOUT_START, LIVESTRONG_WORKOUT_DONE
    };

    /**
     * Only an exact FACEBOOK match picks the Facebook builder, so TWITTER and a null target both
     * get the Twitter form. The result is whatever the chosen builder returns, which may be null.
     */
    public static ShareMessage getMessage(Context context, MESSAGE_TYPE type, SHARE_WITH target, Bundle params) {
        ShareMessage message = null;
        if (target == SHARE_WITH.FACEBOOK) {
            message = getFacebookMessage(context, type, params);
        } else {
            message = getTwitterMessage(context, type, params);
        }
        return message;
    }

    public static ShareMessage getFacebookMessage(Context context, MESSAGE_TYPE type, Bundle params) {
        ShareMessage message = null;
        // A null type throws NullPointerException here, as a switch on an enum does. No default
        // branch exists, so an unlisted kind returns null.
        switch (type) {
            case REVEAL:
                message =
                        new ShareMessage(context.getString(R.string.reveal_facebook_message), "SPORTCO APP",
                                "View in Android Market", " ", MARKET_URL, FACEBOOK_BOOM_IMAGE);
                break;
            // COUNTDOWN formats the "date" value from params into the resource string. A null
            // params Bundle throws NullPointerException, and a missing key supplies null to the
            // format.
            case COUNTDOWN:
                message =
                        new ShareMessage(context.getString(R.string.countdown_facebook_message,
                                params.getString("date")), "SPORTCO APP", "View in Android Market", " ", MARKET_URL,
                                FACEBOOK_BOOM_IMAGE);
                break;
            // The three workout kinds differ only in the resource string. They share the same link
            // and image constants.
            case WORKOUT_START:
                message =
                        new ShareMessage(context.getString(R.string.workout_post_start), "SPORTCO APP", "www.sportco.example",
                                "Power your workouts with encouragements from your favorite athletes and coaches",
                                NIKE_URL, FACEBOOK_BOOM_IMAGE);
                break;
            case WORKOUT_START_CHEERLESS:
                // no cheer workout started
                message =
                        new ShareMessage(context.getString(R.string.workout_post_start_cheerless), "SPORTCO APP",
                                "www.sportco.example",
                                "Power your workouts with encouragements from your favorite athletes and coaches",
                                NIKE_URL, FACEBOOK_BOOM_IMAGE);
                break;
            case WORKOUT_DONE:
                message =
                        new ShareMessage(context.getString(R.string.workout_post_done), "SPORTCO APP", "www.sportco.example",
                                "Power your workouts with encouragements from your favorite athletes and coaches",
                                NIKE_URL, FACEBOOK_BOOM_IMAGE);
                break;
            // The three charity kinds build one identical message. The first argument is an empty
            // string, and the text and link come from the params keys "message" and "link". A null
            // params throws NullPointerException.
            case LIVESTRONG:
            case LIVESTRONG_WORKOUT_START:
            case LIVESTRONG_WORKOUT_DONE:
                message =
                        new ShareMessage("", "MY SPORTCO APP TEAM CHARITYCO FUNDRAISING PAGE",
                                "Team CHARITYCO", params.getString("message"), params.getString("link"),
                                FACEBOOK_LIVESTRONG_IMAGE);
                break;
        }
        return message;
    }

    public static ShareMessage getTwitterMessage(Context context, MESSAGE_TYPE type, Bundle params) {
        ShareMessage message = null;
        // Only REVEAL, COUNTDOWN, WORKOUT_DONE and LIVESTRONG_WORKOUT_DONE produce a message. For
        // WORKOUT_START, WORKOUT_START_CHEERLESS, LIVESTRONG and LIVESTRONG_WORKOUT_START, message
        // stays null and null is returned.
        switch (type) {
            case REVEAL:
                message = new ShareMessage(context.getString(R.string.reveal_twitter_message));
                break;
            case COUNTDOWN:
                // As on Facebook, COUNTDOWN needs a non-null params Bundle and reads its "date"
                // value into the formatted text.
                message =
                        new ShareMessage(context.getString(R.string.countdown_twitter_message, params.getString("date")));
                break;
            // Both finished-workout kinds fall through to the same tweet text, so the charity
            // variant reads the same as a plain finished workout.
            case WORKOUT_DONE:
            case LIVESTRONG_WORKOUT_DONE:
                message = new ShareMessage(context.getString(R.string.workout_post_done_twitter));
                break;
        }
        return message;
    }
}
