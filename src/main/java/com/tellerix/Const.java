package com.tellerix;

/**
 * Names and keys shared by the screens: the preference file that holds the Twitter login, the
 * key of the screen name in it, the app's Twitter consumer key pair, and the "result"
 * preferences' saved flag.
 */
public class Const {
	public static final String PREFERENCE_NAME 	= "freakishTweet";
	public static final String SCREEN_NAME 		= "screen_name";
	public static final String CONSUMER_KEY 	= "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET 	= "YOUR_CONSUMER_SECRET";
	public static final String FILE_SAVED_FLAG 	= "saved_flag";
}
