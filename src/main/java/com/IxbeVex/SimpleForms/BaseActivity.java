/*
 * Base class for the app's activities, adding session checks, locale, theme and a shared menu on
 * top of AppCompatActivity. attachBaseContext wraps the context with the language read at first
 * attach, and onResume recreates the activity if the app language or theme has changed since. Each
 * resume, fragment resume and user interaction runs checkUserAuth. For activities whose
 * getAuthActivityType is not ACTIVITY_ALLOW_GUEST, it sends the user to LoginActivity when the
 * session is gone or has timed out; otherwise it refreshes the login timestamp. Subclasses add
 * resume work through onResumeSafely, and must set the boolean flags before the step that reads
 * them (onCreate, menu creation or onResume).
 */
package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.TextSizeSelectorDialog;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.Date;

public abstract class BaseActivity extends AppCompatActivity implements DateMethods.CompareDateListener {

    public final static int ACTIVITY_ALLOW_GUEST = 0;
    public final static int ACTIVITY_DENY_GUEST = 1;
    private boolean hasOptionsMenu = true;
    private boolean hasSettingsMenuItem = true;
    private boolean needCheckCurrentTheme = true;
    private boolean showHomeAsUp = true;
    private TextView titleTextView;
    /**
     * Never assigned in this class. Subclasses are expected to store the theme they applied; while
     * it differs from App's CurrentTheme, each resume recreates the activity.
     */
    protected int CurrentAppTheme;
    /**
     * Fixed at first attach. A recreated activity is a new instance, so it reads the language
     * again.
     */
    protected String currentLanguage;

    /**
     * True from onSaveInstanceState until the next onResume, so subclasses can check it before
     * doing work that needs unsaved state.
     */
    protected boolean activityIsInSaveInstanceState;

    private String TAG = "SF_BaseActivity";

    protected void CloseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with LocationProvider.startDisableTimer in onDestroy, so each activity creation
        // has a matching call on destruction.
        LocationProvider.Initialize();

        // The flag is read here, so setShowHomeAsUp must be called before super.onCreate to take
        // effect.
        if (showHomeAsUp)
            initCustomHomeAsUp();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate. The language is read only when it has not been
        // set yet.
        if (currentLanguage == null) {
            currentLanguage = App.getInstance().getCurrentLanguage();
        }
        Context context = App.applyLocale(newBase, currentLanguage);
        super.attachBaseContext(context);
    }

    private void initCustomHomeAsUp() {
        // The inflated layout replaces the standard title. A tap on its title text acts as the
        // back action.
        View view = getLayoutInflater().inflate(R.layout.action_bar_home_up, null);
        titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            // After setCustomView the custom view's parent is the toolbar, and zeroing its insets
            // removes the leading gap. This cast assumes the parent really is a Toolbar.
            Toolbar parent = (Toolbar) view.getParent();
            if (parent != null) {
                parent.setContentInsetsAbsolute(0, 0);
            }
        }
    }

    public void setShowHomeAsUp(boolean value) {
        this.showHomeAsUp = value;
    }

    /**
     * titleTextView is only set when initCustomHomeAsUp ran during onCreate. With showHomeAsUp
     * false it stays null, and this call throws NullPointerException.
     */
    public void setCustomTitle(CharSequence charSequence) {
        titleTextView.setText(charSequence);
    }

    protected void onResumeSafely() {
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        if (!checkUserAuth())
            return;
        onResumeSafely();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The instance state can change again after a resume, so the flag is reset here.
        activityIsInSaveInstanceState = false;

        // On failure the activity has already been finished, so the language and theme checks are
        // skipped.
        if (!checkUserAuth())
            return;

        if (currentLanguage != null && !currentLanguage.equals(App.getInstance().getCurrentLanguage())) {
            LogManager.d(TAG, "current language");
            recreate();
        }

        if (needCheckCurrentTheme)
            checkFontSizeStyle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationProvider.startDisableTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        checkUserAuth();
    }

    private boolean checkUserAuth() {
        // On expiry the steps run in order: clear the session, release the audio recorder, open
        // LoginActivity, then finish this activity. Any activity that passes, including a guest
        // one, resets AppLoginTimeOut to now, so each interaction extends the session.
        if (getAuthActivityType() != ACTIVITY_ALLOW_GUEST && (App.getAuth() == null || App.isLogoutTimeExpired())) {
            App.SetAuth(null);
            AudioEncoder.getAudioRecorder().releaseRecorder();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return false;
        } else
            App.getInstance().AppLoginTimeOut = new Date();
        return true;
    }

    public abstract int getAuthActivityType();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.activityIsInSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (this.hasOptionsMenu) {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu_main, menu);
            MenuItem item = menu.findItem(R.id.txtVersion);
            item.setTitle(String.format(this.getString(R.string.version_format), App.version));
            item = menu.findItem(R.id.btnSettings);
            item.setVisible(this.hasSettingsMenuItem);
            item = menu.findItem(R.id.btnExit);
            // Exit is shown only while a session exists.
            item.setVisible(App.getAuth() != null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btnSettings: {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnTextSize: {
                TextSizeSelectorDialog textSizeSelectorDialog = new TextSizeSelectorDialog(new TextSizeSelectorDialog.TextSizeCallBack() {
                    @Override
                    public void run() {
                        // A negative size means nothing was chosen, so the theme is left
                        // unchanged.
                        if (selectedFontSize < 0)
                            return;
                        Integer style = TextSizeSelectorDialog.getStyleByFontSize(selectedFontSize);
                        App.getInstance().setCurrentTheme(style);

                        // On API 11 and above the activity is recreated. Older versions instead
                        // flip the requested orientation between landscape (0) and portrait (1),
                        // which forces a configuration change that restarts the activity with the
                        // new theme.
                        if (Build.VERSION.SDK_INT >= 11) {
                            LogManager.d(TAG, "Text size dialog");
                            recreate();
                        }
                        else {
                            boolean landscape = getRequestedOrientation() == 0;
                            setRequestedOrientation(landscape ? 1 : 0);
                        }
                    }
                });
                textSizeSelectorDialog.show(getSupportFragmentManager(), "textSizeSelector");
                break;
            }
            case R.id.btnExit: {
                // Only this activity is finished. Other activities that deny guests will send the
                // user to login at their next checkUserAuth.
                App.SetAuth(null);
                finish();
                break;
            }
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;

        }
        // The superclass is called for every item, including those handled above, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    public void setHasOptionsMenu(boolean value) {
        this.hasOptionsMenu = value;
    }

    public void setHasSettingsMenuItem(boolean value) {
        this.hasSettingsMenuItem = value;
    }

    private void checkFontSizeStyle() {
        if (CurrentAppTheme != App.getInstance().CurrentTheme) {
            LogManager.d(TAG, "App theme checker");
            recreate();
        }
    }

    /**
     * The message includes the server date. The OK button opens the system date settings and then
     * closes the dialog.
     */
    private void showIncorrectTimeDialog(final DateMethods.DateComparator dateComparator) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog();
        String date = dateComparator.getServerDateString();
        alertDialog.setMessage(String.format(getString(R.string.alert_dialog_incorrect_time_on_device), date));
        alertDialog.setOkButtonText(getString(R.string.settings));
        alertDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.openDateTimeSettings();
                alertDialog.dismiss();
            }
        });
        alertDialog.show(this.getSupportFragmentManager(), "alertDialog");
    }

    private void openDateTimeSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onCompareIsIncorrect(DateMethods.DateComparator dateComparator) {
        showIncorrectTimeDialog(dateComparator);
    }

    public void setNeedCheckCurrentTheme(boolean value) {
        this.needCheckCurrentTheme = value;
    }
}
