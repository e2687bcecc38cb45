package com.map.automaticphotostamp.interfaces;

/**
 * Callback giving the list position and the object the user picked.
 */
public interface ItemSelectListener {

    /**
     * Pass object of item selected by user
     *
     */
    void onSelect(int position, Object object);
}
