/*
 * Watches the media store for new or changed images and stamps each one with StampImageAsync.
 * scheduleJob registers a single content-trigger job. onStartJob receives the changed URIs, starts
 * one stamp task for each single-image URI and counts them in mPendingStamps. When the count
 * reaches zero, the posted mWorker schedules the job again and calls jobFinished, so the watch
 * carries on across runs. PhotoStampService schedules and cancels the job as stamping is switched
 * on and off.
 */
package com.map.automaticphotostamp.services;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.map.automaticphotostamp.AsyncTasks.StampImageAsync;

import java.util.List;

@SuppressLint("NewApi")
public class PhotosContentJob extends JobService {

    /**
     * Fixed ID that lets schedule replace the same job and lets cancel and isScheduled find it.
     */
    private static final int JOB_ID = 999;

    static final Uri MEDIA_URI = Uri.parse("content://" + MediaStore.AUTHORITY + "/");
    /**
     * Path segments of the external images URI. A changed URI with exactly one more segment, such
     * as an appended row ID, is taken as one image.
     */
    static final List<String> EXTERNAL_PATH_SEGMENTS = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();

    static final JobInfo JOB_INFO;

    JobParameters mRunningParams;
    /**
     * Stamp tasks of this run that have not finished yet.
     */
    int mPendingStamps;
    /**
     * Created on the thread that builds the service, the main thread, so mWorker and the counter
     * updates in onPostExecute all run on that one thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Reschedules and finishes the job; it is posted once the run's last stamp task is done.
     */
    final Runnable mWorker = new Runnable() {
        @Override
        public void run() {
            scheduleJob(PhotosContentJob.this);
            jobFinished(mRunningParams, false);
        }
    };

    static {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName("com.map.automaticphotostamp", PhotosContentJob.class.getName()));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Runs the job at most 500 ms after a change is first seen.
        builder.setTriggerContentMaxDelay(500);
        // A second trigger on the media authority root, without the descendants flag, so changes
        // reported for that root URI also start the job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MEDIA_URI,0));
        JOB_INFO = builder.build();
    }

    public static void scheduleJob(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        js.schedule(JOB_INFO);
        Log.i("PhotosContentJob", "JOB SCHEDULED!");
    }

    public static boolean isScheduled(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        if (jobs == null) {
            return false;
        }
        // Only the ID is compared, so any pending job with this ID counts as scheduled.
        for (int i=0; i<jobs.size(); i++) {
            if (jobs.get(i).getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    public static void cancelJob(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        js.cancel(JOB_ID);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("PhotosContentJob", "JOB STARTED!");
        mRunningParams = params;
        // These are null when the system gives no change details, and then no stamp task starts.
        if (params.getTriggeredContentAuthorities() != null
                && params.getTriggeredContentUris() != null) {
            // Stamp every changed URI that points directly at a single image
            for (Uri u : params.getTriggeredContentUris()) {
                List<String> segments = u.getPathSegments();
                if (segments == null) {
                    continue;
                }
                else if (segments.size() == EXTERNAL_PATH_SEGMENTS.size()+1) {
                    // Example: with two image URIs the count goes to 2, and only the second task's
                    // onPostExecute brings it to 0 and posts mWorker.
                    mPendingStamps++;
                    StampImageAsync stampImageAsync = new StampImageAsync(this, u) {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (--mPendingStamps == 0) mHandler.post(mWorker);
                        }
                    };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        stampImageAsync.execute();
                    else
                        stampImageAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        // Content-trigger jobs run only once, so the job schedules itself again to keep watching
        // and finishes when its stamp tasks are done, or at once when it started none.
        if (mPendingStamps == 0) mHandler.post(mWorker);
        // Returning true keeps the job open until mWorker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops a pending mWorker so jobFinished is not called after the system has stopped the
        // job; returning false asks for no retry.
        mHandler.removeCallbacks(mWorker);
        return false;
    }
}
