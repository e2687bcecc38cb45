/*
 * Lets the user pick a gallery photo and saves a stamped copy of it. On creation the screen asks
 * for write-storage permission and opens the picker either at once or from
 * onRequestPermissionsResult. onActivityResult names the copy and hands the copy and drawText to a
 * background AsyncTask; its onPostExecute shows the result or deletes the copy. The copy's path is
 * shared with StampImageAsync through its static filePath collection.
 */
package com.map.automaticphotostamp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Toast;

import com.map.automaticphotostamp.AsyncTasks.StampImageAsync;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.utils.AndroidUtils;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stamps a photo the user picks from the gallery: the photo is copied into the chosen storage
 * folder and the enabled stamps are drawn on the copy, so the original stays as it was.
 */
public class AddStampOnPhotoActivity extends AppCompatActivity {

    /**
     * Shows the stamped copy once it has been saved.
     */
    ImageView ivPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stamp_on_photo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_stamp_on_photo);
        setSupportActionBar(toolbar);
        ivPhoto = findViewById(R.id.ivPhoto);

        // Returns true only when the permission is already held; otherwise the request is made and
        // pickImage waits for onRequestPermissionsResult.
        if (AndroidUtils.requestRuntimePermission(this, "Allow access to storage to Edit photos.",
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Global.STORAGE_REQUEST_CODE))
            pickImage();
    }

    private void pickImage() {
        // The result comes back to onActivityResult under Global.PICK_IMAGE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Global.PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One permission was asked for, so only the first entry is checked; an empty array counts
        // as a denial and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        } else {
            Toast.makeText(this, "Allow access to storage to Edit photos.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is left to the super call.
        if (requestCode != Global.PICK_IMAGE)
            return;
        // A cancelled pick leaves nothing to stamp.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        // The folder comes from the prefs, with Global.DIRECTORY when none is stored; the name
        // comes out as Stamp_<current millis>.jpg.
        String folder = PrefsUtils.getString(this, Global.TAG_DEFAULT_CAMERA_STORAGE_PATH, Global.DIRECTORY.getAbsolutePath());
        final File copy = new File(folder, "Stamp_" + System.currentTimeMillis() + ".jpg");
        final Uri photoUri = data.getData();

        // Copying and drawing are file and bitmap work, so they run off the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The content job would see the copy as a new photo under DCIM; it skips it once.
                StampImageAsync.filePath.add(copy.getAbsolutePath());
                // If the folder can't be made, FileOutputStream throws and the task returns false.
                copy.getParentFile().mkdirs();
                // Both streams are closed when this block ends, before drawText opens the file
                // again.
                try (InputStream in = getContentResolver().openInputStream(photoUri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the stream; only the bytes actually read are
                    // written.
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } catch (IOException e) {
                    // A failed copy goes to onPostExecute as false, which removes the path and
                    // deletes the file.
                    return false;
                }
                // Decodes the copy, draws the enabled stamps and rewrites it in place; false when
                // no stamp is enabled or decoding or writing fails.
                return CommonUtilities.drawText(AddStampOnPhotoActivity.this, copy.getAbsolutePath());
            }

            @Override
            protected void onPostExecute(Boolean isSaved) {
                if (isSaved) {
                    // Adds the new file to the media store so galleries list it.
                    MediaScannerConnection.scanFile(AddStampOnPhotoActivity.this, new String[]{copy.getAbsolutePath()}, null, null);
                    ivPhoto.setImageBitmap(BitmapFactory.decodeFile(copy.getAbsolutePath()));
                    Toast.makeText(AddStampOnPhotoActivity.this, "Stamp added successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    // The path is removed so it doesn't linger in the skip list. The copy is
                    // deleted whether it was partly written or left unstamped.
                    StampImageAsync.filePath.remove(copy.getAbsolutePath());
                    copy.delete();
                    Toast.makeText(AddStampOnPhotoActivity.this, "Something went wrong, Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
