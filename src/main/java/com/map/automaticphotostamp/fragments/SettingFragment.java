/*
 * Lets the user turn the automatic photo stamping service on or off and choose the storage folder
 * saved under default_camera_storage_path. The switch is updated from two sources: the persisted
 * running flag read in onResume and a local status broadcast handled by the receiver field. Both
 * go through changeSwitchCheckStatus, which controls whether a change also sends a command to
 * PhotoStampService. Turning the switch on first asks for write storage permission, and a
 * permission granted later is answered in onRequestPermissionsResult. Taps on the text links first
 * wait for an interstitial ad to close, and on first launch a welcome dialog offers to turn the
 * switch on.
 */
package com.map.automaticphotostamp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.AddStampOnPhotoActivity;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.map.automaticphotostamp.services.PhotoStampService;
import com.map.automaticphotostamp.utils.AdUtils;
import com.map.automaticphotostamp.utils.AndroidUtils;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;

import java.io.File;

public class SettingFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    SwitchCompat switchStamp;
    TextView tvPath;
    TextView tvChange;
    Context context;
    TextView tvAddStampOnPhoto;
    FilePickerDialog dialog;
    /**
     * Handles the local status broadcast registered in onCreateView. A missing extra reads as
     * false and turns the switch off, and no stop command is sent because changeSwitchCheckStatus
     * detaches the listener first.
     */
    BroadcastReceiver photoStampServiceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPhotoStampServiceRunning = intent.getBooleanExtra("is_photo_stamp_service_running", false);
            changeSwitchCheckStatus(isPhotoStampServiceRunning);
        }
    };
    AdUtils adUtils;


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (getContext() != null) {
            context = getContext();
        }

        // This single instance serves both the interstitial shown on every click and the counter
        // decreased on every switch change.
        adUtils=new AdUtils(getActivity());

        initViews(view);

        // Pairs with the unregister in onDestroy, so status broadcasts reach the switch until the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(photoStampServiceStatusReceiver,
                new IntentFilter("photo_stamp_service_status_broadcast"));

        // The flag defaults to true and is cleared before the dialog is shown, so the dialog
        // appears only once. The dialog cannot be cancelled, so the user must press a button, and
        // "Later" has no listener.
        boolean isWelcomeDialogToBeShown = PrefsUtils.getBoolean(requireContext(), "show_welcome_dialog", true);
        if (isWelcomeDialogToBeShown) {
            PrefsUtils.putBoolean(requireContext(), "show_welcome_dialog", false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // By the time the user presses this button, onResume has already attached the
                    // switch listener, so turning the switch on here runs onCheckedChanged, which
                    // requests permission and starts the service.
                    changeSwitchCheckStatus(true);
                }
            };
            DialogFactory.showDialogWithTwoButton(requireContext(), null,
                    getString(R.string.note_to_add_stamp_on_photo), "Start Now", "Later", listener, null)
                    .setCancelable(false);
        }
        return view;

    }

    @Override
    public void onAttach(Context userContext) {
        super.onAttach(userContext);
        context = userContext;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    private void initViews(View view) {
        switchStamp = view.findViewById(R.id.switchStart);

        view.findViewById(R.id.tvHowItWorks).setOnClickListener(this);

        tvPath = view.findViewById(R.id.tvPath);
        // Shows the saved folder, or the absolute path of Global.DIRECTORY until one has been
        // picked in showDirectorySelectionDialog.
        tvPath.setText(PrefsUtils.getString(requireContext(), "default_camera_storage_path", Global.DIRECTORY.getAbsolutePath()));

        tvChange = view.findViewById(R.id.tvChange);
        tvChange.setOnClickListener(this);

        tvAddStampOnPhoto = view.findViewById(R.id.tvAddStampOnPhoto);
        tvAddStampOnPhoto.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        Answers.getInstance().logCustom(new CustomEvent("PhotoStamp Enabled Changed")
                .putCustomAttribute("Enabled", isChecked ? 1 : 0));

        adUtils.decreaseCount();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeSwitchCheckStatus(false);
            }
        };

        // The request code is the one onRequestPermissionsResult answers by starting the service
        // while the switch is on. When this call returns true, the start or stop command is sent
        // immediately. The listener passed here turns the switch back off without sending a stop
        // command.
        if (AndroidUtils.requestRuntimePermission(this, "Automatic PhotoStamp will not work without storage permission, Please grant permission.", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Global.STORAGE_REQUEST_CODE, listener)) {
            if (isChecked) {
                startPhotoStampService();
            } else {
                stopPhotoStampService();
            }
        }
    }

    /**
     * On Android O and later the command goes through startForegroundService, which obliges the
     * service to call startForeground shortly after it receives the command.
     */
    private void startPhotoStampService() {
        Intent intent = new Intent(requireContext(), PhotoStampService.class);
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
    }

    /**
     * Stopping is delivered as another start command carrying its own action string, so
     * PhotoStampService tells start and stop apart by the action alone.
     */
    private void stopPhotoStampService() {
        Intent intent = new Intent(requireContext(), PhotoStampService.class);
        intent.setAction("ACTION_STOP_PHOTO_STAMP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
    }

    private void stopPhotoStampForegroundService() {
        Intent intent = new Intent(requireContext(), PhotoStampService.class);
        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
    }


    @Override
    public void onClick(final View v) {

        // The real action is delayed until the ad closes; the view is captured as final so
        // clickedView still knows which item was tapped.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                clickedView(v);
            }
        });
    }

    private void clickedView(View v){
        switch (v.getId()) {
            case R.id.tvHowItWorks:
                DialogFactory.showDialogWithOneButton(context, null, getString(R.string.how_it_works_text), null, null);
                break;
            case R.id.tvChange:
                showDirectorySelectionDialog();
                break;

            case R.id.tvAddStampOnPhoto:
                startActivity(new Intent(requireContext(), AddStampOnPhotoActivity.class));
                break;
        }
    }

    /**
     * The dialog is kept in a field so that a grant for request code 112 can show it again.
     */
    private void showDirectorySelectionDialog() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;
        dialog = new FilePickerDialog(requireContext(), properties);
        dialog.setTitle("Select Path");
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Only the first path is used. A null or empty result leaves both the preference
                // and the label unchanged.
                if (files != null && files.length > 0) {
                    PrefsUtils.putString(requireContext(), "default_camera_storage_path", files[0]);
                    tvPath.setText(files[0]);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grantResults array, which is returned when the request is interrupted, is
        // treated as a denial. Only the first result is checked because each request asks for a
        // single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case Global.STORAGE_REQUEST_CODE:
                    // The switch may have been turned off while the request was open.
                    if (switchStamp.isChecked()) startPhotoStampService();
                    break;
                case FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT:
                    if (dialog != null)
                        dialog.show();
                    break;
            }

        } else {
            // A denial for either request code resets the switch to off through
            // changeSwitchCheckStatus, so no stop command is sent.
            changeSwitchCheckStatus(false);
            Toast.makeText(requireContext(), "Automatic PhotoStamp will not work without storage permission.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference key matches the broadcast extra name, so on every resume the switch
        // reflects the last stored running state.
        changeSwitchCheckStatus(PrefsUtils.getBoolean(requireContext(), "is_photo_stamp_service_running", false));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(photoStampServiceStatusReceiver);
        super.onDestroy();
    }

    /**
     * Turning the switch off detaches the listener before setChecked, so a reset such as a denied
     * permission or an "off" broadcast does not send a stop command. Turning it on keeps the
     * listener attached: if the switch was off, setChecked(true) fires onCheckedChanged and the
     * start command is sent; if it was already on, no callback fires. The listener is always
     * attached again at the end.
     */
    private void changeSwitchCheckStatus(boolean isChecked) {
        if (!isChecked) {
            switchStamp.setOnCheckedChangeListener(null);
        }
        switchStamp.setChecked(isChecked);
        switchStamp.setOnCheckedChangeListener(this);
    }

}
