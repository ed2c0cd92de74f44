/*
 * Hosts three screens, photo registration, notices and a calendar, in one container switched by a
 * bottom navigation bar. Each screen fragment is created on first selection and kept in a field,
 * so switching back reuses the same instance. loadFragment swaps the fragment in, and the caller
 * sets the matching action-bar title. Every resume runs MasterData's auto-login check.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private PhotoFragment mPhotoFragment;
    private CornerPlanFragment mCornerPlanFragment;
    private NoticeFragment mNoticeFragment;

    /**
     * These overrides only delegate to the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Default Fragment is Register Photo
        if (mPhotoFragment == null) {
            mPhotoFragment = new PhotoFragment();
            loadFragment(mPhotoFragment);
        }

        // Set the Title
        getSupportActionBar().setTitle("사진등록");

        // Bottom Navigation Bar
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The activity itself is the listener, so selections arrive in onNavigationItemSelected.
        navigation.setOnNavigationItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login older than 20 minutes is renewed with the stored password.
        MasterData.get(this).processAutoLoginIfNeeded();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_addphoto:
                if (mPhotoFragment == null) {
                    mPhotoFragment = new PhotoFragment();
                }
                loadFragment(mPhotoFragment);
                getSupportActionBar().setTitle("사진등록");
                return true;

            case R.id.navigation_notice:
                if (mNoticeFragment == null) {
                    // The notice address is the domain URL with "notice" appended directly, with
                    // no separator added here.
                    mNoticeFragment = NoticeFragment.newInstance(Uri.parse(HansoopServer.getDomainUrl() + "notice"));
                }
                loadFragment(mNoticeFragment);
                getSupportActionBar().setTitle("공지사항");
                return true;

            case R.id.navigation_calendar:
                if (mCornerPlanFragment == null) {
                    // The base date is computed only at first selection, so it stays fixed for as
                    // long as this activity keeps the fragment.
                    Date baseDate = FileUtils.getNoTimeDate(new Date());
                    mCornerPlanFragment = CornerPlanFragment.newInstance(baseDate);
                }
                loadFragment(mCornerPlanFragment);
                getSupportActionBar().setTitle("캘린더");
                return true;
        }

        // Unknown item ids return false, so the navigation bar does not mark them selected.
        return false;
    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        // The first screen is not put on the back stack, so back on it leaves the app.
        if (getSupportFragmentManager().findFragmentById(R.id.frame_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
