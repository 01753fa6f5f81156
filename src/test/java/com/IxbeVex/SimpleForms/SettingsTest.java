package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Dialogs.CheckMediaDialog;
import com.IxbeVex.SimpleForms.View.photo.PictureTakerActivity;
import com.IxbeVex.SimpleForms.fragments.TestConnectionFragment;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.utils.Backup.BackupManager;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs (25-31), from the main menu and as a guest from the login screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {
    private static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");
    private final ProxySelector networkProxySelector = ProxySelector.getDefault();
    private final Locale locale = Locale.getDefault();
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Screens are closed as Android would, and the JVM-wide proxy selector and locale restored.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        opened.clear();
        ProxySelector.setDefault(networkProxySelector);
        Locale.setDefault(locale);
    }

    /** Logs in, opens the main screen and picks Settings in its menu. */
    private static SettingsActivity settingsFromMainMenu() throws Exception {
        LoginActivity login = loginAsUser();
        documentService();
        SimpleFormsActivity main = open(SimpleFormsActivity.class, nextStarted(login)).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.btnSettings));
        return open(SettingsActivity.class, started(main, SettingsActivity.class)).get();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Starts the app and taps the login screen's settings button. */
    private static ActivityController<SettingsActivity> settingsAsGuest() {
        LoginActivity login = startApp();
        login.findViewById(R.id.btnSettings).performClick();
        Intent intent = started(login, SettingsActivity.class);
        assertTrue(intent.getBooleanExtra(SettingsActivity.ALLOW_GUESTS, false));
        return open(SettingsActivity.class, intent);
    }

    private static Intent started(Activity from, Class<?> expected) {
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View dialog(android.support.v4.app.FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Set<File> driveFiles() {
        File[] files = new File(StubServer.received(), "drive").listFiles();
        return files == null ? new HashSet<File>() : new HashSet<>(java.util.Arrays.asList(files));
    }

    /** Waits until the upload API holds one more file than before and returns it. */
    private static byte[] nextDriveUpload(Set<File> before) throws Exception {
        waitFor(() -> driveFiles().size() > before.size());
        Set<File> now = driveFiles();
        now.removeAll(before);
        return Files.readAllBytes(now.iterator().next().toPath());
    }

    /**
     * The network lets https out only through a proxy the app names itself: other https
     * connections meet a firewall proxy that refuses to tunnel.
     */
    private static void blockDirectHttps() throws IOException {
        final ServerSocket firewall = new ServerSocket(0, 50, java.net.InetAddress.getByName(ADDRESS));
        Thread refuse = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = firewall.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream(), "US-ASCII"));
                        while (!in.readLine().isEmpty()) {
                        }
                        client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    }
                }
            } catch (IOException closed) {
            }
        });
        refuse.setDaemon(true);
        refuse.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"https".equals(uri.getScheme()))
                    return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, firewall.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Test
    public void togglesAboutAndDeviceInfo() throws Exception {
        SettingsActivity activity = settingsFromMainMenu();
        activity.findViewById(R.id.cbxUploadMobileAudio).performClick();
        activity.findViewById(R.id.cbxEnableFastFill).performClick();
        EditText quota = activity.findViewById(R.id.txtCommentsQuote);
        quota.setText("15");
        quota.setText("150");
        assertEquals(activity.getString(R.string.comments_quote_error), ShadowToast.getTextOfLatestToast());

        AppSettings settings = App.getApplicationSettings();
        assertTrue(settings.isAudioMobileUploadEnabled());
        assertTrue(settings.getFastFillEnable());
        assertEquals(15, settings.getCommentsQuota());
        assertEquals("1.48.2", text(activity.getWindow().getDecorView(), R.id.lblVersion));
        assertFalse(settings.getDeviceNumber().isEmpty());
        assertEquals(settings.getDeviceNumber(), text(activity.getWindow().getDecorView(), R.id.lblDeviceNumber));
    }

    /** Taps btnSelfTest, lets the service run START_SELF_TEST and returns the result alert's text. */
    private static String runSelfTest(SettingsActivity activity) throws Exception {
        activity.findViewById(R.id.btnSelfTest).performClick();
        runStartedServices();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SettingsActivity.SELF_TESTING_DIALOG)
                instanceof com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog);
        return text(activity.getSupportFragmentManager().findFragmentByTag(SettingsActivity.SELF_TESTING_DIALOG).getView(), R.id.lblDialogText);
    }

    @Test
    public void selfTestFillsTheAssetTemplateAndPasses() throws Exception {
        SettingsActivity activity = settingsFromMainMenu();
        assertEquals(activity.getString(R.string.autotest_success_message), runSelfTest(activity));
        assertEquals(400, App.getApplicationSettings().getSelfTestState());
        assertNull(DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId("selftest-order"));
        assertFalse(BackupManager.existBackups());
    }

    @Test
    public void failingSelfTestBacksUpTheDatabaseAndSendsLogAndBackup() throws Exception {
        SettingsActivity activity = settingsFromMainMenu();
        // a damaged database: the answers table is missing
        DatabaseHelperFactory.GetHelper().getWritableDatabase().execSQL("ALTER TABLE Answers RENAME TO AnswersLost");
        Set<File> before = driveFiles();
        try {
            assertEquals(activity.getString(R.string.autotest_fail_message), runSelfTest(activity));
        } finally {
            DatabaseHelperFactory.GetHelper().getWritableDatabase().execSQL("ALTER TABLE AnswersLost RENAME TO Answers");
        }
        assertEquals(401, App.getApplicationSettings().getSelfTestState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblErrorMessage).getVisibility());
        assertTrue(BackupManager.existBackups());
        assertTrue(new String(nextDriveUpload(before), "UTF-8").contains("Device self testing stop, with result: false"));

        // the backup button shows once a backup exists; it sends the zipped backups
        before = driveFiles();
        View sendBackup = activity.findViewById(R.id.sendBackupToDrive);
        assertEquals(View.VISIBLE, sendBackup.getVisibility());
        sendBackup.performClick();
        byte[] zip = nextDriveUpload(before);
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            assertTrue(in.getNextEntry().getName().startsWith("main_"));
        }
    }

    @Test
    public void mediaTestRecordsPlaysBackAndTakesAPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SettingsActivity activity = settingsAsGuest().get();
        activity.findViewById(R.id.btnTestMediaFeatures).performClick();
        View dialog = dialog(activity, "test_media_features");
        assertTrue(AudioEncoder.getAudioRecorder().isRecording());
        File sound = AudioEncoder.getAudioFile(CheckMediaDialog.MEDIA_TEST_DOCUMENT_ID);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(15000, 0));
        waitFor(() -> sound.length() > 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pnlSoundPlay).getVisibility());
        Field player = CheckMediaDialog.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        Fragment media = activity.getSupportFragmentManager().findFragmentByTag("test_media_features");
        android.media.MediaPlayer first = (android.media.MediaPlayer) player.get(media);
        assertTrue(first.isPlaying());

        // not heard: Retry records anew, and the new recording is what plays
        dialog.findViewById(R.id.btnNo).performClick();
        dialog(activity, "alertDialog").findViewById(R.id.btnYes).performClick();
        waitFor(() -> sound.length() > 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        android.media.MediaPlayer second = (android.media.MediaPlayer) player.get(media);
        assertTrue(second != first && second.isPlaying());
        dialog.findViewById(R.id.btnYes).performClick();
        assertTrue(App.getApplicationSettings().isAudioRecordTestSuccess());

        dialog.findViewById(R.id.btnTakePhoto).performClick();
        Intent take = started(activity, PictureTakerActivity.class);
        ActivityController<PictureTakerActivity> taker = open(PictureTakerActivity.class, take);
        Intent camera = nextStarted(taker.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its shot where it was asked to
        BufferedImage shot = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(shot, "jpg", new File(FileUtil.getImagesDir(), output.getLastPathSegment()));
        shadowOf(taker.get()).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> taker.get().isFinishing());
        shadowOf(activity).receiveResult(take, shadowOf(taker.get()).getResultCode(), shadowOf(taker.get()).getResultIntent());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pnlPhotoResult).getVisibility());
        dialog.findViewById(R.id.btnPhotoGood).performClick();
        assertTrue(App.getApplicationSettings().isTakePhotoTestSuccess());
        assertEquals(activity.getString(R.string.test_media_summary_audio_ok), text(dialog, R.id.lblAudioMessage));
        assertEquals(activity.getString(R.string.test_media_summary_photo_ok), text(dialog, R.id.lblPhotoMessage));
    }

    @Test
    public void otherLanguageIsStoredAndTheScreenRecreatedInIt() throws Exception {
        ActivityController<SettingsActivity> controller = settingsAsGuest();
        chooseLanguage(controller, 1);

        assertEquals("ru", App.getApplicationSettings().getLanguage());
        assertEquals("Русский", controller.get().getString(R.string.language_name));
        assertEquals("Настройки прокси", text(controller.get().getWindow().getDecorView(), R.id.btnProxySettings));
        assertEquals("Войти", text(startApp().getWindow().getDecorView(), R.id.btnLogin));

        chooseLanguage(controller, 0);
        assertEquals("Proxy settings", text(controller.get().getWindow().getDecorView(), R.id.btnProxySettings));
        assertEquals("Log in", text(startApp().getWindow().getDecorView(), R.id.btnLogin));
    }

    /** Picks the language in this row of the Change language dialog and waits for the screen to be recreated. */
    private static void chooseLanguage(ActivityController<SettingsActivity> controller, int row) throws Exception {
        SettingsActivity first = controller.get();
        first.findViewById(R.id.btnChangeLanguage).performClick();
        View dialog = dialog(first, "select_language");
        ListView languages = dialog.findViewById(R.id.lstLanguages);
        languages.performItemClick(null, row, row);
        dialog.findViewById(R.id.btnYes).performClick();
        waitFor(() -> controller.get() != first);
    }

    /** A SOCKS5 proxy that connects to what the client names and counts the connections. */
    private static class Socks5 extends Thread {
        final ServerSocket server;
        final java.util.concurrent.atomic.AtomicInteger connections = new java.util.concurrent.atomic.AtomicInteger();

        Socks5() throws IOException {
            server = new ServerSocket(0, 50, java.net.InetAddress.getByName(ADDRESS));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
            }
        }

        private void serve(Socket client) {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                in.readByte();
                in.skipBytes(in.readUnsignedByte());
                out.write(new byte[]{5, 0});
                in.skipBytes(3);
                // the JDK names the target by its address (type 1), the app's TLS factory by name (3)
                byte[] host = new byte[in.readByte() == 1 ? 4 : in.readUnsignedByte()];
                in.readFully(host);
                java.net.InetAddress target = host.length == 4 ? java.net.InetAddress.getByAddress(host)
                        : java.net.InetAddress.getByName(new String(host, "US-ASCII"));
                Socket socket = new Socket(target, in.readUnsignedShort());
                connections.incrementAndGet();
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                new Thread(() -> pipe(socket, client)).start();
                pipe(client, socket);
            } catch (IOException ignored) {
            }
        }

        private static void pipe(Socket from, Socket to) {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }

    @Test
    public void proxyIsAddedEditedCheckedUsedAndDeleted() throws Exception {
        Socks5 proxy = new Socks5();
        SettingsActivity activity = settingsAsGuest().get();
        activity.findViewById(R.id.btnProxySettings).performClick();
        View select = dialog(activity, "proxy_settings");

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        select.findViewById(R.id.btnAddProxy).performClick();
        View add = dialog(activity, "proxy_add");
        ((EditText) add.findViewById(R.id.txtAddress)).setText(ADDRESS);
        ((EditText) add.findViewById(R.id.txtPort)).setText("1");
        add.findViewById(R.id.btnOk).performClick();
        ListView list = select.findViewById(R.id.lstProxies);
        waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.pnlItem).performClick();
        View edit = dialog(activity, "proxy_edit");
        assertEquals(ADDRESS, ((EditText) edit.findViewById(R.id.txtAddress)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtPort)).setText(String.valueOf(proxy.server.getLocalPort()));
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(proxy.server.getLocalPort(), App.getApplicationSettings().getProxies()[0].port);

        // choosing the row checks it through the proxy
        list.getChildAt(0).findViewById(R.id.cbxEnabled).performClick();
        waitFor(() -> activity.getString(R.string.proxy_check_success).equals(text(list.getChildAt(0), R.id.lblState)));
        assertEquals(1, proxy.connections.get());
        assertEquals(proxy.server.getLocalPort(), App.getApplicationSettings().getProxy().port);

        // the app's own connections now go through it
        testConnection(activity);
        assertEquals(1 + BuildConfig.TEST_URLS.length, proxy.connections.get());

        // OK with the port emptied keeps the dialog; Cancel leaves the proxy in use as it was
        list.getChildAt(0).findViewById(R.id.pnlItem).performClick();
        edit = dialog(activity, "proxy_edit");
        ((EditText) edit.findViewById(R.id.txtPort)).setText("");
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(proxy.server.getLocalPort(), App.getApplicationSettings().getProxy().port);
        edit.findViewById(R.id.btnCancel).performClick();
        assertEquals(proxy.server.getLocalPort(), App.getApplicationSettings().getProxy().port);

        list.getChildAt(0).findViewById(R.id.pnlItem).performLongClick();
        assertEquals(0, App.getApplicationSettings().getProxies().length);
        assertNull(App.getApplicationSettings().getProxy());
        proxy.server.close();

        // the proxy chosen stays chosen when another is added, and after a restart
        String chosen = null;
        for (String port : new String[]{"8080", "1080"}) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            select.findViewById(R.id.btnAddProxy).performClick();
            add = dialog(activity, "proxy_add");
            ((EditText) add.findViewById(R.id.txtAddress)).setText("localhost");
            ((EditText) add.findViewById(R.id.txtPort)).setText(port);
            add.findViewById(R.id.btnOk).performClick();
            if (chosen == null) {
                waitFor(() -> list.getChildCount() == 1);
                list.getChildAt(0).findViewById(R.id.cbxEnabled).performClick();
                chosen = App.getApplicationSettings().getProxy().toString();
            }
        }
        ProcessReset.reset(false);
        assertEquals(chosen, App.getApplicationSettings().getProxy().toString());
    }

    @Test
    public void internalProxyIsOfferedWhereOnlyItGetsThrough() throws Exception {
        Socks5 proxy = new Socks5();
        // the company's DeviceInit named its internal proxy earlier (the stand-in's company has none)
        App.getApplicationSettings().setInternalProxy(new ProxySettings(ADDRESS, proxy.server.getLocalPort()));
        blockDirectHttps();
        LoginActivity login = startApp();
        View offer = dialog(login, "ProxySuggestion");
        offer.findViewById(R.id.btnYes).performClick();
        assertEquals(-2, App.getApplicationSettings().getProxyPosition());

        login(login, USER, PASSWORD);
        waitFor(login::isFinishing);
        assertNotNull(App.getAuth());
        assertTrue(proxy.connections.get() > 1);
        proxy.server.close();
    }

    /** Taps the connection test and waits until its progress dialog has gone. */
    private static void testConnection(SettingsActivity activity) throws Exception {
        final boolean[] done = {false};
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                done[0] |= TestConnectionFragment.PROGRESS_DIALOG.equals(f.getTag());
            }
        }, false);
        activity.findViewById(R.id.btnTestConnection).performClick();
        waitFor(() -> done[0]);
    }

    @Test
    public void connectionTestChecksTheHostsAndReportsNoNetwork() throws Exception {
        SettingsActivity activity = settingsAsGuest().get();
        TextView status = activity.findViewById(R.id.lblStatus);
        testConnection(activity);
        assertEquals(activity.getString(R.string.test_internet_connection_success), status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDetails).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        testConnection(activity);
        assertEquals(activity.getString(R.string.test_internet_connection_failed_format, 0), status.getText().toString());
        activity.findViewById(R.id.btnDetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        ListView log = (ListView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("No internet connection", log.getAdapter().getItem(1));
    }

    @Test
    public void logIsSentToDriveAndOfferedForMailWhenTheUploadFails() throws Exception {
        SettingsActivity activity = settingsFromMainMenu();
        Set<File> before = driveFiles();
        activity.findViewById(R.id.sendLogToDrive).performClick();
        String log = new String(nextDriveUpload(before), "UTF-8");
        assertTrue(log.contains("--NETWORK DIAGNOSTIC--"));
        assertTrue(log.contains(App.getApplicationKey()));
        dialog(activity, "LogSendSuccessDialog");

        while (nextStarted(activity) != null) {
            // earlier screens' starts (e.g. the main screen's permission request) are not this one
        }
        blockDirectHttps();
        activity.findViewById(R.id.sendLogToDrive).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
