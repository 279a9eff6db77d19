/*
 * Holds app start behind privacy consent: on first launch it shows a dialog the user cannot
 * dismiss, where Agree records consent and Cancel or the back key closes the task. A consent
 * already stored skips the dialog. Consent is kept both in a private preferences file and in the
 * IESdkUtil store, and either one counts. Once consent is known, startExSplashFlow initializes the
 * SDKs, binds the express-splash service once to pass it the consent flag, then starts
 * UnityPlayerActivity and finishes this activity.
 */
package com.game.iesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PrivacyPolicyActivity extends Activity {
    private static final String PRIVACY_PREFS = "privacy_policy_prefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    private static final String TAG = "PrivacyPolicyActivity";

    /**
     * Null until showPrivacyPolicyDialog runs, and stays null on the already-accepted path, which
     * is why onDestroy and both button handlers check it before dismissing.
     */
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Besides answering, this call copies a consent found in only one store into the other.
        if (hasAcceptedPrivacyPolicy()) {
            // 已同意隐私协议，直接进入极速开屏初始化流程。
            startExSplashFlow();
            return;
        }

        showPrivacyPolicyDialog();
    }

    @Override
    public void onBackPressed() {
        // Back on the bare activity exits the whole task rather than returning to an earlier
        // screen.
        exitApp();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity
        // that owns it.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean hasAcceptedPrivacyPolicy() {
        SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        // Either source is enough: a true flag only in the IESdkUtil store still counts as
        // accepted.
        boolean privacyAccepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
                || IESdkUtil.getInstance().getBoolean("privacyPass", false);
        if (privacyAccepted) {
            // Writing true to both stores keeps them in agreement for later launches;
            // ChannelHelper is not notified on this path, only on a fresh agreement.
            prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply();
            IESdkUtil.getInstance().putBoolean("privacyPass", true);
        }
        return privacyAccepted;
    }

    private void savePrivacyPolicyAccepted() {
        SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply();
        IESdkUtil.getInstance().putBoolean("privacyPass", true);
        // Runs after both flags are written, and only when the user has just tapped Agree.
        ChannelHelper.onPrivacyAgreed(this);
    }

    private void showPrivacyPolicyDialog() {
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(createDialogContent());
        // With cancel disabled, back does not close the dialog by itself, so the key listener
        // below turns back into an app exit.
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one press exit once; the matching ACTION_DOWN
                // returns false and does nothing because the dialog is not cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    exitApp();
                    return true;
                }
                return false;
            }
        });
        privacyDialog.show();
        // Styling runs after show(); applyDialogStyle returns early if the dialog has no window.
        applyDialogStyle();
    }

    private View createDialogContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = dpToPx(24);
        // Padding is 24dp on each side, 20dp on top and 12dp at the bottom, each converted by
        // dpToPx for the current screen density.
        root.setPadding(horizontalPadding, dpToPx(20), horizontalPadding, dpToPx(12));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The rounded white corners only show because applyDialogStyle makes the window's own
        // background transparent.
        background.setCornerRadius(dpToPx(12));
        root.setBackground(background);

        TextView titleView = new TextView(this);
        titleView.setText("隐私政策");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        root.addView(titleView);

        TextView contentView = createContentView();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dpToPx(12);
        root.addView(contentView, contentParams);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1));
        dividerParams.topMargin = dpToPx(20);
        root.addView(divider, dividerParams);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonRowParams.topMargin = dpToPx(4);
        root.addView(buttonRow, buttonRowParams);

        TextView cancelButton = createActionButton("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means exitApp finishes an activity that has no dialog still
                // attached.
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                exitApp();
            }
        });

        View buttonDivider = new View(this);
        buttonDivider.setBackgroundColor(Color.parseColor("#DDDDDD"));

        TextView agreeButton = createActionButton("同意");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the dialog closes, consent is saved and ChannelHelper is
                // notified, and only then do the SDKs initialize in startExSplashFlow.
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                savePrivacyPolicyAccepted();
                startExSplashFlow();
            }
        });

        // Zero width with weight 1 makes the two buttons share the row equally, one on each side
        // of the 1dp by 44dp divider; both buttons use this same params object.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        buttonRow.addView(cancelButton, actionParams);
        buttonRow.addView(buttonDivider, new LinearLayout.LayoutParams(dpToPx(1), dpToPx(44)));
        buttonRow.addView(agreeButton, actionParams);

        return root;
    }

    private void startExSplashFlow() {
        // SDK and ad initialization run before the game activity starts, and only after consent is
        // known from either path.
        GameApplication.InitSdk();
        SdkTool.initAdsIfNeeded(getApplicationContext());
        // Consent is known here, so the express-splash service is told that the user agreed; the
        // application context keeps the binding alive after this gate finishes.
        Intent exSplashIntent = new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE").setPackage("com.huawei.hwid");
        getApplicationContext().bindService(exSplashIntent,
                new ExSplashServiceConnection(getApplicationContext(), true), Context.BIND_AUTO_CREATE);

        // startGameActivity also finishes this activity, so back from the game does not return to
        // the consent screen.
        startGameActivity();
    }

    private TextView createActionButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.BLACK);
        button.setTextSize(17);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dpToPx(12), 0, dpToPx(12));
        return button;
    }

    private void applyDialogStyle() {
        if (privacyDialog.getWindow() == null) {
            return;
        }
        privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 72% of the screen, held between 320dp and 520dp. Example: 1080px at density 3
        // gives 777px, below the 960px minimum, so 960px is used.
        int widthPx = (int) (getResources().getDisplayMetrics().widthPixels * 0.72f);
        int maxWidthPx = dpToPx(520);
        int minWidthPx = dpToPx(320);
        if (widthPx > maxWidthPx) {
            widthPx = maxWidthPx;
        }
        if (widthPx < minWidthPx) {
            widthPx = minWidthPx;
        }
        privacyDialog.getWindow().setLayout(widthPx, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private TextView createContentView() {
        TextView contentView = new TextView(this);
        contentView.setText(createPrivacyText());
        contentView.setTextColor(Color.BLACK);
        contentView.setTextSize(16);
        contentView.setLineSpacing(0, 1.4f);
        contentView.setGravity(Gravity.START);
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the tint normally drawn on the tapped link.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setHighlightColor(Color.TRANSPARENT);
        return contentView;
    }

    private CharSequence createPrivacyText() {
        String prefix = "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意";
        String privacyName = "《隐私政策》";
        String suffix = "。点击链接可查看完整内容，同意后继续进入游戏；取消将退出游戏。";
        SpannableStringBuilder spannable = new SpannableStringBuilder(prefix)
                .append(privacyName)
                .append(suffix);

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicyPage();
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Draws the link black and underlined instead of in the default link color.
                textPaint.setColor(Color.BLACK);
                textPaint.setUnderlineText(true);
            }
        };

        // The span bounds come from the string lengths, so it covers exactly the privacyName
        // characters even if the prefix text changes.
        int privacyStart = prefix.length();
        int privacyEnd = privacyStart + privacyName.length();
        spannable.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void openPrivacyPolicyPage() {
        // The page address is built from Constant fields: base URL, then company name, then a
        // privacy.html path carrying the email as a query parameter.
        String url = Constant.PrivacyUrl + Constant.CompanyName + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app can open the URL, a short toast appears and the dialog stays open.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void startGameActivity() {
        startActivity(new Intent(this, UnityPlayerActivity.class));
        finish();
    }

    private void exitApp() {
        // On API 21 and up the task is also removed from recents; on 16 to 20 finishAffinity
        // closes this activity and those below it in the same affinity; older versions finish only
        // this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, so
        // 2px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * A one-shot connection: it passes the consent flag once and then unbinds itself, holding the
     * context it was bound with so that the unbind matches the bind.
     */
    private static final class ExSplashServiceConnection implements ServiceConnection {
        private final Context context;
        private final boolean enableUserInfo;

        ExSplashServiceConnection(Context context, boolean enableUserInfo) {
            this.context = context;
            this.enableUserInfo = enableUserInfo;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "极速开屏服务已连接");
            // A null binder gives nothing to call, so the binding is released at once.
            if (service == null) {
                safeUnbind();
                return;
            }
            try {
                boolean synced = syncPrivacyConsent(service, enableUserInfo);
                Log.i(TAG, "已同步隐私同意状态到极速开屏服务: " + synced + ", enableUserInfo=" + enableUserInfo);
            } finally {
                // Unbinding in finally releases the service whether or not the sync succeeded or
                // threw.
                safeUnbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "极速开屏服务已断开");
        }

        private void safeUnbind() {
            try {
                // Any exception from unbinding is logged and not rethrown, so the connection
                // callback never fails because of it.
                context.unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, "解绑极速开屏服务失败", e);
            }
        }

        // 通过反射获取极速开屏服务接口并同步隐私同意状态。
        private boolean syncPrivacyConsent(IBinder service, boolean enableUserInfo) {
            try {
                // Reflection is used for the service interface; a missing class, missing method or
                // failed call is caught below and reported as false.
                Class<?> stubClass = Class.forName("com.huawei.hms.ads.ExSplashService$Stub");
                Method asInterfaceMethod = stubClass.getMethod("asInterface", IBinder.class);
                Object exSplashService = asInterfaceMethod.invoke(null, service);
                if (exSplashService == null) {
                    Log.w(TAG, "极速开屏服务接口为空");
                    return false;
                }
                // The method is looked up on the runtime class of the object that asInterface
                // returned and invoked with the consent flag.
                Method enableUserInfoMethod = exSplashService.getClass().getMethod("enableUserInfo", boolean.class);
                enableUserInfoMethod.invoke(exSplashService, enableUserInfo);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "同步极速开屏隐私状态失败", e);
                return false;
            }
        }
    }
}
