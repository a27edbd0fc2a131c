package com.zalromex.ledflashdemo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Lists the colours of res/values/arrays.xml. A pick is stored under "color" in the activity's
 * preferences, where FragmentMain and FragmentScreenLight read it, and handed to MainActivity.
 */
public class DialogFragColorPicker extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_color)
                .setItems(R.array.color_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        int color = getResources().getIntArray(R.array.color_values)[which];
                        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("color", color).apply();
                        ((MainActivity) getActivity()).onColorChoosed(color);
                    }
                })
                .create();
    }
}
