/*
 * Holds one country entry for a sortable list: a name, a number, a sort key, and a token object
 * whose three strings start empty.
 */
package com.allaren.hairball.model.entity;

import android.graphics.drawable.Drawable;

public class CountrySortModel {

    public String countryName;
    public String countryNumber;
    public String countrySortKey;
    public String simpleCountryNumber;
    public CountrySortToken sortToken = new CountrySortToken();
    public String sortLetters;
    public Drawable contactPhoto;

    public CountrySortModel(String name, String number, String sortKey) {
        this.countryName = name;
        this.countryNumber = number;
        this.countrySortKey = sortKey;
        if (this.countryNumber != null) {
            // Strips hyphens and whitespace, so "+1 - 242" becomes "+1242"; a null number leaves
            // simpleCountryNumber null.
            this.simpleCountryNumber = this.countryNumber.replaceAll("\\-|\\s", "");
        }
    }

    public static class CountrySortToken {
        public String simpleSpell = "";
        public String wholeSpell = "";
        public String chName = "";
    }
}
