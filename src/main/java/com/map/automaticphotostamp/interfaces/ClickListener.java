/*
 * Callback for a tap or a long press on the item at a given list position.
 */
package com.map.automaticphotostamp.interfaces;

import android.view.View;

public interface ClickListener{
    void onClick(View view,int position);
    void onLongClick(View view,int position);
}
