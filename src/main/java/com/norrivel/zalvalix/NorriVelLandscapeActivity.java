package com.norrivel.zalvalix;

/**
 * Landscape variant of the game activity
 */
public class NorriVelLandscapeActivity extends NorriVelActivity {

}
