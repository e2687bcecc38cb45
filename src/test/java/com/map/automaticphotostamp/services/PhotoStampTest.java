/*
 * Exercises the main screen's switch, the foreground PhotoStampService with its notification
 * buttons, and the PhotosContentJob that stamps a newly stored photo, all under Robolectric with a
 * paused main looper. The helpers chain together: switchOn launches MainActivity and answers the
 * storage request, startService pops the start intent the app sent and builds the service from it
 * into the service field, and press feeds a notification button's saved intent back to that
 * service, so press needs startService first. For the job, photo writes a JPEG and points the
 * Media provider at it, and runJob starts the job on real threads and waits for it. Media.path,
 * StampImageAsync.filePath and the LocalBroadcastManager singleton are static and outlive a test,
 * and setUp resets the latter two.
 */
package com.map.automaticphotostamp.services;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.map.automaticphotostamp.services.PhotoStampService.ACTION_START_FOREGROUND_SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;

import com.map.automaticphotostamp.AsyncTasks.StampImageAsync;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.*;

/** J2 switch and service, J3 content job stamping a new photo, J4 restart after task removal. */
@RunWith(RobolectricTestRunner.class)
public class PhotoStampTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preference key for the service's running state; the tests read it through PrefsUtils.
     */
    private static final String RUNNING = "is_photo_stamp_service_running";
    /**
     * Set by startService and read by press; a second startService replaces it.
     */
    private PhotoStampService service;

    /** The media store: its _data column holds path; no row when null. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; photo sets it
         * and a test may null it between jobs.
         */
        static String path;
        public boolean onCreate() { return true; }
        /**
         * Gives one row with path as its only value, so it fits a projection of exactly one
         * column; MatrixCursor.addRow throws when the row length differs from the column count.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (path != null) c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Pages of earlier tests, never destroyed, would still hear the status broadcast. */
    @Before
    public void setUp() {
        // LocalBroadcastManager keeps its single instance in the static mInstance; nulling it
        // makes the next getInstance build one with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The list is static and is filled by tests and by the job alike, so each test starts with
        // it empty.
        StampImageAsync.filePath.clear();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted callbacks, broadcasts and
        // toasts have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app, switches on and answers the storage permission. */
    private MainActivity switchOn(int answer) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.switchStart).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // An answer of 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED; on a
        // grant the shadow app is granted too, so later permission checks agree with the answer
        // delivered.
        if (answer == 0) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivers the answer directly, as the system would after its dialog, using the request
        // code the activity chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        return activity;
    }

    private PhotoStampService startService() {
        // getNextStartedService removes and returns the oldest recorded start, or null when there
        // is none.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ACTION_START_FOREGROUND_SERVICE, start.getAction());
        assertEquals(PhotoStampService.class.getName(), start.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, so onStartCommand receives
        // exactly the intent the app sent.
        service = Robolectric.buildService(PhotoStampService.class, start).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Presses a notification button; returns the next notification. */
    private Notification press(int button) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Takes the Intent saved in the button's PendingIntent and hands it to onStartCommand with
        // start id 2, as the system would when the button fires; this relies on the action's
        // PendingIntent wrapping an intent for this service.
        service.onStartCommand(shadowOf(n.actions[button].actionIntent).getSavedIntent(), 0, 2);
        idle();
        // The service posts a new foreground notification for its new state, and this returns that
        // one.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static void assertShows(Notification n, String text, String... buttons) {
        // Only the first buttons.length actions are checked, in order; with no buttons given, only
        // the big text is compared.
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        for (int i = 0; i < buttons.length; i++) assertEquals(buttons[i], n.actions[i].title.toString());
    }

    @Test
    public void switchStartsServiceWhoseNotificationStopsAndRemovesIt() {
        SwitchCompat switchStamp = switchOn(0).findViewById(R.id.switchStart);
        assertShows(shadowOf(startService()).getLastForegroundNotification(), "Running...", "Stop", "Stop and Remove Notification");
        assertTrue(PrefsUtils.getBoolean(app, RUNNING, false));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Starting schedules exactly one job.
        assertEquals(1, jobs.getAllPendingJobs().size());

        assertShows(press(0), "Stopped", "Start", "Remove Notification");
        // The default of true makes a missing key fail as well.
        assertFalse(PrefsUtils.getBoolean(app, RUNNING, true));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // The switch follows the service's status broadcast without any click.
        assertFalse(switchStamp.isChecked());
        // Stopping from the notification must not start the service again.
        assertNull(shadowOf(app).getNextStartedService());
        // Button 0 now reads Start; pressing it brings back the running notification and checks
        // the switch.
        assertShows(press(0), "Running...");
        assertTrue(switchStamp.isChecked());

        // Button 1 of the running notification stops the service and removes its notification,
        // which the shadow records as stopSelf and stopForeground(true).
        press(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void deniedStoragePermissionTurnsSwitchBackOff() {
        // An answer of -1 is a denial and nothing is granted, so the switch must fall back and the
        // toast must give the reason.
        SwitchCompat switchStamp = switchOn(-1).findViewById(R.id.switchStart);
        assertFalse(switchStamp.isChecked());
        assertEquals("Automatic PhotoStamp will not work without storage permission.", ShadowToast.getTextOfLatestToast());

        // Once denied, the system wants a reason first; Back does not close it, and Cancel leaves
        // the switch off.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        switchStamp.performClick();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        reason.onBackPressed();
        assertTrue(reason.isShowing());
        reason.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(switchStamp.isChecked());
        // No start intent is recorded either.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removedTaskRestartsTheServiceOnlyWhileItRuns() {
        switchOn(0);
        // While the service runs, removing the task makes it send a new start intent, which the
        // second startService asserts and consumes.
        startService().onTaskRemoved(new Intent());
        idle();
        startService();

        press(0);
        // After Stop, removing the task sends nothing.
        service.onTaskRemoved(new Intent());
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    private File photo() throws Exception {
        Global.DIRECTORY.mkdirs();
        File file = new File(Global.DIRECTORY, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PrefsUtils.putBoolean(app, Global.TAG_SIGNATURE_STAMP_ENABLED, true);
        Robolectric.setupContentProvider(Media.class, "media");
        Media.path = file.getPath();
        return file;
    }

    /** The system runs the content job for image 7; waits for the stamping. */
    private void runJob() throws Exception {
        List<Thread> threads = new ArrayList<>();
        List<Throwable> crashes = new ArrayList<>();
        // Each AsyncTask runs on its own real thread. threads keeps them for joining, and the
        // handler collects uncaught exceptions, which would otherwise be lost off the test thread.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setUncaughtExceptionHandler((th, e) -> crashes.add(e));
            threads.add(t);
            t.start();
        });
        // JobParameters' constructors differ between API levels, so the one with the most
        // parameters is filled by type: Uri[] gets the triggered URI of image 7, String[] the
        // authority media, int 0, boolean false, and any other type null.
        Constructor<?> c = Collections.max(Arrays.asList(JobParameters.class.getConstructors()),
                Comparator.comparingInt(Constructor::getParameterCount));
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == Uri[].class ? new Uri[]{Uri.parse("content://media/external/images/media/7")}
                    : types[i] == String[].class ? new String[]{"media"}
                    : types[i] == int.class ? 0 : types[i] == boolean.class ? false : null;
        }
        PhotosContentJob job = Robolectric.buildService(PhotosContentJob.class).create().get();
        // true means the work goes on after onStartJob returns.
        assertTrue(job.onStartJob((JobParameters) c.newInstance(args)));
        // The job ends once its stamping is done, not before.
        assertFalse(shadowOf(job).getIsJobFinished());
        // Waits at most 10 s for the first task thread only, and throws IndexOutOfBoundsException
        // if the job started no task; the idle that follows runs what that thread posted to the
        // main looper.
        threads.get(0).join(10000);
        idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        // No thread may have crashed; comparing with an empty list prints any exceptions on
        // failure.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newCameraPhotoIsStampedByTheContentJob() throws Exception {
        File file = photo();
        byte[] before = Files.readAllBytes(file.toPath());
        runJob();
        assertEquals("Stamp added successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(Arrays.equals(before, Files.readAllBytes(file.toPath())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listedOldOrUnknownPhotosAreLeftAsTheyWere() throws Exception {
        File file = photo();
        byte[] before = Files.readAllBytes(file.toPath());
        // A path already on the list is not stamped, and the job takes it off the list.
        StampImageAsync.filePath.add(file.getPath());
        runJob();
        assertTrue(StampImageAsync.filePath.isEmpty());

        // Backdated by 11 s, the same photo counts as old and is skipped.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 11000));
        runJob();

        // With no row for image 7, the job finds no path.
        Media.path = null;
        runJob();
        // None of the three runs changed the file or showed a toast.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertNull(ShadowToast.getLatestToast());
    }
}
