/*
 * Holds one font choice for display: its family name, its loaded Typeface and whether it is the
 * selected entry. It has plain getters and setters, with no checks on null values.
 */
package com.map.automaticphotostamp.pojo;

import android.graphics.Typeface;

/**
 * Class which is used as model for fonts.
 *
 */

public class Font{

    private String familyName;
    private Typeface typeface;
    private boolean isSelected;

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
