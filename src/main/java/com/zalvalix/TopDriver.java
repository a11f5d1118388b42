/*
 * Holds one driver's entry in a top-score ranking, with a count starting at 1 whose reverse
 * comparison sorts drivers with more top scores first, mirroring the country entries.
 */
package com.zalvalix;

public class TopDriver implements Comparable<TopDriver>
{
    long id;
    public String name;
    public String countryFlagImg;
    public int numTopScores;
    public boolean highlight;

    public TopDriver( long id, String name, String countryFlagImg, boolean highlight )
    {
        this.id = id;
        this.name = name;
        this.countryFlagImg = countryFlagImg;
        this.numTopScores = 1;
        this.highlight = highlight;
    }

    @Override
    public int compareTo( TopDriver o )
    {
        return o.numTopScores - this.numTopScores;
    }
}
