/*
 * Extends the support-library FileProvider without adding or overriding any behaviour.
 */
package com.map.automaticphotostamp.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
