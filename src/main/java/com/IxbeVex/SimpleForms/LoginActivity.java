/*
 * Shows the login screen and sends the user onward. On create it restores the last login and
 * server from the SimpleFormsSettings preferences. It skips straight to SimpleFormsActivity when a
 * stored session has not expired or a kiosk account can be restored; otherwise it starts a proxy
 * check and a device-init request. A login press runs LoginTask off the UI thread, and
 * loginHandler reads the result, which ends either in an error text or in LoginSuccess.
 * InitDeviceTask may divert to the LockDown screen and may start getDemoTemplateTask; both refresh
 * the demo buttons through updateDemoButtonState when they finish, while proxy-check results pass
 * through the static TaskHandler, which holds them while the activity is stopped.
 */
package com.IxbeVex.SimpleForms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.AsyncTasks.LoginTask;
import com.IxbeVex.SimpleForms.AsyncTasks.RestoreAudioFromDiskTask;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.LoadingDemoDialog;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Uploader.UploadTools;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.DeviceInitModel;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.SettingsScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.parser.AttachmentsParseHelper;
import com.IxbeVex.SimpleForms.model.server.Query;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.Log.TestConnection;
import com.IxbeVex.SimpleForms.model.utils.SelfTestingMethods;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Stack;

import org.w3c.dom.Element;

public class LoginActivity extends NoActionBarActivityBase implements View.OnClickListener{
   private final static String TAG = "SF_LogonActivity";

   /**
    * Host of the default server; the stage host is chosen instead when a typed login starts with
    * "stage:", and the chosen host is saved as last_server.
    */
   public final static String server = "mobile.service.example";
   public final static String stageserver = "mobile.stage.service.example";
   private static final String LOGON_IN_PROGRESS = "LOGON_IN_PROGRESS";
   
   /**
    * Non-cancelable progress dialog shown while LoginTask runs; it is public, but only
    * showProgressBar creates it.
    */
   public ProgressDialog loginDialog;

   private LoginTask loginTask;
   private TextView errorTextView;
   
   /**
    * Static, so it outlives activity recreation and keeps queued proxy-check messages; it reaches
    * the current screen only through a weak reference to its FragmentManager.
    */
   private static final TaskHandler mTaskHandler = new TaskHandler();
   /**
    * Keeps OnLoginClick from starting a second LoginTask; it is set there and cleared when
    * loginHandler receives the result.
    */
   private boolean loginInProcess = false;
   
   /**
    * Host of the server the last login used; it is read from preferences in onCreate, replaced in
    * OnLoginClick and passed to the device-init and demo-template requests.
    */
   private String lastUsedServer = "";
   
   /**
    * Set only by LoadDemoInterview; when present, the demo tasks move it to state 1 after a
    * successful template download or to state 2 when nothing is loaded.
    */
   public LoadingDemoDialog loadingDemoDialog;
   
   // Receives the result of LoginTask.
   @SuppressLint("HandlerLeak")
   private Handler loginHandler = new Handler()
   {
      public void handleMessage(Message msg) {
         Bundle logonMessageData = msg.getData();
         
         switch (msg.what)
         {
            case 1:
            {
               hideDialog();         
               // The dialog and the in-progress flag are reset on both outcomes, so the user can
               // try again after a failure.
               loginInProcess = false;
               Boolean result = (Boolean)msg.obj;
               
               // A null or false result counts as failure; the text under the MESSAGE key replaces
               // the generic error, and an empty text shows nothing.
               if (result == null || !result)
               {
                  String errorText = getString(R.string.UNKNOWN_LOGIN_ERROR);
                  if (logonMessageData != null && logonMessageData.containsKey("MESSAGE")) 
                  {
                     errorText = logonMessageData.getString("MESSAGE");
                  }
                  
                  if (!TextUtils.isEmpty(errorText))
                  {
                     showErrorMessage(errorText);
                  }
               }else
               {
                  LoginSuccess();   
               }
               break;
            }            
         }
      }
   };
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      Intent intent = getIntent();
      LogManager.d(TAG, "on create: " + intent.toUri(0));
      // The theme is set before super.onCreate and setContentView so it takes effect;
      // NoActionBarActivityBase swaps it for its no-action-bar variant.
      setTheme(App.getInstance().CurrentTheme);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.login_page);
      
      errorTextView = (TextView) findViewById(R.id.errorTextView);
      
      TextView privacyTextView = (TextView) findViewById(R.id.txtPrivacy);
      if (privacyTextView != null) {
         privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
      }

      // When the launcher icon starts this activity inside a task that already has other
      // activities, finishing it returns the user to that task instead of opening a second login
      // screen.
      if (!isTaskRoot()) {
         final String intentAction = intent.getAction();
         if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                 && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
            finish();
            return;
         }
      }
      
      SharedPreferences prefs = getSharedPreferences("SimpleFormsSettings", 0);
      final String lastLoginUsed = prefs.getString("last_login", "");
      // Without a saved server the default host is assumed, so the client selection below picks
      // "default".
      lastUsedServer = prefs.getString("last_server", server);
      
      
      // Maps the saved host to a client name: only the stage host gives "stage", and any other
      // value, the default host included, gives "default"; onStart and StartDemoInterview repeat
      // the same mapping.
      String server = "default";
      if (lastUsedServer.equals(stageserver)) server = "stage";
      UploadTools.getInstance().selectMobileServiceClient(server);
      AudioEncoder.getAudioRecorder().TestEncoder();
      
      // With a remembered login the field is prefilled and selected on focus so it is easy to
      // replace, and focus moves to the password field.
      if (!TextUtils.isEmpty(lastLoginUsed))
      {
         EditText editText = (EditText) findViewById(R.id.txtLogin);
         editText.setText(lastLoginUsed);
         editText.setSelectAllOnFocus(true);
         findViewById(R.id.txtPass).requestFocus();
      }    
      
      View loginButton = findViewById(R.id.btnLogin);
      loginButton.setOnClickListener(this);
      
      View settingsButton = findViewById(R.id.btnSettings);
      if (settingsButton != null) {
         settingsButton.setOnClickListener(this);
      }
      
      ((EditText)findViewById(R.id.txtPass)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // The Send key on the soft keyboard acts like the login button; other actions are left
            // to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
               OnLoginClick();
               return true;
            } else {
               return false;
            }

         }
      });
      
      
      String deviceNumber = App.getApplicationSettings().getDeviceNumber();
      // Without a device number only the version is shown; otherwise both go through the
      // login_device_number_format string.
      if (TextUtils.isEmpty(deviceNumber)) {
         ((TextView)findViewById(R.id.txtVersion)).setText(App.version);
      }else {
         String format = getString(R.string.login_device_number_format);
         ((TextView)findViewById(R.id.txtVersion)).setText(String.format(format, App.version, deviceNumber));
      }
      
      App.checkApplicationDirectoryChange(getSupportFragmentManager());
      
      // A session that exists and whose logout time has not expired skips the form: LoginSuccess
      // saves the login and opens the main screen.
      if (!App.isLogoutTimeExpired() && App.getAuth() != null)
      {
          LoginSuccess();      
          return;
      } else {
        //Режим киоска
        String orderId = App.getApplicationSettings().getKioskModeOrderId();
        if (!TextUtils.isEmpty(orderId)) {
            // 6 is the length of "stage:". The stored login keeps that prefix and the case as typed;
            // the kiosk account is looked up as LoginTask stores it: without it, trimmed, lowercased.
            String login = (lastLoginUsed.startsWith("stage:") ? lastLoginUsed.substring(6) : lastLoginUsed).trim().toLowerCase();
            Account acc = SettingsScreen.restoreKioskAccount(login, lastUsedServer);
            if (acc != null) {
                App.SetAuth(new UIAccount(acc, false));
                Intent intnt = new Intent();
                intnt.setClass(this, SimpleFormsActivity.class);
                startActivity(intnt);
                finish();
                return;
            } else {
                // The kiosk order is cleared so the next start does not retry the same failed
                // restore; the form is then shown as usual.
                App.getApplicationSettings().setKioskModeOrderId("");
                LogManager.writeLog(String.format("Kiosk mode (order: %s) restore error, login not found [%s, %s]", orderId, lastLoginUsed, lastUsedServer));
            }
        }
        
         // Only on a fresh start, not on recreation after a configuration change, so the proxy
         // check runs once per screen.
         if (savedInstanceState == null) {  
            new TestConnection.CheckInternalProxyTask(mTaskHandler).execute();
         }
         // Runs on every start that reaches the form, online or not; InitDeviceTask treats a
         // failed request as offline.
         initDevice();
      }
      
      FullDocumentManager.getInstance().deleteInterruptedDocument("");
      
      updateDemoButtonState();
      
      // Raises the stored value to the build's what's-new version; this screen opens no dialog for
      // it.
      if (App.getApplicationSettings().getShowingWhatNewDialog() < BuildConfig.WHATS_NEW_VERSION) {
         App.getApplicationSettings().setShowingWhatNewDialog(BuildConfig.WHATS_NEW_VERSION);
      }
   }

    /**
     * Sets the two demo buttons from the device block state, the stored demo template id and
     * connectivity. A blocked device shows a disabled demo button. With no template id the demo
     * button is disabled, and when offline the load button replaces it; when online their
     * visibility is left as it was. Any non-empty id, the "Loading" marker included, enables the
     * demo button and hides the load button.
     */
    private void updateDemoButtonState() {
        View btnDemo = findViewById(R.id.btnDemo);
        View btnLoadDemo = findViewById(R.id.btnLoadDemo);
        if (SelfTestingMethods.isDeviceBlocked()) {
            btnDemo.setOnClickListener(null);
            btnDemo.setEnabled(false);
            btnDemo.setVisibility(View.VISIBLE);
            btnLoadDemo.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(App.getApplicationSettings().getDemoTemplateId())) {
            btnDemo.setOnClickListener(null);
            btnDemo.setEnabled(false);
            if (!App.isOnline()) {
                btnLoadDemo.setOnClickListener(this);
                btnLoadDemo.setEnabled(true);
                btnDemo.setVisibility(View.GONE);
                btnLoadDemo.setVisibility(View.VISIBLE);
            }
        } else {
            btnDemo.setOnClickListener(this);
            btnDemo.setEnabled(true);
            btnLoadDemo.setOnClickListener(null);
            btnLoadDemo.setEnabled(false);
            btnDemo.setVisibility(View.VISIBLE);
            btnLoadDemo.setVisibility(View.GONE);
        }
    }
   
   @Override
   public int getAuthActivityType() {
     return 0;
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      // The handler gets the current FragmentManager and delivers any proxy-check messages it held
      // while the activity was stopped.
      mTaskHandler.setFragmentManager(getSupportFragmentManager());
      mTaskHandler.resume();
      
      if (App.isOnline())
      {
         String server = "default";
         if (lastUsedServer.equals(stageserver)) server = "stage";
         UploadTools.getInstance().selectMobileServiceClient(server);
         // Asks DocumentManagerService to send by order with an empty order id; startService can
         // throw IllegalStateException when the app may not start services, and that case is
         // ignored without logging.
         try {
             Intent intnt = new Intent(this, DocumentManagerService.class);
             intnt.putExtra("ACTION", DocumentManagerService.SEND_BY_ORDER);
             intnt.putExtra("ORDER_ID", "");
             startService(intnt);
         } catch (IllegalStateException e) {
         } catch (Throwable e) {
             LogManager.d(TAG, "Error on start service for sending demo interview", e);
         }
      }
   }
   
   @Override
   public void onDetachedFromWindow()
   {
      // Dismissing the dialog here keeps it from outliving the window it was attached to, and the
      // soft keyboard is hidden along with it.
      hideDialog();
      
      View focus = getWindow().getCurrentFocus();
      if (focus != null)
      {
         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);	 
      }
      super.onDetachedFromWindow();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
       // Pausing before the state is saved makes TaskHandler hold proxy-check messages, so no
       // dialog fragment is shown once fragment transactions are no longer allowed; onStart
       // resumes it.
       mTaskHandler.pause();
       super.onSaveInstanceState(outState);
       outState.putBoolean(LOGON_IN_PROGRESS, loginInProcess);
   }   
   
   /** Called when a button is clicked. */
  public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.btnSettings: {
            Intent intnt = new Intent();
            intnt.setClass(this, SettingsActivity.class);
            intnt.putExtra("ALLOW_GUESTS", true);
            startActivity(intnt);
            break;
         }
         case R.id.btnDemo: {
            StartDemoInterview();
            break;
         }
         case R.id.btnLoadDemo: {
             LoadDemoInterview();
             break;
         }
         case R.id.btnLogin: {
             OnLoginClick();
             break;
         }
      }
   }
   
   private void StartDemoInterview(){
      String templateId = App.getApplicationSettings().getDemoTemplateId();
      // The checks run in order. A template that needs a newer app version is refused. The
      // "Loading" marker while online means the download is still running. Offline with "Loading"
      // or an empty id asks for a connection. Otherwise a non-empty id opens the interview in demo
      // mode. For example, id "Loading" while offline gives the NeedInternetForDemoOrder toast,
      // and online with an empty id nothing happens.
      if (App.getApplicationSettings().getDemoSupportVersion() > App.getInstance().getCurrentVersion()){
          Toast toast = Toast.makeText(this, getString(R.string.DemoOrderVersion), Toast.LENGTH_LONG);
          toast.show();
         
      }else if (templateId.equals("Loading") && App.isOnline()){
         Toast toast = Toast.makeText(this, getString(R.string.DemoOrderLoading), Toast.LENGTH_LONG);
         toast.show();
       
      }else if ((templateId.equals("Loading") || TextUtils.isEmpty(templateId)) && !App.isOnline()){
          Toast toast = Toast.makeText(this, getString(R.string.NeedInternetForDemoOrder), Toast.LENGTH_LONG);
          toast.show();
             
      }else if (!TextUtils.isEmpty(templateId)){
          String server = "default";
          if (lastUsedServer.equals(stageserver)) server = "stage";
          UploadTools.getInstance().selectMobileServiceClient(server);
          
          Intent intnt  = new Intent();
          intnt.setClass(this, InterviewMainActivity.class);
          intnt.putExtra("EXTRA_DEMOTEMPLATE", true);
          startActivity(intnt);
          LogManager.trackButtonPress(this, "StartDemoInterview", "");
      }
   }
   
   private void LoadDemoInterview(){
       // Shows the dialog in state 0 and reruns the device-init request, which may fetch the demo
       // template.
       if (App.isOnline()) {
           loadingDemoDialog = new LoadingDemoDialog();
           loadingDemoDialog.setCurrentState(0);
           loadingDemoDialog.show(getSupportFragmentManager(), "loadingDemoDialog");
           initDevice();
       }else {
           Toast toast = Toast.makeText(this, getString(R.string.NeedInternetForDemoOrder), Toast.LENGTH_LONG);
           toast.show();  
       }
   }
   
   public void initDevice() {
       // Uses the thread pool so this request runs alongside other AsyncTasks instead of waiting
       // behind them on the default serial executor.
       new InitDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }
   
   /**
    * Static because TaskHandler, which calls it, is static; the need-proxy check runs only when an
    * internal proxy exists and no proxy is set, and its result comes back to the same handler.
    */
   private static void checkInternalProxyUsefulness() {
       if (App.getApplicationSettings().getInternalProxy() != null 
               && App.getApplicationSettings().getProxy() == null) {
           new TestConnection.CheckNeedProxyTask(mTaskHandler).execute();
       }
   }
   
   protected void OnLoginClick() {
      // Double presses, or Send together with the button, start only one LoginTask.
      if (loginInProcess) return;
      loginInProcess = true;
      showProgressBar();
      
      // The login is trimmed; the password is passed as typed.
      String login = ((EditText) findViewById(R.id.txtLogin)).getText().toString().trim();
      String pwd   = ((EditText) findViewById(R.id.txtPass)).getText().toString();
      
      lastUsedServer = server;
      // The "stage:" prefix picks the stage server and its 6 characters are cut off before
      // trimming again: "stage: bob" gives login "bob" on stageserver. Without the prefix the
      // default server is used.
      if (login.startsWith("stage:"))
      {
         lastUsedServer = stageserver;
         login = login.substring(6).trim();
      }
      
      errorTextView.setVisibility(View.INVISIBLE);
      
      // A new task is made for each attempt, since an AsyncTask can run only once; loginHandler
      // reads its result.
      loginTask = new LoginTask(getBaseContext());
      loginTask.setLoginHandler(loginHandler);
      
      // The login goes in the first two positions, followed by the password and the server host.
      AsyncTaskUtils.executeAsyncTask
      (
         loginTask,
         new String[]{login, login, pwd, lastUsedServer}
      );
   }
   
   public void showProgressBar()
   {
       // A dialog that is already showing is kept, so repeated calls don't stack dialogs; back or
       // an outside touch can't cancel it, and only hideDialog removes it.
       if (loginDialog != null && loginDialog.isShowing()) return;
       loginDialog = new ProgressDialog(this);
       loginDialog.setMessage(getString(R.string.try_to_login));
       loginDialog.setIndeterminate(true);
       loginDialog.setCancelable(false);
       loginDialog.setCanceledOnTouchOutside(false);
       loginDialog.show();
   }
   
   public void hideDialog()
   {
      if (loginDialog != null && loginDialog.isShowing())
         loginDialog.dismiss();
   }
   
   private void showErrorMessage(String msg)
   {
      errorTextView.setVisibility(View.VISIBLE);
      errorTextView.setText(msg);
   }  
      
   /**
    * Remembers the login and server, starts restoring audio from disk in the background, stamps
    * the login time and replaces this screen with SimpleFormsActivity; finish keeps back from
    * returning to the login form.
    */
   private void LoginSuccess()
   {
      SharedPreferences prefs = getSharedPreferences("SimpleFormsSettings", 0);
      SharedPreferences.Editor editor = prefs.edit();
      
      // The field keeps any "stage:" prefix and its case, and that text is what gets stored; when
      // the field is empty, as on the automatic path from onCreate with no remembered login, the
      // signed-in account's login is used.
      String login = ((EditText) findViewById(R.id.txtLogin)).getText().toString().trim();
      
      if (TextUtils.isEmpty(login)) login = App.getAuth().getLogin();
      
      editor.putString("last_login", login);
      editor.putString("last_server", lastUsedServer);
      editor.apply();
      
      String server = "default";
      // Here the client is chosen from the stored text's prefix rather than from lastUsedServer.
      if (login.startsWith("stage:")) server = "stage";
      UploadTools.getInstance().selectMobileServiceClient(server);
      
      new RestoreAudioFromDiskTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      
      App.getInstance().AppLoginTimeOut = new Date();
      
      Intent intnt = new Intent();
      intnt.setClass(this, SimpleFormsActivity.class);
      startActivity(intnt);
      finish();
   }  
   
   /**
    * Opens LockDown over this screen with the given text; this activity is not finished.
    */
   private void DeviceLocked(String message)
   {
       Intent intnt = new Intent();
       intnt.setClass(this, LockDown.class);
       intnt.putExtra("MESSAGE", message);
       startActivity(intnt);
   }
   
   /**
    * Sends the device-init request off the UI thread. Then, on the UI thread, it applies the
    * device lock state and decides whether a new demo template has to be downloaded.
    */
   class InitDeviceTask extends AsyncTask<Void, Void, DeviceInitModel> {

      @Override
      protected DeviceInitModel doInBackground(Void... params) {
         DeviceInitModel initModel = null;
         // Any failure, such as no connection, gives null, which onPostExecute treats as offline.
         try {
             initModel = SettingsScreen.sendDeviceInit(lastUsedServer, App.getMacSignature());
         }catch (Exception e){
             LogManager.e(TAG, "Can't init device, may be offline", e);
         }
         
         return initModel;
      }

      @Override
      protected void onPostExecute(DeviceInitModel initModel) {
         SharedPreferences prefs = getSharedPreferences("SimpleFormsSettings", 0);
         
         String lockMessage = prefs.getString("lock_message", "");
         // A locked reply stores its message if it changed and opens LockDown, skipping the demo
         // check. With no reply, a stored message keeps the device locked while offline. An
         // unlocked reply clears the stored message.
         if (initModel != null && initModel.getDeviceLocked())
         {
            if (!lockMessage.equals(initModel.getDeviceMessage()))
            {
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString("lock_message", initModel.getDeviceMessage());
               editor.apply();
            }  
            
            DeviceLocked(initModel.getDeviceMessage());
            return;
         }else if (initModel == null){
            if (!TextUtils.isEmpty(lockMessage)) DeviceLocked(lockMessage);
         }else if (!TextUtils.isEmpty(lockMessage)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lock_message", "");
            editor.apply();
         }
         
         boolean TemplateIsNull = false;
         String DemoTemplateId = App.getApplicationSettings().getDemoTemplateId();
         String DemoTemplateDT = App.getApplicationSettings().getDemoTemplateDT();
         // && binds tighter than ||, so nothing is downloaded when there is no reply or when both
         // the id and the DT value match the stored ones.
         if (initModel == null 
             || DemoTemplateId.equals(initModel.getDemoTemplateId())
                 &&DemoTemplateDT.equals(initModel.getDemoTemplateDT())){
             // тот же шаблон или нет связи с сервером - ничего не делаем
             TemplateIsNull = true;
         } else {
             //получаем демо заказ
             App.getApplicationSettings().setDemoTemplateDT(initModel.getDemoTemplateDT());
             // The new DT value is stored at once. A non-empty id sets the "Loading" marker that
             // StartDemoInterview checks and starts the download, while an empty id clears the
             // stored template id.
             String templateId = initModel.getDemoTemplateId();
             if (!TextUtils.isEmpty(templateId)) {
                 App.getApplicationSettings().setDemoTemplateId("Loading");
                 getDemoTemplateTask getTemplateTask = new getDemoTemplateTask();
                 getTemplateTask.DemoTemplateId = templateId;
                 getTemplateTask.DemoTemplateDT = initModel.getDemoTemplateDT();
                 getTemplateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             } else {
                 App.getApplicationSettings().setDemoTemplateId("");
                 TemplateIsNull = true;
             }
         }
         
         // State 2 tells the loading dialog that no download started.
         if (TemplateIsNull && loadingDemoDialog != null) {
             loadingDemoDialog.setCurrentState(2);
         }
         updateDemoButtonState();
      }
   }
   
   /**
    * Downloads the demo template for lastUsedServer; the caller must set DemoTemplateId and
    * DemoTemplateDT before execute, as InitDeviceTask does, and they are stored only if the
    * download succeeds.
    */
   class getDemoTemplateTask extends AsyncTask<Void, Void, String>{
      public String DemoTemplateId;
      public String DemoTemplateDT;
      public Integer SupportedVersion;
       
      @Override
      protected String doInBackground(Void... params) {

         String template = null;
          try {
              LogManager.v(TAG, "Demo template start download");
              Query q = ServerManager.getInstance().getQueryMananger().getDemoTemplate(lastUsedServer);
              Response response = ServerManager.getInstance().getSendManager().send(q);
              
              // The reply is accepted only with no exception, exactly one data entry and code 0;
              // anything else returns null.
              if (response != null && response.getException() == null)
              {
                 if (response.getDataCount() == 1
                     && response.getCode() == 0)
                 {
                    Element dom = (Element) response.getDataEntries().get(0);
                    String doc = XmlMethods.DocumentToString(dom, true);
                    
                    // Attachments referenced in the template are collected and their download
                    // started before the template is stored.
                    AttachmentsParseHelper.findAttachments(dom, "");
                    ImageHelper.getImageHelper().runAttachmentsDownloader();
                    
                    // "a.b.c" is turned into the number abc
                    String version = XmlMethods.getChildValue("SupportedVersion", dom);
                    // Parts are weighted from the right by powers of ten: "1.2.3" gives 3*1 + 2*10
                    // + 1*100 = 123. A part that isn't a number throws, and the catch below turns
                    // that into a null result.
                    String[] nums = version.split("\\.");
                    Integer supportedVersion = 0;
                    Integer rank = 1;
                    for (int i = nums.length - 1; i >= 0; i--){
                        String s = nums[i];
                        supportedVersion += Integer.parseInt(s) * rank;
                        rank*=10;
                    }
                    // Only this path sets SupportedVersion, and it is also the only path with a
                    // non-null template, so onPostExecute reads it only after it was set.
                    SupportedVersion = supportedVersion;
                    template = doc;
                 }
              }
          } catch (Exception e) {
              LogManager.e(TAG, "Can't get demo template", e);
          }

         return template;
      }

      @Override
      protected void onPostExecute(String result) {
         // On success the version, id, DT value and template are stored, replacing the "Loading"
         // marker, and the dialog gets state 1; on failure it gets state 2.
         if (!TextUtils.isEmpty(result))
         {
             LogManager.v(TAG, "Demo template downloaded");
             AppSettings settings = App.getApplicationSettings();
             settings.setDemoSupportVersion(SupportedVersion);
             settings.setDemoTemplateId(DemoTemplateId);
             settings.setDemoTemplateDT(DemoTemplateDT);
             settings.setDemoTemplate(result);
             
             if (loadingDemoDialog != null) {
                 loadingDemoDialog.setCurrentState(1);
             }
         } else if (loadingDemoDialog != null) {
             loadingDemoDialog.setCurrentState(2);
         }
         updateDemoButtonState();
      }
      
   }
   
   /**
    * Holds the results of the proxy-check tasks until the activity is started. It begins paused,
    * so messages sent before the first onStart wait too.
    */
   private static final class TaskHandler extends Handler {

       WeakReference<FragmentManager> mFragmentManager;
       boolean is_paused = true;
       /**
        * Each held message is a copy, since the looper recycles a Message after handleMessage
        * returns.
        */
       Stack<Message> messages = new Stack<Message>();

       public synchronized void pause() {
           is_paused = true;
       }

       public synchronized void resume() {
           is_paused = false;
           //show stored messages
           while (!messages.empty()) {
               sendMessageAtFrontOfQueue(messages.pop());
           }
       }

       public void setFragmentManager(FragmentManager fragmentManager) {
           LogManager.d("SF_th", "setFragmentManager");
           mFragmentManager = new WeakReference<FragmentManager>(fragmentManager);
       }

       @Override
       public void handleMessage(Message msg) {
           // while paused, messages are kept until resume()
           if (is_paused) {
               messages.push(Message.obtain(msg));
               return;
           }
           super.handleMessage(msg);
           switch (msg.what) {
               // Codes 2 and 3 lead to the need-proxy check; code 1 offers to turn on the internal
               // proxy.
               case 2:
               case 3:
                   checkInternalProxyUsefulness();
                   break;
               case 1:
                   // suggest enabling the internal proxy
                   final FragmentManager fm = mFragmentManager.get();
                   if (fm != null) {
                       final CustomAlertDialog alertDialog = new CustomAlertDialog();
                       alertDialog.setTitle(App.getResourceString(R.string.proxy_suggestion_dialog_title));
                       alertDialog.setMessage(App.getResourceString(R.string.proxy_suggestion_dialog_message));
                       alertDialog.setOkButtonText(App.getResourceString(R.string.YES));
                       alertDialog.setCancelButtonText(App.getResourceString(R.string.NO));
                       alertDialog.setCancelClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               LogManager.writeLog("refused suggestions to enable internal proxy");
                               alertDialog.dismiss();
                           }
                       });
                       alertDialog.setOkClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               LogManager.writeLog("accepted suggestions to enable internal proxy");
                               App.getApplicationSettings().selectProxy(-2);
                               alertDialog.dismiss();
                           }
                       });
                       alertDialog.show(fm, "ProxySuggestion");
                       LogManager.writeLog("Show internal proxy suggestion dialog");
                   }
                   break;
               default:
                   break;
           }
       }
   }
}
