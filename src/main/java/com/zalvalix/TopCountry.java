/*
 * Holds one country's entry in a ranking of top scores: its code, a display name, the path of a
 * flag image, a count of top scores and a highlight flag. The constructor derives the name and the
 * flag path from the code through the two static helpers, so both are fixed when the object is
 * built. The natural ordering compares counts in reverse, so sorting a list of these puts the
 * country with the most top scores first. The flag helper is public and static, so callers can
 * build the same image path without creating an entry.
 */
package com.zalvalix;

/**
 * All fields but the code are public and mutable, so callers read and update them directly; the
 * class itself never changes the count after construction.
 */
public class TopCountry implements Comparable<TopCountry>
{
    /**
     * Kept exactly as passed to the constructor, neither trimmed nor upper-cased, and may be null;
     * none of the methods here read it after construction.
     */
    String iso;
    /**
     * Computed once in the constructor from the code; assigning a new code later would not refresh
     * this name.
     */
    public String country;
    /**
     * Relative image path built from the code as given, so its case follows the caller's input
     * even though the name lookup is case-insensitive.
     */
    public String countryFlagImg;
    /**
     * Starts at 1 rather than 0, so a freshly built entry already counts one top score; this value
     * alone drives the sort order.
     */
    public int numTopScores;
    /**
     * Marks an entry for special display; it can be set at construction or later with
     * setHighlight.
     */
    public boolean highlight;

    /**
     * Performs no validation: a null, empty or "-" code gives an empty name and the path
     * "flags/flag_-.gif", and an unknown code such as "xx" gives the name "XX" and the path
     * "flags/flag_xx.gif".
     */
    public TopCountry( String iso, boolean highlight )
    {
        this.iso = iso;
        this.numTopScores = 1;
        // Both helpers are static and work only on their argument, so the order of these two
        // assignments does not matter.
        this.country = getCountryName( iso );
        this.countryFlagImg = TopCountry.getCountryFlag( iso );
        this.highlight = highlight;
    }

    /**
     * Ordering is by count alone, so two different countries with equal counts compare as 0 and
     * keep their relative order under a stable sort.
     */
    @Override
    public int compareTo( TopCountry o )
    {
        // Subtracting this count from the other gives descending order: with this at 3 and the
        // other at 5 the result is 2, which is positive, so this entry sorts after the one with 5.
        return o.numTopScores - this.numTopScores;
    }

    /**
     * Only ever sets the flag to true; no method in this class clears it, so resetting means
     * assigning the public field directly.
     */
    public void setHighlight() {
        this.highlight = true;
    }

    /**
     * Maps a code to an image path without checking it against the known codes, so any non-empty
     * string, including unknown or mixed-case codes, produces a path.
     */
    public static String getCountryFlag( String isoCountryCode )
    {
        // Null and empty are treated alike so the result never contains "null" or an empty
        // segment.
        if ( isoCountryCode == null || isoCountryCode.length() == 0 )
        {
            // The "-" placeholder selects a shared fallback image; the same placeholder makes the
            // name lookup return an empty string.
            isoCountryCode = "-";
        }
        // For "de" this yields "flags/flag_de.gif" and for "DE" it yields "flags/flag_DE.gif",
        // because the code is not case-normalised here.
        return "flags/flag_" + isoCountryCode + ".gif";
    }

    /**
     * Returns a display name for a two-letter code, an empty string for missing or placeholder
     * input, and the upper-cased code itself when no entry matches.
     */
    private static String getCountryName(String isoCode)
    {
        // Assigned exactly once on each branch before the single return, so there is no early exit
        // to track.
        String country;

        // unknown codes fall through and are returned upper-cased
        if ( isoCode == null || isoCode.length() == 0 || "-".equals( isoCode) )
            country = "";
        else
        {
            // Upper-casing first makes the lookup case-insensitive: "gb", "Gb" and "GB" all reach
            // the "GB" test below and give "United Kingdom".
            country = isoCode.toUpperCase();

            // The chain compares against upper-case literals in a fixed sequence, and at most one
            // branch fires; a code absent from the chain skips every branch and keeps the
            // upper-cased value from the line above.
            if ("US".equals( country) ) country = "United States";
            else if ("GB".equals( country) ) country = "United Kingdom";
            else if ("AU".equals( country) ) country = "Australia";
            else if ("CA".equals( country) ) country = "Canada";
            else if ("CN".equals( country) ) country = "China";
            else if ("FR".equals( country) ) country = "France";
            else if ("GR".equals( country) ) country = "Greece";
            else if ("DE".equals( country) ) country = "Germany";
            else if ("IT".equals( country) ) country = "Italy";
            else if ("JP".equals( country) ) country = "Japan";
            else if ("ES".equals( country) ) country = "Spain";
            else if ("SE".equals( country) ) country = "Sweden";
            else if ("AT".equals( country) ) country = "Austria";
            else if ("BR".equals( country) ) country = "Brazil";
            else if ("DK".equals( country) ) country = "Denmark";
            else if ("EU".equals( country) ) country = "European Union";
            else if ("FI".equals( country) ) country = "Finland";
            else if ("HK".equals( country) ) country = "Hong Kong";
            else if ("HU".equals( country) ) country = "Hungary";
            else if ("IN".equals( country) ) country = "India";
            else if ("IE".equals( country) ) country = "Ireland";
            else if ("KR".equals( country) ) country = "Korea, South";
            else if ("MY".equals( country) ) country = "Malaysia";
            else if ("MX".equals( country) ) country = "Mexico";
            else if ("NL".equals( country) ) country = "Netherlands";
            else if ("NZ".equals( country) ) country = "New Zealand";
            else if ("NO".equals( country) ) country = "Norway";
            else if ("PE".equals( country) ) country = "Peru";
            else if ("PL".equals( country) ) country = "Poland";
            else if ("PT".equals( country) ) country = "Portugal";
            else if ("RU".equals( country) ) country = "Russian Federation";
            else if ("ZA".equals( country) ) country = "South Africa";
            else if ("CH".equals( country) ) country = "Switzerland";
            else if ("TH".equals( country) ) country = "Thailand";
            else if ("TR".equals( country) ) country = "Turkey";
            else if ("AE".equals( country) ) country = "United Arab Emirates";
            else if ("VN".equals( country) ) country = "Vietnam";
            else if ("AF".equals( country) ) country = "Afghanistan";
            else if ("AL".equals( country) ) country = "Albania";
            else if ("DZ".equals( country) ) country = "Algeria";
            else if ("AD".equals( country) ) country = "Andorra";
            else if ("AO".equals( country) ) country = "Angola";
            else if ("AG".equals( country) ) country = "Antigua and Barbuda";
            else if ("AR".equals( country) ) country = "Argentina";
            else if ("AM".equals( country) ) country = "Armenia";
            else if ("AZ".equals( country) ) country = "Azerbaijan";
            else if ("BS".equals( country) ) country = "Bahamas";
            else if ("BH".equals( country) ) country = "Bahrain";
            else if ("BD".equals( country) ) country = "Bangladesh";
            else if ("BB".equals( country) ) country = "Barbados";
            else if ("BY".equals( country) ) country = "Belarus";
            else if ("BE".equals( country) ) country = "Belgium";
            else if ("BZ".equals( country) ) country = "Belize";
            else if ("BJ".equals( country) ) country = "Benin";
            else if ("BT".equals( country) ) country = "Bhutan";
            else if ("BO".equals( country) ) country = "Bolivia";
            else if ("BA".equals( country) ) country = "Bosnia and Herz.";
            else if ("BW".equals( country) ) country = "Botswana";
            else if ("BN".equals( country) ) country = "Brunei";
            else if ("BG".equals( country) ) country = "Bulgaria";
            else if ("BF".equals( country) ) country = "Burkina Faso";
            else if ("BI".equals( country) ) country = "Burundi";
            else if ("KH".equals( country) ) country = "Cambodia";
            else if ("CM".equals( country) ) country = "Cameroon";
            else if ("CV".equals( country) ) country = "Cape Verde";
            else if ("CF".equals( country) ) country = "Central African Rep.";
            else if ("TD".equals( country) ) country = "Chad";
            else if ("CL".equals( country) ) country = "Chile";
            else if ("CO".equals( country) ) country = "Colombia";
            else if ("KM".equals( country) ) country = "Comoros";
            else if ("CD".equals( country) ) country = "Congo";
            else if ("CR".equals( country) ) country = "Costa Rica";
            else if ("CI".equals( country) ) country = "Cote d'Ivoire";
            else if ("HR".equals( country) ) country = "Croatia";
            else if ("CU".equals( country) ) country = "Cuba";
            else if ("CY".equals( country) ) country = "Cyprus";
            else if ("CZ".equals( country) ) country = "Czech Republic";
            else if ("DJ".equals( country) ) country = "Djibouti";
            else if ("DM".equals( country) ) country = "Dominica";
            else if ("DO".equals( country) ) country = "Dominican Republic";
            else if ("TP".equals( country) ) country = "East Timor";
            else if ("EC".equals( country) ) country = "Ecuador";
            else if ("EG".equals( country) ) country = "Egypt";
            else if ("SV".equals( country) ) country = "El Salvador";
            else if ("GQ".equals( country) ) country = "Equatorial Guinea";
            else if ("ER".equals( country) ) country = "Eritrea";
            else if ("EE".equals( country) ) country = "Estonia";
            else if ("ET".equals( country) ) country = "Ethiopia";
            else if ("FJ".equals( country) ) country = "Fiji";
            else if ("GA".equals( country) ) country = "Gabon";
            else if ("GM".equals( country) ) country = "Gambia, The";
            else if ("GE".equals( country) ) country = "Georgia";
            else if ("GH".equals( country) ) country = "Ghana";
            else if ("GI".equals( country) ) country = "Gibraltar";
            else if ("GL".equals( country) ) country = "Greenland";
            else if ("GD".equals( country) ) country = "Grenada";
            else if ("GP".equals( country) ) country = "Guadeloupe";
            else if ("GT".equals( country) ) country = "Guatemala";
            else if ("GN".equals( country) ) country = "Guinea";
            else if ("GW".equals( country) ) country = "Guinea-Bissau";
            else if ("GY".equals( country) ) country = "Guyana";
            else if ("HT".equals( country) ) country = "Haiti";
            else if ("HN".equals( country) ) country = "Honduras";
            else if ("IS".equals( country) ) country = "Iceland";
            else if ("ID".equals( country) ) country = "Indonesia";
            else if ("IR".equals( country) ) country = "Iran";
            else if ("IQ".equals( country) ) country = "Iraq";
            else if ("IL".equals( country) ) country = "Israel";
            else if ("JM".equals( country) ) country = "Jamaica";
            else if ("JO".equals( country) ) country = "Jordan";
            else if ("KZ".equals( country) ) country = "Kazakhstan";
            else if ("KE".equals( country) ) country = "Kenya";
            else if ("KI".equals( country) ) country = "Kiribati";
            else if ("KP".equals( country) ) country = "Korea, North";
            else if ("KW".equals( country) ) country = "Kuwait";
            else if ("KG".equals( country) ) country = "Kyrgyzstan";
            else if ("LA".equals( country) ) country = "Laos";
            else if ("LV".equals( country) ) country = "Latvia";
            else if ("LB".equals( country) ) country = "Lebanon";
            else if ("LS".equals( country) ) country = "Lesotho";
            else if ("LR".equals( country) ) country = "Liberia";
            else if ("LY".equals( country) ) country = "Libya";
            else if ("LI".equals( country) ) country = "Liechtenstein";
            else if ("LT".equals( country) ) country = "Lithuania";
            else if ("LU".equals( country) ) country = "Luxembourg";
            else if ("MK".equals( country) ) country = "Macedonia";
            else if ("MG".equals( country) ) country = "Madagascar";
            else if ("MW".equals( country) ) country = "Malawi";
            else if ("MV".equals( country) ) country = "Maldives";
            else if ("ML".equals( country) ) country = "Mali";
            else if ("MT".equals( country) ) country = "Malta";
            else if ("MH".equals( country) ) country = "Marshall Islands";
            else if ("MQ".equals( country) ) country = "Martinique";
            else if ("MR".equals( country) ) country = "Mauritania";
            else if ("MU".equals( country) ) country = "Mauritius";
            else if ("FM".equals( country) ) country = "Micronesia";
            else if ("MD".equals( country) ) country = "Moldova";
            else if ("MC".equals( country) ) country = "Monaco";
            else if ("MN".equals( country) ) country = "Mongolia";
            else if ("ME".equals( country) ) country = "Montenegro";
            else if ("MA".equals( country) ) country = "Morocco";
            else if ("MZ".equals( country) ) country = "Mozambique";
            else if ("MM".equals( country) ) country = "Myanmar";
            else if ("NA".equals( country) ) country = "Namibia";
            else if ("NR".equals( country) ) country = "Nauru";
            else if ("NP".equals( country) ) country = "Nepal";
            else if ("NI".equals( country) ) country = "Nicaragua";
            else if ("NE".equals( country) ) country = "Niger";
            else if ("NG".equals( country) ) country = "Nigeria";
            else if ("OM".equals( country) ) country = "Oman";
            else if ("PK".equals( country) ) country = "Pakistan";
            else if ("PW".equals( country) ) country = "Palau";
            else if ("PA".equals( country) ) country = "Panama";
            else if ("PG".equals( country) ) country = "Papua New Guinea";
            else if ("PY".equals( country) ) country = "Paraguay";
            else if ("PH".equals( country) ) country = "Philippines";
            else if ("PR".equals( country) ) country = "Puerto Rico";
            else if ("QA".equals( country) ) country = "Qatar";
            else if ("RO".equals( country) ) country = "Romania";
            else if ("RW".equals( country) ) country = "Rwanda";
            else if ("KN".equals( country) ) country = "Saint Kitts and Nevis";
            else if ("LC".equals( country) ) country = "Saint Lucia";
            else if ("WS".equals( country) ) country = "Samoa";
            else if ("SM".equals( country) ) country = "San Marino";
            else if ("ST".equals( country) ) country = "Sao Tome and Princ.";
            else if ("SA".equals( country) ) country = "Saudi Arabia";
            else if ("SN".equals( country) ) country = "Senegal";
            else if ("CS".equals( country) ) country = "Serbia";
            else if ("SC".equals( country) ) country = "Seychelles";
            else if ("SL".equals( country) ) country = "Sierra Leone";
            else if ("SG".equals( country) ) country = "Singapore";
            else if ("SK".equals( country) ) country = "Slovakia";
            else if ("SI".equals( country) ) country = "Slovenia";
            else if ("SB".equals( country) ) country = "Solomon Islands";
            else if ("SO".equals( country) ) country = "Somalia";
            else if ("LK".equals( country) ) country = "Sri Lanka";
            else if ("VC".equals( country) ) country = "St Vincent and Gren.";
            else if ("SD".equals( country) ) country = "Sudan";
            else if ("SR".equals( country) ) country = "Suriname";
            else if ("SZ".equals( country) ) country = "Swaziland";
            else if ("SY".equals( country) ) country = "Syria";
            else if ("TW".equals( country) ) country = "Taiwan";
            else if ("TJ".equals( country) ) country = "Tajikistan";
            else if ("TZ".equals( country) ) country = "Tanzania";
            else if ("TG".equals( country) ) country = "Togo";
            else if ("TO".equals( country) ) country = "Tonga";
            else if ("TT".equals( country) ) country = "Trinidad and Tobago";
            else if ("TN".equals( country) ) country = "Tunisia";
            else if ("TM".equals( country) ) country = "Turkmenistan";
            else if ("TV".equals( country) ) country = "Tuvalu";
            else if ("UG".equals( country) ) country = "Uganda";
            else if ("UA".equals( country) ) country = "Ukraine";
            else if ("UY".equals( country) ) country = "Uruguay";
            else if ("UZ".equals( country) ) country = "Uzbekistan";
            else if ("VU".equals( country) ) country = "Vanuatu";
            else if ("VA".equals( country) ) country = "Vatican City";
            else if ("VE".equals( country) ) country = "Venezuela";
            else if ("VG".equals( country) ) country = "Virgin Islands, British";
            else if ("VI".equals( country) ) country = "Virgin Islands, U.S.";
            else if ("EH".equals( country) ) country = "Western Sahara";
            else if ("YE".equals( country) ) country = "Yemen";
            else if ("ZM".equals( country) ) country = "Zambia";
            else if ("ZW".equals( country) ) country = "Zimbabwe";
        }

        // Never returns null: each path leaves either an empty string, a mapped name or the
        // upper-cased code.
        return country;
    }
}
