/*
 * Shows a server web page in a WebView and runs a background fetch of a CSRF token using the
 * stored session cookie; the first page load happens only once that token arrives. Requests whose
 * host matches the server's domain URL, or the host of the given URI, are sent with the cookie and
 * token as headers, and other hosts load normally. The progress bar, action bar subtitle and back
 * and forward buttons track the WebView. Each start checks the login state and opens the login
 * screen when the user is not logged in.
 */
package com.galdafen.android.hansoop;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NoticeFragment extends Fragment {

    /**
     * Request code that onStart passes to startActivityForResult to tag the login result.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Bundle key under which newInstance stores the page URI and onCreate reads it back.
     */
    private static final String ARG_URI = "Notice_page_url";
    private final String TAG = "NoticeFragment";
    private Uri mUri;
    private WebView mWebView;
    /**
     * Set only by loadWebWithCredential once a non-empty token arrives; sent as X-CSRF-Token on
     * every request to the server host.
     */
    private String mXCsrfToken;
    private ProgressBar mProgressBar;
    private EditText mUrlEditText;
    /**
     * Assigned in onCreateView; onPageFinished shows or hides the back and forward buttons from
     * the WebView history.
     */
    FloatingActionButton mActionBackButton;
    FloatingActionButton mActionRefreshButton;
    FloatingActionButton mActionForwardButton;

    public static NoticeFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);

        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URI stored by newInstance; it is the first page loaded, and its host counts as a
        // server host in isServerUrl.
        mUri = getArguments().getParcelable(ARG_URI);
        Log.i("uri", mUri.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen while logged out opens the login
        // screen again.
        MasterData masterData = MasterData.get(getActivity());
        if (!masterData.isLogIned()) {
            Intent intent = LoginActivity.newIntent(getActivity(), masterData.getUserID());
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MasterData masterData = MasterData.get(getActivity());
        View v = inflater.inflate(R.layout.notice_fragment, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Matches the 0 to 100 scale of onProgressChanged.
        mProgressBar.setMax(100);

        mWebView = (WebView) v.findViewById(R.id.web_view);
        WebSettings webSettings = mWebView.getSettings();
        // Needed by the evaluateJavascript calls in onPageFinished that hide parts of the page.
        webSettings.setJavaScriptEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the load is done and the bar is hidden; at 40, for example, the bar shows
                // 40 percent.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(title);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();

                if (!isServerUrl(request.getUrl())) {
                    return null;
                }

                try {
                    MasterData masterData = MasterData.get(getActivity());
                    URL requestURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("Cookie", masterData.getCookie());
                    conn.setRequestProperty("X-CSRF-Token", mXCsrfToken);
                    // Nothing is written, so the request stays a GET.
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);

                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    // The MIME type is guessed from the URL's extension, so ".../a.png" gives
                    // image/png and a URL without an extension gives a null type.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    return new WebResourceResponse(mimetype, "UTF-8", bis);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if (!isServerUrl(request.getUrl())) {
                    return false;
                }

                MasterData masterData = MasterData.get(getActivity());

                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Content-type", "application/json");
                extraHeaders.put("Cookie", masterData.getCookie());
                extraHeaders.put("X-CSRF-Token", mXCsrfToken);
                view.loadUrl(request.getUrl().toString(), extraHeaders);

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null || !isServerUrl(Uri.parse(url))) {
                    return false;
                }

                MasterData masterData = MasterData.get(getActivity());

                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Content-type", "application/json");
                extraHeaders.put("Cookie", masterData.getCookie());
                extraHeaders.put("X-CSRF-Token", mXCsrfToken);
                view.loadUrl(url, extraHeaders);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pages whose URL contains the start URI have their page title block hidden.
                if (url.contains(mUri.toString())) {
                    view.evaluateJavascript("document.getElementsByClassName('page-div-title')[0].style.display='none';", null);
                }
                // Hides the footer and breadcrumb and adds a 50px bottom margin to the first
                // view-content element on every page.
                view.evaluateJavascript("document.getElementById('layout-bottom').style.display='none';", null);
                view.evaluateJavascript("document.getElementsByClassName('breadcrumb')[0].style.display='none';", null);
                view.evaluateJavascript("document.getElementsByClassName('view-content')[0];", null);
                view.evaluateJavascript("document.getElementsByClassName('view-content')[0].style.marginBottom='50px';", null);
                super.onPageFinished(view, url);

                // Runs after each finished page so the buttons follow the history; onCreateView
                // starts both hidden.
                if (mWebView.canGoBack()) {
                    mActionBackButton.show();
                } else {
                    mActionBackButton.hide();
                }

                if (mWebView.canGoForward()) {
                    mActionForwardButton.show();
                } else {
                    mActionForwardButton.hide();
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to an external app through ACTION_VIEW on the URL, so they leave
                // the WebView and do not get the cookie headers.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // onPostExecute runs on the main thread only after onCreateView returns, so the buttons
        // below are assigned before any page can finish loading.
        new loadWebWithCredential().execute(masterData.getCookie());

        mActionBackButton = (FloatingActionButton) v.findViewById(R.id.action_back);
        mActionBackButton.hide();
        mActionBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goBack();
            }
        });

        mActionRefreshButton = (FloatingActionButton) v.findViewById(R.id.action_refresh);
        mActionRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        mActionForwardButton = (FloatingActionButton) v.findViewById(R.id.action_forward);
        mActionForwardButton.hide();
        mActionForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goForward();
            }
        });

        return v;
    }

    private boolean isServerUrl(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String domainUrl = HansoopServer.getDomainUrl();
        String domainHost = domainUrl == null ? null : Uri.parse(domainUrl).getHost();
        if (domainHost == null) {
            domainHost = domainUrl;
        }
        return host.equalsIgnoreCase(domainHost)
                || (mUri != null && host.equalsIgnoreCase(mUri.getHost()));
    }

    /**
     * Fetches the token off the main thread, taking the session cookie as its only parameter.
     */
    private class loadWebWithCredential extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Any parameter count other than one gives null, and onPostExecute then loads nothing.
            if (params.length == 1) {
                String cookie = params[0];

                return new HansoopServer().getXCSRFToken(cookie);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String xCsrfToken) {
            // The first page is loaded only after a non-empty token has arrived.
            if (xCsrfToken != null && !xCsrfToken.isEmpty()) {
                mXCsrfToken = xCsrfToken;

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);

                MasterData masterData = MasterData.get(getActivity());
                // Copies the session cookie into the WebView's own store for the domain URL. Loads
                // the WebView makes itself then carry it too. Before any login there is none to copy.
                if (masterData.getCookie() != null) {
                    cookieManager.setCookie(HansoopServer.getDomainUrl(), masterData.getCookie());
                }

                // Requests from this load to the server host go through shouldInterceptRequest,
                // which now has the token.
                mWebView.loadUrl(mUri.toString());
            }
        }
    }
}
