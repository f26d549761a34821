/*
 * Wraps the suggestion strings for a typed keyword; the list is stored and returned as the same
 * reference, and is null until set.
 */
package com.allaren.hairball.model.response;

import java.util.ArrayList;

/**
 * Search suggestions for a typed keyword.
 */
public class DiscoverKeyWordResponse {

    private ArrayList<String> keywords;

    public ArrayList<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

}
