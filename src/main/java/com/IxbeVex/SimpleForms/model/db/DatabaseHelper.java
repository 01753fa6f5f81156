/*
 * Opens the app's SQLite file through ORMLite, builds every table on a first install, migrates
 * older on-device schemas up to version 69 and hands out cached DAOs for the entity classes.
 * onUpgrade stores the starting version in oldUpdateVersion. For versions 16 to 46 it picks one
 * entry step of a chain in which each step calls the next, ending at upgrade45to46. It then runs
 * every upgradeToNN step above the start, in ascending order. Most steps add a column only after
 * getTableColumns shows it absent, dropColumns removes columns by copying a renamed table into a
 * fresh one, and close() clears the DAO cache.
 */
package com.IxbeVex.SimpleForms.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.DeviceInitModel;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogObject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends ORMLite's Android open helper, so Android's SQLiteOpenHelper machinery decides when
 * onCreate or onUpgrade runs, and getConnectionSource() supplies the ORMLite connection used by
 * TableUtils and by every DAO built below.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Every DAO and migration step in this class works on this one file. DATABASE_VERSION below is
     * the version the framework compares with the one stored in the file; when it is raised,
     * onUpgrade needs a matching oldVersion < N branch calling a new upgradeToN step, because the
     * highest branch handled now is 69.
     */
    public static final String DATABASE_NAME = "main.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 69;
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    //region DAOs
    private AccountDAO accountDAO = null;
    /**
     * Each DAO field, from accountDAO above through formSourceDAO, starts null, is filled the
     * first time its getter runs and is set back to null by close(), so at most one instance per
     * field is cached between closes.
     */
    private OrderDAO    orderDAO = null;
    private DocumentDAO documentDAO = null;
    private AnswerDAO   answerDAO = null;
    private QuotaDAO    quotaDAO = null;
    private AttachmentDAO attachmentDAO = null;
    private TemplateToAttachmentDAO templateToAttachmentDAO = null;
    private AudioDAO audioDAO = null;
    private PhotoDAO photoDAO = null;
    private AControlDAO aControlDAO = null;
    private SurveyPointDAO surveyPointDAO = null;
    private FormSourceDAO formSourceDAO = null;
    //endregion

    //Version that is loaded from DB
    int oldUpdateVersion = 0;

    /**
     * Passing null as the cursor factory selects the default one. The version passed here decides
     * whether opening the file triggers onCreate (no tables yet), onUpgrade (stored version lower)
     * or neither.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs on a database with no tables, and is also called from upgradeOld after it drops the old
     * tables. It creates thirteen tables from the entity classes, including the LogObject table
     * used by the logging utilities. ORMLite's createTable, unlike createTableIfNotExists, throws
     * when a table already exists. Any failure is logged and rethrown unchecked, so opening the
     * database fails rather than going on with a partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, Order.class);
            TableUtils.createTable(connectionSource, FormSource.class);
            TableUtils.createTable(connectionSource, Document.class);
            TableUtils.createTable(connectionSource, Answer.class);
            TableUtils.createTable(connectionSource, Quota.class);
            TableUtils.createTable(connectionSource, Attachment.class);
            TableUtils.createTable(connectionSource, Audio.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, SurveyPoint.class);
            TableUtils.createTable(connectionSource, AControl.class);
            TableUtils.createTable(connectionSource, TemplateToAttachment.class);
            TableUtils.createTable(connectionSource, LogObject.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Creating DB error" + DATABASE_NAME, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The framework runs this inside one transaction, so an exception escaping here rolls the
     * changes back and leaves the stored version at oldVersion for the next open. oldVersion is
     * copied into oldUpdateVersion because the chained steps receive only the database handles but
     * still need the starting version for their guards. Example for oldVersion 40: only the == 40
     * branch matches, and upgrade40to41 calls 41to42, 42to43, 43to44, 44to45 and 45to46 itself;
     * then, since 40 is below 48, every branch from upgradeTo48 to upgradeTo69 runs once, in
     * order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        //region Template upgrading
        //"ver 16 template upgrading"
        oldUpdateVersion = oldVersion;

        // Below 16 the schema is rebuilt from scratch, and none of the exact-match branches that
        // follow matches a version under 16. The upgradeToNN steps from 48 on still run against
        // the fresh tables, and their column checks then find many columns already present.
        if (oldVersion < 16)
        {
            upgradeOld(database, connectionSource);
        }

        //"ver 17 template upgrading"
        if (oldVersion == 16)
        {
            // Versions 16 to 45 each enter the chained steps at one point. Every chained step ends
            // by calling the next one, so a single matching branch carries the database through to
            // upgrade45to46 and no second exact-match branch is needed.
            upgrade16to17(database, connectionSource);
        }

       //"ver 18 template upgrading"
        if (oldVersion == 17)
        {
            upgrade17to18(database, connectionSource);
        }

       //"ver 18,19,20 template upgrading"
        if (oldVersion == 18 || oldVersion == 19 || oldVersion == 20)
        {
            // Versions 18, 19 and 20 share one entry step, which recreates the attachments table
            // and then joins the chain at upgrade21to22.
            upgrade18_19to21(database, connectionSource);
        }

        //"ver 21 template upgrading"
        if (oldVersion == 21)
        {
            upgrade21to22(database, connectionSource);
        }

        //"ver 22 template upgrading"
        if (oldVersion == 22)
        {
            upgrade22to23(database, connectionSource);
        }

        //"ver 23 template upgrading"
        if (oldVersion == 23)
        {
            upgrade23to24(database, connectionSource);
        }

        //"ver 24 template upgrading"
        if (oldVersion == 24)
        {
            upgrade24to25(database, connectionSource);
        }

        //"ver 25 template upgrading"
        if (oldVersion == 25)
        {
            upgrade25to26(database, connectionSource);
        }

        //"ver 26 template upgrading"
        if (oldVersion == 26)
        {
            upgrade26to27(database, connectionSource);
        }

        //"ver 27 template upgrading"
        if (oldVersion == 27)
        {
            upgrade27to28(database, connectionSource);
        }

        //"ver 28 template upgrading"
        if (oldVersion == 28)
        {
            upgrade28to29(database, connectionSource);
        }

        //"ver 29 template upgrading"
        if (oldVersion == 29)
        {
            upgrade29to30(database, connectionSource);
        }

        //"ver 30 template upgrading"
        if (oldVersion == 30)
        {
            upgrade30to31(database, connectionSource);
        }

        //"ver 31 template upgrading"
        if (oldVersion == 31)
        {
            upgrade31to32(database, connectionSource);
        }

        //"ver 32 template upgrading"
        if (oldVersion == 32)
        {
            upgrade32to33(database, connectionSource);
        }

        //"ver 33 template upgrading"
        if (oldVersion == 33)
        {
            upgrade33to34(database, connectionSource);
        }

        //"ver 34 template upgrading"
        if (oldVersion == 34)
        {
            upgrade34to35(database, connectionSource);
        }

        //"ver 35 template upgrading"
        if (oldVersion == 35)
        {
            upgrade35to36(database, connectionSource);
        }

        //"ver 36 template upgrading"
        if (oldVersion == 36)
        {
            upgrade36to37(database, connectionSource);
        }

        //"ver 37 template upgrading"
        if (oldVersion == 37)
        {
            upgrade37to38(database, connectionSource);
        }

        //"ver 38 template upgrading"
        if (oldVersion == 38)
        {
            upgrade38to39(database, connectionSource);
        }

        //"ver 39 template upgrading"
        if (oldVersion == 39)
        {
            upgrade39to40(database, connectionSource);
        }

        //"ver 40 template upgrading"
        if (oldVersion == 40)
        {
            upgrade40to41(database, connectionSource);
        }

        //"ver 41 template upgrading"
        if (oldVersion == 41)
        {
            upgrade41to42(database, connectionSource);
        }

        //"ver 42 template upgrading"
        if (oldVersion == 42)
        {
            upgrade42to43(database, connectionSource);
        }

        //"ver 43 template upgrading"
        if (oldVersion == 43)
        {
            upgrade43to44(database, connectionSource);
        }

        //"ver 44..46 data upgrading"
        if (oldVersion >=44 && oldVersion <= 46)
        {
            // This range check and the == 45 branch below both match when oldVersion is 45.
            // upgrade44to45 runs and calls upgrade45to46 itself; the next branch then calls
            // upgrade45to46 a second time, where the lackOfLicense check skips the ALTER but
            // docForm is cleared again. For 46 only this branch matches, and upgrade45to46 skips
            // the docForm clear because oldUpdateVersion is not below 46. For 47 neither matches,
            // and the run starts at upgradeTo48.
            upgrade44to45(database, connectionSource);
        }

        //"ver 45 template upgrading"
        if (oldVersion == 45)
        {
            upgrade45to46(database, connectionSource);
        }

        //ver 48 template upgrading
        if (oldVersion < 48)
        {
            // From here on each step is guarded by oldVersion < N rather than ==, and these steps
            // do not call one another. A device several versions behind therefore runs every later
            // step in ascending order; one at 60, for example, runs upgradeTo61 through
            // upgradeTo69.
            upgradeTo48(database, connectionSource);
        }
        //ver 49 template upgrading
        if (oldVersion < 49)
        {
            upgradeTo49(database, connectionSource);
        }
        //ver 50 template upgrading
        if (oldVersion < 50)
        {
            upgradeTo50(database, connectionSource);
        }
        //ver 51 template upgrading
        if (oldVersion < 51)
        {
            upgradeTo51(database, connectionSource);
        }
        //ver 52 template upgrading
        if (oldVersion < 52)
        {
            upgradeTo52(database, connectionSource);
        }
        //ver 53 template upgrading
        if (oldVersion < 53)
        {
            upgradeTo53(database, connectionSource);
        }
        //ver 54 template upgrading
        if (oldVersion < 54)
        {
            upgradeTo54(database, connectionSource);
        }
        //ver 55 template upgrading
        if (oldVersion < 55)
        {
            upgradeTo55(database, connectionSource);
        }
        //ver 56 template upgrading
        if (oldVersion < 56)
        {
            upgradeTo56(database, connectionSource);
        }
        //ver 57 template upgrading
        if (oldVersion < 57)
        {
            upgradeTo57(database, connectionSource);
        }
        //ver 58 template upgrading
        if (oldVersion < 58)
        {
            upgradeTo58(database, connectionSource);
        }
        //ver 59 template upgrading
        if (oldVersion < 59)
        {
            upgradeTo59(database, connectionSource);
        }
        //ver 60 template upgrading
        if (oldVersion < 60)
        {
            upgradeTo60(database, connectionSource);
        }
        //ver 61 template upgrading
        if (oldVersion < 61)
        {
            upgradeTo61(database, connectionSource);
        }
        //ver 62 template upgrading
        if (oldVersion < 62)
        {
            upgradeTo62(database, connectionSource);
        }
        //ver 63 template upgrading
        if (oldVersion < 63)
        {
            upgradeTo63(database, connectionSource);
        }
        //ver 64 template upgrading
        if (oldVersion < 64)
        {
            upgradeTo64(database, connectionSource);
        }
        //ver 65 template upgrading
        if (oldVersion < 65)
        {
            upgradeTo65(database, connectionSource);
        }
        //ver 66 template upgrading
        if (oldVersion < 66)
        {
            upgradeTo66(database, connectionSource);
        }

        //ver 67 template upgrading
        if (oldVersion < 67)
        {
            upgradeTo67(database, connectionSource);
        }

        //ver 68 template upgrading
        if (oldVersion < 68)
        {
            upgradeTo68(database, connectionSource);
        }

        //ver 69 template upgrading
        if (oldVersion < 69)
        {
            // Last step. DATABASE_VERSION is 69, so a later version needs its own branch after
            // this one.
            upgradeTo69(database, connectionSource);
        }
        //endregion
    }

    /**
     * Rewrites stored server addresses on accounts. Each statement replaces one exact old host
     * value with its new one, and accounts holding any other address are left alone. Any exception
     * is logged with the target version and rethrown unchecked, which aborts the whole upgrade and
     * leaves the stored version unchanged.
     */
    private void upgradeTo69(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {

            database.execSQL("UPDATE Accounts SET serverAddress = \"api.survey-app.example\" WHERE serverAddress == \"cloud.survey-app.example\"");
            database.execSQL("UPDATE Accounts SET serverAddress = \"api.stage.survey-app.example\" WHERE serverAddress == \"cloud-stage.survey-app.example\"");

        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 69, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds topCompanyId and SubmitMessageKey text columns to Orders, Documents, Photo and
     * AudioRecords. Each table's column list is read once before its two checks, which is enough
     * because neither check adds the other name. ALTER TABLE ADD without a DEFAULT leaves existing
     * rows NULL, so each add is followed by an UPDATE that sets the empty string on every existing
     * row.
     */
    private void upgradeTo68(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("topCompanyId")) {
                //add topCompanyId column
                database.execSQL("ALTER TABLE Orders ADD topCompanyId TEXT");
                database.execSQL("UPDATE Orders SET topCompanyId = ''");
            }

            if (!tableColumns.contains("SubmitMessageKey")) {
                //add SubmitMessageKey column
                database.execSQL("ALTER TABLE Orders ADD SubmitMessageKey TEXT");
                database.execSQL("UPDATE Orders SET SubmitMessageKey = ''");
            }

            List<String> tableColumnsDoc = getTableColumns(database, "Documents");
            if (!tableColumnsDoc.contains("topCompanyId")) {
                //add topCompanyId column
                database.execSQL("ALTER TABLE Documents ADD topCompanyId TEXT");
                database.execSQL("UPDATE Documents SET topCompanyId = ''");
            }

            if (!tableColumnsDoc.contains("SubmitMessageKey")) {
                //add SubmitMessageKey column
                database.execSQL("ALTER TABLE Documents ADD SubmitMessageKey TEXT");
                database.execSQL("UPDATE Documents SET SubmitMessageKey = ''");
            }

            List<String> tableColumnsPhoto = getTableColumns(database, "Photo");
            if (!tableColumnsPhoto.contains("topCompanyId")) {
                //add topCompanyId column
                database.execSQL("ALTER TABLE Photo ADD topCompanyId TEXT");
                database.execSQL("UPDATE Photo SET topCompanyId = ''");
            }

            if (!tableColumnsPhoto.contains("SubmitMessageKey")) {
                //add SubmitMessageKey column
                database.execSQL("ALTER TABLE Photo ADD SubmitMessageKey TEXT");
                database.execSQL("UPDATE Photo SET SubmitMessageKey = ''");
            }

            List<String> tableColumnsAudio = getTableColumns(database, "AudioRecords");
            if (!tableColumnsAudio.contains("topCompanyId")) {
                //add topCompanyId column
                database.execSQL("ALTER TABLE AudioRecords ADD topCompanyId TEXT");
                database.execSQL("UPDATE AudioRecords SET topCompanyId = ''");
            }

            if (!tableColumnsAudio.contains("SubmitMessageKey")) {
                //add SubmitMessageKey column
                database.execSQL("ALTER TABLE AudioRecords ADD SubmitMessageKey TEXT");
                database.execSQL("UPDATE AudioRecords SET SubmitMessageKey = ''");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 68, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds templateVersion to Orders, and every existing order gets version 1. The step is skipped
     * when the column is already there.
     */
    private void upgradeTo67(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("templateVersion")) {
                //add templateVersion column
                database.execSQL("ALTER TABLE Orders ADD templateVersion INTEGER");
                database.execSQL("UPDATE Orders SET templateVersion = 1");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 67, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Moves accounts from one stored host value to another with a single UPDATE; rows holding any
     * other address are not touched. There is no try block here, so an SQL failure propagates as
     * Android's unchecked SQLException without being logged by this method.
     */
    public void upgradeTo66(SQLiteDatabase database, ConnectionSource connectionSource) {

        database.execSQL("UPDATE Accounts SET serverAddress = \"cloud.survey-app.example\" WHERE serverAddress == \"i.survey-app.example\"");
    }

    /**
     * Removes obsolete columns from four tables by rebuilding them. For each of Orders, Documents,
     * AudioRecords and Photo the order is fixed: rename the table to its _old name, create the new
     * table from the current entity class, then let dropColumns copy the remaining columns across
     * and drop the _old copy. The rename must come first so createTable finds the name free, and
     * dropColumns reads the column list of the _old table, so it has to run before that table is
     * gone.
     */
    private void upgradeTo65(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {

            database.execSQL("ALTER TABLE Orders RENAME TO Orders_old;");

            TableUtils.createTable(connectionSource, Order.class);

            // The double-brace ArrayList is an anonymous subclass filled in its initializer; it
            // only lists names to leave out of the copy, and a listed name the old table lacks
            // changes nothing.
            dropColumns(database, "Orders", new ArrayList<String>() {{
                add("showTestDialog");
                add("docForm");
                add("isXmlOrder");
                add("SubmitAnswersContainerName");
                add("SubmitAudioContainerName");
                add("SubmitPhotoContainerName");
            }});


            database.execSQL("ALTER TABLE Documents RENAME TO Documents_old;");

            TableUtils.createTable(connectionSource, Document.class);

            dropColumns(database, "Documents", new ArrayList<String>() {{
                add("quotasXML");
                add("billingInfo");
                add("SubmitAnswersContainerName");
                add("SubmitAudioContainerName");
                add("SubmitPhotoContainerName");
            }});

            database.execSQL("ALTER TABLE AudioRecords RENAME TO AudioRecords_old;");

            TableUtils.createTable(connectionSource, Audio.class);

            dropColumns(database, "AudioRecords", new ArrayList<String>() {{
                add("SubmitAudioContainerName");
            }});


            database.execSQL("ALTER TABLE Photo RENAME TO Photo_old;");

            TableUtils.createTable(connectionSource, Photo.class);

            dropColumns(database, "Photo", new ArrayList<String>() {{
                add("SubmitPhotoContainerName");
            }});
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 65, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds isKioskModeEnabled (false), password (empty string) and idle (0) to Orders. Each column
     * is added only when the earlier read shows it absent, so running the step again adds nothing
     * twice.
     */
    private void upgradeTo64(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("isKioskModeEnabled")) {
                //add isKioskModeEnabled column
                database.execSQL("ALTER TABLE Orders ADD isKioskModeEnabled BOOLEAN");
                database.execSQL("UPDATE Orders SET isKioskModeEnabled = 0");
            }
            if (!tableColumns.contains("password")) {
                //add password column
                database.execSQL("ALTER TABLE Orders ADD password TEXT");
                database.execSQL("UPDATE Orders SET password = ''");
            }
            if (!tableColumns.contains("idle")) {
                //add idle column
                database.execSQL("ALTER TABLE Orders ADD idle INTEGER");
                database.execSQL("UPDATE Orders SET idle = 0");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 64, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds continuousMessage to Orders, with an empty string on every existing order.
     */
    private void upgradeTo63(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("continuousMessage")) {
                //add continuousMessage column
                database.execSQL("ALTER TABLE Orders ADD continuousMessage TEXT");
                database.execSQL("UPDATE Orders SET continuousMessage = ''");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 63, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds isContinuous to both Orders and Documents, with 0 for false, and IncompleteComment to
     * Documents. The two tables get separate column lists because a name present in one says
     * nothing about the other.
     */
    private void upgradeTo62(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("isContinuous")) {
                //add isContinuous column
                database.execSQL("ALTER TABLE Orders ADD isContinuous BOOLEAN");
                database.execSQL("UPDATE Orders SET isContinuous = 0");
            }

            List<String> tableColumnsDoc = getTableColumns(database, "Documents");
            if (!tableColumnsDoc.contains("IncompleteComment")) {
                //add IncompleteComment column
                database.execSQL("ALTER TABLE Documents ADD IncompleteComment TEXT");
                database.execSQL("UPDATE Documents SET IncompleteComment = ''");
            }
            if (!tableColumnsDoc.contains("isContinuous")) {
                //add isContinuous column
                database.execSQL("ALTER TABLE Documents ADD isContinuous BOOLEAN");
                database.execSQL("UPDATE Documents SET isContinuous = 0");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 62, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds TotalCount to SurveyPoints and seeds it from each row's own Amount, so a point with
     * Amount 12 starts with TotalCount 12. The copy happens only in the pass that creates the
     * column.
     */
    private void upgradeTo61(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumnsSP = getTableColumns(database, "SurveyPoints");
            if (!tableColumnsSP.contains("TotalCount")) {
                database.execSQL("ALTER TABLE SurveyPoints ADD TotalCount INTEGER");
                database.execSQL("UPDATE SurveyPoints SET TotalCount = Amount");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 61, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Blanks the hash of every audio record when the column exists. When this runs right after
     * upgradeTo59, it turns the NULLs left by that ALTER into empty strings. On a device that was
     * already at 59, it discards any hashes stored since then.
     */
    private void upgradeTo60(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumnsAudio = getTableColumns(database, "AudioRecords");
            if (tableColumnsAudio.contains("hash")) {
            database.execSQL("UPDATE AudioRecords SET hash = ''");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 60, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds the hash column with no value, so existing rows stay NULL until upgradeTo60, which
     * always runs next whenever this step runs.
     */
    private void upgradeTo59(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumnsAudio = getTableColumns(database, "AudioRecords");
            if (!tableColumnsAudio.contains("hash")) {
            database.execSQL("ALTER TABLE AudioRecords ADD hash TEXT");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 59, ex);
            throw new RuntimeException(ex);
        }
    }


    /**
     * Adds isSharedOrder to Orders, and every existing order becomes not shared (0).
     */
    private void upgradeTo58(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<String> tableColumnsOrder = getTableColumns(database, "Orders");
            if (!tableColumnsOrder.contains("isSharedOrder")) {
                database.execSQL("ALTER TABLE Orders ADD isSharedOrder BOOLEAN");
                database.execSQL("UPDATE Orders SET isSharedOrder = 0");
            }
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 58, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Three guarded column additions come first, then an unconditional fill of
     * FormSources.templateId. Existing orders get one fixed LastChangedTimestamp constant rather
     * than a value per row, so all migrated orders carry the same timestamp. The templateId column
     * is added with no initial value before the fill below sets it where an order matches.
     */
    private void upgradeTo57(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {

            List<String> tableColumnsDoc = getTableColumns(database, "Documents");
            if (!tableColumnsDoc.contains("ViewedAttachmentsString")) {
                database.execSQL("ALTER TABLE Documents ADD ViewedAttachmentsString TEXT");
                database.execSQL("UPDATE Documents SET ViewedAttachmentsString = ''");
            }
            List<String> tableColumnsOrder = getTableColumns(database, "Orders");
            if (!tableColumnsOrder.contains("LastChangedTimestamp")) {
                database.execSQL("ALTER TABLE Orders ADD LastChangedTimestamp INTEGER");
                database.execSQL("UPDATE Orders SET LastChangedTimestamp = 635851911438300000");
            }
            List<String> tableColumnsForm = getTableColumns(database, "FormSources");
            if (!tableColumnsForm.contains("templateId")) {
                database.execSQL("ALTER TABLE FormSources ADD templateId TEXT");
            }

            // Correlated UPDATE: each form source takes templateId from the order whose id equals
            // its orderId. The EXISTS condition limits it to sources that have such an order, so a
            // source whose order is gone keeps its current templateId instead of being set to NULL
            // by an empty subquery.
            database.execSQL("UPDATE FormSources SET templateId = (SELECT templateId FROM Orders WHERE FormSources.orderId = Orders.id) WHERE EXISTS (SELECT * FROM Orders WHERE FormSources.orderId = Orders.id)");
        }
        catch (Exception ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 57, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Moves form JSON out of Orders.docForm into the FormSources table. The table is created only
     * if missing. When the upgrade started above version 49, one FormSources row per order is
     * inserted with the order id and its docForm as json; for starts at 49 or below nothing is
     * copied. The same templateId fill as in upgradeTo57 follows, then docForm is emptied on every
     * order. Only java.sql.SQLException from TableUtils is caught; execSQL failures are unchecked
     * Android exceptions and leave this method without being logged here.
     */
    private void upgradeTo56(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, FormSource.class);
            if (oldUpdateVersion > 49) {
                database.execSQL("INSERT INTO FormSources (orderId, json) SELECT Orders.id, Orders.docForm FROM Orders");
            }
            //add templateId value
            database.execSQL("UPDATE FormSources SET templateId = (SELECT templateId FROM Orders WHERE FormSources.orderId = Orders.id) WHERE EXISTS (SELECT * FROM Orders WHERE FormSources.orderId = Orders.id)");
            //clear form data
            database.execSQL("UPDATE Orders SET docForm = ''");
        }
        catch (SQLException ex){
            LogManager.logError(TAG, "Error on upgrade db To v." + 56 +", " + "Forms table creation", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Adds four required-test columns to Orders: the two counters start at 0 and the two flags at
     * false, each added only when missing. There is no try block, so an SQL failure propagates
     * straight out of onUpgrade.
     */
    private void upgradeTo55(SQLiteDatabase database, ConnectionSource connectionSource) {
        List<String> tableColumns = getTableColumns(database, "Orders");
        //add requiredTestAmount column
        if (!tableColumns.contains("requiredTestAmount")) {
        database.execSQL("ALTER TABLE Orders ADD requiredTestAmount INTEGER");
        database.execSQL("UPDATE Orders SET requiredTestAmount = 0");}
        //add requiredTestCount column
        if (!tableColumns.contains("requiredTestCount")) {
        database.execSQL("ALTER TABLE Orders ADD requiredTestCount INTEGER");
        database.execSQL("UPDATE Orders SET requiredTestCount = 0");}
        //add requiredTestConfirmed column
        if (!tableColumns.contains("requiredTestConfirmed")) {
        database.execSQL("ALTER TABLE Orders ADD requiredTestConfirmed BOOLEAN");
        database.execSQL("UPDATE Orders SET requiredTestConfirmed = 0");}
        //add requiredTestConfirmSended column
        if (!tableColumns.contains("requiredTestConfirmSended")) {
        database.execSQL("ALTER TABLE Orders ADD requiredTestConfirmSended BOOLEAN");
        database.execSQL("UPDATE Orders SET requiredTestConfirmSended = 0");}
    }

    /**
     * If SurveyPoints lacks pointId, the table is dropped and recreated from the entity, so every
     * stored survey point is discarded rather than migrated. The true flag of dropTable makes
     * ORMLite ignore errors such as a missing table. Orders then gets storeIncomplete, and
     * Documents gets isIncomplete and ExtendedInformation.
     */
    private void upgradeTo54(SQLiteDatabase database, ConnectionSource connectionSource) {
        //check Survey pointID column exists or not
        if (!getTableColumns(database, "SurveyPoints").contains("pointId"))
        {
            try {
                //drop the table
                TableUtils.dropTable(connectionSource, SurveyPoint.class, true);
                //and create the table again with new column
                TableUtils.createTable(connectionSource, SurveyPoint.class);
            } catch (SQLException ex) {
                LogManager.logError(TAG, "Error on upgrade db To v." + 54 + ", SurveyPoints table recreation", ex);
                throw new RuntimeException(ex);
            }
        }

        List<String> tableColumns = getTableColumns(database, "Orders");
        //add storeIncomplete column
        if (!tableColumns.contains("storeIncomplete")) {
        database.execSQL("ALTER TABLE Orders ADD storeIncomplete BOOLEAN");
        database.execSQL("UPDATE Orders SET storeIncomplete = 0");
        }

        List<String> tableColumnsDoc = getTableColumns(database, "Documents");
        //add isIncomplete column
        if (!tableColumnsDoc.contains("isIncomplete")) {
        database.execSQL("ALTER TABLE Documents ADD isIncomplete BOOLEAN");
        database.execSQL("UPDATE Documents SET isIncomplete = 0");
        }

        //add ExtendedInformation column
        if (!tableColumnsDoc.contains("ExtendedInformation")) {
        database.execSQL("ALTER TABLE Documents ADD ExtendedInformation TEXT");
        database.execSQL("UPDATE Documents SET ExtendedInformation = ''");
        }
    }

    /**
     * Creates SurveyPoints when absent, so upgradeTo54, which runs right after it, finds that
     * table when it reads the columns. It then adds projectType and surveyPointsJson to Orders and
     * surveyPointID to Documents, all seeded with empty strings.
     */
    private void upgradeTo53(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, SurveyPoint.class);
        } catch (SQLException ex) {
            LogManager.logError(TAG, "Error on upgrade db To v." + 53 + ", SurveyPoints table creation", ex);
            throw new RuntimeException(ex);
        }
        List<String> tableColumns = getTableColumns(database, "Orders");
        //add projectType column
        if (!tableColumns.contains("projectType")) {
        database.execSQL("ALTER TABLE Orders ADD projectType TEXT");
        database.execSQL("UPDATE Orders SET projectType = ''");
        }

        //add surveyPointsJson column
        if (!tableColumns.contains("surveyPointsJson")) {
        database.execSQL("ALTER TABLE Orders ADD surveyPointsJson TEXT");
        database.execSQL("UPDATE Orders SET surveyPointsJson = ''");
        }

        List<String> tableColumnsDoc = getTableColumns(database, "Documents");
        //add surveyPointID column
        if (!tableColumnsDoc.contains("surveyPointID")) {
        database.execSQL("ALTER TABLE Documents ADD surveyPointID TEXT");
        database.execSQL("UPDATE Documents SET surveyPointID = ''");
        }
    }

    /**
     * Adds fillOptionLog to Documents and seeds existing rows with the text [] rather than an
     * empty string.
     */
    private void upgradeTo52(SQLiteDatabase database, ConnectionSource connectionSource) {
        List<String> tableColumns = getTableColumns(database, "Documents");
        //add fillOptionLog column
        if (!tableColumns.contains("fillOptionLog")) {
        database.execSQL("ALTER TABLE Documents ADD fillOptionLog TEXT");
        database.execSQL("UPDATE Documents SET fillOptionLog = '[]'");
        }
    }

    /**
     * Adds fileNotFoundCounter, starting at 0, to AudioRecords and Photo, checking each table's
     * columns separately.
     */
    private void upgradeTo51(SQLiteDatabase database, ConnectionSource connectionSource) {
        //check fileNotFoundCounter column exists or not
        if (!getTableColumns(database, "AudioRecords").contains("fileNotFoundCounter")) {
        database.execSQL("ALTER TABLE AudioRecords ADD fileNotFoundCounter INTEGER");
        database.execSQL("UPDATE AudioRecords SET fileNotFoundCounter = 0");
        }

        //check fileNotFoundCounter column exists or not
        if (!getTableColumns(database, "Photo").contains("fileNotFoundCounter")) {
        database.execSQL("ALTER TABLE Photo ADD fileNotFoundCounter INTEGER");
        database.execSQL("UPDATE Photo SET fileNotFoundCounter = 0");
        }
    }

    /**
     * Adds the isFlex flag to Quotas, false for every existing quota.
     */
    private void upgradeTo50(SQLiteDatabase database, ConnectionSource connectionSource) {
        //check flexColumn exists or not
        if (!getTableColumns(database, "Quotas").contains("isFlex")) {
        database.execSQL("ALTER TABLE Quotas ADD isFlex BOOLEAN");
        database.execSQL("UPDATE Quotas SET isFlex = 0");}
    }

    /**
     * Adds quotasXML to Documents as empty text and isXmlOrder to Orders. Unlike most flags in
     * this class, existing orders get isXmlOrder = 1, that is true. Both columns are removed again
     * by upgradeTo65 through dropColumns.
     */
    private void upgradeTo49(SQLiteDatabase database, ConnectionSource connectionSource) {
        //check quotasXML column exists or not
        if (!getTableColumns(database, "Documents").contains("quotasXML")) {
        database.execSQL("ALTER TABLE Documents ADD quotasXML TEXT");
        database.execSQL("UPDATE Documents SET quotasXML = ''");}

        //check isXmlOrder column exists or not
        if (!getTableColumns(database, "Orders").contains("isXmlOrder")) {
        database.execSQL("ALTER TABLE Orders ADD isXmlOrder BOOLEAN");
        database.execSQL("UPDATE Orders SET isXmlOrder = 1");}
    }

    /**
     * Adds number to Documents, with -1 on existing rows. Errors are logged and swallowed, so a
     * failure here does not stop the later steps, unlike the try blocks in upgradeTo56 and later,
     * which rethrow.
     */
    private void upgradeTo48(SQLiteDatabase database, ConnectionSource connectionSource) {
        //check number column exists or not
        try {
            List<String> tableColumns = getTableColumns(database, "Documents");
            if (!tableColumns.contains("number")) {
                database.execSQL("ALTER TABLE Documents ADD number INTEGER");
                database.execSQL("UPDATE Documents SET number = -1");
            }

        } catch (Exception ex) {
            LogManager.e( TAG, "Db upgrading error to ver 48", ex);
        }
    }

    /**
     * Final chained step; it calls nothing further and returns to onUpgrade. It adds lackOfLicense
     * (false) to Orders and, only when the upgrade started below 46, empties docForm on every
     * order. Errors are logged and swallowed.
     */
    private void upgrade45to46(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {

            //check lackOfLicense column exists or not
            List<String> tableColumns = getTableColumns(database, "Orders");
            if (!tableColumns.contains("lackOfLicense")) {
                database.execSQL("ALTER TABLE Orders ADD lackOfLicense BOOLEAN");
                database.execSQL("UPDATE Orders SET lackOfLicense = 0");
            }

            if (oldUpdateVersion < 46) {
                //clear form data
                database.execSQL("UPDATE Orders SET docForm = ''");
            }


        } catch (Exception ex) {
            LogManager.e( TAG, "Db upgrading error from ver 45 to 46", ex);
        }
    }

    /**
     * Adds the submit-state columns: SubmitPhotoContainerName and isSended on Documents, and
     * isSended on Photo and AudioRecords, each only when missing. The next step is called after
     * the try block, so it runs even when this one failed and was only logged.
     */
    private void upgrade44to45(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            //check SubmitPhotoContainerName column exists or not
            List<String> tableColumns = getTableColumns(database, "Documents");
            if (!tableColumns.contains("SubmitPhotoContainerName")) {
                database.execSQL("ALTER TABLE Documents ADD SubmitPhotoContainerName TEXT");
                database.execSQL("UPDATE Documents SET SubmitPhotoContainerName = ''");
            }

            ////check isSended column exists or not
            if (!tableColumns.contains("isSended")) {
                database.execSQL("ALTER TABLE Documents ADD isSended BOOLEAN");
                database.execSQL("UPDATE Documents SET isSended = 0");
            }

            ////check isSended column exists or not
            List<String> tableColumnsPhoto = getTableColumns(database, "Photo");
            if (!tableColumnsPhoto.contains("isSended")) {
                database.execSQL("ALTER TABLE Photo ADD isSended BOOLEAN");
                database.execSQL("UPDATE Photo SET isSended = 0");
            }

            ////check isSended column exists or not
            List<String> tableColumnsAudio = getTableColumns(database, "AudioRecords");
            if (!tableColumnsAudio.contains("isSended")) {
                database.execSQL("ALTER TABLE AudioRecords ADD isSended BOOLEAN");
                database.execSQL("UPDATE AudioRecords SET isSended = 0");
            }

        } catch (Exception ex) {
            LogManager.e( TAG, "Db upgrading error from ver 44 to 45", ex);
        }

        upgrade45to46(database, connectionSource);
    }

    /**
     * Creates the LogObject table. A failure, such as createTable finding the table already there,
     * is logged, and the chain still continues to upgrade44to45.
     */
    public void upgrade43to44(SQLiteDatabase database, ConnectionSource connectionSource) {
        //LogObject
        try {
            TableUtils.createTable(connectionSource, LogObject.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Db upgrading error from ver 43 to 44", e);
        }

        upgrade44to45(database, connectionSource);
    }

    /**
     * Adds advancedControlQueueName to Orders without checking for it first. If the ALTER throws,
     * the exception is logged and the chain goes on to upgrade43to44.
     */
    public void upgrade42to43(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        try {
            database.execSQL("ALTER TABLE Orders ADD advancedControlQueueName TEXT");
            database.execSQL("UPDATE Orders SET advancedControlQueueName = ''");
        } catch (Exception ex) {
            LogManager.e( TAG, "Db upgrading error from ver 42 to 43", ex);
        }

        upgrade43to44(database, connectionSource);
    }

    /**
     * Moves the attachment-to-template link out of Attachments into its own TemplateToAttachment
     * table. Order matters: link rows are copied while Attachments still has templateId, and only
     * then is Attachments rebuilt without it through rename, createTable and dropColumns. Quotas
     * gets InitialAmount 0.0. Documents gets formFieldsSeed only when the upgrade started at 35 or
     * later, because starts below 35 already passed through upgrade34to35, which rebuilt Documents
     * from its entity. All of it runs in a nested transaction.
     */
    public void upgrade41to42(SQLiteDatabase database, ConnectionSource connectionSource) {
        //AttachmentDAO
        database.beginTransaction();
        try {
            TableUtils.createTable(connectionSource, TemplateToAttachment.class);
            // Each attachment yields one link row: its templateId, with the attachment's own id as
            // attachmentId.
            database.execSQL("INSERT INTO TemplateToAttachment (templateId, attachmentId) SELECT templateId, id FROM Attachments");

            database.execSQL("ALTER TABLE Attachments RENAME TO Attachments_old;");
            TableUtils.createTable(connectionSource, Attachment.class);
            dropColumns(database, "Attachments", new ArrayList<String>() {{ add("templateId"); }});

            //DocumentDAO
            if (oldUpdateVersion >= 35) {
                database.execSQL("ALTER TABLE Documents ADD formFieldsSeed TEXT");
                database.execSQL("UPDATE Documents SET formFieldsSeed = ''");
            }

            //QuotaDAO
            database.execSQL("ALTER TABLE Quotas ADD InitialAmount REAL");
            database.execSQL("UPDATE Quotas SET InitialAmount = 0.0");

            // Marks the nested transaction to commit. An exception before this point leaves it
            // unmarked, so endTransaction in the finally block rolls it back.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // Only java.sql.SQLException thrown by TableUtils lands here; it is logged, and after
            // the rollback the chain still continues. Failures from execSQL are unchecked Android
            // exceptions: they pass through finally and abort the upgrade.
            LogManager.e(TAG, "Upgrading db error main.db from ver 41 to 42", e);
        } finally {
            database.endTransaction();
        }

        upgrade42to43(database, connectionSource);
    }

    /**
     * Creates the AControl and Photo tables, then adds SubmitPhotoContainerName (empty) and
     * isAdvancedControl (0) to Orders. The two Documents columns are added only for starts at 35
     * or later, because earlier starts had Documents rebuilt by upgrade34to35 in this same pass. A
     * TableUtils failure is logged without the exception object, and the chain continues.
     */
    public void upgrade40to41(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            //Create new tables
            TableUtils.createTable(connectionSource, AControl.class);
            TableUtils.createTable(connectionSource, Photo.class);

            //OrderDAO
            database.execSQL("ALTER TABLE Orders ADD SubmitPhotoContainerName TEXT");
            database.execSQL("UPDATE Orders SET SubmitPhotoContainerName = ''");

            database.execSQL("ALTER TABLE Orders ADD isAdvancedControl INTEGER");
            database.execSQL("UPDATE Orders SET isAdvancedControl = 0");

            //DocumentDAO
            if (oldUpdateVersion >= 35) {
                database.execSQL("ALTER TABLE Documents ADD fieldsTimeStampsSequence TEXT");
                database.execSQL("UPDATE Documents SET fieldsTimeStampsSequence = ''");

                database.execSQL("ALTER TABLE Documents ADD respondentSearchTime INTEGER");
                database.execSQL("UPDATE Documents SET respondentSearchTime = 0");
            }

        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 40 to 41");
        }

        upgrade41to42(database, connectionSource);
    }

    /**
     * AudioRecords gets orderId only when the upgrade started at 35 or later; a start below 35
     * passed through upgrade34to35, which rebuilt AudioRecords from the Audio entity. There is no
     * try block, so a failed ALTER aborts the upgrade.
     */
    public void upgrade39to40(SQLiteDatabase database, ConnectionSource connectionSource) {
        //AudioDAO
        if (oldUpdateVersion >= 35) {
            database.execSQL("ALTER TABLE AudioRecords ADD orderId TEXT");
            database.execSQL("UPDATE AudioRecords SET orderId = ''");
        }

        upgrade40to41(database, connectionSource);
    }

    /**
     * Adds isClosedOnServer to Orders as 0. Without a try block, a failed ALTER aborts the whole
     * upgrade.
     */
    public void upgrade38to39(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD isClosedOnServer INTEGER");
        database.execSQL("UPDATE Orders SET isClosedOnServer = 0");

        upgrade39to40(database, connectionSource);
    }

    /**
     * Adds reporterData and masterProjectId to Orders and Documents, filled with {} and an empty
     * string. For Documents the ALTERs are guarded by the starting version but the UPDATEs are
     * not. They therefore need the columns to exist either from these ALTERs or from the table
     * rebuilt by upgrade34to35.
     */
    public void upgrade37to38(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD reporterData TEXT");
        database.execSQL("ALTER TABLE Orders ADD masterProjectId TEXT");
        database.execSQL("UPDATE Orders SET reporterData = \"{}\"");
        database.execSQL("UPDATE Orders SET masterProjectId = \"\"");

        //DocumentDAO
        if (oldUpdateVersion >= 35) {
            database.execSQL("ALTER TABLE Documents ADD reporterData TEXT");
            database.execSQL("ALTER TABLE Documents ADD masterProjectId TEXT");
        }
        database.execSQL("UPDATE Documents SET reporterData = \"{}\"");
        database.execSQL("UPDATE Documents SET masterProjectId = \"\"");

        upgrade38to39(database, connectionSource);
    }

    /**
     * Lowercases every stored login, so an account saved as User1 becomes user1. SQLite's built-in
     * lower() changes only ASCII letters unless an extension replaces it.
     */
    public void upgrade36to37(SQLiteDatabase database, ConnectionSource connectionSource) {
        //AccountDAO
        database.execSQL("UPDATE Accounts SET login = lower(login)");

        upgrade37to38(database, connectionSource);
    }

    /**
     * Adds isTestProject to Orders and Documents as 0. As in the other guarded steps, the
     * Documents ALTER is skipped for starts below 35, while the UPDATE always runs.
     */
    public void upgrade35to36(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD isTestProject INTEGER");
        database.execSQL("UPDATE Orders SET isTestProject = 0");
        //DocumentDAO
        if (oldUpdateVersion >= 35) {
            database.execSQL("ALTER TABLE Documents ADD isTestProject INTEGER");
        }
        database.execSQL("UPDATE Documents SET isTestProject = 0");

        upgrade36to37(database, connectionSource);
    }

    /**
     * Rebuilds Documents without formXml and AudioRecords without fieldsAudioTimeStamps, then
     * resets their send fields: container names answers and audios, queue data, and
     * currentSendStatus -1 on every document. Orders gets orderName copied from templateName and
     * localCount 0, and Quotas gets LocalAmount 0. The UPDATEs on the rebuilt tables need the
     * columns that createTable took from the current Document and Audio entities.
     */
    public void upgrade34to35(SQLiteDatabase database, ConnectionSource connectionSource) {
        database.beginTransaction();
        try {
            //DocumentDAO
            database.execSQL("ALTER TABLE Documents RENAME TO Documents_old;");

            TableUtils.createTable(connectionSource, Document.class);

            // Runs after the rename and createTable above, and copies every Documents_old column
            // except formXml into the new table.
            dropColumns(database, "Documents", new ArrayList<String>() {{ add("formXml"); }});

            database.execSQL("UPDATE Documents SET SubmitAnswersContainerName = \"answers\"");
            database.execSQL("UPDATE Documents SET SubmitAudioContainerName = \"audios\"");
            database.execSQL("UPDATE Documents SET SubmitQueueName = \"data\"");
            database.execSQL("UPDATE Documents SET currentSendStatus = -1");

            //Audios DAO
            database.execSQL("ALTER TABLE AudioRecords RENAME TO AudioRecords_old;");

            TableUtils.createTable(connectionSource, Audio.class);

            dropColumns(database, "AudioRecords", new ArrayList<String>() {{ add("fieldsAudioTimeStamps"); }});

            database.execSQL("UPDATE AudioRecords SET SubmitAudioContainerName = \"audios\"");
            database.execSQL("UPDATE AudioRecords SET SubmitQueueName = \"data\"");

            //OrderDAO
            database.execSQL("ALTER TABLE Orders ADD orderName TEXT");
            // Each order's orderName starts as a copy of its own templateName; an order whose
            // templateName is Store audit gets orderName Store audit.
            database.execSQL("UPDATE Orders SET orderName = templateName");

            database.execSQL("ALTER TABLE Orders ADD localCount INTEGER");
            database.execSQL("UPDATE Orders SET localCount = 0");

            //QuotaDAO
            database.execSQL("ALTER TABLE Quotas ADD LocalAmount INTEGER");
            database.execSQL("UPDATE Quotas SET LocalAmount = 0");

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // Only TableUtils failures are caught, and they are logged without the exception
            // object; execSQL errors are unchecked, pass through finally, roll back and abort the
            // upgrade.
            LogManager.e( TAG, "Upgrading db error main.db from ver 34 to 35");
        } finally {
            database.endTransaction();
        }

        upgrade35to36(database, connectionSource);
    }

    /**
     * Adds routing columns to Orders: answer and audio container names, a queue name and a quotas
     * timestamp, defaulting to answers, audios, data and -1. All four ALTERs run before the
     * UPDATEs, so every column exists when it is filled.
     */
    public void upgrade33to34(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD SubmitAnswersContainerName TEXT");
        database.execSQL("ALTER TABLE Orders ADD SubmitAudioContainerName TEXT");
        database.execSQL("ALTER TABLE Orders ADD SubmitQueueName TEXT");
        database.execSQL("ALTER TABLE Orders ADD QuotasTimestamp INTEGER");

        database.execSQL("UPDATE Orders SET SubmitAnswersContainerName = \"answers\"");
        database.execSQL("UPDATE Orders SET SubmitAudioContainerName = \"audios\"");
        database.execSQL("UPDATE Orders SET SubmitQueueName = \"data\"");
        database.execSQL("UPDATE Orders SET QuotasTimestamp = -1");

        upgrade34to35(database, connectionSource);
    }

    /**
     * Adds billingInfo to Documents as the text []; upgradeTo65 later drops this column again.
     */
    public void upgrade32to33(SQLiteDatabase database, ConnectionSource connectionSource) {
        //DocumentDAO
        database.execSQL("ALTER TABLE Documents ADD billingInfo TEXT");
        database.execSQL("UPDATE Documents SET billingInfo = \"[]\"");

        upgrade33to34(database, connectionSource);
    }

    /**
     * Order matters: rows already holding the newer address are deleted first, and then rows with
     * the older address are switched to it. An account stored under the newer address before this
     * step is gone afterwards, while one stored under the older address survives with the new
     * value.
     */
    public void upgrade31to32(SQLiteDatabase database, ConnectionSource connectionSource) {
        //AccountDAO
        database.execSQL("DELETE FROM Accounts WHERE serverAddress == \"i.survey-app.example\"");
        database.execSQL("UPDATE Accounts SET serverAddress = \"i.survey-app.example\" WHERE serverAddress == \"survey-app.example\"");

        upgrade32to33(database, connectionSource);
    }

    /**
     * Adds isTied to Quotas as 0 for every existing quota.
     */
    public void upgrade30to31(SQLiteDatabase database, ConnectionSource connectionSource) {
        //QuotaDAO
        database.execSQL("ALTER TABLE Quotas ADD isTied INTEGER");
        database.execSQL("UPDATE Quotas SET isTied = 0");

        upgrade31to32(database, connectionSource);
    }

    /**
     * Adds fakeAnswerID to Quotas as an empty string.
     */
    public void upgrade29to30(SQLiteDatabase database, ConnectionSource connectionSource) {
        //QuotaDAO
        database.execSQL("ALTER TABLE Quotas ADD fakeAnswerID TEXT");
        database.execSQL("UPDATE Quotas SET fakeAnswerID = \"\"");

        upgrade30to31(database, connectionSource);
    }

    /**
     * Adds parentFieldID and parentQuotaID to Quotas, both as empty strings; both ALTERs run
     * before either UPDATE.
     */
    public void upgrade28to29(SQLiteDatabase database, ConnectionSource connectionSource) {
        //QuotaDAO
        database.execSQL("ALTER TABLE Quotas ADD parentFieldID TEXT");
        database.execSQL("ALTER TABLE Quotas ADD parentQuotaID TEXT");
        database.execSQL("UPDATE Quotas SET parentFieldID = \"\"");
        database.execSQL("UPDATE Quotas SET parentQuotaID = \"\"");

        upgrade29to30(database, connectionSource);
    }

    /**
     * Adds fieldsFontSize to Orders as TEXT with an empty string, not a number.
     */
    public void upgrade27to28(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD fieldsFontSize TEXT");
        database.execSQL("UPDATE Orders SET fieldsFontSize = \"\"");

        upgrade28to29(database, connectionSource);
    }

    /**
     * Adds showTestDialog to Orders with 1 on every existing order; upgradeTo65 later drops this
     * column.
     */
    public void upgrade26to27(SQLiteDatabase database, ConnectionSource connectionSource) {
        database.execSQL("ALTER TABLE Orders ADD showTestDialog INTEGER");
        database.execSQL("UPDATE Orders SET showTestDialog = 1");

        upgrade27to28(database, connectionSource);
    }

    /**
     * Adds rotationSeed to Orders with a fixed 2 on existing orders. It then deletes quotas whose
     * orderId matches no order id, so a quota pointing at a removed order is gone after this step.
     */
    public void upgrade25to26(SQLiteDatabase database, ConnectionSource connectionSource) {
        database.execSQL("ALTER TABLE Orders ADD rotationSeed INTEGER");
        database.execSQL("UPDATE Orders SET rotationSeed = 2");

        database.execSQL("DELETE FROM Quotas WHERE orderId NOT IN (SELECT id FROM Orders)");

        upgrade26to27(database, connectionSource);
    }

    /**
     * Adds supportedVersion to Orders, marking every existing order with the text 1.4.
     */
    public void upgrade24to25(SQLiteDatabase database, ConnectionSource connectionSource) {
        //OrderDAO
        database.execSQL("ALTER TABLE Orders ADD supportedVersion TEXT");
        database.execSQL("UPDATE Orders SET supportedVersion = \"1.4\"");

        upgrade25to26(database, connectionSource);
    }

    /**
     * Creates the AudioRecords table from the Audio entity. Unlike the later chained steps that
     * log and go on, a failure here is rethrown and stops the upgrade.
     */
    public void upgrade23to24(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            //AudiosDAO
            TableUtils.createTable(connectionSource, Audio.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 23 to 24");
            throw new RuntimeException(e);
        }

        upgrade24to25(database, connectionSource);
    }

    /**
     * Drops Quotas and recreates it empty, so all stored quotas are discarded. The true flag makes
     * dropTable ignore errors such as a missing table.
     */
    public void upgrade22to23(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            //QuotasDAO
            TableUtils.dropTable(connectionSource, Quota.class, true);
            TableUtils.createTable(connectionSource, Quota.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 22 to 23");
            throw new RuntimeException(e);
        }

        upgrade23to24(database, connectionSource);
    }

    /**
     * Removes the Templates table if present and creates the Orders table from the Order entity; a
     * TableUtils failure is rethrown.
     */
    public void upgrade21to22(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            database.execSQL("DROP TABLE IF EXISTS Templates");
            //OrderDAO
            TableUtils.createTable(connectionSource, Order.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 21 to 22");
            throw new RuntimeException(e);
        }

        upgrade22to23(database, connectionSource);
    }

    /**
     * Drops and recreates the attachments table, discarding its rows, then continues at
     * upgrade21to22.
     */
    public void upgrade18_19to21(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            //AttachmentDAO
            TableUtils.dropTable(connectionSource, Attachment.class, true);
            TableUtils.createTable(connectionSource, Attachment.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 18,19 to 21");
            throw new RuntimeException(e);
        }

        upgrade21to22(database, connectionSource);
    }

    /**
     * Drops Orders and recreates it empty, then continues the chain.
     */
    public void upgrade17to18(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            //OrderDAO
            TableUtils.dropTable(connectionSource, Order.class, true);
            TableUtils.createTable(connectionSource, Order.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 17 to 18");
            throw new RuntimeException(e);
        }

        upgrade18_19to21(database, connectionSource);
    }

    /**
     * Entry point for version 16: drops Documents and recreates it empty, then passes through
     * every later chained step.
     */
    public void upgrade16to17(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            //DocumentDAO
            TableUtils.dropTable(connectionSource, Document.class, true);
            TableUtils.createTable(connectionSource, Document.class);
        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 16 to 17");
            throw new RuntimeException(e);
        }

        upgrade17to18(database, connectionSource);
    }

    /**
     * For databases below 16. It drops the main tables, including the DeviceInitModel table that
     * onCreate does not recreate, then calls onCreate to build the current schema. It does not
     * continue to upgrade16to17; control returns to onUpgrade, which goes on to the upgradeToNN
     * steps.
     */
    public void upgradeOld(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            TableUtils.dropTable(connectionSource, Account.class, true);
            TableUtils.dropTable(connectionSource, Order.class, true);
            TableUtils.dropTable(connectionSource, Document.class, true);
            TableUtils.dropTable(connectionSource, Answer.class, true);
            TableUtils.dropTable(connectionSource, Quota.class, true);
            TableUtils.dropTable(connectionSource, DeviceInitModel.class, true);

            onCreate(database, connectionSource);

        } catch (SQLException e) {
            LogManager.e(TAG, "Upgrading db error main.db from ver 16 to 17");
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the table's _old version into the new table minus the given columns, then drops the
     * _old version. The caller must already have renamed the old table and created the new one,
     * and the new table must contain every column that remains. Example: old columns
     * id,docForm,name with docForm listed give the text id,docForm,name, which becomes id,name,
     * and then INSERT INTO t (id,name) SELECT id,name FROM t_old.
     */
    private void dropColumns(SQLiteDatabase database, String table, ArrayList<String> columns) {
        List<String> updatedTableColumns = getTableColumns(database, table + "_old");

        String fields = TextUtils.join(",", updatedTableColumns);
        for (String column : columns) {
            // Removing the name with a leading comma handles a column in a middle or last
            // position, and removing it with a trailing comma handles one in first position.
            fields = fields.replace("," + column, "").replace(column + ",", "");
        }

        // Copying by an explicit column list lets the new table's column order differ from the old
        // one; new columns left out of the list get their defaults.
        database.execSQL("INSERT INTO " + table + " (" + fields + ") SELECT " + fields + " FROM " + table + "_old;");

        database.execSQL("DROP TABLE " + table + "_old;");
    }

    private List<String> getTableColumns(SQLiteDatabase db, String table) {
        ArrayList<String> columns = new ArrayList<String>();
        String cmd = "pragma table_info(" + table + ");";
        Cursor cur = db.rawQuery(cmd, null);

        while (cur.moveToNext()) {
            columns.add(cur.getString(cur.getColumnIndex("name")));
        }
        cur.close();

        return columns;
    }

    //region DAOs GET
    public OrderDAO getOrderDAO() throws SQLException {
        // Built on first call against the helper's current connection source and reused
        // afterwards. close() resets the field, so a call after close builds a new DAO. The other
        // getters below follow the same pattern for their own entity.
        if (orderDAO == null) {
            orderDAO = new OrderDAO(getConnectionSource(), Order.class);
        }
        return orderDAO;
    }

    public DocumentDAO getDocumentDAO() throws SQLException {
        if (documentDAO == null) {
            documentDAO = new DocumentDAO(getConnectionSource(), Document.class);
        }
        return documentDAO;
    }

    public AccountDAO getAccountDAO() throws SQLException {
        if (accountDAO == null) {
            accountDAO = new AccountDAO(getConnectionSource(), Account.class);
        }
        return accountDAO;
    }

    public AnswerDAO getAnswerDAO() throws SQLException {
        if (answerDAO == null) {
            answerDAO = new AnswerDAO(getConnectionSource(), Answer.class);
        }
        return answerDAO;
    }

    public QuotaDAO getQuotaDAO() throws SQLException {
        if (quotaDAO == null) {
            quotaDAO = new QuotaDAO(getConnectionSource(), Quota.class);
        }
        return quotaDAO;
    }

    public AttachmentDAO getAttachmentDAO() throws SQLException {
        if (attachmentDAO == null) {
            attachmentDAO = new AttachmentDAO(getConnectionSource(), Attachment.class);
        }
        return attachmentDAO;
    }

    public TemplateToAttachmentDAO getTemplateToAttachmentDAO() throws SQLException {
        if (templateToAttachmentDAO == null) {
            templateToAttachmentDAO = new TemplateToAttachmentDAO(getConnectionSource(), TemplateToAttachment.class);
        }
        return templateToAttachmentDAO;
    }

    public AudioDAO getAudioDAO() throws SQLException {
        if (audioDAO == null) {
            audioDAO = new AudioDAO(getConnectionSource(), Audio.class);
        }
        return audioDAO;
    }

    public PhotoDAO getPhotoDAO() throws SQLException {
        if (photoDAO == null) {
            photoDAO = new PhotoDAO(getConnectionSource(), Photo.class);
        }
        return photoDAO;
    }

    public AControlDAO getAControlDAO() throws SQLException {
        if (aControlDAO == null) {
            aControlDAO = new AControlDAO(getConnectionSource(), AControl.class);
        }
        return aControlDAO;
    }

    public SurveyPointDAO getSurveyPointDAO() throws SQLException {
        if (surveyPointDAO == null) {
            surveyPointDAO = new SurveyPointDAO(getConnectionSource(), SurveyPoint.class);
        }
        return surveyPointDAO;
    }

    public FormSourceDAO getFormSourceDAO() throws SQLException {
        if (formSourceDAO == null) {
            formSourceDAO = new FormSourceDAO(getConnectionSource(), FormSource.class);
        }
        return formSourceDAO;
    }
    //endregion

    public void runInTransaction(Callable<Void> func) throws SQLException{
        // Runs func inside an ORMLite transaction on the helper's connection source. If it
        // returns, the work is committed; if it throws, the work is rolled back and the failure
        // surfaces as SQLException. The Void result is discarded.
        TransactionManager.callInTransaction(getConnectionSource(), func);
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // super.close() closes the connection source first. The DAO fields are then nulled because
        // the cached DAOs were built on that source, and the next getter call creates a fresh one.
        super.close();
        accountDAO = null;
        orderDAO = null;
        documentDAO = null;
        answerDAO = null;
        quotaDAO = null;
        attachmentDAO = null;
        templateToAttachmentDAO = null;
        audioDAO = null;
        photoDAO = null;
        aControlDAO = null;
        surveyPointDAO = null;
        formSourceDAO = null;
    }
}
