/*
 * Drives the settings screen, the service's pushes and its request queue against a running
 * dispatch server. Most tests reach settings through a logged-in main screen. They then trigger
 * server commands and check three things: the notification under id 1, the text-to-speech output
 * and the acknowledgement lines the server received. Some tests reach private CliSrv and
 * ConnectionManager state through reflection to age queued requests or intercept writes. After
 * each test, AndroidHost.reset clears the shared static state.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mdku.sis.llamenosapp.R;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/** Settings (speech, tones, alerts, map cache), the service's pushes and its request queue. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    /** A known client starts the app, reaches the main screen and opens the settings from it. */
    private Act_opciones openSettings() throws Exception {
        // The first call in a test starts the server and goes through the main screen's settings
        // button. Later calls reuse the running server and build the settings screen directly.
        if (AndroidHost.server == null) {
            AndroidHost.startServer();
            Act_princ princ = AndroidHost.mainScreen();
            princ.findViewById(R.id.btn_ajustes).performClick();
            return AndroidHost.openNext();
        }
        return Robolectric.buildActivity(Act_opciones.class).setup().get();
    }

    private Notification notification() {
        // Every notification checked here is posted under id 1; the result is null while none has
        // been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The notification's title and text. */
    private String shown() {
        return notification().extras.getString(Notification.EXTRA_TITLE) + ": " + notification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** How many lines the server received match. */
    private static long count(String regex) {
        // String.matches needs the whole line to match, so a pattern like "RN,\\d+,N,OK" doesn't
        // match a longer line.
        return AndroidHost.server.received.stream().filter(l -> l.matches(regex)).count();
    }

    private static boolean acknowledged(String ack) throws InterruptedException {
        // True once at least one received line matches within the 10000 limit.
        return AndroidHost.waitFor(() -> count(ack) > 0, 10000);
    }

    @Test
    public void assignmentIsNotifiedWithTheChosenTone() throws Exception {
        Act_opciones settings = openSettings();
        settings.findViewById(R.id.btn_TonoAsignar).performClick();
        // The tone button starts the system ringtone picker for a result, and this takes that
        // request.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Delivers the picked tone as if the user chose it, so saving stores this URI.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        settings.findViewById(R.id.btn_GuardarOpciones).performClick();
        assertTrue(settings.isFinishing());

        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Each source the media player is given is recorded and reported with a 500 duration. The
        // last assertion then proves that exactly the chosen tone was played, and only once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        AndroidHost.server.command("assign 1001 7 12 Av. Colon 1234");
        assertTrue(AndroidHost.waitFor(() -> notification() != null, 10000));
        assertEquals("Móvil asignado: El móvil 12 fue asignado a Av. Colon 1234", shown());
        // The service acknowledges the assignment push with an N line.
        assertTrue(acknowledged("RN,\\d+,N,OK"));
        assertEquals(List.of(DataSource.toDataSource(app, tone)), played);
    }

    private static void engineReady() {
        // Robolectric doesn't call the engine's init listener itself; reporting SUCCESS lets the
        // synthesizer start speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String spoken() {
        // Null while nothing has been spoken since the engine was created or its text was cleared.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static DialogFragment dialog(Act_opciones screen, int id) {
        // Dialogs are found by the tag "msg_id_" plus their id; 0 and 1 are the ids these tests
        // use.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
    }

    /** Back, then the question's answer (a button of it). */
    private static void back(Act_opciones screen, int button) throws InterruptedException {
        // Back with unsaved changes raises dialog 1. The test waits for it, clicks one of its
        // buttons and waits until it is gone.
        screen.onBackPressed();
        assertTrue(AndroidHost.waitFor(() -> dialog(screen, 1) != null, 1000));
        ((AlertDialog) dialog(screen, 1).getDialog()).getButton(button).performClick();
        AndroidHost.waitFor(() -> dialog(screen, 1) == null, 1000);
    }

    @Test
    public void speechSpeaksTheArrivalOnceAndBackKeepsTheSavedSettings() throws Exception {
        Act_opciones settings = openSettings();
        // Turns speech on, picks the arrival tone, turns the assignment alert off and sets a
        // default message. All of this is saved in one go.
        settings.findViewById(R.id.ck_tts).performClick();
        settings.findViewById(R.id.btn_TonoDomicilio).performClick();
        assertTrue(AndroidHost.waitFor(() -> dialog(settings, 0) != null, 1000));
        settings.findViewById(R.id.ck_avisar_movil_asignado).performClick();
        ((TextView) settings.findViewById(R.id.et_defMensaje)).setText("Con valija");
        settings.findViewById(R.id.btn_GuardarOpciones).performClick();
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.service().speechSynth != null, 10000));
        engineReady();

        AndroidHost.server.command("assign 1001 7 12 Av. Colon 1234");
        assertTrue(acknowledged("RN,\\d+,N,OK"));
        // The assignment alert was turned off, so the push is acknowledged but neither notified
        // nor spoken.
        assertNull(notification());
        assertNull(spoken());
        AndroidHost.server.command("arriving 7");
        assertTrue(acknowledged("RN,\\d+,D,OK"));
        assertEquals("El móvil ya está llegando: El móvil 12 está llegando a Av. Colon 1234", shown());
        // The spoken form expands abbreviations and accents and puts " , " before numbers; the
        // comparison is exact, trailing space included.
        assertEquals("atención: el móvil , 12 está llegando a avenida colón , 1234 ", spoken());
        // the same push again (its acknowledgement lost): answered again, nothing repeated
        String ack = AndroidHost.server.received.stream().filter(l -> l.startsWith("RN,")).reduce((a, b) -> b).get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        AndroidHost.service().processServerMessage("QN," + ack.split(",")[1] + ",D,\"Av. Colon 1234\",12");
        // The acknowledgement line doubles as the pattern. Two copies prove the repeat was
        // answered with the same text.
        assertTrue(AndroidHost.waitFor(() -> count(ack) == 2, 5000));
        assertNull(spoken());

        Act_opciones again = openSettings();
        CliSrv.addrLat = "-34.6"; // a pick-up address chosen: the order screen opens with the default message
        Activity order = Robolectric.buildActivity(Act_solicitar2.class).setup().get();
        // Cleared right away so later screens don't start with a chosen address.
        CliSrv.clearAddressFields();
        assertEquals("Con valija ", ((TextView) order.findViewById(R.id.et_Mensaje)).getText().toString());
        again.findViewById(R.id.btn_TestTTS).performClick();
        assertTrue(AndroidHost.waitFor(() -> spoken() != null, 5000));
        assertEquals("este es un ejemplo del servicio de texto a voz de tu teléfono. ", spoken());
        again.findViewById(R.id.ck_tts).performClick(); // not saved: Back asks, and "Sí" leaves it unsaved
        back(again, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        back(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // Leaving without saving keeps the engine that the saved settings started.
        assertNotNull(AndroidHost.service().speechSynth);

        // a new start of the service reads what was saved
        CliSrv.avisoAsignado = true;
        // A fresh service through create() reads the stored preferences again.
        CliSrv restarted = Robolectric.buildService(CliSrv.class).create().get();
        assertFalse(CliSrv.avisoAsignado);
        assertTrue(CliSrv.avisoDomicilio);
        assertTrue(AndroidHost.waitFor(() -> restarted.speechSynth != null, 10000));

        Act_opciones off = openSettings();
        off.findViewById(R.id.ck_tts).performClick();
        off.findViewById(R.id.btn_GuardarOpciones).performClick();
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.service().speechSynth == null, 5000));
        // Saving with speech off drops the synthesizer and stores "FALSE" under Enable_TTS.
        assertEquals("FALSE", AndroidHost.service().getPref("Enable_TTS", ""));
    }

    @Test
    public void companyMessageOpensItsTabAndReconnectComesBackLoggedIn() throws Exception {
        openSettings();
        AndroidHost.server.command("message 1001 PED Demora | Su móvil llega en 10 min");
        // A company message is acknowledged with MSG. Its notification opens Act_pedidos, as the
        // next assertion checks through the saved content intent.
        assertTrue(acknowledged("RN,\\d+,MSG,OK"));
        assertEquals("Demora: Su móvil llega en 10 min", shown());
        assertEquals(Act_pedidos.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        AndroidHost.server.command("reconnect 1001");
        // The reconnect push is acknowledged with an RZ line of type A before the service acts on
        // it.
        assertTrue(acknowledged("RZ,\\d+,A,OK"));
        assertTrue(AndroidHost.waitFor(() -> CliSrv.reconnectRequested, 5000));
        CliSrv.reconnectRequestTime -= 30000; // the 30 s the service gives the link before it drops it
        assertTrue(AndroidHost.waitFor(() -> !CliSrv.connected, 5000));
        CliSrv.enqueueRequest("QP,R", 0); // the next request connects again and logs in first
        // Two QL lines mean one login per connection. The queued QP,R must also reach the server
        // over the new link.
        assertTrue(AndroidHost.waitFor(() -> count("QL,.*") == 2 && count("QP,\\d+,R") > 0, 10000));
    }

    @Test
    public void speakTextReadsPricesHoursDatesAndAbbreviations() {
        // Built directly, without create(), so only speakText and the synthesizer given below are
        // in play.
        CliSrv srv = new CliSrv();
        srv.speechSynth = new app.chat.SpeechSynthesizer(app);
        // Registered before init so the engine can pick Spanish (US), as the next assertion
        // checks.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "US")); // the engine has Spanish (US)
        engineReady();
        assertEquals(new Locale("es", "US"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
        // Each row holds a written text and its exact spoken form. A price becomes pesos and
        // centavos, "14:30 hs" becomes hours and minutes, and "3/5" becomes a date, while "40/5"
        // stays two numbers and "1/2" becomes "media". The bracketed time with seconds and the
        // long digit run are dropped.
        String[][] cases = {
                {"Tarifa $150,50 (12:05:33)", "tarifa , 150 pesos con , 50 centavos  "},
                {"Llega 14:30 hs, sale 9.00 hs", "llega , 14 horas , 30 minutos  sale , 9 horas en punto  "},
                {"El 3/5 y el 21/2, no 40/5, 1/2 cuadra", "el , 3 de mayo y el , 21 de febrero  no , 40 , 5 media cuadra "},
                {"Av. Gral. Paz esq. Sta. Fe, Bº Norte xq 1133224455667", "avenida general paz esquina santa fe barrio norte porque  "},
        };
        for (String[] c : cases) {
            srv.speakText(c[0]);
            assertEquals(c[1], spoken());
        }
    }

    @Test
    public void tileCacheSizeIsShownAndCleared() throws Exception {
        AndroidHost.prepare();
        SessionChecker.init(app);
        // Loads the map settings, as the screen does, so the writer below uses the same cache.
        Act_opciones.getCacheFileSize(app); // loads the map settings, as the screen does
        SqlTileWriter cache = new SqlTileWriter();
        // Tiles of 256 pixels for zoom 1 to 20 under the name "ghot"; the name is also the row key
        // counted after clearing.
        XYTileSource source = new XYTileSource("ghot", 1, 20, 256, ".png", new String[]{"http://localhost/"}, "");
        for (int x = 0; x < 4; x++) {
            // Four tiles of 100000 bytes at zoom 5 (x 0 to 3, y 0) come to about 400000 bytes. The
            // label therefore reads 4xx kB.
            cache.saveFile(source, MapTileIndex.getTileIndex(5, x, 0), new ByteArrayInputStream(new byte[100000]), null);
        }
        Act_opciones settings = Robolectric.buildActivity(Act_opciones.class).setup().get();
        TextView size = settings.findViewById(R.id.txtOSMCacheSize);
        assertTrue(size.getText().toString().matches("Tamaño actual del caché de mapas: 4\\d\\d kB"));
        settings.findViewById(R.id.btn_OSMCacheClear).performClick();
        assertEquals(0, cache.getRowCount("ghot"));
        // Clearing empties the cache table and also refreshes the label to 0 B.
        assertEquals("Tamaño actual del caché de mapas: 0 B", size.getText().toString());
    }

    /** One unanswered try of the request at the head of the queue: written, then 10 s pass. */
    private boolean unanswered(List<String> written) throws Exception {
        // The first check writes the head request; the second, still within the 10 s, must not
        // write it again.
        assertTrue(CliSrv.checkPendingRequests(app));
        assertTrue(CliSrv.checkPendingRequests(app)); // within the 10 s: not written again
        Field outgoing = CliSrv.class.getDeclaredField("outgoing");
        outgoing.setAccessible(true);
        // Takes the written text and empties the buffer, so each try's lines are collected
        // separately.
        String out = (String) ((AtomicReference<?>) outgoing.get(null)).getAndSet(null);
        // The first character of each written line is dropped before decoding back to plain text.
        for (String line : out.split("\n")) written.add(SessionChecker.decodeText(line.substring(1)));
        Object head = CliSrv.requestSlots[0];
        Field time = head.getClass().getDeclaredField("time");
        time.setAccessible(true);
        // Moves the head slot's send time back 10000, so the next check treats the 10 s as passed.
        time.setLong(head, time.getLong(head) - 10000);
        // The third check's result is returned; it is false when this unanswered try triggers a
        // reconnect.
        return CliSrv.checkPendingRequests(app);
    }

    @Test
    public void queueRetriesEveryTenSecondsExpiresAndQueuesNoDuplicates() throws Exception {
        List<String> written = new ArrayList<>();
        CliSrv.reconnectEvery = 2;
        // The same request queued twice keeps one slot; the expected order below proves that the
        // copy was not queued.
        CliSrv.enqueueRequest("QP,R", 3);
        CliSrv.enqueueRequest("QP,R", 3);
        CliSrv.enqueueRequest("QP,F,7", 1);
        assertTrue(unanswered(written));
        // The second unanswered try reaches reconnectEvery 2, so that check returns false.
        assertFalse("a reconnect every 2 unanswered tries", unanswered(written));
        // Zero stops the reconnects, so the remaining checks only retry or expire.
        CliSrv.reconnectEvery = 0;
        assertFalse(CliSrv.requestExpired);
        assertTrue(unanswered(written));
        // QP,R was queued with 3; after its third unanswered try it expires and raises
        // requestExpired.
        assertTrue(CliSrv.requestExpired);
        CliSrv.enqueueRequest("QP,R", 3); // queued again once the first has expired
        // Trace: QP,R was written three times and has expired. QP,F,7 is written next, and then
        // the QP,R queued again.
        assertTrue(unanswered(written));
        assertTrue(unanswered(written));
        // the copy queued twice at first would have been written before QP,F,7
        assertEquals(List.of("QP,n,R", "QP,n,R", "QP,n,R", "QP,n,F,7", "QP,n,R"),
                written.stream().map(l -> l.replaceFirst(",\\d+,", ",n,")).toList());
        assertEquals(written.get(0), written.get(2)); // each try writes the same numbered text
    }

    @Test
    public void stopEndsTheConnectionOfAServiceThatWasNotStarted() throws Exception {
        AndroidHost.startServer();
        // sendTts only creates the service without starting it; its monitor still opens the
        // connection.
        CliSrv.sendTts(app, "hola"); // creates the service, whose monitor connects
        assertTrue(AndroidHost.waitFor(() -> CliSrv.connected, 10000));
        // Kept before stopping, because the test must watch this particular thread end.
        Thread link = CliSrv.connectionThread;
        app.startService(new Intent(app, CliSrv.class).setAction(CliSrv.STOP));
        assertTrue(AndroidHost.waitFor(() -> !link.isAlive(), 5000));
    }

    @Test
    public void anAnswerQueuedWhileABatchIsWrittenGoesOutNext() throws Exception {
        AndroidHost.startServer();
        AndroidHost.mainScreen();
        Field writer = ConnectionManager.class.getDeclaredField("writer");
        writer.setAccessible(true);
        boolean[] once = {true};
        // Wraps the live writer so that the first flush also feeds the service a server line, as
        // if it had arrived while the batch was being written.
        writer.set(null, new PrintWriter((PrintWriter) writer.get(null)) {
            @Override
            public void flush() {
                super.flush();
                // One time only: the service's own RK reply also flushes, and a second injection
                // would feed it again.
                if (once[0]) {
                    once[0] = false;
                    AndroidHost.service().processServerMessage("QK"); // the server's keep-alive, read meanwhile
                }
            }
        });
        CliSrv.enqueueRequest("QP,R", 0);
        // The keep-alive's answer must still go out after the batch that was being written.
        assertTrue(AndroidHost.waitFor(() -> count("RK") > 0, 5000));
    }
}
