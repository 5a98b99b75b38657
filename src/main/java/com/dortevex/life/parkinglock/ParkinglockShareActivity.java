/*
 * A two-tab screen for parking-lock shares, with "from" shares in ParkinglockFromShareFragment and
 * "to" shares in ParkinglockToShareFragment. Both tabs place their fragment in fragment_layout.
 * Clicking a tab moves the indicator under it, shows that tab's fragment and hides the others.
 * Each fragment is created and added, tagged "from_fg" or "to_fg", the first time its tab is
 * chosen. mFragments records the added fragments so later clicks can show and hide them.
 */
package com.dortevex.life.parkinglock;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import java.util.ArrayList;

public class ParkinglockShareActivity extends NavigationBarActivity implements View.OnClickListener {
    private LinearLayout mMyShareLayout;
    private LinearLayout mToShareLayout;

    private View mMyShareView;
    private View mToShareView;


    private FragmentManager mFragmentManager;

    /**
     * Fragments currently added to fragment_layout. It is filled as tabs are first opened, or from
     * the FragmentManager after recreation.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parkinglock_share);

        mMyShareLayout = (LinearLayout) findViewById(R.id.myShareLinearLayout);
        mToShareLayout = (LinearLayout) findViewById(R.id.toShareLinearLayout);

        mMyShareView = findViewById(R.id.myShareView);
        mToShareView = findViewById(R.id.toShareView);

        mMyShareLayout.setOnClickListener(this);
        mToShareLayout.setOnClickListener(this);

        mFragmentManager = getFragmentManager();

        // On a fresh start only the "from" fragment exists, and replace clears anything already in
        // the container.
        if (savedInstanceState == null) {
            ParkinglockFromShareFragment fg = new ParkinglockFromShareFragment();

            mFragments.add(fg);
            mFragmentManager.beginTransaction().replace(R.id.fragment_layout, fg, "from_fg").commit();
        } else {
            Fragment fragment = null;

            // After recreation the FragmentManager has already restored the old fragments. Finding
            // them by tag reuses them instead of stacking new ones on top.
            for (String tag : new String[] {"from_fg", "to_fg"}) {
                Fragment restored = mFragmentManager.findFragmentByTag(tag);

                if (restored != null) {
                    mFragments.add(restored);
                }
            }

            for (int i = 0; i < mFragments.size(); i++) {
                Fragment frag = mFragments.get(i);

                if (frag instanceof ParkinglockFromShareFragment) {
                    mFragmentManager.beginTransaction().show(frag).commit();

                    fragment = frag;
                } else {
                    mFragmentManager.beginTransaction().hide(frag).commit();
                }
            }

            // Adds a "from" fragment only if none was restored under its tag.
            if (fragment == null) {
                fragment = new ParkinglockFromShareFragment();

                mFragments.add(fragment);
                mFragmentManager.beginTransaction().add(R.id.fragment_layout, fragment, "from_fg").commit();
            }
        }
        // The "from" tab is always shown on creation, so its indicator starts visible.
        mMyShareView.setVisibility(View.VISIBLE);
        mToShareView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = null;

        mMyShareView.setVisibility(View.GONE);
        mToShareView.setVisibility(View.GONE);
        
        // Exactly one indicator is made visible, matching the clicked tab.
        if (v.getId() == R.id.myShareLinearLayout) {
            mMyShareView.setVisibility(View.VISIBLE);
            mToShareView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.toShareLinearLayout) {
            mMyShareView.setVisibility(View.GONE);
            mToShareView.setVisibility(View.VISIBLE);
        }

        switch (v.getId()) {
            case R.id.myShareLinearLayout:
                // Each show or hide is committed as its own transaction. Every fragment other than
                // the chosen type is hidden.
                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment frag = mFragments.get(i);

                    if (frag instanceof ParkinglockFromShareFragment) {
                        mFragmentManager.beginTransaction().show(frag).commit();

                        fragment = frag;
                    } else {
                        mFragmentManager.beginTransaction().hide(frag).commit();
                    }
                }

                // Creates the "from" fragment lazily if it was never added.
                if (fragment == null) {
                    fragment = new ParkinglockFromShareFragment();

                    mFragments.add(fragment);
                    mFragmentManager.beginTransaction().add(R.id.fragment_layout, fragment, "from_fg").commit();
                }

                break;
            case R.id.toShareLinearLayout:
                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment frag = mFragments.get(i);

                    if (frag instanceof ParkinglockToShareFragment) {
                        mFragmentManager.beginTransaction().show(frag).commit();

                        fragment = frag;
                    } else {
                        mFragmentManager.beginTransaction().hide(frag).commit();
                    }
                }

                // The "to" fragment is created only the first time its tab is chosen, then kept
                // and shown or hidden on later clicks.
                if (fragment == null) {
                    fragment = new ParkinglockToShareFragment();

                    mFragments.add(fragment);
                    mFragmentManager.beginTransaction().add(R.id.fragment_layout, fragment, "to_fg").commit();
                }
                break;
            default:
                break;
        }
    }
}
