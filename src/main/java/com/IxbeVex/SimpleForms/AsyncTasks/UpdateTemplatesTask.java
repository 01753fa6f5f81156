/*
 * Refreshes the signed-in account's stored orders against the server's template list in the
 * background, shows progress in a dialog and broadcasts the outcome. doInBackground checks the
 * device clock and loads local orders. It then fetches the server list, downloads new or changed
 * templates, and refreshes quotas and per-order flags. After that it runs pending device commands,
 * queues attachment downloads and removes local orders the server no longer lists. The background
 * thread writes currentStatus and currentStatusInfo, and each publishProgress call makes the UI
 * thread redraw the dialog from them. One shared instance comes from getInstance and is replaced
 * only after it finishes; the result is 200 on success, -5 on cancel, -6 for a wrong local clock,
 * -2 on error, or another server status code.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppSettings;
import com.IxbeVex.SimpleForms.Dialogs.TemplatesUpdateProgress;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.InfoUpdateTemplates;
import com.IxbeVex.SimpleForms.model.ServerDeviceProperties;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.TemplateUpdateItem;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.AnswerDAO;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.AttachmentDAO;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.FormSourceDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.PhotoDAO;
import com.IxbeVex.SimpleForms.model.db.QuotaDAO;
import com.IxbeVex.SimpleForms.model.db.SurveyPointDAO;
import com.IxbeVex.SimpleForms.model.db.TemplateToAttachmentDAO;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.HashMapDefault;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class UpdateTemplatesTask extends AsyncTask<Void, Boolean, Integer> {
    /**
     * Written on the background thread and read on the UI thread by updateDialogMessage and
     * sendRefreshBroadcast; the server list request replaces it with the object it returns, so the
     * counters only mean something after that call.
     */
    private InfoUpdateTemplates currentStatusInfo;
    /**
     * Selects the dialog text and view in updateDialogMessage; the PREPARE and GET_LIST stages
     * have no case there, so the dialog message stays blank during them.
     */
    private UpdateTemplatesStatus currentStatus;

    /**
     * Null until showProgressBar creates it and set back to null by hideDialog; every dialog call
     * checks for null first, so the task also runs with no visible UI.
     */
    public TemplatesUpdateProgress dialog;
    /**
     * Taken from the latest FragmentActivity passed to getInstance; it stays null if only plain
     * contexts were ever given, and then no dialog is shown.
     */
    private FragmentManager fragmentManager;

    final String TAG = "SF_UpdateTemplatesTask";

    /**
     * An AsyncTask can execute only once, so a finished instance is thrown away and rebuilt by
     * getInstance rather than reused.
     */
    private static UpdateTemplatesTask instance;

    /** Фабрика для синглтона **/
    public static UpdateTemplatesTask getInstance(Context context) {
        // A pending or running instance is handed back as is, so a second caller during an update
        // joins the same run instead of starting a parallel one.
        if (instance == null || instance.getStatus() == Status.FINISHED)
            instance = new UpdateTemplatesTask(context);
        // The context is rebound on every call so resources and the broadcast use the latest
        // caller; the fragment manager is replaced only when that caller is a FragmentActivity,
        // otherwise the earlier one is kept.
        if (instance.mContex != context)
            instance.mContex = context;
        if (instance.mContex instanceof FragmentActivity)
            instance.fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
        return instance;
    }

    /** Все состояния выполнения для отображения в статусе операции **/
    enum UpdateTemplatesStatus {
        /**
         * During a successful run the stages follow this order; FINISHED is set either by
         * onPostExecute or by onCancelled.
         */
        TEMPLATE_UPLOAD_PREPARE,
        TEMPLATE_UPLOAD_GET_LIST,
        TEMPLATE_UPLOAD_LIST_FORMAT,
        TEMPLATE_UPLOAD_ATTACHMENTS,
        TEMPLATE_UPLOAD_CLEAR_OLD,
        TEMPLATE_UPLOAD_FINISHED
    }

    /**
     * Rebound by getInstance, so it always refers to the most recent caller; used for string
     * resources and for the local broadcast.
     */
    Context mContex;

    private UpdateTemplatesTask(Context context) {
        mContex = context;
        // Starts with code -2, the same code the catch block returns, so an exception before the
        // server list arrives lets sendRefreshBroadcast attach this object as the error result.
        currentStatusInfo = new InfoUpdateTemplates(-2, -1, -1);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the dialog opens with a blank message
        // because PREPARE has no case in updateDialogMessage.
        currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_PREPARE;
        showProgressBar();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Per order id, a trail of text such as "exist", "-> Loaded(...)" or "-> removed" built up
        // through the run and written out by makeLog in the finally block.
        HashMapDefault<String, StringBuilder> log = new HashMapDefault<>();
        // Stays null unless the attachment stage is reached, in which case makeLog reports an
        // empty attachment list.
        List<DownloadAttachmentsTask.DownloadResult> attachResult = null;

        try {
            // проверка системного времени
            DateMethods.DateComparator comparator = DateMethods.getComparatorDeviseAndServerTime();

            // When the device clock is judged wrong nothing is fetched or changed, and the else
            // branch returns -6.
            if (comparator.isCorrectLocalDate()) {
                // список заказов существующих локально
                UIAccount account = App.getAuth();
                OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
                Iterable<Order> orders = orderDAO.GetByAccountId(account.getId());
                // Each order is removed from this map when the server list names it, so after the
                // loop only local orders missing from the server remain, and deleteClosedOrders
                // treats them as closed.
                HashMap<String, Order> oldOrders = new HashMap<>();

                for (Order order : orders) {
                    oldOrders.put(order.getId(), order);
                    log.get(order.getId(), new StringBuilder()).append("exist");
                }

                // список заказов на сервере
                currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_GET_LIST;
                publishProgress();
                HashMap<String, TemplateUpdateItem> templatesList = new HashMap<>();

                // Fills templatesList keyed by order id and adds to the log; its returned info
                // replaces the -2 placeholder set in the constructor.
                currentStatusInfo = TemplateScreen.getTemplatesListFromServer(
                    log,
                    templatesList
                );

                // Counters for update
                currentStatusInfo.initCounters();
                // Any non-200 code skips all processing, including deleteClosedOrders, so a failed
                // list request never makes every local order look absent from the server; that
                // code is then returned as the task result.
                if (currentStatusInfo.GetStatusCode().equals(200)) {
                    if (isCancelled()) {
                        return -5;
                    }

                    currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_LIST_FORMAT;
                    publishProgress();

                    // For each server order: download the template if it is new or changed,
                    // refresh quotas and settings for orders that already existed, log the quota
                    // counts, publish progress and check for cancellation.
                    for (String orderId : templatesList.keySet()) {
                        Order oldOrder = oldOrders.remove(orderId);
                        boolean isNewOrder = oldOrder == null;
                        TemplateUpdateItem item = templatesList.get(orderId);
                        StringBuilder builder = log.get(orderId, new StringBuilder());
                        boolean isNeedNotification = false;
                        // Defaults to the stored order so the settings block below still has an
                        // order to update when no download is needed or the download fails.
                        Order newOrder = oldOrder;

                        // Если нужно обновить шаблон
                        if (isNewOrder || ifNeedUpdateOrder(oldOrder, item.rawTemplate)) {
                            newOrder = TemplateScreen.getTemplateFromServer(orderId, item.rawTemplate);

                            // Шаблон успешно загружен
                            if (newOrder != null) {
                                if (isNewOrder) {
                                    // Новый заказ загружен
                                    currentStatusInfo.ordersGetSuccessfully++;
                                    builder.append("-> Loaded('").append(newOrder.getOrderName()).append("', projectId: ").append(newOrder.getMasterProjectId()).append(")");
                                } else {
                                    builder.append("-> template, quotas reload");
                                    isNeedNotification = true;
                                }
                            } else {
                                // For a failed new order newOrder stays null; the settings block
                                // is skipped for new orders, and the null check before the quota
                                // log line covers the rest.
                                currentStatusInfo.ordersGetErrors++;
                                builder.append("-> error update");
                                newOrder = oldOrder;
                            }
                        }


                        // Для уже существующего заказа обновляем квоты и параметры
                        if (!isNewOrder) {
                            // Quotas reload only when the server timestamp is strictly newer; an
                            // equal or older one counts the order as processed without a request.
                            if (item.QuotasTimestamp > newOrder.getQuotasTimestamp()) {
                                if (TemplateScreen.updateQuotasFromServer(newOrder,
                                                                          item.QuotasTimestamp,
                                                                          item.rawTemplate)) {
                                    isNeedNotification = true;
                                    builder.append("-> Quotas updated");
                                } else {
                                    currentStatusInfo.ordersUpdateErrors++;
                                    builder.append("-> error Quotas update");
                                }
                            } else
                                currentStatusInfo.ordersUpdateProcessed++;


                            boolean storeIncomplete = false;
                            // StoreIncomplete is matched with contains after lower-casing, so
                            // "True" or "true " turns it on, while a missing element leaves it
                            // off; deleteClosedOrders reads this flag to decide whether incomplete
                            // documents survive.
                            String storeIncompleteString = XmlMethods.getChildValue("StoreIncomplete", item.rawTemplate);
                            if (storeIncompleteString != null && storeIncompleteString.toLowerCase().contains("true"))
                                storeIncomplete = true;
                            newOrder.setStoreIncomplete(storeIncomplete);

                            boolean canFill = true;
                            String canFillString = XmlMethods.getChildValue("CanFill", item.rawTemplate);
                            // Unlike StoreIncomplete, CanFill needs exactly "true" after
                            // lower-casing, so "true " with a trailing space disables filling, and
                            // so does a missing element.
                            if (canFillString == null || !canFillString.toLowerCase().equals("true")) {
                                canFill = false;
                            }

                            // Если заполнение запрещено, очищаем сохранённую форму
                            if (!canFill) {
                                FormSourceDAO formSourceDAO = DatabaseHelperFactory
                                        .GetHelper()
                                        .getFormSourceDAO();
                                FormSource form = formSourceDAO.getForm(newOrder.getId(), newOrder.getTemplateId());
                                if (form != null) {
                                    form.setJson("");
                                    formSourceDAO.update(form);
                                }
                                newOrder.setLackOfLicense(true);
                            }

                            boolean supplementForms = true;
                            String supplementFormsString = XmlMethods.getChildValue("SupplementForms", item.rawTemplate);
                            // Matched like StoreIncomplete: any lower-cased value containing
                            // "true" enables continuous filling.
                            if (supplementFormsString == null || !supplementFormsString.toLowerCase().contains("true"))
                                supplementForms = false;
                            newOrder.setContinuous(supplementForms);

                            String supplementFormsMessage = XmlMethods.getChildValue("SupplementFormsMessage", item.rawTemplate);
                            newOrder.setContinuousMessage(supplementFormsMessage);

                            String supportedVersion = XmlMethods.getChildValue("SupportedVersion", item.rawTemplate);
                            newOrder.setSupportedVersion(supportedVersion);

                            // Without a KioskMode element, kiosk mode is off, the password is
                            // empty and the idle time is 0; with the element present, a missing
                            // Enabled child also counts as off.
                            Element kioskModeElement = XmlMethods.getChildElement("KioskMode", item.rawTemplate);
                            String kioskModeEnabledStr = kioskModeElement != null
                                    ? XmlMethods.getChildValue("Enabled", kioskModeElement)
                                    : "false";
                            String password = kioskModeElement != null
                                    ? XmlMethods.getChildValue("Password", kioskModeElement)
                                    : "";
                            String idleStr = kioskModeElement != null
                                    ? XmlMethods.getChildValue("IdleTime", kioskModeElement)
                                    : null;
                            boolean kioskModeEnabled = kioskModeEnabledStr != null && kioskModeEnabledStr.toLowerCase().contains("true");
                            // IdleTime must parse as a decimal int; a non-numeric value throws
                            // NumberFormatException, which the outer catch turns into -2 for the
                            // whole run, leaving the remaining orders unprocessed.
                            int idle = idleStr != null
                                    ? Integer.parseInt(idleStr)
                                    : 0;
                            newOrder.setIsKioskModeEnabled(kioskModeEnabled);
                            newOrder.setPassword(password);
                            newOrder.setIdle(idle);

                            // Saved once, after every flag above has been set on the order.
                            orderDAO.update(newOrder);
                        }

                        if (newOrder != null) {
                            // Example tail: "-> Quota(L,L+C,T):[2;7;50]" for local count 2,
                            // current count 7 and total 50.
                            builder.append("-> Quota(L,L+C,T):[").append(newOrder.getLocalCount())
                                                                 .append(";").append(newOrder.getCurrentCount())
                                                                 .append(";").append(newOrder.getTotalCount()).append("]");
                        }

                        // An existing order counts once as successfully updated, even when both
                        // its template and its quotas were reloaded.
                        if (isNeedNotification)
                            currentStatusInfo.ordersUpdateSuccessfully++;

                        // Обновляем информаци на индикаторе процесса.
                        publishProgress();

                        // Checked after each order, so orders already handled stay saved; after
                        // cancel, onCancelled rather than onPostExecute reports the result.
                        if (isCancelled())
                            return -5;
                    }

                    // выполнение команд устройства, полученных с сервера
                    try {
                        // Device commands sit in their own try that catches Throwable, so a
                        // malformed properties JSON or a database error here is only logged and
                        // the run goes on to attachments.
                        AppSettings applicationSettings = App.getApplicationSettings();
                        String deviceProperties = applicationSettings.getDeviceProperties();
                        ServerDeviceProperties props = new Gson().fromJson(deviceProperties, ServerDeviceProperties.class);

                        if ((props != null) && (props.Commands != null)) {
                            // Wrapped in an ArrayList because the list from Arrays.asList has a
                            // fixed size and the add below would throw
                            // UnsupportedOperationException.
                            List<String> executedDeviceCommandIds = new ArrayList(Arrays.asList(applicationSettings.getExecutedDeviceCommandIds()));
                            boolean needSave = false;

                            for (ServerDeviceProperties.Command command : props.Commands) {
                                // Commands whose Id is already stored are skipped, so each command
                                // runs once for as long as the saved id list is kept.
                                if (executedDeviceCommandIds.contains(command.Id))
                                    continue;

                                if (!TextUtils.isEmpty(command.RepeatSendAudioOrderIds)) {
                                    // Ids are separated by ";"; for "A;B" every audio of orders A
                                    // and B is marked as not sent.
                                    String[] ids = command.RepeatSendAudioOrderIds.split(";");
                                    AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
                                    for (String id: ids) {
                                        List<Audio> listAudio = audioDAO.getByOrder(id);
                                        for (Audio audio : listAudio) {
                                            audio.setSended(false);
                                            audioDAO.update(audio);
                                        }
                                    }
                                }

                                if (!TextUtils.isEmpty(command.RepeatSendAudioIds)) {
                                    AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
                                    String[] ids = command.RepeatSendAudioIds.split(";");
                                    for (String id: ids) {
                                        Audio audio = (audioDAO.queryForId(id));
                                        if (audio != null) {
                                            audio.setSended(false);
                                            audioDAO.update(audio);
                                        }
                                    }
                                }

                                // A command is recorded as executed even when both of its fields
                                // are empty; the list is saved, joined with ";", only if at least
                                // one new command was seen.
                                executedDeviceCommandIds.add(command.Id);

                                needSave = true;
                            }

                            if (needSave)
                                applicationSettings.setExecutedDeviceCommandIds(TextUtils.join(";", executedDeviceCommandIds));
                        }
                    } catch (Throwable thw) {
                        LogManager.logError(TAG, "Device property processing error", thw);
                    }

                    // загрузка в очередь списка аттачментов шаблона
                    currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_ATTACHMENTS;
                    publishProgress();
                    // Recorded before the download starts so the result view can show whether
                    // media download was allowed.
                    currentStatusInfo.attachDownloadEnabled = App.canUploadMedia();
                    attachResult = ImageHelper.getImageHelper().runAttachmentsDownloader();

                    // подсчет объема не загруженных аттачментов
                    for(DownloadAttachmentsTask.DownloadResult res : attachResult) {
                        if (! res.isDownloaded) {
                            // Only results not yet downloaded are counted; a non-positive Size
                            // adds 0 but still bumps the counter, so sizes 300 and -1 give
                            // attachesSize 300 and attachesCounter 2.
                            currentStatusInfo.attachesSize += (res.Size > 0) ? res.Size : 0;
                            currentStatusInfo.attachesCounter++;
                        }
                    }

                    // Удаляем старые завершенные заказы
                    currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_CLEAR_OLD;
                    publishProgress();
                    // Runs last, only after a 200 list response, using the orders left over in
                    // oldOrders.
                    deleteClosedOrders(log, orderDAO, oldOrders);
                }
            } else {
                // A fresh info object carries code -6 and the comparator so onPostExecute can log
                // both the local and the server time.
                currentStatusInfo = new InfoUpdateTemplates(-6, -1, -1);
                currentStatusInfo.initCounters();
                currentStatusInfo.setComparator(comparator);

                // Информируем пользователя о проблеме с временем.
                publishProgress(true);

                // publishProgress(true) has already made onProgressUpdate close the dialog before
                // this result is delivered.
                return -6;
            }
        } catch (Exception ex) {
            // An InterruptedException from any step is reported as a user cancel (-5); every other
            // exception is logged and gives -2.
            if (ex instanceof InterruptedException) {
                LogManager.writeLog("Update orders canceled by user");
                return -5;
            }
            LogManager.logError(TAG, "On update orders background task", ex);
            return -2;
        } finally {
            // Runs on every exit path, including the early returns for cancel and for a bad clock.
            makeLog(log, attachResult);
        }

        // Normally 200 at this point; a non-200 list response reaches this line unchanged and
        // becomes the task result.
        return currentStatusInfo.GetStatusCode();
    }

    @Override
    protected void onPostExecute(Integer resultStatus) {
        // FINISHED makes updateDialogMessage show the result view with the final counters; if the
        // dialog was already closed, as in the -6 case, nothing is drawn.
        currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_FINISHED;

        updateDialogMessage();

        if (resultStatus == null) {
            resultStatus = -2;
        }

        // логгируем результат.
        if (resultStatus == 200) {
            LogManager.writeLog("RefreshOrderList status: OK");
        }
        else if (resultStatus == -5) {
            LogManager.writeLog("RefreshOrderList status: Canceled by user");
        }
        else if (resultStatus == -6) {
            // Only the -6 path stores a comparator, so it is present when this branch runs.
            DateMethods.DateComparator comparator = currentStatusInfo.getComparator();
            LogManager.writeLog(
                "RefreshOrderList status: Error.\n" +
                    String.format("Incorrect local time. Local time: %s Server time: %s",
                                  comparator.getLocalDateString(),
                                  comparator.getServerDateString()));
        }
        else {
            LogManager.writeLog("RefreshOrderList status: Error. Code " + resultStatus);
        }

        // Посылаем ответ.
        sendRefreshBroadcast(resultStatus);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once cancel was requested, so the -5
        // returned by doInBackground never reaches onPostExecute and the cancel result is
        // broadcast from here.
        currentStatus = UpdateTemplatesStatus.TEMPLATE_UPLOAD_FINISHED;

        updateDialogMessage();


        sendRefreshBroadcast(-5);
    }

    @Override
    protected void onProgressUpdate(Boolean... progress) {
        // A true first value means the clock check failed and the dialog must close; the bare
        // publishProgress calls used for stage changes and per-order progress only redraw it.
        super.onProgressUpdate(progress);

        // Если нужно информировать пользователя
        if (progress != null && progress.length > 0 && progress[0])
            hideDialog();
        else
            updateDialogMessage();
    }

    public void showProgressBar() {
        // The dialog is created at most once per task; with no fragment manager the task runs
        // without any progress UI.
        if(dialog == null) {
            if(fragmentManager == null)
                return;

            dialog = new TemplatesUpdateProgress();
            dialog.setParentProcess(this);
            // The message is filled in before show so the dialog opens on the current stage.
            updateDialogMessage();

            dialog.show(fragmentManager, "TemplatesUpdateProgressDialog");
        }
    }

    public void hideDialog() {
        // Only a visible dialog is dismissed and released, so an invisible one stays referenced
        // and keeps getting updates; dismissAllowingStateLoss does not throw when the activity has
        // already saved its state.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    private void updateDialogMessage() {
        if (dialog == null)
            return;

        String message = "";

        switch (currentStatus) {
            case TEMPLATE_UPLOAD_LIST_FORMAT:
                // The server order count selects the plural form and is also the first format
                // argument; the count of new orders is the second.
                message = mContex.getResources().getQuantityString(R.plurals.template_upload_list_format,
                    currentStatusInfo.GetOrdersOnServer(),
                    currentStatusInfo.GetOrdersOnServer(),
                    currentStatusInfo.GetOrdersNew());
                dialog.showProgressView(currentStatusInfo);
                break;

            case TEMPLATE_UPLOAD_ATTACHMENTS:
                message = mContex.getString(R.string.template_upload_attachments);
                dialog.showContinuousView();
                break;

            case TEMPLATE_UPLOAD_CLEAR_OLD:
                message = mContex.getString(R.string.template_upload_clear_old);
                dialog.showContinuousView();
                break;

            case TEMPLATE_UPLOAD_FINISHED:
                message = mContex.getString(R.string.template_upload_finished);
                dialog.showResultView(currentStatusInfo);
                break;
        }
        dialog.setMessage(message);
    }

    // проверка необходимости обновления шаблона
    private boolean ifNeedUpdateOrder(Order oldOrder, Element element) {
        // True only when the server flag allows a download and either the local form is missing or
        // the local change time is older; with the flag set and a form present, local 100 and
        // server 150 give true, while local 150 gives false.
        boolean serverUpdate = TemplateScreen.getFlagCanGetFromServer(element);
        boolean localExist = TemplateScreen.isFormExist(oldOrder.getId(), oldOrder.getTemplateId());
        long localChange = oldOrder.getLastChangedTimestamp();
        long serverChange = TemplateScreen.getLastChangeTimestamp(element);

        return serverUpdate && ((!localExist) || (localChange < serverChange));
    }

    /** Удаляем все закрытые заказы. **/
    private void deleteClosedOrders(HashMapDefault<String, StringBuilder> log, OrderDAO orderDAO, HashMap<String, Order> oldOrders) throws SQLException {
        QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
        AttachmentDAO attachmentDAO = DatabaseHelperFactory.GetHelper().getAttachmentDAO();
        TemplateToAttachmentDAO ttaDAO = DatabaseHelperFactory.GetHelper().getTemplateToAttachmentDAO();
        DocumentDAO documentDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
        AnswerDAO answerDAO = DatabaseHelperFactory.GetHelper().getAnswerDAO();
        AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
        PhotoDAO photoDAO = DatabaseHelperFactory.GetHelper().getPhotoDAO();
        SurveyPointDAO surveyPointDAO = DatabaseHelperFactory.GetHelper().getSurveyPointDAO();
        FormSourceDAO formSourceDAO = DatabaseHelperFactory.GetHelper().getFormSourceDAO();
        // Templates of orders deleted in this pass; after the loop their attachments are dropped
        // if no remaining order uses them.
        HashSet<String> attachTemplates = new HashSet<>();

        for (Order order : oldOrders.values()) {
            // A cancel stops after the current order, but the audio and attachment cleanup below
            // still runs for the orders already removed.
            if (isCancelled())
                break;

            // Удаляем все документы, которые не получилось завершить.
            List<Document> incompleteDocs = documentDAO.getIncompleteByOrder(order.getId());

            // With StoreIncomplete off, each incomplete document is removed together with its
            // audio, photos and answers; with it on, the document is kept and only its continuous
            // flag is cleared.
            for (Document doc : incompleteDocs) {
                // не завершенные документы сохраняются, если у заказа установлен флаг StoreIncomplete
                if (!order.isStoreIncomplete()) {
                    // Удаляем аудио запись вместе с файлом, если он остался при ошибках.
                    Audio audio = audioDAO.queryForId(doc.getId());
                    // The audio record is looked up by the document id; a document without audio
                    // has none.
                    if (audio != null) {
                        File audioFile = new File(audio.getFilePath());
                        // A failed file delete is only logged and the row is removed anyway,
                        // unlike the sent-media cleanup further down.
                        if (audioFile.exists() && !audioFile.delete())
                            LogManager.writeLog(String.format("Can't delete audio file '%s'", audioFile.getAbsolutePath()));
                        audioDAO.deleteById(audio.getId());
                    }
                    // Удаляем фотографии, если они остались.
                    List<Photo> photos = photoDAO.getByDocumentId(doc.getId());
                    for (Photo photo : photos) {
                        File photoFile = new File(photo.getPath());
                        if (photoFile.exists() && !photoFile.delete())
                            LogManager.writeLog(String.format("Can't delete media file '%s'", photoFile.getAbsolutePath()));
                        photoDAO.deleteById(photo.getId());
                    }
                    // Удаляем ответы документа.
                    answerDAO.deleteAnswerForDocument(doc.getId());

                    documentDAO.delete(doc);
                } else if (doc.isContinuous()) {
                    doc.setContinuous(false);
                    documentDAO.update(doc);
                }
            }

            // Если весь локальный кеш отправлен, заказ удаляется из локального кеша.
            // Иначе заказ закрыт на стороне сервера, но остались данные на стороне клиента:
            // помечаем заказ как ожидающий загрузки оставшихся данных.
            int sendedDocuments = documentDAO.getNotSendedCountByOrder(order.getId());
            int sendedAudios = audioDAO.getNotSendedCountByOrder(order.getId());
            int sendedPhotos = photoDAO.getNotSendedCountByOrder(order.getId());
            if (sendedDocuments <= 0 && sendedAudios <= 0 && sendedPhotos <= 0) {
                log.get(order.getId(), new StringBuilder()).append("-> removed");
                LogManager.writeLog(String.format("Order %s closed on server. All data sent. Delete it.", order.getId()));

                // Forms and quotas belong to the order, so they are deleted together with it.
                formSourceDAO.deleteAllForOrder(order.getId());
                quotaDAO.deleteForOrder(order.getId());
                orderDAO.delete(order);
                // delete sent audio
                List<Audio> sendedAud = audioDAO.getSended(order.getId());
                // The row of a sent audio goes only after its file existed and was deleted, so a
                // row whose file is already missing stays.
                for (Audio curr: sendedAud) {
                    File aFile = new File(curr.getFilePath());
                    if (aFile.exists()) {
                        if (aFile.delete()) {
                            audioDAO.deleteById(curr.getId());
                        }
                    }
                }
                // delete sended pictures
                List<Photo> sendedPhotosList = photoDAO.getSended(order.getId());
                for (Photo photo: sendedPhotosList) {
                    File pFile = new File(photo.getPath());
                    if (pFile.exists()) {
                        if (pFile.delete()) {
                            photoDAO.deleteById(photo.getId());
                        }
                    }
                }
                List<Document> sentDocs = documentDAO.getSended(order.getId());
                // Sent documents are deleted in bulk first, and their answers after, using the ids
                // still held in the loaded list.
                documentDAO.delete(sentDocs);
                for (Document doc : sentDocs) {
                    answerDAO.deleteAnswerForDocument(doc.getId());
                }
                surveyPointDAO.deleteByOrderId(order.getId());

                // Recorded so the attachments of this template can be checked once every order has
                // been handled.
                if(!attachTemplates.contains(order.getTemplateId()))
                    attachTemplates.add(order.getTemplateId());
            } else {
                LogManager.writeLog(String.format("Order %s closed on server, but need send data: " +
                                "doc/audio/photo: %d,%d,%d",
                        order.getId(), sendedDocuments, sendedAudios, sendedPhotos));
                // The order stays stored but flagged as closed on the server so its remaining data
                // can still be uploaded; if a later run finds nothing unsent and the server still
                // omits it, the branch above deletes it.
                order.setClosedOnServer(true);
                log.get(order.getId(), new StringBuilder()).append("-> Wait upload");
                orderDAO.update(order);
            }
        }

        // delete sent audio that is not bound to an order
        List<Audio> sendedAud = audioDAO.getSended("");
        for (Audio curr: sendedAud) {
            File aFile = new File(curr.getFilePath());
            // Same rule as for order audio: the row is removed only when the file existed and its
            // delete succeeded.
            if (aFile.exists()) {
                if (aFile.delete()) {
                    audioDAO.deleteById(curr.getId());
                }
            }
        }

        for(String templateId : attachTemplates) {
            // Attachments are left alone while any remaining order still uses the template.
            if(!orderDAO.existOrdersWithTemplate(templateId)) {
                List<Attachment> list = attachmentDAO.getByTemplateId(templateId);
                for(Attachment a : list) {
                    // First the link from this template is removed, and the attachment itself goes
                    // only when no other template links to it.
                    ttaDAO.removeLink(templateId, a.id);
                    if(!ttaDAO.existLink(a.id)) {
                        boolean success = true;
                        // An empty path or a missing file counts as success so the row can still
                        // be deleted; if the file cannot be deleted, the row is kept and the
                        // failure is logged.
                        if (!TextUtils.isEmpty(a.localPath)) {
                            File attFile = new File(a.localPath);
                            if (attFile.exists())
                                success = attFile.delete();
                        }
                        if (success)
                            attachmentDAO.delete(a);
                        else
                            LogManager.v(TAG, "Can't remove attachment " + a.localPath);
                    }
                }
            }
        }
    }

    // пишет в лог итог обновления по заказам и загрузке вложений
    private void makeLog(HashMapDefault<String, StringBuilder> log, List<DownloadAttachmentsTask.DownloadResult> attachResult) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n\t\tOrder Id\t\t\tState\n");

        // One tab-separated line per order, for example "\tA12\texist-> Quota(L,L+C,T):[0;3;10]".
        for (Map.Entry<String, StringBuilder> entry : log.entrySet()) {
            builder.append("\t").append(entry.getKey())
                .append("\t").append(entry.getValue()).append("\n");
        }

        // Null when the run stopped before the attachment stage, for example on cancel or a bad
        // clock.
        if (attachResult == null || attachResult.isEmpty()) {
            builder.append("Attachments list is empty");
        } else {
            builder.append("Attachments download:\n");
            for(DownloadAttachmentsTask.DownloadResult res : attachResult) {
                builder.append("\t").append(res.Url)
                        .append("\t").append(res.Status).append("\n");
            }
        }

        LogManager.writeLog(builder.toString());
    }

    private void sendRefreshBroadcast(Integer resultStatus) {
        // Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
        Intent intent = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
        intent.putExtra("messageExtra", "TEMPLATE_UPDATE");
        // The full info object is attached only when the final code matches it; otherwise a new
        // object carrying just the code is sent, so a cancel after a 200 list response sends -5
        // without the counters.
        intent.putExtra("TEMPLATE_UPDATE_RESULT", resultStatus.equals(currentStatusInfo.GetStatusCode())
                ? currentStatusInfo : new InfoUpdateTemplates(resultStatus, -1, -1));
        LocalBroadcastManager.getInstance(mContex).sendBroadcast(intent);
    }
}
