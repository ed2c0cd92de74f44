/*
 * Shows a work result page from the server inside a WebView, titled with a corner's name and the
 * work date taken from the fragment arguments. onCreate turns the arguments into the corner, date
 * and page URI, and onCreateView sets up the WebView only when that URI exists.
 * loadWebWithCredential fetches a CSRF token with the stored session cookie and only then loads
 * the page. While it loads, shouldInterceptRequest fetches each same-server request itself with
 * the cookie and token. onPageFinished hides page chrome and shows the floating back button only
 * while there is history to go back to.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class CornerWorkFragment extends Fragment{
    private static final String TAG = "CornerWorkFragment";
    /**
     * Request code that onActivityResult checks before finishing the host activity.
     */
    private static final int REQUEST_PLAN = 1;

    private MasterCorner mCorner;

    private Date mWorkDate;
    private String[] mWorkPlans;
    private TextView mWorkPlanText;
    private String mWorkResultId;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Stays null until loadWebWithCredential succeeds; every intercepted server request sends this
     * value as its X-CSRF-Token header.
     */
    private String mXCsrfToken;

    /**
     * Null when no work result id was given, which leaves the WebView hidden and unloaded.
     */
    private Uri mUri;
    FloatingActionButton mActionBackButton;



    /**
     * Values go in with putSerializable but are read back with getString and getStringArray; the
     * Bundle keeps the same String and String[] objects, so the casts succeed.
     */
    public static CornerWorkFragment newInstance(String corner_id, String workDate, String workResultId, String[] workPlans) {
        
        Bundle args = new Bundle();
        args.putSerializable("com.galdafen.android.hansoop.corner_id", corner_id);
        args.putSerializable("com.galdafen.android.hansoop.work_date", workDate);
        args.putSerializable("com.galdafen.android.hansoop.work_result_id", workResultId);
        args.putSerializable("com.galdafen.android.hansoop.work_plans", workPlans);

        CornerWorkFragment fragment = new CornerWorkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String corner_id = getArguments().getString("com.galdafen.android.hansoop.corner_id");
        mCorner = MasterData.get(getActivity()).getCornerByNodeId(corner_id);

        mWorkDate = FileUtils.getDateFromCleanEventDateString(getArguments().getString("com.galdafen.android.hansoop.work_date"));

        mWorkResultId = getArguments().getString("com.galdafen.android.hansoop.work_result_id");
        if(mWorkResultId != null && mWorkResultId.length()>0) {
            mUri = Uri.parse(HansoopServer.getDomainUrl() + "node/" + mWorkResultId);
        }

        mWorkPlans = getArguments().getStringArray("com.galdafen.android.hansoop.work_plans");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.corner_work_fragment, container, false);

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(mCorner.getTitle());
        activity.getSupportActionBar().setSubtitle(FileUtils.getDateWeekString(mWorkDate));


        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        mProgressBar.setMax(100);

        mWebView = (WebView) v.findViewById(R.id.web_view);

        // With no URI, no clients are installed, nothing loads and the back button is never looked
        // up or shown.
        if(mUri == null) {
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Lets pages keep the session cookies they set in the WebView's own cookie store.
            CookieManager.getInstance().setAcceptCookie(true);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // A value of 100 means the load is done, so the bar is removed instead of
                    // being left full.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                }
            });

            mWebView.setWebViewClient(new WebViewClient(){

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                    final Uri requestUri = request.getUrl();
                    // Only URIs on the app's server are fetched here with the session credentials;
                    // other requests go through the default handling.
                    if (!isServerUri(requestUri)) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    final String url = requestUri.toString();
                    try {
                        final MasterData md = MasterData.get(getActivity());
                        // This callback runs off the main thread, so the blocking connection and
                        // read are allowed here.
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestProperty("Content-type", "application/json");
                        conn.setRequestProperty("Cookie", md.getCookie());
                        conn.setRequestProperty("X-CSRF-Token", mXCsrfToken);
                        // Nothing is written, so the request stays a GET.
                        conn.setDoOutput(false);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                        // The MIME type is guessed from the URL extension, for example
                        // ".../style.css" gives "css" and then "text/css"; a URL with no extension
                        // gives a null type.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        return new WebResourceResponse(mimetype, "UTF-8", in);
                    } catch (Exception e) {
                        // Returning null on any failure hands the request back to the WebView to
                        // load normally.
                        return null;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The title block is hidden only on the result page, or on any URL that
                    // contains its address.
                    if(url.contains(mUri.toString()) == true) {
                        view.evaluateJavascript("document.getElementsByClassName('page-div-title')[0].style.display='none';", null);
                    }
                    view.evaluateJavascript("document.getElementById('layout-bottom').style.display='none';", null);
                    view.evaluateJavascript("document.getElementsByClassName('breadcrumb')[0].style.display='none';", null);
                    view.evaluateJavascript("document.getElementsByClassName('view-content')[0];", null);
                    view.evaluateJavascript("document.getElementsByClassName('view-content')[0].style.marginBottom='50px';", null);

                    super.onPageFinished(view, url);

                    // Runs after every finished page, so the button tracks whether the WebView has
                    // history to go back to.
                    if(mWebView.canGoBack() == true) {
                        mActionBackButton.show();
                    } else {
                        mActionBackButton.hide();
                    }
                }
            });

            MasterData md = MasterData.get(getActivity());
            // The page is only loaded after the token arrives, in onPostExecute. That runs on the
            // main thread after this method returns, so mActionBackButton, assigned just below, is
            // already set when pages start finishing.
            new loadWebWithCredential().execute(md.getCookie());

            mActionBackButton = (FloatingActionButton) v.findViewById(R.id.action_back);
            mActionBackButton.hide();
            mActionBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.goBack();
                }
            });
        }

        return v;
    }

    private static boolean isServerUri(Uri uri) {
        Uri server = Uri.parse(HansoopServer.getDomainUrl());
        return uri != null
                && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(server.getScheme())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(server.getHost())
                && uri.getPort() == server.getPort();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful plan result closes the whole host activity, not just this fragment.
        if (requestCode == REQUEST_PLAN && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    // Fetches the CSRF token for the session cookie, then loads the page
    private class loadWebWithCredential extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // Exactly one argument, the session cookie, is expected; anything else yields null and
            // the page never loads.
            if(params.length != 1)
                return null;

            return (new HansoopServer()).getXCSRFToken(params[0]);
        }

        @Override
        protected void onPostExecute(String xCsrfToken) {

            // A null or empty token leaves mXCsrfToken unset and the WebView blank.
            if(xCsrfToken != null && !xCsrfToken.isEmpty()) {
                mXCsrfToken = xCsrfToken;
                mWebView.loadUrl(mUri.toString());
            }
        }
    }
}
