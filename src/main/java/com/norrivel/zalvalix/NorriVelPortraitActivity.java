package com.norrivel.zalvalix;

/**
 * Portrait variant of the game activity
 */
public class NorriVelPortraitActivity extends NorriVelActivity {

}
