/*
 * A blank page whose only behaviour is switching the host's GPS, on while resumed and off while
 * paused. The host must be an XHMainActivity, or the casts fail.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;

public class EmptyFragment extends Fragment implements View.OnClickListener {


    @Override
    public void onPause() {
        super.onPause();
        Log.i("fragment-onPause", "onPause: ");
        XHMainActivity activity  = (XHMainActivity) getActivity();
        // Off on every pause, so GPS runs only while this page is in the foreground.
        activity.onGpsToggle(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("fragment-onResume", "onResume: ");
        XHMainActivity activity  = (XHMainActivity) getActivity();
        activity.onGpsToggle(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_empty, container, false);
        return rootView;
    }

    /**
     * Clicks are accepted but ignored.
     */
    @Override
    public void onClick(View view) {

    }
}
