package com.norrivel.zalvalix.common;

public class Constants
{
	//Host name
	public final static String HOST_NAME = "replays.example";

	//Files on the server
	public final static String WEB_REPLAY_HTML = "ReplaysServlet.html";
	
	//File that is saved on the server in the root website
	public final static String WEB_SERVER_FRIEND_SAVE_NAME = "saveFriend.html";
	
	//Files on the server
	public final static String WEB_REPLAY_FRIEND_HTML = "ReplaysFriendServlet.html";
	
	//File that is saved on the server in the root website
	public final static String WEB_VERSION_HTML_PAGE = "CheckVersion.html";
	
	//File that is saved on the server in the root website
	public final static String WEB_REPLAY_INBOX_COUNT_HTML = "InboxCount.html";

	
	//Max number of previously raced opponents
	public final static int MAX_PREVIOUSLY_RACED_OPPONENTS = 10;

	//Max number of replays saved in a players inbox
	public final static int MAX_INBOX_SIZE = 6;
	
	//Frames per second
	public final static int FPS = 30;

	
	//Car types
	public static final int CAR_TYPE_SCOOTER = 1;
	public static final int CAR_TYPE_SUV = 2;
	public static final int CAR_TYPE_STREET_RACER = 3;
	public static final int CAR_TYPE_CONVERTIBLE = 4;
	public static final int CAR_TYPE_MOTORCYCLE = 5;
	public static final int CAR_TYPE_EXOTIC = 6;
	public static final int CAR_TYPE_RACE_CAR_STANDARD = 7;
	public static final int CAR_TYPE_RACE_CAR_KERS = 8;
	public static final int CAR_TYPE_SCOOTER_FINISHED = 9;
	public static final int CAR_TYPE_SUV_FINISHED = 10;
	public static final int CAR_TYPE_STREET_RACER_FINISHED= 11;
	public static final int CAR_TYPE_CONVERTIBLE_FINISHED = 12;
	public static final int CAR_TYPE_MOTORCYCLE_FINISHED = 13;
	public static final int CAR_TYPE_EXOTIC_FINISHED = 14;
	public static final int CAR_TYPE_RACE_CAR_STANDARD_FINISHED = 15;
	public static final int CAR_TYPE_RACE_CAR_KERS_FINISHED = 16;

	
	// Page parameters on the server
	public final static String PARAM_TRACK_NUM = "Track";
	public final static String PARAM_CAR_TYPE = "CarType";
	public final static String PARAM_EXCLUDE_PLAYERS = "Exclude";
	public final static String PARAM_EXCLUDE_PLAYERS_DELIMITER = ",";
	public final static String PARAM_RACE_THE_BEST = "Best";
	

	//The base link to a friend race
	public final static String FRIEND_RACE_LINK_NAME_FAKE = "http://" + HOST_NAME + "/?";

}
