/*
 * Shows a web page in a WebView and lets that page drive the app. JavaScript in the page calls
 * estar.command(cmd, param1, param2). CommandBridge packs those arguments into a Message for the
 * inherited mHandler, and onHandleMessage turns a command string such as pageview?... or
 * prowork_toc?... into a screen launch. getStartUrl picks the page to load in two cases: when the
 * activity is created, and when an existing instance receives a new intent through onNewIntent.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.VersionDependentAPI;
import jp.brabemex.android.estarap1.paid.base.R;

/**
 * ホーム画面(目次などのWebページ)。ページからは estar.command(...) でアプリを操作する
 */
public class HomeActivity extends EstarActivity {

    private WebView mWebView;

    /**
     * @param url 開くページ(相対URLはサーバーのホストに対して解決する)。null なら既定のページ
     */
    public static Intent getIntent(Context context, String url) {
        // CLEAR_TOP together with SINGLE_TOP reuses a HomeActivity already on the stack, which
        // then gets onNewIntent instead of being created again. NEW_TASK lets startUrl be called
        // with a context that is not an Activity.
        Intent intent = new Intent(context, HomeActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void startUrl(Context context, String url) {
        context.startActivity(getIntent(context, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        mWebView = (WebView) findViewById(R.id.webview_activity_webview);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on, or the page cannot reach the estar bridge.
        settings.setJavaScriptEnabled(true);
        VersionDependentAPI.getInstance().enableLocalStorage(this, settings);
        // The page calls this object under the name estar.
        mWebView.addJavascriptInterface(new CommandBridge(), "estar");
        // The progress animation stays on from the start of each page load until that page
        // finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressAnimation(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgressAnimation(false);
            }
        });

        mWebView.loadUrl(getStartUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest url.
        setIntent(intent);
        mWebView.loadUrl(getStartUrl(intent));
    }

    @Override
    protected void onReloadContent() {
        mWebView.reload();
    }

    /**
     * pageview?pro=&ws=&w=&page=&continue= で閲覧画面、prowork_toc?ws= でワークセットの目次を開く
     */
    @Override
    protected void onHandleMessage(String cmd, String cmdAll, String param1, String param2) {
        // A dummy scheme and host are prefixed so Uri can parse the query part of cmdAll. For
        // example, pageview?pro=1&ws=8&w=201&page=0&continue=0 gives ws 8, w 201, pro true and
        // continue false. A missing parameter comes back as null, which MyUtil.parseInt turns into
        // 0.
        Uri uri = Uri.parse("http://estar/" + cmdAll);
        int worksetId = MyUtil.parseInt(uri.getQueryParameter("ws"));
        // Any command other than these two is ignored.
        if (cmd.equals("pageview")) {
            PageScrollActivity.startActivity(this, MyUtil.parseInt(uri.getQueryParameter("pro")) == 1,
                    worksetId, MyUtil.parseInt(uri.getQueryParameter("w")),
                    MyUtil.parseInt(uri.getQueryParameter("page")),
                    MyUtil.parseInt(uri.getQueryParameter("continue")) == 1);
        } else if (cmd.equals("prowork_toc")) {
            Intent intent = new Intent(this, ProWorkTocActivity.class);
            intent.putExtra("workset_id", worksetId);
            startActivity(intent);
        }
    }

    /**
     * Intent の url、無ければ初回起動は初回用の目次、以降は目次
     */
    private String getStartUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url != null) {
            return url.startsWith("http://") || url.startsWith("https://") ? url
                    : "http://" + AppConfig.getEstarHost() + "/" + url;
        }
        // The key reads as empty until it has been set. It is written before returning, so only
        // the first start without a url gets the first-boot page, and a start with a url does not
        // mark first boot as done.
        if (MyUtil.getPreferenceString(this, "first_boot_done").length() == 0) {
            MyUtil.setPreferenceString(this, "first_boot_done", "1");
            return AppConfig.getAppFirstBootURL();
        }
        return AppConfig.getWorkTocUrl();
    }

    /**
     * ページのJavaScriptから呼ばれる(別スレッド)。コマンドは mHandler へ渡す
     */
    private class CommandBridge {
        /**
         * Called on a WebView thread, so this method only builds and posts a Message. The
         * annotation is what makes the method visible to the page.
         */
        @JavascriptInterface
        public void command(String cmd, String param1, String param2) {
            Bundle data = new Bundle();
            data.putString("CMD", cmd);
            data.putString("PARAM1", param1);
            data.putString("PARAM2", param2);
            Message msg = mHandler.obtainMessage();
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }
}
