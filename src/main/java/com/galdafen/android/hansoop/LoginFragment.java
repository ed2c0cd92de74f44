/*
 * Collects a user ID and password, checks them locally, and logs in to the server on a background
 * task. A button click fills mUserID and mPassword, rejects empty fields, checks the network, then
 * starts GetLoginResponse with the cookie held by MasterData. In the background the task fetches a
 * CSRF token, sends the credentials and parses the JSON reply. When MasterData accepts that reply,
 * the task adds an encoded password and the user's full name to it. onPostExecute validates the
 * reply, stores it through MasterData and shows a success or failure dialog. mXCsrfToken is shared
 * between the background and UI phases.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private String mUserID;
    private String mPassword;
    /**
     * Written in doInBackground and read in onPostExecute; after an accepted login it holds the
     * second token, fetched for the name lookup.
     */
    private String mXCsrfToken;
    private EditText mEditUserID;
    private EditText mEditUserPassword;
    private LinearLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressMessage;
    private Button mBtnLogIn;

    public static LoginFragment newInstance(String UserID) {
        Bundle args = new Bundle();
        args.putSerializable(LoginActivity.EXTRA_USER_ID, UserID);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserID = (String) getArguments().getSerializable(LoginActivity.EXTRA_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("로그인");

        mEditUserID = (EditText) v.findViewById(R.id.user_id);
        // With a known ID the cursor starts in the password field, otherwise in the ID field.
        if (mUserID != null) {
            mEditUserID.setText(mUserID);
        } else {
            mEditUserID.requestFocus();
        }
        mEditUserPassword = (EditText) v.findViewById(R.id.user_password);
        if (mUserID != null) {
            mEditUserPassword.requestFocus();
        }

        mBtnLogIn = (Button) v.findViewById(R.id.user_login);
        mBtnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read on every click, so a pre-filled ID is replaced by whatever the field
                // holds now.
                mUserID = mEditUserID.getText().toString();
                mPassword = mEditUserPassword.getText().toString();

                // No User ID
                if ((mUserID == null) || (mUserID.isEmpty())) {
                    Toast toast = Toast.makeText(getActivity(), "사용자 ID를 입력하세요.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if ((mPassword == null) || (mPassword.isEmpty())) {
                    Toast toast = Toast.makeText(getActivity(), "비밀번호를 입력하세요.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Hide the soft keyboard
                    FileUtils.hideKeyboard(getActivity());

                    // Check the network availability first
                    if (!FileUtils.isNetworkAvailable(getActivity())) {
                        Toast toast = Toast.makeText(getActivity(), FileUtils.getNetworkNotAvailableMessage(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        String hansoopCookie = MasterData.get(getActivity()).getCookie();
                        // The order of the arguments must match the indices doInBackground reads:
                        // cookie, user ID, password.
                        new GetLoginResponse().execute(hansoopCookie, mUserID, mPassword);
                    }
                }
            }
        });

        mProgressLayout = (LinearLayout) v.findViewById(R.id.progressBar_container);
        // Hidden until a request starts; onPreExecute shows it and onPostExecute hides it again.
        mProgressLayout.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mProgressMessage = (TextView) v.findViewById(R.id.progressBarText);

        return v;
    }

    private class GetLoginResponse extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject response = null;

            // Any other argument count leaves response null, which onPostExecute treats as a
            // failed login.
            if (strings.length == 3) {
                String cookie = strings[0];
                String userID = strings[1];
                String passWord = strings[2];
                String jsonResponse;

                // The token comes from the passed cookie before the login call, and the same token
                // goes to both the login request and the first store.
                mXCsrfToken = new HansoopServer().getXCSRFToken(cookie);

                // Send Log in call
                jsonResponse = new HansoopServer().getLoginResponse(userID, passWord, mXCsrfToken);

                try {
                    response = new JSONObject(jsonResponse);
                } catch (Exception e) {
                    // A reply that is not a JSON object returns null here, which later gives the
                    // failure dialog.
                    return response;
                }

                try {
                    // Store the login info
                    MasterData masterData = MasterData.get(getActivity());
                    // The extra fields are added only when MasterData accepts the login; otherwise
                    // the parsed reply is returned unchanged.
                    if (masterData.updateLoginInfo(response, mXCsrfToken)) {
                        // Hack: Insert the token into the object to store on device
                        response.put("user_token", Base64.encodeToString(passWord.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

                        // Get Fullname and cache it in device
                        mXCsrfToken = new HansoopServer().getXCSRFToken(masterData.getCookie());
                        String nameResponse = new HansoopServer().getUserNameFromUid(mXCsrfToken, masterData.getCookie(), masterData.getUID());
                        JSONArray responseArray = new JSONArray(nameResponse);

                        // Only the first array element is used; an empty array leaves the reply
                        // without a name.
                        if (responseArray.length() > 0) {
                            JSONObject nameJson = (JSONObject) responseArray.get(0);

                            // If name has been returned, update user name
                            if (nameJson.has("User Name")) {
                                response.put("User Name", nameJson.getString("User Name"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Nothing for now
                }
            }

            // An error after parsing still returns the parsed reply, so a login stored without a
            // name can still succeed.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            boolean success = false;
            try {
                // A null or invalid reply skips storing and success stays false; an exception also
                // counts as failure.
                if (MasterData.isValidUserLoginResponse(jsonResponse)) {
                    // Stores the reply again, now with the user_token and name fields added in the
                    // background.
                    success = MasterData.get(getActivity()).updateLoginInfo(jsonResponse, mXCsrfToken);
                }
            } catch (Exception e) {
            }

            // The progress view is hidden in every outcome, before any dialog is built.
            mProgressLayout.setVisibility(View.GONE);
            // A fragment that left its activity keeps the login and shows no dialog.
            if (getActivity() == null) {
                return;
            }

            if (success) {
                FileUtils.getAlertDialogBuilder(getActivity())
                        .setTitle("로그인 완료")
                        .setMessage("")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK is sent only after the user confirms the success
                                // dialog.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        })
                        .show();
            } else {
                // The failure dialog only dismisses, leaving the form open for another try.
                FileUtils.getAlertDialogBuilder(getActivity())
                        .setTitle("로그인 실패")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }
}
