/*
 * Fetches HTML by POSTing this app's package name, version name and version code to the URL in the
 * launching intent's "url" extra, then renders the response in a WebView that exposes the activity
 * itself to page script as "jsWebView". Control flows from onCreate to loadUrl, whose Volley
 * callback loads the HTML and the two banners; script on the page then calls the
 * JavascriptInterface methods for dialogs, clipboard, sharing, navigation and the loading label.
 * Interstitial state is shared through mInterstitialAd: pageIsFinishedJS fills it via loadInter,
 * showInterJS consumes it via showInter, and the ad callbacks refill it. Links followed inside the
 * WebView drop the bridge before loading, so only the fetched HTML can call it.
 */
package como.ovortex.codiguin1.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ovortex.codiguin1.R;

import como.ovortex.codiguin1.helpers.AlertHelper;
import como.ovortex.codiguin1.settings.Config;
import como.ovortex.codiguin1.utilities.NetworkUtils;
import como.ovortex.codiguin1.utilities.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Single-screen host for server-supplied HTML; each "_self" navigation requested by script starts
 * a fresh instance with its own request, bridge and ads.
 */
public class PostActivity extends AppCompatActivity {
    /**
     * Assigned from the layout only when the matching Config banner flag is on; otherwise they
     * stay null.
     */
    private AdView adViewTop, adViewBottom;
    /**
     * Holds at most one loaded interstitial; null means none is ready, either because none has
     * loaded yet or because the last one was already shown.
     */
    private InterstitialAd mInterstitialAd;

    WebView myWebView;
    TextView txt_loading;

    /**
     * Starts true and is cleared by every navigation intercepted in shouldOverrideUrlLoading.
     */
    boolean loadingFinished = true;
    /**
     * Set when a navigation is intercepted while loadingFinished is already false, meaning a
     * second navigation arrived before the first was marked done.
     */
    boolean redirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        txt_loading = findViewById(R.id.txt_loading);

        myWebView = findViewById(R.id.myWebView);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The launching intent has to carry an extras bundle; when it has one without a "url" key,
        // nothing is fetched and the loading label keeps its layout state.
        String webParam = getIntent().getExtras().getString("url");
        if (webParam != null) {
            // The request is only queued here; its response arrives through a callback after
            // onCreate has applied the settings and added the bridge below.
            loadUrl(webParam);
        }

        WebSettings webSettings = myWebView.getSettings();

        // Script has to run for the page to reach the jsWebView bridge added at the end of
        // onCreate.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // Pages cannot open new windows from script on their own, even though multiple windows are
        // allowed above; script opens URLs through openUrlJS instead.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        myWebView.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL itself, so every followed link
            // goes through this method and is loaded explicitly.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                // Removing the bridge before the next load leaves navigated pages without
                // jsWebView; only the HTML fetched by loadUrl in this instance gets it.
                myWebView.removeJavascriptInterface("jsWebView");
                myWebView.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
            }
        });

        // This switch is static and covers every WebView in the process; setWebViewDebugableJS can
        // turn it back on from page script.
        WebView.setWebContentsDebuggingEnabled(false);
        myWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            public void onPageFinished(WebView view, String url) {
            }
        });

        // Clearing with true also removes disk-cached files, so resources are fetched again on
        // every visit to this screen.
        myWebView.clearCache(true);
        // Only methods annotated with JavascriptInterface are reachable from script under the name
        // "jsWebView".
        myWebView.addJavascriptInterface(this, "jsWebView");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation ends this instance and returns to whatever started it, including an
        // earlier PostActivity opened through openUrlJS.
        finish();
        return true;
    }

    // JS
    @JavascriptInterface
    public void setWebViewDebugableJS() {
        // Bridge methods run on a WebView background thread, so this and every method below hands
        // its work to the UI thread.
        runOnUiThread(() -> WebView.setWebContentsDebuggingEnabled(true));
    }

    @JavascriptInterface
    public void pageIsFinishedJS() {
        runOnUiThread(() -> {
            // Only preloads an ad; nothing appears until the page also calls showInterJS.
            loadInter();
        });
    }

    @JavascriptInterface
    public void showInterJS() {
        runOnUiThread(() -> {
            showInter();
        });
    }

    @android.webkit.JavascriptInterface
    public void closeAppJS(String alertText) {
        runOnUiThread(() -> {
            // An empty message closes the screen immediately; any other text asks first, and only
            // dialog action 1 closes it.
            if (alertText.equals("")) {
                finish();
            } else {
                AlertHelper.showAlert(this, null, alertText, "Sim", "Não", true, new AlertHelper.MyCallback() {
                    @Override
                    public void onSucess(int dialogAction) {
                        if (dialogAction == 1) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void copyJS(String title, String alertText, String textToCopy, String successText, String positiveText, String negativeText) {
        runOnUiThread(() -> {
            // An empty alertText copies right away; otherwise copying waits for dialog action 1,
            // and any other action leaves the clipboard untouched.
            if (alertText.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text also serves as the clip label.
                ClipData clip = ClipData.newPlainText(textToCopy, textToCopy);
                clipboard.setPrimaryClip(clip);
                // An empty successText copies silently with no toast.
                if (!successText.equals("")) {
                    Toast.makeText(this, successText, Toast.LENGTH_LONG).show();
                }
            } else {
                AlertHelper.showAlert(this, title, alertText, positiveText, negativeText, true, new AlertHelper.MyCallback() {
                    @Override
                    public void onSucess(int dialogAction) {
                        if (dialogAction == 1) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(textToCopy, textToCopy);
                            clipboard.setPrimaryClip(clip);
                            if (!successText.equals("")) {
                                Toast.makeText(PostActivity.this, successText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void closeAppAllActivitiesJS() {
        runOnUiThread(() -> {
            // Finishes this activity and every activity beneath it in the same task.
            finishAffinity();
        });
    }

    @android.webkit.JavascriptInterface
    public void openUrlJS(String url, String target) {
        runOnUiThread(() -> {
            // "_blank" hands the URL to another app; with no app able to view it, the exception is
            // swallowed and nothing happens.
            if (target.equals("_blank")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            } else if (target.equals("_self")) {
                // "_self" opens a new PostActivity, which POSTs to the URL and renders its reply;
                // any other target value does nothing.
                Intent intent = new Intent(this, PostActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void openSimpleShareTextJS(String textToShare) {
        runOnUiThread(() -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            sendIntent.setType("text/plain");
            // A null chooser title lets the system use its default heading.
            startActivity(Intent.createChooser(sendIntent, null));
        });
    }

    @android.webkit.JavascriptInterface
    public void openShareTextJS(String textToShare, String whatsappApps, String toastText) {
        runOnUiThread(() -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            sendIntent.setType("text/plain");
            // whatsappApps arrives as an array-like string, for example ["a.b","c.d"]: dropping
            // the brackets and quotes gives a.b,c.d, which splits into a.b and c.d.
            String apps = whatsappApps.replace("[", "").replace("]", "");
            apps = apps.replace("\"", "");
            Log.e("teste", ">>" + apps);
            String[] itemsList = apps.split(",");

            // The first installed package in list order becomes the share target; an empty entry
            // ends the scan, so "[]" becomes a single empty entry and no package is chosen.
            for (int j = 0; j < itemsList.length; j++) {
                if (itemsList[j].equals("")) {
                    break;
                }

                if (isAppInstalled(itemsList[j])) {
                    sendIntent.setPackage(itemsList[j]);
                    break;
                }
            }
            // With no installed package from the list, toastText is shown instead and no share is
            // started.
            if (sendIntent.getPackage() != null && !sendIntent.getPackage().equals("")) {
                try {
                    // The intent is bound to one package, so if that package has no matching share
                    // activity, the exception is swallowed silently.
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                }
            } else {
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void toggleLoadingJS(String textToShow) {
        runOnUiThread(() -> {
            txt_loading.setText(textToShow);
            // The text is set first, so an empty string both clears and hides the label, and any
            // other text shows it.
            if (textToShow.equals("")) {
                txt_loading.setVisibility(View.GONE);
            } else {
                txt_loading.setVisibility(View.VISIBLE);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void getAppInfoJS(String title, String alertText, String positiveText, String negativeText) {
        runOnUiThread(() -> {
            // The version name and code are appended to the message, separated by <br> tags; the
            // dialog's result is ignored.
            AlertHelper.showAlert(this, title, alertText + "<br>Version: " + getAppInfo("version") + "<br>Code: " + getAppInfo("code"), positiveText, negativeText, true, new AlertHelper.MyCallback() {
                @Override
                public void onSucess(int dialogAction) {

                }
            });
        });
    }

    @android.webkit.JavascriptInterface
    public void showDialogJS(String title, String alertText, String positiveText, String negativeText, boolean cancelable) {
        runOnUiThread(() -> {
            // The dialog's result is ignored, and cancelable is passed through from script
            // unchanged.
            AlertHelper.showAlert(this, title, alertText, positiveText, negativeText, cancelable, new AlertHelper.MyCallback() {
                @Override
                public void onSucess(int dialogAction) {

                }
            });
        });
    }
    // JS END

    private boolean isAppInstalled(String packageName) {
        // Reports whether a package with this name can be looked up; a NameNotFoundException means
        // it is treated as absent.
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private int getRandomNumber(int min, int max) {
        // Both bounds are inclusive: min 1 and max 5 gives nextInt(5), which yields 0 to 4, plus
        // 1, so the result is 1 to 5.
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    private void loadUrl(final String download_url) {
        if (NetworkUtils.isNetworkConnected(this)) {
            // Without a connection, a toast is shown and the label stays on "Loading..."; no retry
            // is scheduled, unlike a server error.
            txt_loading.setText("Loading...");
            txt_loading.setVisibility(View.VISIBLE);

            StringRequest strReq = new StringRequest(Request.Method.POST, download_url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            txt_loading.setText("Loading...");
                            txt_loading.setVisibility(View.GONE);
                            //encoding
                            String str = response;
                            // Volley decodes bodies with the Content-Type charset and falls back
                            // to ISO-8859-1; for .html URLs, the text is mapped back to its raw
                            // bytes and decoded as UTF-8. For example, é sent as bytes C3 A9 first
                            // reads as Ã©, and re-decoding restores é.
                            if (download_url.contains(".html")) {
                                try {
                                    byte[] data = str.getBytes("ISO-8859-1");
                                    str = new String(data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A null base URL means relative links and resources in the HTML have
                            // no origin to resolve against.
                            myWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                            // Banners are requested only after a successful response, so a failed
                            // fetch never loads ads.
                            loadAdsBottom();
                            loadAdsTop();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        if (error.getMessage() != null) {
                            Toast.makeText(PostActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            txt_loading.setText("Error on server!");
                            txt_loading.setVisibility(View.VISIBLE);
                            // An error that carries a message schedules the same request again
                            // every 5000 ms for as long as errors keep coming; an error with a
                            // null message shows nothing and is not retried.
                            txt_loading.postDelayed(() -> loadUrl(download_url), 5000);
                        }
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The POST form body always carries the same three values, read from this
                    // app's own package info.
                    Map<String, String> urlParams = new HashMap<>();
                    urlParams.put("package", getAppInfo("package"));
                    urlParams.put("version", getAppInfo("version"));
                    urlParams.put("code", getAppInfo("code"));
                    return urlParams;
                }
            };

            strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Responses are never cached, so each launch and each retry hits the server.
            strReq.setShouldCache(false);
            // Adding request to request queue
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, "get_package");
        } else {
            Toast.makeText(this, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
            txt_loading.setText("Loading...");
            txt_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads all three values on every call and returns the one named by param; any other param
     * yields the fixed "0.0.0 - 0".
     */
    private String getAppInfo(String param) {
        int getAppCode;
        String getAppVersion;
        String getAppPackage;
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getAppPackage = pInfo.packageName;
            getAppVersion = pInfo.versionName;
            getAppCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If this app's own package can't be looked up, the fallback values are a fixed
            // package name, an empty version and code 1.
            getAppPackage = "com.google.nopackage";
            getAppVersion = "";
            getAppCode = 1;
        }

        if (param.equals("package")) {
            return getAppPackage;
        } else if (param.equals("code")) {
            return String.valueOf(getAppCode);
        } else if (param.equals("version")) {
            return getAppVersion;
        }
        return "0.0.0 - 0";
    }

    private void loadAdsTop() {
        // When the flag is off, the view is never looked up and no request is made.
        if (Config.POST_TOP_BANNER) {
            adViewTop = findViewById(R.id.adViewTop);
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewTop.loadAd(adRequest);
            adViewTop.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is made visible only once an ad has actually arrived.
                    adViewTop.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdClicked() {
                }
            });
        }
    }

    private void loadAdsBottom() {
        if (Config.POST_BOT_BANNER) {
            adViewBottom = findViewById(R.id.adViewBottom);
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewBottom.loadAd(adRequest);
            adViewBottom.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is made visible only once an ad has actually arrived.
                    adViewBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdClicked() {
                }
            });
        }
    }

    /**
     * Loads are asynchronous, and mInterstitialAd is filled only when the callback reports
     * success.
     */
    public void loadInter() {
        if (Config.POST_INTER) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.i("teste", loadAdError.getMessage());
                            // A failed load leaves nothing to show, so showInter logs and skips
                            // until the next load.
                            mInterstitialAd = null;
                        }
                    });
        } else {
            Log.e("teste", "Não mostrar interstitial!");
        }
    }

    /**
     * Shows the preloaded ad if one is ready and does nothing if none is; the callback then clears
     * the reference and reloads, so each ad appears at most once.
     */
    public void showInter() {
        if (Config.POST_INTER) {
            Log.i("teste", "onAdLoaded");
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                        // Dismissal immediately preloads a replacement, so a later showInterJS
                        // call can show again.
                        loadInter();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("TAG", "The ad failed to show.");
                        // A failed show also triggers a fresh load rather than keeping the ad that
                        // failed.
                        loadInter();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            } else {
                // The interstitial is not ready, either because it is still loading, failed to
                // load, or was already shown.
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        } else {
            Log.e("teste", "Não mostrar interstitial!");
        }
    }
}
