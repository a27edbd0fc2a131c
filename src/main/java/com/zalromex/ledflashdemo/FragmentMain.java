/*
 * Controls the camera torch as a steady light or a blinking one, and keeps settings for
 * orientation lock, click sound, close-on-pause and a color swatch. Presses go through
 * toggleFlash(true), while blink ticks from runnable on handler call toggleFlash(false), which
 * flips the torch, updates isFlashOn and reposts the tick every 1000 / ledFrequency ms while
 * isLedFrequencyActive holds. The Camera is opened by initCamera once the CAMERA permission is
 * held, released by close on a rotation restart and on destroy, and reopened in onResume. Settings
 * live in the activity's private SharedPreferences and are read back in onCreateView.
 */
package com.zalromex.ledflashdemo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentMain extends Fragment {


    /**
     * The exact flag set onPause compares with getChangingConfigurations(): a restart that changes
     * both orientation and screen size matches, and then the camera is released instead of the
     * torch being switched off.
     */
    private int GCC_ORIENTATION_CHANGE = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
    Handler handler = new Handler();
    /**
     * Blink rate from the seek bar: the torch toggles every 1000 / ledFrequency ms, so 4 gives 250
     * ms steps, and 0 means a steady torch. It is read at each press and each tick, so a change
     * made while the torch is dark applies at the next toggle.
     */
    public int ledFrequency;
    /**
     * True while the blink loop runs; it decides whether a press flips the torch or ends blinking.
     */
    private boolean isLedFrequencyActive;
    /**
     * One blink step. toggleFlash posts it, and its toggleFlash(false) call reposts it while
     * blinking continues, so removing it from handler stops the loop.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            toggleFlash(false);
        }
    };
    /**
     * Starts true and turns false once a toggle reaches the camera or the permission is granted;
     * onResume reopens the camera only when it is false.
     */
    private boolean hasDeniedPermission;
    private ImageView imgOrientation, imgAudio;
    private boolean isMute;
    /**
     * Values stored under the "orientation" preference by toggleLock and read back in
     * onCreateView.
     */
    private int PORTRAIT = 0, LANDSCAPE = 1;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Mirrors the "closeOnPause" preference; when true, onPause and onStop switch the torch off.
     */
    private boolean endWhenPaused;
    private RelativeLayout relativeLayoutMain;
    private boolean isOrientationLocked;
    private boolean isFlashOn;
    Button btnScreenLight;
    private SeekBar seekBar;
    private SharedPreferences preferences;
    private ImageButton btnToggleFlash;
    private TextView txtColorChooser;
    private int color;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        btnScreenLight = v.findViewById(R.id.btnScreenLight);


        btnScreenLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).goToScreenLight();
            }
        });


        hasDeniedPermission = true;
        txtColorChooser = v.findViewById(R.id.txtColorChooser);


        txtColorChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragColorPicker dialog = new DialogFragColorPicker();
                dialog.show(getFragmentManager(), null);
            }
        });

        color = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("color", 0x00000FFF);
        // Runs after txtColorChooser is looked up, because onColorChoosed paints its background.
        onColorChoosed(color);

        relativeLayoutMain = v.findViewById(R.id.rlMain);

        imgOrientation = v.findViewById(R.id.imgOrientation);
        imgAudio = v.findViewById(R.id.imgAudio);

        CheckBox pauseState = v.findViewById(R.id.cbPause);

        btnToggleFlash = v.findViewById(R.id.btn_toggle_flash);
        seekBar = v.findViewById(R.id.seekbarLedFrequency);

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Defaults when nothing is saved: close-on-pause off, sound on, orientation locked.
        endWhenPaused = preferences.getBoolean("closeOnPause", false);

        isMute = preferences.getBoolean("isMute", false);
        isOrientationLocked = preferences.getBoolean("isOrientationLocked", true);


        // These views make no system click; flash presses play their own sound in toggleFlash
        // unless muted.
        imgOrientation.setSoundEffectsEnabled(false);
        imgAudio.setSoundEffectsEnabled(false);
        btnToggleFlash.setSoundEffectsEnabled(false);

        btnToggleFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });


        imgOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLock();
            }
        });

        imgAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudio();
            }
        });


        // Opens the camera now if the permission is held, otherwise asks for it, and the answer
        // comes back through onRequestPermissionsResult.
        initCamera();

        pauseState.setChecked(endWhenPaused);
        pauseState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped and saved at once, so the next onPause or onStop uses the new value.
                endWhenPaused = !endWhenPaused;
                preferences.edit().putBoolean("closeOnPause", endWhenPaused).apply();
            }
        });



        // Relights a torch that was on before recreation. isFlashOn is cleared first so
        // toggleFlash(false) takes its off-to-on branch and sets it true again. Blinking is not
        // restored, since isLedFrequencyActive starts false.
        if (savedInstanceState != null && savedInstanceState.containsKey("isFlashOn")) {
            isFlashOn = savedInstanceState.getBoolean("isFlashOn");
            if (isFlashOn) {
                isFlashOn = false;
                toggleFlash(false);
            }
        }


        // With the lock on, the saved orientation is requested again, portrait when none is saved.
        if (isOrientationLocked) {
            if (preferences.getInt("orientation", PORTRAIT) == PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            imgOrientation.setImageResource(R.drawable.screen_lock_rotation);
        } else
            imgOrientation.setImageResource(R.drawable.screen_rotation);

        if (isMute)
            imgAudio.setImageResource(R.drawable.mute);
        else
            imgAudio.setImageResource(R.drawable.audio);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves count. The new rate is applied at once only while the torch is
                // lit; otherwise the next press or tick picks it up.
                if (fromUser) {
                    ledFrequency = progress;
                    if (isFlashOn)
                        onLedFrequencyChanged();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return v;
    }


    /**
     * Restarts the blink state with the new rate, removing the pending tick first so two loops
     * never run. A steady torch with the rate set to 3 turns isLedFrequencyActive on, and
     * toggleFlash(false) darkens the torch and posts a tick for 333 ms later. Blinking with the
     * rate set to 0 makes toggleFlash(false) light the torch steadily and clear
     * isLedFrequencyActive.
     */
    private void onLedFrequencyChanged() {
        if (isFlashOn || isLedFrequencyActive) {


            handler.removeCallbacks(runnable);
            if (ledFrequency > 0)
                isLedFrequencyActive = true;

            toggleFlash(false);

        }
    }


    private void initCamera() {

        // Without the permission only the request is made, and camera stays null until a later
        // call.
        if (!hasPermission())
            requestPermission();
        else {
            // Opens only once, so a second call keeps the existing camera. Camera.open() returns
            // null when there is no back-facing camera and throws when another app holds it, so
            // the parameters are read only on success.
            if (camera == null) {
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
                if (camera != null)
                    cameraParameters = camera.getParameters();
            }
        }


    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * fromUser separates a press from a tick or other internal call. A press while blinking ends
     * the loop with the torch dark. Any other press flips the torch and, with ledFrequency above
     * 0, starts the loop. A tick flips the torch and reposts itself. Lighting means startPreview
     * plus FLASH_MODE_TORCH, and darkening means FLASH_MODE_OFF, then stopPreview.
     */
    private void toggleFlash(boolean fromUser) {

        if (!hasPermission()) {
            requestPermission();
        } else {

            // Without a camera nothing changes. initCamera shows a toast when another app holds it.
            if (camera == null)
                initCamera();
            if (camera == null)
                return;

            // The icon follows the state before this call: flash_off when the torch is lit without
            // blinking or when a press ends blinking, flash_on otherwise.
            if ((isFlashOn && !isLedFrequencyActive) || fromUser && isLedFrequencyActive)
                btnToggleFlash.setImageResource(R.drawable.flash_off);
            else
                btnToggleFlash.setImageResource(R.drawable.flash_on);


            hasDeniedPermission = false;

            // The click sound plays only for presses at rate 0, so starting or stopping blinking
            // is silent.
            if (fromUser && !isMute) {
                if (ledFrequency == 0)
                    playOnOffSound();
            }


            // Lights the torch when it is dark and this is not a press that stops blinking, or
            // when blinking is active but the rate has dropped to 0. Every other case darkens it.
            if ((!isFlashOn && (!isLedFrequencyActive || !fromUser)) || (isLedFrequencyActive && ledFrequency == 0)) {
                camera.startPreview();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);

            } else {

                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
            }


            // New isFlashOn: false after a press that ends blinking, true when blinking is dropped
            // for rate 0, otherwise the plain flip.
            if (isLedFrequencyActive && fromUser)
                isFlashOn = false;
            else if (isLedFrequencyActive && ledFrequency == 0)
                isFlashOn = true;
            else
                isFlashOn = !isFlashOn;


            // Schedules the next tick when a press starts blinking or a tick continues it. Both
            // cases require ledFrequency above 0, so the division cannot be by zero, and a rate of
            // 2 gives 500 ms.
            if ((ledFrequency > 0 && fromUser && !isLedFrequencyActive) || (ledFrequency > 0 && !fromUser && isLedFrequencyActive)) {
                isLedFrequencyActive = true;
                handler.postDelayed(runnable, 1000 / ledFrequency);
            } else if (fromUser && isLedFrequencyActive) {
                isLedFrequencyActive = false;
                handler.removeCallbacks(runnable);
            }


            // A frequency of 0 means no blinking


            if (isLedFrequencyActive && ledFrequency == 0)
                isLedFrequencyActive = false;
        }
    }

    private void requestPermission() {
        // Request code 0 is the one onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);

        // Show the rationale only while the fragment is visible.
        if (isVisible()) {
            Snackbar.make(btnScreenLight, R.string.need_access_rationale, Snackbar.LENGTH_LONG).show();
        }
    }


    public boolean isFlashAvailable() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read by onCreateView after recreation to relight the torch.
        outState.putBoolean("isFlashOn", isFlashOn);
    }

    @Override
    public void onPause() {
        super.onPause();
        int gcc = getActivity().getChangingConfigurations();


        // The torch is switched off only when the user chose to end on pause and the activity is
        // finishing. While blinking this acts as a press, which also ends the loop. On the
        // matching configuration change the camera is released instead. The recreated fragment
        // reopens it and restores the torch from the saved isFlashOn.
        if (isFlashOn && endWhenPaused && getActivity().isFinishing() && gcc != GCC_ORIENTATION_CHANGE) {
            // While blinking this passes true, which ends the loop; a steady torch gets a
            // non-press toggle that only darkens it.
            toggleFlash(isLedFrequencyActive);
        } else if (gcc == GCC_ORIENTATION_CHANGE)
            close();

    }


    private void toggleFlash() {
        toggleFlash(true);
    }

    /**
     * Releases the camera and nulls it so initCamera opens a fresh one later; a second call does
     * nothing.
     */
    public synchronized void close() {
        if (camera != null) {

            camera.release();


            camera = null;
        }
    }

    private void stop() {

        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParameters);
        camera.stopPreview();

        camera.release();
        camera = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until a toggle has succeeded or the permission was granted, so resuming after a
        // refusal does not ask again.
        if (!hasDeniedPermission) {

            if (camera == null)
                initCamera();


            // Reapplies the torch when the camera does not report FLASH_MODE_TORCH. isFlashOn is
            // flipped first because toggleFlash flips it back.
            if (isFlashOn && camera != null && !camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                isFlashOn = !isFlashOn;
                toggleFlash(false);
            }
        }
    }


    /**
     * The fragment is gone after this, so a pending blink tick is dropped and the camera is freed
     * for other apps and for the next start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        close();
    }

    @Override
    public void onStop() {
        super.onStop();
        // With close-on-pause set, a lit or blinking torch is handled as a press: blinking ends
        // with the torch dark, and a steady torch goes dark with the click sound if sound is on.
        if ((isFlashOn || isLedFrequencyActive) && endWhenPaused)
            toggleFlash(true);
    }

    private void playOnOffSound() {
        // Each sound gets its own player, which is released when playback completes.
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.flash_sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });


        mp.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // initCamera reports a camera that another app holds. Other camera calls can
                    // also throw a RuntimeException.
                    try {
                        hasDeniedPermission = false;
                        initCamera();
                    } catch (RuntimeException e) {
                        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Records the refusal so onResume leaves the camera alone. The indefinite
                    // Snackbar asks again when tapped and then closes.
                    hasDeniedPermission = true;

                    final Snackbar snackbar = Snackbar.make(relativeLayoutMain, R.string.need_access_camera, Snackbar.LENGTH_INDEFINITE);

                    snackbar.getView().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();


                }
            }
        }
    }


    void request() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    0);
        }

    }


    /**
     * Locking pins the current orientation and saves it for onCreateView. Unlocking lets the
     * activity rotate again but keeps the saved value. Orientations other than portrait or
     * landscape leave both the request and the saved value unchanged.
     */
    void toggleLock() {

        isOrientationLocked = !isOrientationLocked;

        if (preferences != null)
            preferences.edit().putBoolean("isOrientationLocked", isOrientationLocked).apply();


        if (isOrientationLocked) {
            imgOrientation.setImageResource(R.drawable.screen_lock_rotation);


            switch (getActivity().getResources().getConfiguration().orientation) {
                case (android.content.res.Configuration.ORIENTATION_PORTRAIT):

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    preferences.edit().putInt("orientation", PORTRAIT).commit();

                    break;
                case (android.content.res.Configuration.ORIENTATION_LANDSCAPE):
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    preferences.edit().putInt("orientation", LANDSCAPE).commit();

                    break;
            }
        } else {
            imgOrientation.setImageResource(R.drawable.screen_rotation);

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void toggleAudio() {
        // The mute flag is read by toggleFlash before it plays the click sound.
        isMute = !isMute;
        if (preferences != null)
            preferences.edit().putBoolean("isMute", isMute).commit();

        if (isMute) {
            imgAudio.setImageResource(R.drawable.mute);
            Toast.makeText(getActivity(), R.string.mute_activated, Toast.LENGTH_SHORT).show();
        } else {
            imgAudio.setImageResource(R.drawable.audio);
            Toast.makeText(getActivity(), R.string.mute_deactivated, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Keeps the color for getColor and paints the swatch. The swatch background must be a
     * GradientDrawable, or the cast throws. MainActivity forwards picked colors here.
     */
    public void onColorChoosed(int color) {

        this.color = color;
        GradientDrawable bgShape = (GradientDrawable) txtColorChooser.getBackground();
        bgShape.setColor(color);


    }


    /**
     * MainActivity reads this before opening the screen light, so the screen light shows the
     * swatch color.
     */
    public int getColor() {
        return color;
    }
}
