package com.map.automaticphotostamp.interfaces;

/**
 * Callback giving the list position and the chosen font size value.
 */
public interface FontSizeSelectListener {
    /*
     * Pass value of item selected by user
     *
     */
    void onSelect(int position, int value);
}
