/*
 * Fills the screen with one solid color. onCreateView paints the "color" preference, and setColor
 * repaints once the view exists.
 */
package com.zalromex.ledflashdemo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FragmentScreenLight extends Fragment {

    private LinearLayout llMain;

    public void setColor(int color) {
        // llMain is null before the first onCreateView, so an earlier call changes nothing and the
        // stored preference is used instead.
        if (llMain != null)
            llMain.setBackgroundColor(color);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_screen_light, container, false);
        llMain = v.findViewById(R.id.llMain);
        getActivity().setTitle("Screen Light");

        int color = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("color", 0x00000FFF);
        llMain.setBackgroundColor(color);
        return v;
    }
}
