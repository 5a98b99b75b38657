/*
 * Base fragment for the light screens that keeps a title and routes view lookup, activity launches
 * and UI-thread posting to its own view or its hosting activity.
 */
package com.dortevex.life.light;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base fragment for the light screens; keeps a title and forwards calls to the hosting activity.
 */
public class PlaceholderFragment extends Fragment {
    public CharSequence mTitle;

    public PlaceholderFragment() {
    }

    /**
     * Works only once onCreateView has returned a view; before that getView returns null.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void startActivity(Intent intent) {
        // The host must be a LightActivity or the cast fails; the fragment's title is pushed to it
        // before launching.
        LightActivity activity = (LightActivity) getActivity();
        activity.setTitle(mTitle);
        activity.startActivity(intent);
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setTitle(int resId) {
        mTitle = getActivity().getString(resId);
    }

    public void runOnUiThread(Runnable r) {
        getActivity().runOnUiThread(r);
    }
}
