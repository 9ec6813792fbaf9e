/*
 * Shared constants for classes that implement H, such as Fetcher: base urls built by
 * concatenation, a media selection string, sport codes, request codes, limits and defaults for
 * workouts, game days and intervals, and workout phase codes.
 */
package com.dalsano;

public interface H { 
	String NIKE_REVEAL_BASE_TIME_URL = "http://assets.example";
	/**
	 * Each url builds on the one before it, so changing the base moves both the media url and the
	 * catalog url.
	 */
	String NIKE_REVEAL_BASE_URL = NIKE_REVEAL_BASE_TIME_URL + "/media/";
	String NIKE_REVEAL_PLIST_URL = NIKE_REVEAL_BASE_URL + "catalog.plist";
	String ISMUSICAL = "is_music=1 and is_ringtone=0";
	String	OVERTIME = "Overtime";
	int S_FOOTBALL = 1;
	int		S_BASKETBALL = 2;
	int		S_BASEBALL = 4;
	int		S_HOCKEY = 3;
	int		S_SOCCER = 5;
	int		S_RUGBY = 6;
	int		S_CROSSTRAINING = 8;
	
	int	RQ_facebookpost = 1;
	int	RQ_twitterpost = 2;
	int	RQ_twitterreply = 3;
	int	RQ_livestrongfacebook = 4;

	/**
	 * Maximum and default values come in pairs per setting; the warm-up and cool-down caps are 59
	 * for both workouts and intervals.
	 */
	int		WORKOUT_MAXWARMUP=59;
	int		WORKOUT_MAX = 180;
	int		WORKOUT_MAXCOOLDOWN=59;
	int		WORKOUT_DEFWARMUP = 5;
	int		WORKOUT_DEF = 5;
	int		WORKOUT_DEFCOOLDOWN = 5;

	int		GAMEDAY_MAXMINUTES = 100;
	int		GAMEDAY_DEFMINUTES = 25;
	int		INTERVAL_MAXWORKSEC = 180;
	int		INTERVAL_DEFWORKSEC = 45;
	int		INTERVAL_MAXSET = 100;
	int		INTERVAL_DEFSET = 5;
	int		INTERVAL_MAXRESTSEC = 10799;
	int		INTERVAL_DEFRESTSEC = 30;
	int		INTERVAL_MAXWARMUP=59;
	int		INTERVAL_MAXCOOLDOWN=59;
	int		INTERVAL_DEFWARMUP = 4;
	int		INTERVAL_DEFCOOLDOWN = 4;

	
	int		MAXDOWNLOADMP3 = 8;

	public enum Wo {BAD, GAMEDAY, WORKOUT, INTERVAL};
	public static final int PREGAME = 1;
	public static final int WARMUP = 2, COOLDOWN = 3, HIGHINTENSITY = 4;
	public static final int ENDOFWORKOUT = 5;
	
}
