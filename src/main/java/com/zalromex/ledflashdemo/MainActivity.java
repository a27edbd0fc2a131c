package com.zalromex.ledflashdemo;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Main Activity
 */
public class MainActivity extends AppCompatActivity {

    private FragmentMain fragMain;
    private FragmentScreenLight fragScreen;
    private FragmentManager sfm;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sfm = getSupportFragmentManager();

        //Instantiate Fragments or obtain reference to them
        fragMain = (FragmentMain) sfm.findFragmentByTag("TAG_MAIN");
        // Reuses fragments the FragmentManager restored after recreation instead of creating
        // duplicates.
        if (fragMain == null) {
            fragMain = new FragmentMain();
        }

        fragScreen = (FragmentScreenLight) sfm.findFragmentByTag("TAG_SCREEN");
        if (fragScreen == null)
            fragScreen = new FragmentScreenLight();


        //Check if already attached to container so no need to re-attach
        if (sfm.findFragmentById(R.id.frameLayout) == null) {

            // The tag matches the lookup above, so this instance is found again after recreation.
            sfm.beginTransaction().add(R.id.frameLayout, fragMain, "TAG_MAIN").commit();
        }
    }

    /**
     * The colour is pushed before the transaction. The back stack entry lets Back return to
     * FragmentMain.
     */
    public void goToScreenLight() {


        fragScreen.setColor(fragMain.getColor());
        sfm.beginTransaction().replace(R.id.frameLayout, fragScreen, "TAG_SCREEN")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Forwards the picked colour so FragmentMain updates its swatch.
     */
    public void onColorChoosed(int color) {
        this.fragMain.
                onColorChoosed(color);
    }

    /**
     * Request code 0 has no fragment index, so FragmentActivity does not route the answer to
     * FragmentMain, which asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragMain.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
