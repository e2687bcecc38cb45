package com.map.automaticphotostamp.interfaces;

/**
 * Callback giving the chosen font size value and its list position.
 */
public interface FontSizeSelectListener {
    /*
     * Pass value of item selected by user
     *
     */
    void onSelect(int value, int position);
}
