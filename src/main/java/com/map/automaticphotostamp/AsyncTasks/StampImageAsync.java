/*
 * Stamps a newly saved photo off the main thread: doInBackground turns the Uri into image data,
 * skips paths listed in the shared filePath list, and draws the stamp only on recently changed
 * files under a DCIM folder. onPostExecute then shows a toast if drawing reported success.
 */
package com.map.automaticphotostamp.AsyncTasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.map.automaticphotostamp.pojo.ImageData;
import com.map.automaticphotostamp.utils.CommonUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StampImageAsync extends AsyncTask<Void, Void, Void> {

    Context context;
    Uri photoUri;
    /**
     * Static, so one list is shared by every instance and by any other code that adds paths to it.
     */
    public static List<String> filePath = new ArrayList<>();
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background step ends; it stays false on every early return.
     */
    boolean isSaved;

    public StampImageAsync(Context context, Uri photoUri) {
        this.context = context;
        this.photoUri = photoUri;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ImageData imageData = CommonUtilities.getImageData(context, photoUri);
        if (imageData == null) {
            Crashlytics.log("image data is null in StampImageAsync.java");
            return null;
        }

        // Paths registered here are skipped once, then forgotten
        if(filePath.contains(imageData.getFilePath())) {
            filePath.remove(imageData.getFilePath());
            return null;
        }

        // Only stamp camera photos taken within the last 10 seconds
        if(imageData.getFilePath().toUpperCase().contains("DCIM/")) {
            File file = new File(imageData.getFilePath());
            // Example: a file modified 3000 ms ago gives 3000 < 10000 and is stamped, while one
            // modified 12 s ago is left alone.
            if ((System.currentTimeMillis() - file.lastModified()) < 10000)
                isSaved = CommonUtilities.drawText(context, imageData.getFilePath());

            return null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(isSaved)
            Toast.makeText(context, "Stamp added successfully.", Toast.LENGTH_SHORT).show();
    }
}
