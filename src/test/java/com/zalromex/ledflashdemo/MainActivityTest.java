/*
 * Drives MainActivity under Robolectric and checks the torch, the blink rate, the camera
 * permission flow, the colour picker, mute, orientation lock and close-on-pause, mostly through
 * the views a user touches. Each test calls start first, which builds the activity through its
 * lifecycle and keeps it and its controller in the fields that every helper reads. setUp registers
 * the flash sound with the shadow media player and counts each player created in sounds, so the
 * sound counts in the tests are player creations. Helpers read FragmentMain's camera field by
 * reflection and advance the main looper by simulated time, so blink timing is checked with exact
 * millisecond steps.
 */
package com.zalromex.ledflashdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used both to grant the permission and as the names extra of a permission answer, so both
     * sides name the same permission.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Replaced by start, and activity is fetched again after recreate or a configuration change,
     * because those build a new activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * JUnit makes a new test instance per test method, so this count starts at zero in every test.
     */
    private int sounds;

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("in use");
        }
    }

    @Before
    public void setUp() {
        // MediaInfo(40, 0) gives the flash sound a 40 ms length and no preparation delay, keyed by
        // the same android.resource URI that the raw resource id forms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.flash_sound),
                new ShadowMediaPlayer.MediaInfo(40, 0));
        // Counts creations, not playbacks, so a press that creates no player adds nothing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds++);
    }

    private void start(boolean granted) {
        // Granting before the build means the activity already holds the permission when it is
        // created, so no request is made.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // setup runs create, start, resume and makes the window visible, so views can be found and
        // clicked at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Answers the permission dialog, and Android hands the answer to the activity. */
    private void answer(int result) {
        // Granting first keeps the application's permission state in line with the result passed
        // below.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The pending permission request is consumed here and answered with the names and results
        // extras, so answer can be called once per request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CAMERA)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private FragmentMain fragment() {
        return (FragmentMain) activity.getSupportFragmentManager().findFragmentByTag("TAG_MAIN");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(fragment(), "camera");
    }

    /**
     * Preview state and torch flash mode must agree in every check; the method fails the test if
     * they differ, then returns the preview state.
     */
    private boolean torchOn() {
        Camera camera = camera();
        boolean on = shadowOf(camera).isPreviewing();
        assertEquals(on, Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
        return on;
    }

    private void click(int id) {
        // Idling at zero time afterwards runs whatever the click posted to the main looper before
        // the test looks.
        activity.findViewById(id).performClick();
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * getCreatedFromResId gives the drawable resource id, so icons compare directly with
     * R.drawable values.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Moves the bar as a finger does, so the app sees a change from the user. */
    private void drag(int rate) {
        SeekBar bar = activity.findViewById(R.id.seekbarLedFrequency);
        // For a bar 200 px wide with 10 px padding on each side and a max of 10, rate 2 gives x =
        // 10 + 2 * 180 / 10 = 46, the thumb position for that step.
        float x = bar.getPaddingLeft() + rate * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        // Fails the test if the touch landed on a different step than the one asked for.
        assertEquals(rate, bar.getProgress());
    }

    private String snackbarText() {
        // The snackbar is shown by posted work, so the looper is idled before looking; null means
        // no snackbar is on screen.
        idle(0);
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void pickColour(int item) {
        click(R.id.txtColorChooser);
        DialogFragColorPicker picker = null;
        for (Object f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragColorPicker)
                picker = (DialogFragColorPicker) f;
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        // The click reaches the picker's listener, which stores the colour under "color" and
        // passes it to the activity.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle(0);
    }

    private int swatch() {
        TextView swatch = activity.findViewById(R.id.txtColorChooser);
        // The swatch background is a GradientDrawable, and its default colour is the one picked.
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    private Object pref(String key) {
        // Returns null when the key was never stored.
        return activity.getPreferences(Context.MODE_PRIVATE).getAll().get(key);
    }

    @Test
    public void startShowsFragmentMainOnceAcrossRecreation() {
        start(true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof FragmentMain);
        for (int id : new int[]{R.id.rlMain, R.id.btnScreenLight, R.id.txtColorChooser, R.id.imgOrientation,
                R.id.imgAudio, R.id.cbPause, R.id.btn_toggle_flash, R.id.seekbarLedFrequency})
            assertNotNull(activity.findViewById(id));
        controller.recreate();
        activity = controller.get();
        // After recreation exactly one fragment exists, so a restored FragmentMain is not joined
        // by a second one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) == fragment());
    }

    @Test
    public void pressesSwitchTorchIconAndSound() {
        start(true);
        assertEquals(R.drawable.flash_off, icon(R.id.btn_toggle_flash));
        click(R.id.btn_toggle_flash);
        assertTrue(torchOn());
        assertEquals(R.drawable.flash_on, icon(R.id.btn_toggle_flash));
        // Each press at rate 0 creates one sound player.
        assertEquals(1, sounds);
        click(R.id.btn_toggle_flash);
        assertFalse(torchOn());
        assertEquals(R.drawable.flash_off, icon(R.id.btn_toggle_flash));
        assertEquals(2, sounds);
    }

    @Test
    public void blinkFollowsTheRateUntilPressed() {
        start(true);
        drag(2);
        click(R.id.btn_toggle_flash);
        assertTrue(torchOn());
        // A press while a rate is set starts the blink without any sound.
        assertEquals(0, sounds);
        // Coming back from the background keeps a single tick.
        controller.pause().stop().restart().resume();
        // At rate 2 each half of the blink lasts 500 ms, so the torch goes dark and then lights
        // again; a second loop left over from resuming would break this rhythm.
        idle(500);
        assertFalse(torchOn());
        idle(500);
        assertTrue(torchOn());
        drag(5);
        // Changing the rate turns the torch off at once, and from then on halves last 200 ms at
        // rate 5, so the half length is 1000 / rate ms.
        assertFalse(torchOn());
        idle(200);
        assertTrue(torchOn());
        idle(200);
        assertFalse(torchOn());
        idle(200);
        click(R.id.btn_toggle_flash);
        assertFalse(torchOn());
        assertEquals(R.drawable.flash_off, icon(R.id.btn_toggle_flash));
        // Two seconds after the press the torch is still dark, so no tick of the loop outlives the
        // press.
        idle(2000);
        assertFalse(torchOn());
    }

    @Test
    public void rateZeroWhileBlinkingGivesSteadyLight() {
        start(true);
        drag(3);
        click(R.id.btn_toggle_flash);
        drag(0);
        assertTrue(torchOn());
        idle(2000);
        assertTrue(torchOn());
        click(R.id.btn_toggle_flash);
        assertFalse(torchOn());
        // The press at rate 3 made no sound, so the one counted is the press at rate 0 that turned
        // the light off.
        assertEquals(1, sounds);
    }

    @Test
    public void withoutPermissionAppAsksAndExplainsOnPress() {
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission the activity asks for the camera at start with request code 0.
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(snackbarText());
        answer(PackageManager.PERMISSION_DENIED);
        click(R.id.btn_toggle_flash);
        // After a denial a press shows the rationale text rather than lighting.
        assertEquals(activity.getString(R.string.need_access_rationale), snackbarText());
    }

    @Test
    public void deniedAnswerShowsSnackbarThatAsksAgain() {
        start(false);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.need_access_camera), snackbarText());
        // No new request is made until the snackbar itself is clicked.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        ((View) activity.findViewById(R.id.snackbar_text).getParent().getParent()).performClick();
        // Clicking the snackbar asks again with the same request code 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void grantedAnswerOpensCameraForNextPress() {
        start(false);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(camera());
        click(R.id.btn_toggle_flash);
        assertTrue(torchOn());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraThatFailsToOpenShowsToast() {
        start(false);
        answer(PackageManager.PERMISSION_GRANTED);
        // The failing open is reported by a toast as soon as the grant arrives.
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.btn_toggle_flash);
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // A press with no camera repeats the toast and leaves the icon off.
        assertEquals(R.drawable.flash_off, icon(R.id.btn_toggle_flash));
        start(true);
    }

    @Test
    public void pickedColourPaintsSwatchAndSurvivesRestart() {
        start(true);
        pickColour(1);
        // Items 1 and 3 of the colour array give opaque red and opaque blue.
        assertEquals(0xFFFF0000, swatch());
        pickColour(3);
        assertEquals(0xFF0000FF, swatch());
        assertEquals(0xFF0000FF, pref("color"));
        controller.pause().stop().destroy();
        // A fresh activity paints the swatch from the stored preference, since the picker is not
        // used again.
        start(true);
        assertEquals(0xFF0000FF, swatch());
    }

    @Test
    public void screenLightShowsChosenColourAndBackReturns() {
        start(true);
        // Two colours check that the screen light reads the current pick each time, not only the
        // first.
        for (int item : new int[]{1, 2}) {
            pickColour(item);
            click(R.id.btnScreenLight);
            FragmentScreenLight screen = (FragmentScreenLight) activity.getSupportFragmentManager().findFragmentByTag("TAG_SCREEN");
            int colour = activity.getResources().getIntArray(R.array.color_values)[item];
            assertEquals(colour, ((ColorDrawable) screen.getView().findViewById(R.id.llMain).getBackground()).getColor());
            assertEquals("Screen Light", activity.getTitle().toString());
            activity.onBackPressed();
            idle(0);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof FragmentMain);
        }
    }

    @Test
    public void muteSilencesPressesAndIsStored() {
        start(true);
        click(R.id.imgAudio);
        assertEquals(true, pref("isMute"));
        assertEquals(R.drawable.mute, icon(R.id.imgAudio));
        assertEquals(activity.getString(R.string.mute_activated), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_toggle_flash);
        assertTrue(torchOn());
        assertEquals(0, sounds);
        click(R.id.imgAudio);
        assertEquals(false, pref("isMute"));
        assertEquals(R.drawable.audio, icon(R.id.imgAudio));
        assertEquals(activity.getString(R.string.mute_deactivated), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_toggle_flash);
        assertEquals(1, sounds);
    }

    @Test
    @Config(qualifiers = "land")
    public void orientationLockTakesCurrentOrientationAndAppliesAtStart() {
        start(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.imgOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(R.drawable.screen_rotation, icon(R.id.imgOrientation));
        click(R.id.imgOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.screen_lock_rotation, icon(R.id.imgOrientation));
        assertEquals(1, pref("orientation"));
        // A fresh activity applies the stored lock at start.
        start(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void closeOnPauseTurnsTorchOffWhenLeaving() {
        start(true);
        click(R.id.cbPause);
        // The checkbox value is stored as soon as it is clicked.
        assertEquals(true, pref("closeOnPause"));
        click(R.id.btn_toggle_flash);
        controller.pause().stop();
        assertFalse(torchOn());
        // Finishing while blinking ends the loop at once.
        start(true);
        drag(2);
        click(R.id.btn_toggle_flash);
        // 250 ms into the 500 ms lit half at rate 2, finishing and pausing must end the blink
        // before its next tick.
        idle(250);
        activity.finish();
        controller.pause();
        idle(250);
        assertFalse(torchOn());
    }

    @Test
    public void leavingOnlyEndsLightWhenCloseOnPauseIsSet() {
        start(true);
        click(R.id.btn_toggle_flash);
        controller.pause().stop();
        // Without close-on-pause the torch stays lit through pause and stop.
        assertTrue(torchOn());
        // Left during the dark half of a blink, the loop ends too.
        controller.restart().resume();
        // The first press turns the light off, then close-on-pause is enabled before the blink
        // starts.
        click(R.id.btn_toggle_flash);
        click(R.id.cbPause);
        drag(2);
        click(R.id.btn_toggle_flash);
        idle(500);
        assertFalse(torchOn());
        controller.pause().stop();
        // A further 500 ms after stop would relight the torch if the loop were still running.
        idle(500);
        assertFalse(torchOn());
        // Finishing turns it off at once.
        controller.restart().resume();
        drag(0);
        click(R.id.btn_toggle_flash);
        activity.finish();
        controller.pause();
        assertFalse(torchOn());
        Camera camera = camera();
        controller.stop().destroy();
        // Destroying the activity releases the camera it held.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void rotationReleasesCameraAndRelightsTorch() {
        start(true);
        drag(2);
        click(R.id.btn_toggle_flash);
        Camera before = camera();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        activity = controller.get();
        // Rotation builds a new activity, which releases the old camera and opens another.
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, camera());
        assertTrue(torchOn());
        idle(500);
        // At rate 2 a full 500 ms half passes and the torch stays lit, so after rotation the test
        // expects steady light rather than a resumed blink.
        assertTrue(torchOn());
    }

    @Test
    public void flashAvailabilityFollowsTheDevice() {
        start(true);
        for (boolean flash : new boolean[]{true, false}) {
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
            // The availability check follows the device feature each time it is called, for both
            // values.
            assertEquals(flash, fragment().isFlashAvailable());
        }
    }
}
