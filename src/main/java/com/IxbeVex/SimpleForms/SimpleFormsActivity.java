/*
 * Main screen of the app, shown after login. onCreate sends the user to LoginActivity when there
 * is no auth, checks which runtime permissions are missing, whether location providers are off and
 * whether a self-test prompt is pending, and stores the results as flags. onResumeSafely reads
 * those flags, shows the matching dialogs or permission request, and clears them. A view pager
 * with a tab strip in the action bar shows the unsent-document count in its first tab title,
 * refreshed on resume and on a local broadcast. The resume step also offers to continue
 * interrupted work, and the hardware back key is swallowed.
 */
package com.IxbeVex.SimpleForms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.Dialogs.AttachesDownloadFail;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.GpsOffer;
import com.IxbeVex.SimpleForms.Dialogs.InterviewMapInfoDialog;
import com.IxbeVex.SimpleForms.Dialogs.ResumeDocument;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.View.CustomViewPager;
import com.IxbeVex.SimpleForms.model.DocumentScreen;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SelfTestingMethods;
import com.IxbeVex.SimpleForms.ulils.adapters.customFragmentPagerAdapter;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Holds its dialog flags as fields, so each check made in onCreate is acted on later in
 * onResumeSafely.
 */
public class SimpleFormsActivity extends BaseActivity {

	public static final String TEMPLATE_ID_EXTRA = "TemplateId";
	public static final String MESSAGE_EXTRA = "messageExtra";

	/**
	 * Values written under VIEWSTATE in onSaveInstanceState.
	 */
	private static final int VIEW_OTHER = 0;
	private static final int VIEW_TEMPLATE_DETAILS = 1;
	final String TAG = "SF_SimpleFormsActivity";
	/**
	 * Page selected on a fresh start. Index 0 is the unsent-documents tab, so the start page is
	 * the second tab.
	 */
	protected int TEMLATES_LIST_TAB_INDEX = 1;
	/**
	 * Only compared with -1 in onSaveInstanceState, where -1 maps to VIEW_OTHER and any other
	 * value to VIEW_TEMPLATE_DETAILS.
	 */
	protected int onceShowPagePosition = -1;
	public static final String VIEWSTATE = "VIEWSTATE";
	/**
	 * True only while super.onSaveInstanceState runs, so code called during the state save can
	 * tell that a save is in progress.
	 */
	public Boolean activitySavingInstance = false;
	/**
	 * Set in onCreate and cleared in onResumeSafely once the GPS dialog is shown, so the dialog
	 * appears once per fresh creation.
	 */
	public boolean showGpsDialog = false;
	private static final String NEED_SHOW_SELF_TEST_DIALOG = "NEED_SHOW_SELF_TEST_DIALOG";
	public boolean showSelfTestDialog = false;
	public static final String INTENT_FILTER_REFRESH_INTERVIEWS = "INTENT_FILTER_REFRESH_INTERVIEWS";
	/**
	 * Like showGpsDialog, set in onCreate and consumed once by onResumeSafely.
	 */
	public boolean showPermissionDialog = false;
	/**
	 * Request code matched in onRequestPermissionsResult to pick out this activity's own
	 * permission request.
	 */
	private static final int PERMISSION_REQUEST_RETURN_CODE = 239;
	/**
	 * Not null while the self-test prompt is on screen. onSaveInstanceState uses this to decide
	 * whether to show the prompt again after recreation.
	 */
	private AlertDialog selfTestDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		CurrentAppTheme = App.getInstance().CurrentTheme;
		setTheme(CurrentAppTheme);
		setShowHomeAsUp(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_forms);
		// With no auth the activity returns before the pager, tab strip and receiver are set up,
		// so tabStrip stays null.
		if (App.getAuth() == null) {
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			startActivity(i);
			return;
		}
		// On devices below GINGERBREAD_MR1, setup is skipped on any pass where portrait was not
		// yet requested. It runs only on a creation where portrait is already in effect.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}

		// The permission and GPS checks run only on a fresh creation. On recreation only the
		// self-test flag comes back, from the saved bundle.
		if (savedInstanceState == null) {
			if (App.getAuth().isNew()) {
				// Starts the template update after 200 ms, and only if the task is still PENDING,
				// because an AsyncTask can be executed just once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						UpdateTemplatesTask task = UpdateTemplatesTask.getInstance(SimpleFormsActivity.this);
						if (task.getStatus() == AsyncTask.Status.PENDING) {
							AsyncTaskUtils.executeAsyncTask(task);
						}
					}
				}, 200);
			}

			// Compound |= evaluates its right side even when the flag is already true, so
			// isPermissionDenied runs for every permission and each denied one is logged.
			boolean needShowPermissionDialog = false;
			needShowPermissionDialog |= isPermissionDenied(ACCESS_FINE_LOCATION);
			needShowPermissionDialog |= isPermissionDenied(INTERNET);
			needShowPermissionDialog |= isPermissionDenied(ACCESS_WIFI_STATE);
			needShowPermissionDialog |= isPermissionDenied(ACCESS_NETWORK_STATE);
			needShowPermissionDialog |= isPermissionDenied(CAMERA);
			needShowPermissionDialog |= isPermissionDenied(RECORD_AUDIO);
			needShowPermissionDialog |= isPermissionDenied(READ_PHONE_STATE);
			// Storage permissions are checked only up to API 29 (Q).
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			needShowPermissionDialog |= isPermissionDenied(READ_EXTERNAL_STORAGE);
			needShowPermissionDialog |= isPermissionDenied(WRITE_EXTERNAL_STORAGE);
			}
			// POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so it is checked only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				needShowPermissionDialog |= isPermissionDenied(POST_NOTIFICATIONS);

			if (needShowPermissionDialog) {
				showPermissionDialog = true;
			}
			if (!LocationProvider.isProvidersEnabled(1)) {
				showGpsDialog = true;
			}

			// send to self testing on update
			if (App.getApplicationSettings().getShowingSelfTestDialog()) {
				showSelfTestDialog = true;
				// Clears the stored setting, so the prompt is raised once per setting change. The
				// local flag carries it until resume.
				App.getApplicationSettings().setShowingSelfTestDialog(false);
			}

		} else {
			// The saved value is true only if the prompt was on screen when state was saved.
			showSelfTestDialog = savedInstanceState.getBoolean(NEED_SHOW_SELF_TEST_DIALOG, false);
		}

		// A blocked device is sent to SettingsActivity. If a self-test prompt was pending, that
		// intent requests the tests directly and the prompt is dropped. Setup below still runs.
		if (SelfTestingMethods.isDeviceBlocked()) {
			Intent i = new Intent();
			i.setClass(SimpleFormsActivity.this, SettingsActivity.class);

			if (showSelfTestDialog) {
				i.setAction("START_SELF_TESTS");
				showSelfTestDialog = false;
			}
			SimpleFormsActivity.this.startActivity(i);
		}

		// show action bar and initialize the action bar tabs
		setupPager();
		// The tab is forced only on a fresh creation, so a restored pager keeps the page the user
		// was on.
		setupActionBar(savedInstanceState == null);
		FragmentManager fm = getSupportFragmentManager();
		App.getInstance().setSupportFragmentManager(fm);

		// Registered here and unregistered in onDestroy. The receiver updates the unsent count
		// when the refresh broadcast arrives.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_FILTER_REFRESH_INTERVIEWS));
	}

	/**
	 * Returns true when the permission is not granted, and logs the denial.
	 */
	private boolean isPermissionDenied(String permission) {
		boolean needRequestPermission = ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
		if (needRequestPermission) {
			LogManager.writeLog(String.format("%s DENIED", permission));
		}
		return needRequestPermission;
	}

	@Override
	protected void onResumeSafely() {

		// The tab count and the check for interrupted work run on every resume, before any
		// one-shot dialog flags are handled.
		showUnSendDocumentCount();
		findInterruptedActivity();

		if (showGpsDialog) {
			showGpsDialog = false;
			DialogFragment dialog = new GpsOffer();
			dialog.show(getSupportFragmentManager(), "GpsAlert");
		}

		if (showSelfTestDialog) {
			showSelfTestingDialog();
		}

		if (showPermissionDialog) {
			// Cleared before the request, so the permission dialog is asked for at most once per
			// flag set.
			showPermissionDialog = false;

			List<String> permissions = new ArrayList<>();

			// Grant state is checked again here because it may have changed since onCreate. The
			// list holds only permissions that are still missing.
			if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(ACCESS_FINE_LOCATION);
			}
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(READ_EXTERNAL_STORAGE);
				}
				if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(WRITE_EXTERNAL_STORAGE);

				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// Added on API 33+ without checking its current grant state, unlike the other
				// entries.
				permissions.add(POST_NOTIFICATIONS);
			}
			if (ContextCompat.checkSelfPermission(this, INTERNET) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(INTERNET);
			}
			if (ContextCompat.checkSelfPermission(this, ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(ACCESS_WIFI_STATE);
			}
			if (ContextCompat.checkSelfPermission(this, ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(ACCESS_NETWORK_STATE);
			}

			if (ContextCompat.checkSelfPermission(this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(CAMERA);
			}

			if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(RECORD_AUDIO);
			}

			if (ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(READ_PHONE_STATE);
			}

			LogManager.writeLog("Show permission request dialog");
			// The answer arrives in onRequestPermissionsResult with the same request code.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_RETURN_CODE);
		}

		// If the update task is still running, for example across a recreation where
		// onSaveInstanceState hid its dialog, its progress bar is shown again.
		UpdateTemplatesTask task = UpdateTemplatesTask.getInstance(SimpleFormsActivity.this);
		if (task.getStatus() == AsyncTask.Status.RUNNING) {
			task.showProgressBar();
		}
	}

	/**
	 * The prompt cannot be cancelled, so one of its two buttons must be pressed. Yes opens
	 * SettingsActivity with START_SELF_TESTS, and No only logs that the user declined. Both
	 * buttons clear selfTestDialog.
	 */
	private void showSelfTestingDialog() {

		// Создаем AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(SimpleFormsActivity.this);
		builder.setTitle(getString(R.string.attention));
		builder.setMessage(getString(R.string.application_on_update_self_test_message));
		builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (selfTestDialog != null) {
					selfTestDialog.dismiss();
				}
				selfTestDialog = null;
				Intent i = new Intent();
				i.setClass(SimpleFormsActivity.this, SettingsActivity.class);
				i.setAction("START_SELF_TESTS");
				SimpleFormsActivity.this.startActivity(i);
			}
		});
		builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (selfTestDialog != null) {
					selfTestDialog.dismiss();
				}
				selfTestDialog = null;
				LogManager.writeLog(getApplicationContext(), App.getAuth(), "User declined from self test");
			}
		});
		builder.setCancelable(false);
		// show() returns the dialog. Keeping it in selfTestDialog lets onSaveInstanceState detect
		// that it is on screen and dismiss it.
		selfTestDialog = builder.show();

		// Cleared so a later resume does not show the prompt a second time.
		showSelfTestDialog = false;
	}

	/**
	 * Handles two intent actions: a failed attachment download, and a request to start a new
	 * interview.
	 */
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		final String action = intent.getAction();
		if (action != null) {
			if (action.equals("SHOW_DOWNLOAD_FAIL")) {
				// A missing SPACE_WANTAGE extra gives 0, and the failure dialog appears only for a
				// positive value.
				long wantage = intent.getLongExtra("SPACE_WANTAGE", 0);
				if (wantage > 0) {
					DialogFragment dialog = new AttachesDownloadFail(wantage);
					dialog.show(getSupportFragmentManager(), "attachDialog");
				}
			}
			if (action.equals("START_NEW_INTERVIEW")) {

				final String orderId = intent.getStringExtra("EXTRA_ORDER_ID");
				final boolean isTestMode = intent.getBooleanExtra("EXTRA_TEST_MODE", false);
				final String surveyPointId = intent.getStringExtra("EXTRA_SURVEYPOINT_ID");

				//можно опрашивать без координат, если это тестовый режим или мы идем по нэшпочке
				if (isTestMode || !TextUtils.isEmpty(surveyPointId)) {
					return;
				}


				// Outside test mode and without a survey point, the map info dialog for the order
				// is shown, plus the GPS offer when location providers are off.
				InterviewMapInfoDialog dialogFragment = InterviewMapInfoDialog.getInstance(orderId);
				dialogFragment.show(getSupportFragmentManager(), "InterviewMapInfoDialog");
				if (!LocationProvider.isProvidersEnabled(1)) {
					DialogFragment dialog = new GpsOffer();
					dialog.show(getSupportFragmentManager(), "GpsAlert");
				}
			}
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUnSendDocumentCount();
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_RETURN_CODE) {
			// An empty result array means the request was interrupted before the user answered.
			if (grantResults.length == 0) {
				LogManager.writeLog("Permission request cancelled");
			} else {

				boolean needShowAlertToGoSettings = false;

				for (int i = 0; i < permissions.length; i++) {

					boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
					LogManager.writeLog(String.format("Permission request for %s is %s",
							permissions[i],
							isGranted ? "granted" : "denied"));

					// A denied permission with no rationale to show can usually be granted only
					// from the app settings page. One such entry is enough to raise the flag.
					if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
						needShowAlertToGoSettings = true;
					}

					// App is notified whenever the write-storage permission appears in the result,
					// whether it was granted or denied.
					if (WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
						App.onWritePermissionChange();
					}
				}

				if (needShowAlertToGoSettings) {
					LogManager.writeLog("Need show alert and go to settings button");
					showPermissionExplanationDialog();
				}
			}
		}
	}

	/**
	 * Yes opens the system app-details settings page, addressed by this package's name in a
	 * package URI. No only logs and closes the dialog.
	 */
	private void showPermissionExplanationDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(SimpleFormsActivity.this);
		builder.setTitle(getString(R.string.attention));
		builder.setMessage(getString(R.string.application_permission_explanation));
		builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent i = new Intent();
				i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				i.setData(uri);
				startActivity(i);
			}
		});
		builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LogManager.writeLog("Permission explanation dialog dismissed");
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	CustomViewPager mViewPager;
	customFragmentPagerAdapter mVCollectionPageAdapter;

	private void setupPager() {
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		// Tab titles come from R.array.tab_text. showUnSendDocumentCount reads the same array to
		// rebuild the first title.
		mVCollectionPageAdapter = new customFragmentPagerAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.tab_text));
		mViewPager.setAdapter(mVCollectionPageAdapter);
	}

	private PagerSlidingTabStrip tabStrip;

	/**
	 * switchToCurrent is true only on a fresh creation. The tab strip is installed as the action
	 * bar's custom view.
	 */
	private void setupActionBar(Boolean switchToCurrent) {
		if (switchToCurrent) {
			mViewPager.setCurrentItem(TEMLATES_LIST_TAB_INDEX, false);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			tabStrip = new PagerSlidingTabStrip(this);
			tabStrip.setShouldExpand(false);

			tabStrip.setTabResId(R.layout.icon_tab_custom);
			tabStrip.setIndicatorColorResource(R.color.blue);
			tabStrip.setDividerPadding(0);
			tabStrip.setUnderlineHeight(0);
			tabStrip.setViewPager(mViewPager);
			tabStrip.setPadding(0, 0, 0, 0);

			actionBar.setCustomView(tabStrip);
			// The strip's parent is cast to Toolbar and its content insets are set to zero, so the
			// strip is not offset by the toolbar's default insets.
			Toolbar toolbar = (Toolbar) tabStrip.getParent();
			if (toolbar != null) {
				toolbar.setContentInsetsAbsolute(0, 0);
			}
		}
	}

	/**
	 * Everything runs inside try, so a failure such as a null tabStrip (when the action bar is
	 * absent) is logged instead of crashing the resume. For example, a count of 3 gives the first
	 * title plus " (3)", and a count of 0 gives the plain title.
	 */
	private void showUnSendDocumentCount() {
		try {
			// skip if user logged out
			if (App.getAuth() == null) {
				return;
			}

			// get unsended documents count
			int count = DocumentScreen.getUnsendCount();

			// set tab name with formatted count
			if (count == 0) {
				tabStrip.setTitleFirst(getResources().getStringArray(R.array.tab_text)[UNSENT_DOCUMENT_FRAGMENT_TAB_POSITION]);
			} else {
				String template = " (%d)";
				String format = String.format(template, count);
				tabStrip.setTitleFirst(getResources().getStringArray(R.array.tab_text)[UNSENT_DOCUMENT_FRAGMENT_TAB_POSITION] + format);
			}

			// redraw unsent document fragment
			int activeTab = mViewPager.getCurrentItem();
			if (activeTab == UNSENT_DOCUMENT_FRAGMENT_TAB_POSITION) {
				mViewPager.setCurrentItem(activeTab);
			}
		} catch (Exception e) {
			LogManager.e(TAG, "ActionBar show unsent document count failed", e);
		}
	}

	/**
	 * Position of the unsent-documents tab, used both for its title and for the redraw check.
	 */
	private static final Integer UNSENT_DOCUMENT_FRAGMENT_TAB_POSITION = 0;

	/**
	 * Checks run in priority order: kiosk order, then interrupted document, then pending survey
	 * point project. Each of the first two returns as soon as it acts, and any Throwable is logged
	 * rather than thrown.
	 */
	private void findInterruptedActivity() {

		try {
			String kioskModeOrderId = App.getApplicationSettings().getKioskModeOrderId();
			// A stored kiosk order opens InterviewMainActivity in kiosk mode at once and skips all
			// other checks.
			if (!TextUtils.isEmpty(kioskModeOrderId)) {
				Intent intent = new Intent();
				intent.setClass(this, InterviewMainActivity.class);
				intent.putExtra("EXTRA_ORDER_ID", kioskModeOrderId);
				intent.putExtra("EXTRA_KIOSKMODE", true);
				SimpleFormsActivity.this.startActivity(intent);
				return;
			}

			DocumentDAO dao = DatabaseHelperFactory.GetHelper().getDocumentDAO();
			Document retval = null;
			// The user-level check gates the search. Orders are then scanned in the order
			// TemplateScreen returns them, and the first one with an interrupted document wins. If
			// no order matches, control falls through to the survey point check.
			if (dao.hasInterruptedDocument(App.getAuth().getId())) {
				Order order = null;
				for (Order ord : TemplateScreen.getOrders()) {
					retval = dao.getInterruptedDocument(ord.getId());
					if (retval != null) {
						order = ord;
						LogManager.writeLog(String.format("Found interrupted document %s for order %s", retval.getId(), ord.getId()));
						break;
					}
				}
				if (order != null) {
					FragmentManager fm = getSupportFragmentManager();
					DialogFragment dialog = null;
					Fragment prev = fm.findFragmentByTag("ResumeDocumentDialog");
					// A resume dialog already attached under the same tag is not stacked a second
					// time. The method returns either way.
					if (prev == null || !prev.isAdded()) {
						dialog = new ResumeDocument(order.getId(), order.getOrderName(), retval.getSurveyPointID(), order.isStoreIncomplete());
						dialog.show(fm, "ResumeDocumentDialog");
					}
					return;
				}
			}

			Set<String> surveyPointProject = App.getApplicationSettings().getSurveyPointProject(App.getAuth());

			// Only a set of exactly two values is used: AppSettings marks the survey point id with
			// a leading 0 and the order id with a leading 1, so the sorted set gives them in order.
			if (surveyPointProject.size() == 2) {

				// The sorted set puts the 0-prefixed entry first. For example, {"1abc", "0xyz"}
				// becomes ["0xyz", "1abc"], which gives surveyPointId "xyz" and orderId "abc".
				String[] values = new TreeSet<>(surveyPointProject).toArray(new String[2]);

				final String surveyPointId = values[0].substring(1);
				final String orderId = values[1].substring(1);

				// With an empty survey point id nothing is shown and the stored pair is left
				// unchanged.
				if (!TextUtils.isEmpty(surveyPointId)) {
					Order orderById = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
					if (orderById != null) {
						final CustomAlertDialog alertDialog = new CustomAlertDialog();
						alertDialog.setMessage(getString(R.string.survey_point_project_continue_format, orderById.getOrderName()));
						alertDialog.setOkButtonText(getString(R.string.resume));
						alertDialog.setCancelButtonText(getString(R.string.cancel));
						alertDialog.setOkClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent();
								intent.setClass(alertDialog.getActivity(), SurveyPointActivity.class);
								intent.putExtra("EXTRA_ORDER_ID", orderId);
								intent.putExtra("EXTRAS_SURVEY_POINT_ID", surveyPointId);
								startActivity(intent);
								alertDialog.dismiss();
							}
						});
						alertDialog.setCancelClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
						alertDialog.show(SimpleFormsActivity.this.getSupportFragmentManager(), "resumeSurveyPointProject");
					}
					// The stored pair is cleared whether or not the order was found, so the resume
					// offer is made at most once.
					App.getApplicationSettings().setSurveyPointProject(App.getAuth(), null, null);
				}
			}
		} catch (Throwable exception) {
			// Not interesting exception thrown, prevent fail
			LogManager.logError(TAG, "findInterruptedActivity after restart", exception);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs the registration made at the end of onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(VIEWSTATE, (onceShowPagePosition != -1) ? VIEW_TEMPLATE_DETAILS : VIEW_OTHER);

		UpdateTemplatesTask task = UpdateTemplatesTask.getInstance(SimpleFormsActivity.this);
		// Hides the update task's dialog before state is saved. onResumeSafely shows the progress
		// bar again if the task is still running.
		task.hideDialog();

		// The self-test prompt is dismissed here, and its visibility is saved in the bundle, so a
		// recreated activity restores the flag in onCreate and shows the prompt again on resume.
		outState.putBoolean(NEED_SHOW_SELF_TEST_DIALOG, selfTestDialog != null);
		showSelfTestDialog = selfTestDialog != null;
		if (selfTestDialog != null) {
			selfTestDialog.dismiss();
		}

		activitySavingInstance = true;
		super.onSaveInstanceState(outState);
		activitySavingInstance = false;
	}

	//Blocks the hardware back button
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both key down and key up, so it never reaches the default
		// handling. All other keys pass through to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public int getAuthActivityType() {
		return 1;
	}

}
