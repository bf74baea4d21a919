/*
 * Base screen for the app's activities. On creation it loads cached settings and device data,
 * starts the shared HTTP loop, pushes its class name onto a static ten-entry history and may show
 * a one-time notice about another volume. Once the window gains focus, a ScreenUpdateTask reposts
 * itself on the main looper about every 50 ms while focus lasts. Each run steps the progress and
 * arrow animations, calls the onUpdateScreen hook, requests a GC at most every 20 s and pings the
 * server at most every 10 s. Ping results can raise expiry, update or network-error dialogs. The
 * static mPingCheckRunning flag blocks new pings until a result path or dialog button clears it.
 * Subclasses must supply onReloadContent and may override onUpdateScreen and onHandleMessage.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.HttpDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.ResourceLoader;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.paid.base.R;

public abstract class EstarActivity extends Activity {
    public static final int RC_IAB_REQUEST = 10001;
    public static final int RC_RECOVER_FROM_AUTH_ERROR = 1001;
    public static final int RC_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    private static final String CLASSTAG = "estarap1." + EstarActivity.class.getSimpleName();

    /**
     * Static, so the update-message check after a ping happens once per process across all
     * activities, not once per screen.
     */
    private static boolean mVersionCheckDone = false;
    /**
     * Newest name first, shared by every instance and trimmed to ten entries in both onCreate and
     * onNewIntent.
     */
    protected static ArrayList<String> mActivityHistory = new ArrayList<String>();
    /**
     * Time of the last System.gc request; being static, the 20 s spacing holds across all
     * activities.
     */
    private static long mMemoryStatusCheckTime = 0;
    /**
     * Static guard shared by all activities: while true, ScreenUpdateTask starts no ping; it is
     * set in pingNetwork and cleared only by the ping result paths.
     */
    private static boolean mPingCheckRunning = false;
    /**
     * Stamped when a ping starts and again when its result is handled, so the 10 s gap before the
     * next ping counts from the later of the two.
     */
    private static long mPingCheckedTime = 0;
    /**
     * Static, so turning it off in one activity also silences the error dialog in others until
     * onCreate or onNewIntent turns it back on.
     */
    private static boolean mShowPingErrorMsg = true;

    /**
     * Frames cycled by the progress animation, one step per 300 ms.
     */
    protected static int[] loadingBitmapRes = {R.drawable.loading1, R.drawable.loading2,
            R.drawable.loading3, R.drawable.loading4,};
    /**
     * The arrow animation alternates index 0 and 1 of these arrays every three ticks.
     */
    private static int[] arrowLeftAnimRes = {R.drawable.triangle_left_black,
            R.drawable.triangle_left_white};
    private static int[] arrowRightAnimRes = {R.drawable.triangle_right_black,
            R.drawable.triangle_right_white};

    /**
     * Mirrors the window focus; the update loop only reposts itself, refreshes the progress image
     * and pings while this is true.
     */
    protected boolean mIsWindowFocused = false;
    /**
     * Count of ScreenUpdateTask posts pending on mHandler; it only goes from 0 to 1, so focus
     * changes never start a second loop.
     */
    private int mQueueCnt = 0;
    /**
     * Set in onDestroy so that a late ping result only resets the ping flags and shows no dialog
     * on a destroyed activity.
     */
    private boolean mIsActivityShuttingDown = false;

    // For progress animatin
    private boolean mShowProgressAnim = false;
    /**
     * Looked up again on every focus gain; while null, showProgressAnimation only records the
     * flag.
     */
    private View mProgressOuterView = null;
    private ImageView mProgressImage = null;
    /**
     * Frame counter wrapped at ten million to stay far from int overflow; the frame is this count
     * modulo the number of frames.
     */
    private int mProgressAnimCnt = 0;
    private long mProgressAnimUpdatedTime = 0L;

    // For arrow animation
    private boolean mShowArrowAnim = false;
    private boolean mArrowToRight = false;
    /**
     * Arrow offset inside its container, never negative; set by startArrowAnimation and applied as
     * top-left margins.
     */
    private int mArrowX = 0;
    private int mArrowY = 0;
    /**
     * Arrow image width; its height is always twice this.
     */
    private int mArrowWidth = 0;
    private View mArrowImageOuterView = null;
    private ImageView mArrowImage = null;
    /**
     * Arrow ticks since the last start; the animation ends after 18 ticks, three 6-tick cycles.
     */
    private int mArrowAnimCnt = 0;
    private long mArrowAnimUpdatedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(CLASSTAG, String.format("%s.onCreate called", this.getClass().getSimpleName()));
        super.onCreate(savedInstanceState);

        // 設定値をメモリにキャッシュする
        MyUtil.loadConfig(this);

        // アクティビティ履歴保存
        mActivityHistory.add(0, this.getClass().getSimpleName());
        // Index 0 holds the newest name, so removing from the end drops the oldest; after an 11th
        // add, indexes 0 to 9 remain.
        while (mActivityHistory.size() > 10) {
            mActivityHistory.remove(mActivityHistory.size() - 1);
        }

        // preparative works
        MyUtil.initializePackageInfo(this);
        MyUtil.initializeAndroidMarketBuildFlag(this);
        MyUtil.initializeDeviceIdAndSimIdCache(this);
        MyUtil.initializeDisplayMetricsCache(this);
        MyUtil.initializeCookieManager(this);
        MyUtil.loadClientVariables(this);
        MyUtil.initializeHttpUserAgentForApi(this);
        MyUtil.disableCacheManager();

        // HTTP(API)キュー起動
        HttpDownloader.getInstance().startLoop();

        // PUSH通知設定の初期値
        MyUtil.setPushNoticeSettingDefault(this);

        // Re-enables the static network-error dialog, which another activity may have turned off.
        setShowPingErrMsg(true);
        // isTablet counts a display width of 800 or more as a tablet; the answer is stored through
        // MyUtil.
        MyUtil.setIsTablet(this, isTablet());

        // 次号情報を表示して購入しているかチェック
        if (((String) this.getResources().getText(R.string.next_app_dl_url)).trim().length() > 0) {
            // A non-blank next-volume URL resource takes priority, and the first-volume notice is
            // only considered when that string is blank. The notice shows while finishNextAppInfo
            // returns false, and both buttons call setFinishNextAppInfo.
            if (!MyUtil.finishNextAppInfo(this)) {

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("更新情報");
                b.setMessage("続きが無料で配信されています。\n" +
                        "Google Playからダウンロードしてください。\n\n" + "※目次にもダウンロードページへの案内があります。");
                b.setPositiveButton("ダウンロード", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse((String) EstarActivity.this.getResources().getText(
                                R.string.next_app_dl_url));
                        // ACTION_VIEW on the configured URL leaves it to the system to choose what
                        // opens it.
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);

                        // 設定を更新
                        MyUtil.setFinishNextAppInfo(EstarActivity.this);

                        // The flag is recorded before startActivity, so the notice counts as
                        // handled before the activity is left.
                        startActivity(it);
                    }
                });
                // The negative button records the same flag as the positive one.
                b.setNegativeButton("後で確認する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 設定を更新
                        MyUtil.setFinishNextAppInfo(EstarActivity.this);
                    }
                });
                b.show();
            }
        } else if (((String) this.getResources().getText(R.string.first_app_dl_url)).trim().length() > 0) {
        	// 無料のはじめて向け案内
            if (!MyUtil.finishFirstAppInfo(this)) {

                // Same pattern as the next-volume notice, driven by finishFirstAppInfo and the
                // first_app_dl_url resource.
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("はじめての方へ");
                b.setMessage("ストーリーを初めから読むには\n" +
                        "Google Playから1巻をダウンロードしてください。(無料)\n\n" + "※目次にもダウンロードページへの案内があります。");
                b.setPositiveButton("1巻をダウンロード", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse((String) EstarActivity.this.getResources().getText(
                                R.string.first_app_dl_url));
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);

                        // 設定を更新
                        MyUtil.setFinishFirstAppInfo(EstarActivity.this);

                        startActivity(it);
                    }
                });
                b.setNegativeButton("この巻を読む", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 設定を更新
                        MyUtil.setFinishFirstAppInfo(EstarActivity.this);
                    }
                });
                b.show();
            }
        	
        }

    }

    protected void setShowPingErrMsg(boolean show) {
        mShowPingErrorMsg = show;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marked before the shared HTTP loop is stopped, so pending ping callbacks skip their
        // dialogs; each onCreate starts the loop again.
        mIsActivityShuttingDown = true;
        HttpDownloader.getInstance().quitLoop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(CLASSTAG, String.format("%s.onNewIntent called", this.getClass().getSimpleName()));
        super.onNewIntent(intent);

        // アクティビティ履歴自装
        mActivityHistory.add(0, this.getClass().getSimpleName());
        // Same ten-entry trim as onCreate; a reused instance is pushed again, so names can repeat
        // in the history.
        while (mActivityHistory.size() > 10) {
            mActivityHistory.remove(mActivityHistory.size() - 1);
        }

        // エラーメッセージ表示を許可
        setShowPingErrMsg(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // フラグを更新
        mIsWindowFocused = hasFocus;

        if (hasFocus) {
            // Views are found again on each focus gain and given the visibility held in the show
            // flags. A showProgressAnimation or startArrowAnimation call made before the views
            // existed therefore still takes effect.
            mProgressOuterView = findViewById(R.id.estar_activity_progress_layout);
            mProgressImage = (ImageView) findViewById(R.id.estar_activity_progress_image);
            if (mProgressOuterView != null) {
                if (mShowProgressAnim) {
                    mProgressOuterView.setVisibility(View.VISIBLE);
                } else {
                    mProgressOuterView.setVisibility(View.GONE);
                }
            }

            mArrowImageOuterView = findViewById(R.id.estar_activity_arrow_layout);
            mArrowImage = (ImageView) findViewById(R.id.estar_activity_arrow_image);
            if (mArrowImageOuterView != null) {
                mArrowImageOuterView.setVisibility(mShowArrowAnim ? View.VISIBLE : View.GONE);
            }

            // フリップ処理をイベントキューに入れる
            if (mQueueCnt == 0) {
                // Starts the update loop only if no post is pending. Losing focus cancels nothing,
                // but the task stops reposting once mIsWindowFocused is false.
                mQueueCnt++;
                mHandler.postDelayed(new ScreenUpdateTask(), 0);
            }
        }
    }

    /**
     * Bound to the main looper, so ScreenUpdateTask and these messages run on the UI thread; a
     * message carries CMD, PARAM1 and PARAM2 in its data Bundle.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String cmdAll = msg.getData().getString("CMD");
            String param1 = msg.getData().getString("PARAM1");
            String param2 = msg.getData().getString("PARAM2");

            // 引数の指定されたコマンド
            String cmd = cmdAll;

            // Strips any query part: CMD "open?id=5" reaches onHandleMessage as cmd "open", with
            // cmdAll still whole; a CMD without '?' passes unchanged.
            int i = cmd.indexOf("?");
            if (i >= 0) {
                cmd = cmd.substring(0, i);
            }

            // コマンド解析処理
            onHandleMessage(cmd, cmdAll, param1, param2);

        }
    };

    /*
     * 画面更新イベント
     */
    private class ScreenUpdateTask implements Runnable {
        @Override
        public void run() {
            // キューカウントを減らす
            if (mQueueCnt > 0) {
                // This run consumes the pending post, so the counter returns to 0 and the repost
                // at the end may proceed.
                mQueueCnt--;
            }

            // アニメーション更新
            if (mShowProgressAnim && (mProgressAnimUpdatedTime + 300L < System.currentTimeMillis())) {
                // Steps only when more than 300 ms have passed since the last step; with four
                // frames, a count of 5 shows loadingBitmapRes[1].
                mProgressAnimCnt = (mProgressAnimCnt + 1) % 10000000;

                // The counter keeps advancing while unfocused or without an image view; only the
                // drawable change is skipped.
                if (mProgressImage != null && mIsWindowFocused)
                    mProgressImage.setImageDrawable(ResourceLoader.getDrawable(EstarActivity.this,
                            loadingBitmapRes[mProgressAnimCnt % loadingBitmapRes.length]));

                mProgressAnimUpdatedTime = System.currentTimeMillis();
            }

            // for arrow animation more ...
            if (mShowArrowAnim && mArrowImage != null
                    && (mArrowAnimUpdatedTime + 100L < System.currentTimeMillis())) {
                int resId;

                // cnt / 6 < 3 holds for counts 0 to 17, each drawn at least 100 ms apart. At 18
                // the animation ends and its container is hidden.
                if ((mArrowAnimCnt / 6) < 3) {

                    if (mArrowToRight) {
                        // The frame flips every three ticks: counts 0 to 2 use index 0, counts 3
                        // to 5 use index 1, and so on.
                        resId = arrowRightAnimRes[(mArrowAnimCnt / 3) % 2];
                    } else {
                        resId = arrowLeftAnimRes[(mArrowAnimCnt / 3) % 2];
                    }

                    // Alpha ramps within each group of three ticks: counts 0, 1 and 2 give r of
                    // about 0.23, 0.47 and 0.7, so alpha of roughly 59, 119 and 178 out of 255.
                    float r = ((float) ((mArrowAnimCnt % 3) + 1) / 3) * 0.7f;
                    Drawable d = ResourceLoader.getDrawable(EstarActivity.this, resId);

                    mArrowImage.setImageDrawable(d);
                    mArrowImage.setAlpha((int) (255 * r));
                    // Built fresh each tick from the offset and width stored by
                    // startArrowAnimation, so the arrow's position follows the latest call.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mArrowWidth, mArrowWidth * 2);
                    lp.setMargins(mArrowX, mArrowY, 0, 0);
                    mArrowImage.setLayoutParams(lp);
                    mArrowAnimCnt = (mArrowAnimCnt + 1) % 100000000;
                    mArrowAnimUpdatedTime = System.currentTimeMillis();

                } else {
                    // Stays off until startArrowAnimation resets the count and sets the flag
                    // again.
                    mShowArrowAnim = false;
                    mArrowImageOuterView.setVisibility(View.GONE);
                }
            }

            // アクティビティ画面更新
            onUpdateScreen();

            // メモリ状態をチェック
            if (mMemoryStatusCheckTime + 20000L < System.currentTimeMillis()) {
                // Requests a collection at most once per 20 s, counted across all activities
                // because the timestamp is static.
                System.gc();
                mMemoryStatusCheckTime = System.currentTimeMillis();
            }

            // PING 検査
            if (!mPingCheckRunning && mIsWindowFocused
                    && mPingCheckedTime + 10000L < System.currentTimeMillis()) {

                // Runs only when no ping is outstanding, the window has focus and more than 10 s
                // have passed since the last stamp; both user-agent strings are re-initialized
                // before each ping.
                MyUtil.initializeHttpUserAgentForApi(EstarActivity.this);
                MyUtil.initializeHttpUserAgentForWebView(EstarActivity.this);

                pingNetwork();
            }

            // フリップのタイミングをイベントキューに入れる
            if (mQueueCnt == 0 && mIsWindowFocused) {
                // Reposts every 1000 / 20 = 50 ms, about 20 updates a second, while focused. Once
                // focus is lost the loop ends here, and onWindowFocusChanged restarts it.
                mQueueCnt++;
                mHandler.postDelayed(this, 1000 / 20);
            }
        }
    }

    private void pingNetwork() {
        // Blocks further pings until the result handling clears the flag; the stamp taken now is
        // renewed when the result is handled.
        mPingCheckRunning = true;
        mPingCheckedTime = System.currentTimeMillis();

        // PING　通信
        EstarAPI.Ping.execute("", null, 8000, new EstarAPI.Ping.Renderer() {

            @Override
            public void render(Object binder, int timeoutMilli, StringMap result) {
                // After onDestroy only the flags are reset and no dialog is built.
                if (mIsActivityShuttingDown) {
                    mPingCheckRunning = false;
                    mPingCheckedTime = System.currentTimeMillis();
                } else {
                    // A null or empty result is treated as a connection failure.
                    if (result == null || result.size() == 0) {
                        // 接続　エラー
                        showPingErrMsg();
                    } else {
                        // An is_ok of 0 means refusal. A has_expired above 0 leads to the expiry
                        // dialog built from expire_msg and expire_url; any other refusal leads to
                        // the network-error dialog.
                        if (result.getInt("is_ok") == 0) {

                            // せいげんチェック
                            if (result.getInt("has_expired") > 0) {

                                // せいげんあり
                                final String expireUrl = result.get("expire_url");
                                // The ping flag stays set while this dialog is open. "Yes" clears
                                // it and opens expire_url; "no" clears it and finishes this
                                // activity.
                                AlertDialog d =
                                        new AlertDialog.Builder(EstarActivity.this)
                                                .setMessage(result.get("expire_msg"))
                                                .setPositiveButton("はい",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                                mPingCheckRunning = false;
                                                                mPingCheckedTime =
                                                                        System.currentTimeMillis();
                                                                startActivity(new Intent(
                                                                        Intent.ACTION_VIEW, Uri.parse(expireUrl)));
                                                            }
                                                        })

                                                .setNegativeButton("いいえ",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mPingCheckRunning = false;
                                                                mPingCheckedTime = System.currentTimeMillis();
                                                                EstarActivity.this.finish();
                                                            }
                                                        }).create();
                                d.show();

                            } else {

                                // 接続　エラー
                                showPingErrMsg();
                            }

                        } else {

                            // Only the first successful ping in the process looks at the update
                            // fields; later ones just reset the flags.
                            if (!mVersionCheckDone) {
                                mVersionCheckDone = true;

                                // 更新メッセージがある場合
                                final String updateMsg = result.get("update_msg").trim();
                                final String updateUrl = result.get("update_url").trim();
                                // An update dialog appears only for a non-empty update_msg. Either
                                // button clears the ping flag, and "yes" also opens update_url.
                                if (updateMsg != null && updateMsg.length() > 0) {

                                    AlertDialog d =
                                            new AlertDialog.Builder(EstarActivity.this)
                                                    .setMessage(updateMsg)
                                                    .setPositiveButton("はい",
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                                    mPingCheckRunning = false;
                                                                    mPingCheckedTime =
                                                                            System.currentTimeMillis();
                                                                    startActivity(new Intent(
                                                                            Intent.ACTION_VIEW,
                                                                            Uri.parse(updateUrl)));
                                                                }
                                                            })

                                                    .setNegativeButton("いいえ",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                                    mPingCheckRunning = false;
                                                                    mPingCheckedTime =
                                                                            System.currentTimeMillis();
                                                                }
                                                            }).create();
                                    d.show();
                                } else {

                                    // 更新メッセージが無い場合
                                    mPingCheckRunning = false;
                                    mPingCheckedTime = System.currentTimeMillis();
                                }

                            } else {

                                // バージョン検査済み
                                mPingCheckRunning = false;
                                mPingCheckedTime = System.currentTimeMillis();
                            }

                        }

                    }
                }
            }

        });
    }

    /**
     * 毎フレームの画面更新処理
     */
    protected void onUpdateScreen() {}

    /**
     * クライアント情報更新
     */
    protected void onMemberStatusChanged() {}

    /**
     * @param cmd コマンド名
     * @param cmdAll コマンド名+URLパラメータ
     * @param param1 追加パラメータ
     * @param param2 追加パラメータ
     */
    protected void onHandleMessage(String cmd, String cmdAll, String param1, String param2) {
    }

    /**
     * 戻るボタン処理
     * 
     * @param v
     */
    public void onClickBackBtn(View v) {
        // Takes a View so it can serve as a click handler; it only finishes the activity.
        this.finish();
    }

    /**
     * プログレスアニメーションの表示/非表示設定
     * 
     * @param show
     */
    public void showProgressAnimation(boolean show) {
        // The flag is kept even before the views are found, and onWindowFocusChanged applies it
        // once they are; ScreenUpdateTask does the frame stepping.
        mShowProgressAnim = show;

        if (mProgressOuterView != null) {
            if (mShowProgressAnim) {
                mProgressOuterView.setVisibility(View.VISIBLE);
            } else {
                mProgressOuterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * x and y are screen coordinates, turned into an offset inside the arrow container by
     * subtracting the container's screen position and clamping at 0. For example, x = 300 with the
     * container at screen x 40 gives a left margin of 260. Without a container, loc stays at zero
     * and the raw values are used.
     */
    public void startArrowAnimation(boolean toRight, int x, int y, int width) {
        int[] loc = new int[2];
        if (mArrowImageOuterView != null) mArrowImageOuterView.getLocationOnScreen(loc);

        mShowArrowAnim = true;
        mArrowToRight = toRight;
        mArrowX = Math.max(0, x - loc[0]);
        mArrowY = Math.max(0, y - loc[1]);
        mArrowWidth = width;
        mArrowAnimCnt = 0;
        // A zero timestamp makes the next ScreenUpdateTask tick draw the first arrow frame at once
        // instead of waiting 100 ms.
        mArrowAnimUpdatedTime = 0;

        if (mArrowImageOuterView != null) {
            mArrowImageOuterView.setVisibility(mShowArrowAnim ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * アプリがテーブットかどうか
     * 
     * @return
     */
    protected boolean isTablet() {
        // 800 is compared with whatever width MyUtil reports; equal or larger counts as a tablet.
        return MyUtil.getDisplayWidth() >= 800;
    }

    /**
     * アプリ内課金の開始
     */
    public void startInAppBilling(String productId, String paymentId, String url) {
    }

    /**
     * 有料ユーザかどうか返す
     * 
     * @return
     */
    public static boolean isRealPayingUser() {
    	// Static delegate to MyUtil, so callers need no activity instance.
    	return MyUtil.isRealPayingUser();
    }

    private void showPingErrMsg() {
        // With messages suppressed, the flags are reset at once so pinging resumes after 10 s;
        // otherwise they stay set until a dialog button is tapped.
        if (mShowPingErrorMsg) {
            AlertDialog d =
                    new AlertDialog.Builder(EstarActivity.this).setTitle("通信エラー")
                            .setMessage("ネットワーク通信に失敗しました。 接続状態のよい場所で、もう一度おためしください。")
                            .setPositiveButton("再試行", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPingCheckRunning = false;
                                    mPingCheckedTime = System.currentTimeMillis();
                                    // Retry resets the flags and asks the subclass to reload; the
                                    // next ping then waits another 10 s from now.
                                    onReloadContent();
                                }
                            })

                            .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPingCheckRunning = false;
                                    mPingCheckedTime = System.currentTimeMillis();
                                }
                            }).create();
            d.show();
        } else {
            mPingCheckRunning = false;
            mPingCheckedTime = System.currentTimeMillis();
        }
    }

    /**
     * Called only from the retry button of the network-error dialog.
     */
    protected abstract void onReloadContent();
}
