/*
 * Hosts a LoginFragment, passing on the user ID from its launching intent so the login form can
 * start pre-filled.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class LoginActivity extends SingleFragmentActivity {
    public static final String EXTRA_USER_ID = "com.galdafen.android.hansoop.user_id";
    public static final String EXTRA_UID = "com.galdafen.android.hansoop.uid";
    public static final String EXTRA_SESSION_NAME = "com.galdafen.android.hansoop.session_name";
    public static final String EXTRA_SESSION_ID = "com.galdafen.android.hansoop.session_id";
    public static final String EXTRA_XCSRF_TOKEN = "com.galdafen.android.hansoop.xcsrf_token";

    /**
     * UserID may be null; the fragment then leaves the ID field empty and gives it focus.
     */
    public static Intent newIntent(Context packageContext, String UserID) {
        Intent i = new Intent(packageContext, LoginActivity.class);
        i.putExtra(EXTRA_USER_ID, UserID);
        return i;
    }

    @Override
    protected Fragment createFragment() {
        // putExtra stored a String, which is Serializable, so this cast gets back the same value.
        String uid = (String) getIntent().getSerializableExtra(EXTRA_USER_ID);
        return LoginFragment.newInstance(uid);
    }
}
