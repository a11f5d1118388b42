/*
 * Checks two rules without a server: ScoresMgr.cleanText masks listed words in any case, even
 * inside longer words, and TopCountry maps country codes to names and flag paths and sorts
 * countries with more top scores first.
 */
package com.zalvalix;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ServerRulesTest {
    @Test
    public void cleanTextMasksWordsInAnyCaseAndKeepsTheRest() {
        // Null gives an empty string, not null.
        assertEquals("", ScoresMgr.cleanText(null));
        // The first letter always stays, but how many letters at the end stay differs by word, as
        // the cases show.
        assertEquals("S**t happens", ScoresMgr.cleanText("Shit happens"));
        assertEquals("F**K and s***", ScoresMgr.cleanText("FUCK and slut"));
        assertEquals("Sc**thorpe p***k", ScoresMgr.cleanText("Scunthorpe prick"));
        assertEquals("Fast Lane", ScoresMgr.cleanText("Fast Lane"));
    }

    @Test
    public void topCountryNamesFlagsAndOrder() {
        TopCountry lower = new TopCountry("ca", false);
        assertEquals("Canada", lower.country);
        assertEquals("flags/flag_ca.gif", lower.countryFlagImg);
        // An unknown code is shown upper-cased as its own name.
        assertEquals("XX", new TopCountry("xx", false).country);
        TopCountry none = new TopCountry("", false);
        assertEquals("", none.country);
        // An empty or null code falls back to the flag_-.gif image.
        assertEquals("flags/flag_-.gif", none.countryFlagImg);
        assertEquals("flags/flag_-.gif", TopCountry.getCountryFlag(null));

        TopCountry us = new TopCountry("US", false);
        us.numTopScores = 3;
        List<TopCountry> list = new ArrayList<TopCountry>();
        list.add(lower);
        list.add(us);
        Collections.sort(list);
        assertEquals("United States", list.get(0).country);
    }
}
