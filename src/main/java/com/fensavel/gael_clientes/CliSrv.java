/*
 * Runs as a long-lived Android service that holds a connection to a dispatch server and carries
 * the client's requests and the server's notices. Static send methods build comma-separated
 * requests and put them in a 50-slot retry queue; checkPendingRequests moves only the head slot
 * into an outgoing text batch, a pump thread per connection sends that batch, and the connection
 * thread's receive loop hands each line to processServerMessage. Replies remove their slot and
 * update static status fields that screens read, often with a local broadcast, while
 * server-initiated messages are answered through sendReply. MonitorThread starts connection
 * threads, requests a reconnect after long inactivity or on a server request, and tracks
 * reachability; preferences keep the id, address history, chats and timing data across restarts.
 */
package com.fensavel.gael_clientes;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mdku.sis.llamenosapp.R;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatMessage;
import app.chat.MessageInfo;
import app.chat.SpeechSynthesizer;

/**
 * All request, reply and screen state lives in static fields, so the screens and the service's
 * threads share one copy per process; several status ints use 255 to mark a request in flight and
 * take a result code from the reply.
 */
public class CliSrv extends Service {
    /**
     * Intent actions for this service; parseAction turns each into a numeric code (START 1,
     * KEEP_ALIVE 2, up to STARTSVC 15 and SVCVERIFY 99), and STOP or any unknown action becomes
     * code 0, which shuts the service down.
     */
    public static final String STOP = "com.mdku.sis.llamenosapp.STOP";
    public static final String START = "com.mdku.sis.llamenosapp.START";
    public static final String KEEP_ALIVE = "com.mdku.sis.llamenosapp.KEEP_ALIVE";
    public static final String RECONNECT = "com.mdku.sis.llamenosapp.RECONNECT";
    public static final String SAVE_STATUS = "com.mdku.sis.llamenosapp.SAVE_STATUS";
    public static final String RESTORE_STATUS = "com.mdku.sis.llamenosapp.RESTORE_STATUS";
    public static final String USE_TTS = "com.mdku.sis.llamenosapp.USE_TTS";
    public static final String START_TTS = "com.mdku.sis.llamenosapp.START_TTS";
    public static final String STOP_TTS = "com.mdku.sis.llamenosapp.STOP_TTS";
    public static final String START_SMS = "com.mdku.sis.llamenosapp.START_SMS";
    public static final String STOP_SMS = "com.mdku.sis.llamenosapp.STOP_SMS";
    public static final String CLEAR_ADDRESS = "com.mdku.sis.llamenosapp.CLEAR_ADDRESS";
    public static final String NOTIFICATION = "com.mdku.sis.llamenosapp.NOTIFICATION";
    public static final String NOTIFY_GEN = "com.mdku.sis.llamenosapp.NOTIFY_GEN";
    public static final String STARTSVC = "com.mdku.sis.llamenosapp.STARTSVC";
    public static final String STOPSVC = "com.mdku.sis.llamenosapp.STOPSVC";
    public static final String SVCVERIFY = "com.mdku.sis.llamenosapp.SVCVERIFY";
    /**
     * Local broadcast actions sent through broadcast(), so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    public static final String BROADCAST_NOTIF = "act.mensaje";
    public static final String BROADCAST_HIST = "act.calif2.hist";
    public static final String BROADCAST_CALIF_OK = "act.calif2.procesar.ok";
    public static final String BROADCAST_CALIF_FAIL = "act.calif2.procesar.fallo";
    public static final String BROADCAST_MENSAJES = "act.mensajesQZ.update";
    public static final String BROADCAST_MENSAJES_RECIBIDO = "act.mensajesQZ.recibido";
    public static final String BROADCAST_VERIF_OK = "act.verif2.ok";
    public static final String BROADCAST_TTS_INICIANDO = "act.tts.iniciando";
    public static final String BROADCAST_VERIF_FAIL_DETALLES = "act.verif2.fallo.detalles";
    public static final String BROADCAST_PEDIDOS = "act.pedidos.cambiado";
    /**
     * Flag values for showNotification; NO_FLAGS sets no bit, and SILENCE is the bit 8 that makes
     * buildNotification skip the sound and the vibration.
     */
    public static final int NO_FLAGS = 0;
    public static final int SILENCE = 8;

    public static boolean rseeEnabled = true;
    public static boolean rsee2Enabled = true;
    private static String osmServers = "";
    private static String defLat = "";
    private static String defLng = "";
    public static String notaEsquinaText = "";
    public static String notaUbicacionText = "";
    public static String esquina1Label = "";
    public static String esquina2Label = "";
    public static String esquina1Hint = "";
    public static String esquina2Hint = "";
    public static String defaultLocalidad = "";
    public static String califButtonText = "Calificar";
    public static String califTitleText = "";
    public static String pedirUbicacionText = "Pedir un móvil a mi ubicación";
    public static int defZoom = 15;
    public static boolean serviceActive = true;
    public static boolean pedidosUpdated = true;
    // 0 = sin verificar, 1 = pendiente, 3 = número incorrecto, 4 = error
    public static int verifState;
    private static volatile ConnectivityManager connectivityManager;
    private static volatile NotificationManager notificationManager;
    /**
     * Time of the pump loop's last idle check; each time pollIntervalSeconds pass with nothing
     * outgoing, idleTicks grows by one.
     */
    private static long lastPollMs;
    public static List<ChatMessage> routes;
    private static String clientId = "";
    public static String aboutText = "Sistema Gael - Aplicación para clientes móviles.\n\nDiseñado para Remises Modelo por Juan Pérez (Desarrollos Ejemplo SRL).\nTodos los derechos reservados.\n\n¿Querés conocer nuestras soluciones para taxis y remises? ¡Contactate con nosotros!\n\ncontacto@example.com\ndesarrollo@example.com\n\nNOTA: Las marcas comerciales mencionadas y sus respectivos logotipos son utilizados exclusivamente con carácter orientativo, cuya propiedad intelectual corresponde a sus respectivos propietarios.";
    /**
     * Set true by ConnectionThread once the socket is up, and false by abort, by the monitor's
     * reconnect and timeout checks and by the connection's finally block; the pump loop ends as
     * soon as it reads false.
     */
    public static volatile boolean connected;
    public static boolean presEnabled;
    public static AppSettings appSettings;
    public static boolean chatEnabled;
    public static int destMode;
    public static boolean rscaEnabled = true;
    /**
     * Refreshed by every send method and by resetTimer; MonitorThread requests a reconnect once
     * 1800 s pass without a refresh.
     */
    public static volatile long lastUserActivity = now();
    public static String serverMessage = "";
    public static boolean loggedIn = false;
    public static boolean loginRequired = false;
    public static String addrCode = "";
    public static String addrAlt = "";
    public static String addrEsq = "";
    public static String addrText = "";
    public static String addrRecentOrder = "";
    public static String addrDemora = "";
    public static String addrAviso = "";
    public static String addrLat = "";
    public static String addrLng = "";
    public static String addrNota = "";
    public static String addrMessage = "";
    public static String lockReason = "";
    public static String datosMessage = "";
    public static String verifResult = "";
    public static String verifFailDetails = "";
    public static int dirStatus = 0;
    public static int searchStatus = 0;
    public static int datosStatus = 0;
    public static int califListStatus = 0;
    public static String badAddrCode = "";
    public static String addrError = "";
    public static String datosError = "";
    public static String locationLat = "";
    public static String locationLng = "";
    public static int cancelStatus = 0;
    public static String cancelError = "";
    public static String lastNumber = "";
    public static boolean locationSent = false;
    public static boolean mapFirstLoad = true;
    public static boolean mapReady = false;
    public static long mapLoadTime = 0L;
    public static String posicionText = "";
    public static String posicionLat = "";
    public static String posicionLng = "";
    public static String posicionCalle = "";
    public static String posicionAltura = "";
    public static String lastError = "";
    public static int reconnectEvery = 0;
    public static String pedidoNota = "";
    public static boolean avisoAsignado = false;
    public static boolean avisoDomicilio = false;
    public static boolean pedidoEnviado = false;
    public static boolean pedidoCancelado = false;
    public static boolean pedidoConfirmado = false;
    private static long lastPedidoCheck = 0L;
    private static long lastPedidoSent = 0L;
    public static boolean mapCentered = false;
    public static int pedidoCount = 0;
    public static int pedidoIndex = 0;
    // 0 = sin login, 2 = login aceptado, 3 = login enviado
    public static volatile int loginState = 0;
    public static boolean updateNotified = false;
    public static String histData = "";
    public static String updateInfo = "";
    public static boolean reachable = true;
    public static String statusMessage = "";
    public static boolean useSavedAddr = false;
    public static String savedAddrCode = "";
    public static String savedAddrEsq = "";
    private static boolean started = false;
    private static boolean receiverRegistered = false;
    public static volatile boolean serviceRunning = false;
    static volatile MonitorThread monitorThread = null;
    static volatile ConnectionThread connectionThread = null;
    /**
     * Position in nextServerUrl's list; it advances on each call, wraps to 0 past the end, and
     * resetTimer and onDestroy put it back to 0 so the next connection starts from the first
     * entry.
     */
    public static int serverIndex = 0;
    /**
     * When not empty, nextServerUrl returns it instead of the list (e.g. "localhost#5006" or
     * "ws://localhost:8080/"). Defaults to the system property gael.server.
     */
    public static String serverOverride = System.getProperty("gael.server", "");
    /**
     * Length of one idle tick; since pumpQueue sends a control message after 5 ticks, a connection
     * with nothing to send emits one roughly every 75 s.
     */
    private static long pollIntervalSeconds = 15L;
    private static Notification foregroundNotification = null;
    // Mensajes a enviar al servidor en el próximo ciclo
    private static final AtomicReference<String> outgoing = new AtomicReference<>();
    public static String routePolyline = "";
    /**
     * -1 in routePrice, routePriceDiscount, routeDistance, routeTime and tariffCode means no
     * value; buildPedidoJson sends a route only when routeDistance is not -1.
     */
    public static float routePrice = -1.0F;
    public static float routePriceDiscount = -1.0F;
    public static String budgetText = "";
    public static String budgetText2 = "";
    public static String tripTimeText = "";
    public static String tripDistanceText = "";
    public static int multiDestino = 0;
    public static long routeDistance = -1L;
    public static long routeTime = -1L;
    public static long tariffCode = -1L;
    public static String openChatVr = "";
    /**
     * Incremented for every queued request and written into its text as the second field; the
     * server echoes it in field 1 of the reply, which processServerMessage matches to find the
     * slot.
     */
    private static int requestCounter = 0;
    /**
     * Counts idle ticks; queueOutgoing and each send reset it, and at 5 pumpQueue sends a control
     * message.
     */
    private static long idleTicks = 0L;
    /**
     * Slots are packed from index 0: removeSlot shifts later slots down, so the first slot with
     * remainingTries 0 marks the end of the queue, and only slot 0 is ever written to the
     * connection.
     */
    static QueuedRequest[] requestSlots = new QueuedRequest[50];
    /**
     * Set by onRequestExpired when a request runs out of tries; each send method clears it before
     * queueing.
     */
    public static boolean requestExpired = false;
    static boolean chatOpen = false;
    public static String currentPedidoId = "";
    /**
     * sendFotoRequest clears both flags; an RP,F OK reply puts the raw field in fotoData, saveFoto
     * decodes it in place, and only then fotoReady becomes true.
     */
    public static boolean fotoReady = false;
    public static boolean fotoLoading = false;
    public static String fotoData = "";
    public static Bitmap fotoBitmap = null;
    /**
     * Replaced with a new list on each RP,R reply, so readers that keep a reference keep the older
     * list.
     */
    static volatile List<Movil> pedidos = new ArrayList<>();
    static ArrayList<Object> searchResults = new ArrayList<>();
    static volatile List<RideRecord> rides = new ArrayList<>();
    /**
     * Time of the last RC,L reply that loaded the rides.
     */
    public static long califListTime = 0L;
    public static String califInfo = "";
    public static boolean califSending = false;
    public static RideRecord selectedRide = new RideRecord();
    public static String califNotes = "";
    /**
     * localidadLabel, localidadSelLabel and localidadData are filled by parseLoginData only when
     * the login data has loc set to 1.
     */
    public static String localidadLabel = "";
    public static String localidadSelLabel = "";
    /**
     * -1 means no locality chosen; sendVehicleRequest and the direct address sends pass the value
     * as is, while sendSearch adds it only when it is not -1.
     */
    public static int selectedLocalidad = -1;
    public static JSONArray localidadData = null;
    public static boolean locaEnabled = false;
    public static boolean prioEnabled = false;
    public static boolean prioPriceEnabled = false;
    public static String prioText = "Pedido URGENTE";
    public static String prioPriceText = "Pedido URGENTE por $";
    public static boolean ticketEnabled = true;
    public static String ticketText = "Con ticket";
    public static boolean baulEnabled = true;
    public static String baulText = "Con baúl grande y desocupado";
    public static boolean sillaEnabled = true;
    public static String sillaText = "Con silla de ruedas";
    public static boolean autoGrandeEnabled = true;
    public static String autoGrandeText = "Móvil grande o amplio";
    public static boolean cambioEnabled = true;
    public static String cambioText = "Con cambio de $";
    public static boolean generoEnabled = false;
    public static boolean mascotaEnabled = true;
    public static String mascotaOptions = "PG,Perro grande|PP,Perro chiquito|G,Gato";
    public static String dirUbicacionText = "Dirección de tu ubicación (Para enviar al chofer):";
    public static String leyendaMapa = "Asegurate de ver el círculo que indica tu posición. Si no lo ves, pulsá el icono que está arriba a a derecha.";
    public static String mediosPago = "";
    public static boolean calleSEnabled = false;
    public static boolean entrecalle2Enabled = false;
    public static String calleSMessage = "Por favor indicanos a continuación la dirección en la que necesitás un vehículo:";
    /**
     * reconnectRequested is set by MonitorThread after inactivity and by a server QZ,A, with
     * reconnectRequestTime marking when; reconnectPending records that the monitor dropped a
     * connection for it.
     */
    static boolean reconnectRequested = false;
    static long reconnectRequestTime = 0L;
    static boolean reconnectPending = false;
    static volatile List<AddressEntry> history = new ArrayList<>();
    static volatile List<AddressEntry> addrSuggestions = new ArrayList<>();
    public static long verifSentTime = 0L;
    /**
     * Set by Act_verif2 when the verification succeeds; read and cleared by Act_princ.
     */
    public static boolean registrationDone = false;
    /**
     * Code read from the verification SMS by smsReceiver, which then sets verifState 2.
     */
    public static String smsCode = "";
    /**
     * -1 waiting, 0 a route in pc1Result, 1 failed (with the server's text in pc1Error after an ERR).
     */
    public static int pc1Status = -1;
    public static String pc1Result = "";
    public static String pc1QueueId = "";
    public static int pc1QueueCount = -1;
    public static String pc1Error = "";
    public static String destName = "";
    public static String destInfo = "";
    public static String destCode = "";
    public static String destText = "";
    public static boolean destConfirmed = false;
    public static String destAlt = "";
    public static String destEsq = "";
    public static String destEsqText = "";
    public static String destPron = "";
    public static String destExtra = "";
    /**
     * -1 while sendPriceCheck waits, 0 when the server accepted, 1 on failure with paError decoded
     * from the reply.
     */
    public static int paStatus = -1;
    public static String paError = "";
    static long lastCalifRequest = 0L;
    /**
     * 255 while a QP,DP request is queued, then 0 on a parsed reply, 1 when the server did not
     * answer OK and 2 when the reply could not be parsed; dmStatus uses the same 0, 1 and 2 for DM
     * replies.
     */
    public static int dpStatus = 0;
    public static long lastDpTime = 0L;
    public static int dmStatus = 0;
    public static long lastRefreshTime = 0L;
    /**
     * Opened in onCreate; getPref and setPref pass both key and value through
     * SessionChecker.encodeText, while RDVExtra, the ringtone and notice settings and the photo
     * are read or written on prefs with plain keys.
     */
    public EncryptedSharedPreferences prefs;
    /**
     * Filled from the mint and maxt fields of the ride list by parseRides.
     */
    int minTime;
    int maxTime;
    public volatile SpeechSynthesizer speechSynth = null;
    Context context = null;
    /**
     * lastRawMsg is the last server message handled, lastServerId its field 1 and lastReply the
     * last answer queued by sendReply; together they let a repeated message be answered without
     * acting on it again.
     */
    private String lastRawMsg = "";
    private String lastServerId = "";
    private String lastReply = "";
    NotificationChannel notifChannel = null;
    /**
     * One-shot sound for the next notification: set just before showNotification and cleared by
     * buildNotification after every build.
     */
    public String customRingtone = "";
    SmsRetrieverClient retriever = null;
    long lastPedidoTime = 0L;
    /**
     * Registered by startConnection for connectivity changes and removed by stopConnection.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A network change while not connected drops a pending login state back to 0, so the
            // next connection queues a new login; an accepted login (2) is kept.
            if (!CliSrv.connected && CliSrv.loginState != 2) {
                CliSrv.loginState = 0;
            }
            // Only a regained network is acted on here; marking the server unreachable is left to
            // MonitorThread's 120 s check.
            boolean isConnected = CliSrv.this.isNetworkConnected(context);
            CliSrv.this.logDebug("La conexión a Internet ha cambiado. Conectado=" + isConnected);
            if (isConnected) {
                CliSrv.reachable = true;
            }
        }
    };
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The retriever's broadcast: the first run of digits of the message is the code.
            Bundle extras = intent.getExtras();
            if (extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                return;
            }
            // The status must report success; a timeout or any other status leaves smsCode and
            // verifState unchanged.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                return;
            }
            // Example: a message "Código 4821, no lo compartas" gives smsCode 4821; a message
            // without digits changes nothing.
            Matcher matcher = Pattern.compile("\\d+").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
            if (matcher.find()) {
                CliSrv.smsCode = matcher.group(0);
                CliSrv.verifState = 2;
            }
        }
    };
    /**
     * Lets stopRetriever unregister smsReceiver only when startRetriever registered it.
     */
    private boolean smsReceiverRegistered = false;
    /**
     * lastReceiveTime is set on connect and on each message received and cleared to 0 when a
     * connection ends; MonitorThread treats 190 s without a message as a lost connection.
     * connectionLost ends the receive loop and is set by the pump thread when the queue asks for a
     * reconnect.
     */
    volatile long lastReceiveTime = 0L;
    volatile boolean connectionLost = false;

    /**
     * Asks the running service, through onStartCommand, to speak the text; parseAction maps
     * USE_TTS to code 9, which does nothing while the engine is not ready.
     */
    public static void sendTts(Context context, String texto) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(USE_TTS);
        srv.putExtra("TEXTO", texto);
        context.startService(srv);
    }

    /**
     * Persists the current id, including an empty one, under "ID" through setPref.
     */
    private void saveIdPref() {
        setPref("ID", clientId);
    }

    /**
     * Sends START, which parseAction maps to code 1 and handles with startConnection.
     */
    public static void sendStart(Context context) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(START);
        context.startService(srv);
    }

    /**
     * Only slot 0 is checked: when it is null all 50 slots are created, so the check relies on the
     * slots always being created together.
     */
    static void initRequestSlots() {
        if (requestSlots == null) {
            requestSlots = new QueuedRequest[50];
        }
        if (requestSlots[0] == null) {
            for (int i = 0; i < 50; i++) {
                requestSlots[i] = new QueuedRequest();
            }
        }
    }

    /**
     * START_SMS becomes code 11, which calls startRetriever to wait for the verification SMS.
     */
    public static void sendStartSms(Context context) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(START_SMS);
        context.startService(srv);
    }

    /**
     * STARTSVC becomes code 15, which posts the ongoing orders notification and calls
     * startForeground; if startForegroundService throws, the plain startService call still
     * delivers the intent.
     */
    public static void startServiceCompat(Context c) {
        Intent serviceIntent = new Intent(c, CliSrv.class);
        serviceIntent.setAction(STARTSVC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                c.startForegroundService(serviceIntent);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        c.startService(serviceIntent);
    }

    /**
     * Copies every field, not the object, so each index keeps its own QueuedRequest and a shift
     * leaves the source slot with the same values until it is overwritten or cleared.
     */
    static void copySlot(int from, int to) {
        // Text and request are copied by reference; both are immutable strings.
        requestSlots[to].setRequest(requestSlots[from].getRequest());
        requestSlots[to].setText(requestSlots[from].getText());
        requestSlots[to].remainingTries = requestSlots[from].remainingTries;
        requestSlots[to].attempts = requestSlots[from].attempts;
        requestSlots[to].initialTries = requestSlots[from].initialTries;
        requestSlots[to].setTime(requestSlots[from].getTime());
    }

    /**
     * Reads the time of the last verification request and, as a side effect, loads lastNumber;
     * returns 0 when none was recorded or it was reset. Example: a request saved 120 s ago returns
     * 120, which canSendVerif rejects until it reaches 300.
     */
    public static long secondsSinceVerif(Context context) {
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        long lastVerif = store.getLong("ultVerif", 0L);
        lastNumber = store.getString("ultNumero", "");
        if (lastVerif == 0L) {
            return 0L;
        }
        return toSeconds(now() - lastVerif);
    }

    public static void sendStartTts(Context context) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(START_TTS);
        context.startService(srv);
    }

    /**
     * Accepts an optional minus sign, digits and an optional decimal part: "-12" and "3.5" pass,
     * while "", ".5", "1," and "1e3" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static void sendStopTts(Context context) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(STOP_TTS);
        context.startService(srv);
    }

    private synchronized void pollKeepAlive() {
    }

    // Controla los reintentos del primer pedido en cola; false indica que hay que reconectar
    static synchronized boolean checkPendingRequests(Context context) {
        // An empty queue has remainingTries 0 at its head, so there is nothing to retry. Only the
        // head slot is ever sent, so requests go out one at a time and each later slot waits until
        // the head is answered or expires.
        if (requestSlots[0].remainingTries <= 0) {
            return true;
        }
        // A time of 0 means the request has not been written for this try. writeFirstSlot stamps
        // it and appends its text to the outgoing batch.
        if (requestSlots[0].getTime() == 0L) {
            writeFirstSlot();
        }
        // Math.abs makes a clock set backwards count as elapsed time too. Example with the default
        // 6 tries: the request is written at remaining 6, 5, 4, 3, 2 and 1, about 10 s apart, and
        // once it reaches 0, about 60 s after the first write, it expires and the next slot moves
        // to the head.
        if (Math.abs(toSeconds(now() - requestSlots[0].getTime())) >= 10L) {
            requestSlots[0].remainingTries--;
            requestSlots[0].setTime(0L);
            if (requestSlots[0].remainingTries == 0) {
                onRequestExpired(context, requestSlots[0].getRequest());
                // onRequestExpired runs before removeSlot, while the request is still readable in
                // slot 0.
                removeSlot(0);
                return true;
            }
            // attempts counts timed-out tries and is only reset when the request is queued;
            // resetSlots on a new connection restores remainingTries but keeps attempts. Example:
            // with reconnectEvery 3 a request reaches attempts 3 on its third timeout and the
            // caller drops the connection.
            requestSlots[0].attempts++;
            // With reconnectEvery at N > 0, every Nth unanswered try of a request still queued
            // returns false and the caller drops the connection; 0 turns this off.
            if (reconnectEvery > 0 && requestSlots[0].attempts % reconnectEvery == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a value of at least three characters, since the first three (the type and its
     * comma, such as "QP,") are kept in front of the request number. Example: value "QP,C,5" with
     * requestCounter becoming 7 gives the text "QP,7,C,5". tries 0 means the default 6, and 999
     * keeps an unanswered head retrying for about 999 × 10 s. With all 50 slots busy the request
     * is dropped without notice.
     */
    public static synchronized void enqueueRequest(String value, int tries) {
        if (value == null) {
            return;
        }
        initRequestSlots();
        resetTimer();
        // No agregar si ya está en cola
        for (int i = 0; i < 50; i++) {
            // Duplicates are found by the stored request, which has no request number in it. The
            // same text can be queued again only after the earlier one is answered or expires.
            if (requestSlots[i].getRequest().equals(value) && requestSlots[i].remainingTries > 0) {
                return;
            }
        }
        int slot = 0;
        // The first free slot is the end of the packed queue, so the new request goes behind every
        // pending one.
        while (requestSlots[slot].remainingTries != 0) {
            if (++slot >= 50) {
                return;
            }
        }
        if (tries == 0) {
            tries = 6;
        }
        requestSlots[slot].setRequest(value);
        requestCounter++;
        // Inserta el número de pedido como segundo campo
        String text = value.substring(0, 3) + String.valueOf(requestCounter) + "," + value.substring(3);
        requestSlots[slot].setText(text);
        requestSlots[slot].remainingTries = tries;
        requestSlots[slot].initialTries = tries;
        requestSlots[slot].attempts = 0;
        requestSlots[slot].setTime(0L);
    }

    /**
     * Keeps in chatlist only the codes also found in activeVrs and deletes the stored messages and
     * unread counter of every other chat. Example: chatlist "12,40,7" with activeVrs "40" leaves
     * "40" and removes the stores for 12 and 7; an empty activeVrs removes them all. Chats are
     * kept through context.getSharedPreferences, not EncryptedSharedPreferences.open. The list is
     * written only when it changed, and removed when nothing is kept.
     */
    public static void pruneChats(Context context, String activeVrs) {
        int i = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        String chatlist = sharedPreferences.getString("chatlist", "");
        if (chatlist.length() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String code = getField(chatlist, i);
                if (code.length() == 0) {
                    break;
                }
                if (isInChatList(code, activeVrs)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(code);
                } else {
                    sharedPreferences.edit().remove("chatstore_" + code).apply();
                    clearChatPending(context, code);
                }
                i++;
            }
        } catch (Exception ex) {
        }
        SharedPreferences.Editor editor;
        if (sb.length() == 0) {
            editor = sharedPreferences.edit().remove("chatlist");
        } else {
            if (sb.toString().equals(chatlist)) {
                return;
            }
            editor = sharedPreferences.edit().putString("chatlist", sb.toString());
        }
        editor.apply();
    }

    /**
     * Reads the "isStarted" flag that setStarted persists, so a service recreated by the system
     * can resume a connection that was started before.
     */
    private boolean isStarted() {
        return getPref("isStarted", "FALSE").equals("TRUE");
    }

    // Encola un pedido al principio de la lista
    public static synchronized void enqueueFirst(String value, int tries) {
        // Unlike enqueueRequest there is no duplicate check and no full-queue check: slots 0 to 48
        // move up one place and whatever was in slot 49 is overwritten. A head request already
        // written keeps its time, so when it returns to the head its 10 s timer counts from that
        // earlier write. value needs at least three characters, as in enqueueRequest.
        resetTimer();
        initRequestSlots();
        if (tries == 0) {
            tries = 6;
        }
        for (int i = 49; i > 0; i--) {
            copySlot(i - 1, i);
        }
        requestCounter++;
        requestSlots[0].setRequest(value);
        String text = value.substring(0, 3) + String.valueOf(requestCounter) + "," + value.substring(3);
        requestSlots[0].setText(text);
        requestSlots[0].remainingTries = tries;
        requestSlots[0].initialTries = tries;
        requestSlots[0].attempts = 0;
        requestSlots[0].setTime(0L);
    }

    /**
     * Clears the result of the last address check so screens see no confirmed address;
     * savedAddrCode, savedAddrEsq and addrMessage are kept.
     */
    public static void clearAddressFields() {
        addrCode = "";
        addrAlt = "";
        addrEsq = "";
        addrText = "";
        addrRecentOrder = "";
        addrDemora = "";
        addrAviso = "";
        addrLat = "";
        addrLng = "";
        addrNota = "";
        lockReason = "";
        badAddrCode = "";
        addrError = "";
    }

    /**
     * Called by checkPendingRequests when the head request runs out of tries; only a cancellation
     * (QP,C) and a rating (QC,C) get a visible outcome, any other request just sets
     * requestExpired.
     */
    static void onRequestExpired(Context context, String request) {
        // Fields 0 and 1 are read from the stored request, which has no request number, so
        // "QP,C,..." gives QP and C.
        requestExpired = true;
        if (getField(request, 0).equals("QP") && getField(request, 1).equals("C")) {
            // The notice goes through NOTIFY_GEN, so the running service shows it and speaks the
            // third text when TTS is on; cancelStatus 2 is the same failure code an RP,C reply
            // without OK sets.
            sendNotifyGen(context, "No se pudo cancelar su pedido",
                    "Por favor, comuníquese con la empresa para avisar sobre la cancelación",
                    "No se ha podido enviar la cancelación de su pedido. "
                            + "Por favor, comuníquese con la empresa para avisar sobre la cancelación");
            cancelStatus = 2;
        }
        if (getField(request, 0).equals("QC") && getField(request, 1).equals("C")) {
            // Clearing califSending and sending BROADCAST_CALIF_FAIL makes an expired rating look
            // to the screen like one the server rejected.
            califSending = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_CALIF_FAIL));
        }
    }

    /**
     * commit writes synchronously, so a canSendVerif call right after sees 0 and allows a new
     * request.
     */
    public static void resetVerifTime(Context context) {
        EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE).edit().putLong("ultVerif", 0L).commit();
    }

    /**
     * Origin fields go into a small JSON object, encoded and quoted as one field, while
     * destination code, number and corner go as plain fields and the two free texts in quotes.
     * Example with lat -34123456, lng -58123456, destCode 10, destAlt 500 and destEsq empty:
     * "QZ,PC1,N,-34123456,-58123456,10,500,," followed by the three quoted fields. An RZ,PC1 or
     * RZ,PCA1 reply sets pc1Status.
     */
    public static void sendRouteRequest(long lat, long lng) {
        pc1Status = -1;
        pc1QueueCount = -1;
        pc1Result = "";
        pc1Error = "";
        destName = "";
        destInfo = "";
        destExtra = "";
        String code = destCode;
        String alt = destAlt;
        String esq = destEsq;
        JSONObject obj = new JSONObject();
        try {
            obj.put("cod", addrCode);
            obj.put("alt", addrAlt);
            obj.put("esq", addrEsq);
            obj.put("pron", destPron);
        } catch (Exception ex) {
        }
        enqueueRequest("QZ,PC1,N," + lat + "," + lng + "," + code + "," + alt + "," + esq + ",\"" + destText + "\",\"" + destEsqText + "\",\""
                + SessionChecker.encodeBytes(obj.toString().getBytes(StandardCharsets.UTF_8)) + "\"", 0);
    }

    /**
     * Chats are read through context.getSharedPreferences under "chatstore_" plus the chat code.
     * An empty store splits into one empty entry that is skipped, giving an empty list.
     */
    public static List<ClientRecord> loadChatMessages(Context context, String vr) {
        // Entries are separated by '|' and fields by '@': encoded text, 1 for the client's own
        // message, code, time and an optional send status. Entries with fewer than three fields
        // are skipped.
        List<ClientRecord> messages = new ArrayList<>();
        String[] parts = context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getString("chatstore_" + vr, "").split("\\|");
        for (String part : parts) {
            String[] fields = part.split("@");
            if (fields.length >= 3) {
                ClientRecord message = new ClientRecord(new String(SessionChecker.decodeBytes(fields[0])),
                        fields[1].equals("1"), fields[2]);
                message.setTime(Long.parseLong(fields[3]));
                if (fields.length > 4) {
                    message.setSendStatus(Long.parseLong(fields[4]));
                }
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Loads the map defaults once per process, only while defLat is still empty. A missing entry
     * gives "0", which getDefaultLat and getDefaultLng parse as 0.0. parseLoginData overwrites
     * these from the server and saveDefaults stores them.
     */
    static void loadDefaults(Context context) {
        if (defLat.length() == 0) {
            EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
            defLat = store.getString("str_Def_Lat", "0");
            defLng = store.getString("str_Def_Lng", "0");
            osmServers = store.getString("OSM", "");
            defZoom = store.getInt("Def_Zoom", 15);
        }
    }

    /**
     * cancelStatus 255 marks the cancellation in flight; an RP,C reply sets 1 on OK, 3 with
     * cancelError on STRERR and 2 otherwise, and expiry also sets 2. msg is sent as is after
     * "QP,C,".
     */
    public static void cancelPedido(String msg) {
        requestExpired = false;
        cancelStatus = 255;
        lastUserActivity = now();
        enqueueRequest("QP,C," + msg, 0);
    }

    // Sin salida de registro
    private void logDebug(String msg) {
    }

    /**
     * Reads hist_elem entries stored under dir0, cod0, alt0, esq0 and extra0 upward; the shared
     * list is cleared and refilled in place, so a count of 0 leaves it empty.
     */
    static void loadHistory(Context context) {
        int i = 0;
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        int count = store.getInt("hist_elem", 0);
        history.clear();
        if (count == 0) {
            return;
        }
        for (; i < count; i++) {
            AddressEntry entry = new AddressEntry();
            entry.dir = store.getString("dir" + i, "");
            entry.code = store.getString("cod" + i, "");
            entry.alt = store.getString("alt" + i, "");
            entry.esq = store.getString("esq" + i, "");
            entry.extra = store.getString("extra" + i, "");
            history.add(entry);
        }
    }

    // Sin salida de registro
    private void logError(String msg) {
    }

    /**
     * Removes the unread counter that incrementPendingVr raises for a chat; processServerMessage
     * calls it when a message arrives for the open chat, and pruneChats for chats that ended.
     */
    public static void clearChatPending(Context context, String vr) {
        context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).edit().remove("chatstore_pend_vr_" + vr).apply();
    }

    // Sin salida de registro
    private void logWarning(String msg) {
    }

    /**
     * Number of unread messages counted for the chat, 0 when none were counted.
     */
    public static long getPendingVr(Context context, String vr) {
        return context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getLong("chatstore_pend_vr_" + vr, 0L);
    }

    /**
     * Called for each new incoming message while that chat is not open.
     */
    public static void incrementPendingVr(Context context, String vr) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        long count = sharedPreferences.getLong("chatstore_pend_vr_" + vr, 0L) + 1L;
        sharedPreferences.edit().putLong("chatstore_pend_vr_" + vr, count).apply();
    }

    /**
     * paStatus -1 marks the check in flight until RZ,PA sets 0 or 1.
     */
    public static void sendPriceCheck() {
        paStatus = -1;
        paError = "";
        enqueueRequest("QZ,PA", 0);
    }

    /**
     * Screens listen for this action to show the login state after loginState changes.
     */
    private void broadcastLoginStatus() {
        broadcast(new Intent("act.update.login.status"));
    }

    /**
     * Never true once saveCalifPlay stored a time. Otherwise it needs at least 3 recorded openings
     * (incrementAbiertos) or a sent rating (_fecha_calif), and at least 86400 s, one day, since
     * saveLastPedidoCalif. Example: 3 openings and a last order 90000 s ago give true; 2 openings
     * and no rating give false whatever the order time.
     */
    public static boolean shouldShowCalif(Context context) {
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        if (store.getLong("_play_calificado", 0L) != 0L) {
            return false;
        }
        long cntAbierto = store.getLong("_cntAbierto", 0L);
        long fechaCalif = store.getLong("_fecha_calif", 0L);
        if (cntAbierto < 3L && fechaCalif == 0L) {
            return false;
        }
        long fechaPedido = store.getLong("_fecha_pedido_calif", 0L);
        return toSeconds(now() - fechaPedido) >= 86400L;
    }

    /**
     * Called whenever a connection ends or is dropped; an accepted login (2) survives, any other
     * state returns to 0 so the next connection logs in again.
     */
    @SuppressLint("SuspiciousIndentation")
    private void resetState() {
        if (loginState != 2) {
            loginState = 0;
        }
        broadcastLoginStatus();
    }

    /**
     * Parses the stored or server-given default; Float.parseFloat throws on text that is not a
     * number.
     */
    public static float getDefaultLat(Context context) {
        loadDefaults(context);
        return Float.parseFloat(defLat);
    }

    /**
     * Resets the destination and route-request state before a new order; pc1Result and pc1Error
     * keep their last values until sendRouteRequest clears them.
     */
    public static void clearPedidoFields() {
        pc1Status = -1;
        pc1QueueCount = -1;
        destName = "";
        destInfo = "";
        destCode = "";
        destText = "";
        destConfirmed = false;
        destAlt = "";
        destEsq = "";
        destEsqText = "";
        destPron = "";
        destExtra = "";
    }

    public static float getDefaultLng(Context context) {
        loadDefaults(context);
        return Float.parseFloat(defLng);
    }

    /**
     * Without an id nothing is sent, so an unverified client never logs in. A QL already in the
     * queue is not queued again. The login goes to the head with 999 tries, so it is sent before
     * any other request; an RL reply sets loggedIn. Example text: "QL," then the id and a version
     * such as "A57+0*V33".
     */
    private void queueLogin() {
        if (getIdentifier().length() != 0) {
            if (isInQueue("QL")) {
                return;
            }
            loggedIn = false;
            enqueueFirst("QL," + getIdentifier() + "," + buildAppVersion(), 999);
            loginState = 3;
            broadcastLoginStatus();
        }
    }

    // Devuelve el pedido con ese id o agrega uno nuevo
    public static Movil findPedido(String id) {
        // An unknown id adds a new, empty entry with that pedidoId and returns it; callers fill in
        // its fields.
        for (int i = 0; i < pedidos.size(); i++) {
            // Entries added by this method belong to the current list, which the next RP,R reply
            // replaces.
            if (pedidos.get(i).pedidoId.equals(id)) {
                return pedidos.get(i);
            }
        }
        Movil movil = new Movil();
        movil.pedidoId = id;
        pedidos.add(movil);
        return pedidos.get(pedidos.size() - 1);
    }

    /**
     * Handles the RECONNECT intent: clearing reconnectRequested lets MonitorThread start a
     * connection again, and startMonitor creates the monitor only if none is set.
     */
    private void resetConnection() {
        reconnectRequested = false;
        lastUserActivity = now();
        lastPedidoTime = now();
        startMonitor();
    }

    // Convierte fecha y hora empaquetadas en formato DOS
    private static long dosDateToMillis(long packed) {
        // Bits from the top: 7 for the year since 1980, 4 for the month from 1, 5 for the day, 5
        // for the hour, 6 for the minute and 5 for the seconds halved. Date's constructor counts
        // years from 1900 and months from 0, hence the +80 and -1, and the shift left doubles the
        // seconds field, so a field of 10 gives 20 seconds. The deprecated constructor reads the
        // values in the device's local time zone.
        return new Date((int) ((packed >> 25 & 0x7fL) + 80L), (int) ((packed >> 21 & 0xfL) - 1L), (int) (packed >> 16 & 0x1fL),
                (int) (0x1fL & packed >> 11), (int) (packed >> 5 & 0x3fL), (int) (packed << 1 & 0x3eL)).getTime();
    }

    public static void sendCalifInfo(long id) {
        lastCalifRequest = now();
        requestExpired = false;
        lastUserActivity = now();
        enqueueRequest("QC,I," + id, 0);
    }

    /**
     * Skips when the list is already loaded (status 2) or when any rating request went out less
     * than 2 s ago, since lastCalifRequest is shared with sendCalifInfo and sendCalif. An RC,L
     * reply of "1" sets status 1, and "2" loads the rides and sets 2.
     */
    public static void sendCalifList() {
        if (califListStatus == 2) {
            return;
        }
        if (toSeconds(now() - lastCalifRequest) < 2L) {
            return;
        }
        lastCalifRequest = now();
        requestExpired = false;
        lastUserActivity = now();
        califListStatus = 0;
        enqueueRequest("QC,L", 0);
    }

    /**
     * Limited to one request every 10 s by canRefreshPedidos; pumpQueue also calls it as the idle
     * control message while orders exist.
     */
    public static void requestPedidoRefresh() {
        if (!canRefreshPedidos()) {
            return;
        }
        lastRefreshTime = now();
        lastUserActivity = now();
        requestExpired = false;
        enqueueRequest("QP,R", 0);
    }

    private synchronized void stopConnection() {
        // Unless started it only ends the monitor and the connection thread. Otherwise it also
        // clears the saved flag and unregisters the receiver.
        if (!started) {
            cleanup();
            return;
        }
        // Clearing the persisted flag stops autoStart from resuming the connection in a recreated
        // service.
        setStarted(false);
        serviceRunning = false;
        started = false;
        if (receiverRegistered) {
            unregisterReceiver(connectionReceiver);
        }
        receiverRegistered = false;
        cleanup();
        if (monitorThread != null) {
            monitorThread.stopThread();
            monitorThread = null;
        }
    }

    /**
     * califSending stays true until an RC,C reply or expiry; a reply of 1 also stores _fecha_calif
     * for shouldShowCalif.
     */
    public static void sendCalif(String payload) {
        califSending = true;
        lastCalifRequest = now();
        requestExpired = false;
        lastUserActivity = now();
        enqueueRequest("QC,C," + payload, 0);
    }

    /**
     * Rate-limited to one request every 5 s and skipped while one is in flight (255); with 999
     * tries it keeps being retried while unanswered.
     */
    public static void sendDpUpdate() {
        if (!canSendDp()) {
            return;
        }
        if (dpStatus == 255) {
            return;
        }
        requestExpired = false;
        dpStatus = 255;
        lastDpTime = now();
        lastUserActivity = now();
        enqueueRequest("QP,DP," + currentPedidoId, 999);
    }

    public static String buildPedidoJson() {
        // Returns "" unless a route was computed (routeDistance not -1) and routes has an
        // entry. routes must not be null once routeDistance is set, because only JSON
        // errors are caught.
        String data = "";
        if (routeDistance != -1L) {
            try {
                if (routes.size() > 0) {
                    JSONObject obj = new JSONObject();
                    JSONObject pedido = new JSONObject();
                    pedido.put("ap", routePolyline);
                    pedido.put("sllat", routes.get(0).start.latitude);
                    pedido.put("sllng", routes.get(0).start.longitude);
                    pedido.put("sadr", routes.get(0).startAddress);
                    pedido.put("eadr", routes.get(0).endAddress);
                    pedido.put("ellat", routes.get(0).end.latitude);
                    pedido.put("ellng", routes.get(0).end.longitude);
                    pedido.put("md", multiDestino);
                    pedido.put("d", routeDistance);
                    pedido.put("t", routeTime);
                    pedido.put("v", routePrice);
                    pedido.put("vpr", routePriceDiscount);
                    pedido.put("ctar", tariffCode);
                    pedido.put("oc", addrCode);
                    pedido.put("oa", addrAlt);
                    pedido.put("oe", addrEsq);
                    pedido.put("dc", destCode);
                    pedido.put("da", destAlt);
                    pedido.put("de", destEsq);
                    obj.put("p", pedido);
                    data = obj.toString();
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // A non-empty result is compressed by SessionChecker.compressMsg; sendDatosDir places it
        // as one field of the QD,D request, and an empty result stays empty.
        return data.length() > 0 ? SessionChecker.compressMsg(data) : data;
    }

    /**
     * Sends the order details for the confirmed address: code and number from the RD,V reply, the
     * options, the quoted note, the saved corner, the route JSON, and latitude, longitude and
     * encoded note joined with '|'. datosStatus stays 255 until an RD,D or RP,D reply sets 1, 2 or
     * 3.
     */
    public static void sendDatosDir(String options, String note) {
        requestExpired = false;
        datosStatus = 255;
        lastUserActivity = now();
        cancelPending("QD", "D");
        enqueueRequest("QD,D," + addrCode + "," + addrAlt + "," + options + ",\"" + note + "\"," + savedAddrEsq + "," + buildPedidoJson() + "," + addrLat + "|" + addrLng + "|"
                + SessionChecker.encodeBytes(addrNota.getBytes()), 0);
    }

    public static String getIdentifier() {
        return clientId;
    }

    /**
     * A single try: the photo request is written once and expires 10 s later if unanswered; an
     * RP,F OK reply stores the photo and sets fotoReady.
     */
    public static void sendFotoRequest() {
        fotoReady = false;
        fotoLoading = false;
        lastUserActivity = now();
        enqueueRequest("QP,F," + currentPedidoId, 1);
    }

    /**
     * Entries are split at '|' and trimmed; an empty OSM setting yields a one-element array
     * holding "".
     */
    public static String[] getOsmList(Context context) {
        loadDefaults(context);
        String[] servers = osmServers.split("\\|");
        for (int i = 0; i < servers.length; i++) {
            servers[i] = servers[i].trim();
        }
        return servers;
    }

    /**
     * Example: text "san martin" with useSavedAddr false and selectedLocalidad 3 gives "QD,S,\"san
     * martin\",,3"; with no locality the request ends in ",,". searchStatus stays 255 until the
     * RD,S reply, and there is only one try.
     */
    public static void sendSearch(String text) {
        String quoted = "\"" + text + "\"";
        requestExpired = false;
        searchStatus = 255;
        lastUserActivity = now();
        cancelPending("QD", "S");
        String params = quoted + ",";
        String withAddr = (useSavedAddr ? params + savedAddrCode : params) + ",";
        enqueueRequest("QD,S," + (selectedLocalidad != -1 ? withAddr + selectedLocalidad : withAddr), 1);
    }

    /**
     * The number goes quoted with a "_" in front, the same form saveVerif uses; lastNumber comes
     * from saveVerif or secondsSinceVerif.
     */
    public static void sendVerifCode(String code) {
        requestExpired = false;
        lastUserActivity = now();
        enqueueRequest("QR,V,\"_" + lastNumber + "\"," + code, 0);
    }

    public static void sendVehicleRequest(String text, String code, String altura, String esq, String esquina, String esquina2) {
        // dirStatus 255 marks the request as in flight, and the address fields stay cleared until
        // the reply fills them. The location's latitude and longitude are joined with '|' and
        // sent encoded.
        String location = locationLat + "|" + locationLng;
        requestExpired = false;
        dirStatus = 255;
        badAddrCode = "";
        addrError = "";
        addrCode = "";
        addrAlt = "";
        addrEsq = "";
        addrText = text;
        lastUserActivity = now();
        cancelPending("QD", "V");
        // Free texts are quoted so commas in them stay in one field for getField and splitField;
        // selectedLocalidad goes as -1 when none is chosen.
        enqueueRequest("QD,V,\"" + text + "\"," + code + "," + altura + "," + esq + ",\"" + esquina + "\"," + selectedLocalidad + ","
                + SessionChecker.encodeBytes(location.getBytes()) + ",\"" + esquina2 + "\"", 0);
    }

    public static boolean canSendVerif(Context context) {
        long secs = secondsSinceVerif(context);
        return secs == 0L || secs >= 300L;
    }

    public static void setIdentifier(String id) {
        clientId = id;
    }

    /**
     * Same QD,V request as sendVehicleRequest, but the corner and corner-text fields are left
     * empty and extra is encoded and quoted in the place of the location.
     */
    public static void sendDirPedido(String dir, String code, String alt, String extra) {
        requestExpired = false;
        dirStatus = 255;
        badAddrCode = "";
        addrError = "";
        addrCode = "";
        addrAlt = "";
        addrEsq = "";
        addrText = dir;
        lastUserActivity = now();
        cancelPending("QD", "V");
        enqueueRequest("QD,V,\"" + dir + "\"," + code + "," + alt + ",,," + selectedLocalidad + ",\"" + SessionChecker.encodeBytes(extra.getBytes()) + "\"",
                0);
    }

    /**
     * Removes the first entry whose dir matches exactly and rewrites the count and entries 0 to
     * n-1. Keys of the former last index stay in the store, but loadHistory reads only hist_elem
     * entries, so they are not read back.
     */
    static void removeHistEntry(Context context, String dir) {
        int i = 0;
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        loadHistory(context);
        int size = history.size();
        boolean removed = false;
        for (int j = 0; j < size; j++) {
            if (history.get(j).dir.equals(dir)) {
                history.remove(j);
                removed = true;
                break;
            }
        }
        if (!removed) {
            return;
        }
        store.edit().putInt("hist_elem", history.size()).apply();
        for (; i < history.size(); i++) {
            store.edit().putString("dir" + i, history.get(i).dir).apply();
            store.edit().putString("cod" + i, history.get(i).code).apply();
            store.edit().putString("alt" + i, history.get(i).alt).apply();
            store.edit().putString("esq" + i, history.get(i).esq).apply();
            store.edit().putString("extra" + i, history.get(i).extra).apply();
        }
    }

    // Devuelve el campo idx de una lista separada por comas, respetando comillas
    public static String getField(String s, int idx) {
        // Example: "QD,V,\"a,b\",7" split at commas outside quotes gives QD, V, "a,b" and 7, so
        // index 2 returns a,b without its quotes; "QP,,5" at index 1 and any index past the end
        // return "". The -1 limit keeps empty trailing fields, so "QD,S,x,," has five fields.
        if (s == null) {
            return "";
        }
        if (s.length() == 0) {
            return "";
        }
        String[] arr = s.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (arr.length <= idx) {
            return "";
        }
        String field = arr[idx];
        if (field != null && field.length() != 0) {
            if (arr[idx].charAt(0) == '"') {
                arr[idx] = arr[idx].substring(1, arr[idx].length() - 1);
            }
            if (arr[idx].length() > 0) {
                String value = arr[idx];
                if (value.charAt(value.length() - 1) == '"') {
                    arr[idx] = arr[idx].substring(0, arr[idx].length());
                }
            }
            return arr[idx];
        }
        return "";
    }

    /**
     * Like sendDirPedido but with the corner code filled in; the corner text field stays empty.
     */
    public static void sendDirPedidoAlt(String dir, String code, String alt, String esq, String extra) {
        requestExpired = false;
        dirStatus = 255;
        badAddrCode = "";
        addrError = "";
        addrCode = "";
        addrAlt = "";
        addrEsq = "";
        addrText = dir;
        lastUserActivity = now();
        cancelPending("QD", "V");
        enqueueRequest("QD,V,\"" + dir + "\"," + code + "," + alt + "," + esq + ",," + selectedLocalidad + ",\""
                + SessionChecker.encodeBytes(extra.getBytes()) + "\"", 0);
    }

    /**
     * Any new request cancels a pending reconnect request and makes the next connection start at
     * the first server; it always refreshes lastUserActivity, which postpones MonitorThread's 1800
     * s inactivity check.
     */
    static void resetTimer() {
        if (reconnectRequested) {
            reconnectRequested = false;
            serverIndex = 0;
        }
        lastUserActivity = now();
    }

    public static void saveVerif(Context context, String number, boolean useSms) {
        // The time is stored first so canSendVerif blocks a second request. The number is committed
        // synchronously.
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        store.edit().putLong("ultVerif", now()).apply();
        store.edit().putString("ultNumero", number).commit();
        // verifState 1 marks the verification pending, and START_SMS starts the retriever that can
        // fill smsCode.
        verifState = 1;
        sendStartSms(context);
        lastNumber = number;
        requestExpired = false;
        lastUserActivity = now();
        verifSentTime = lastUserActivity;
        verifResult = "";
        // The request carries the number quoted with a "_" prefix, a fixed field, and 1 when
        // useSms is set or 0 otherwise; the RR,R reply sets verifResult.
        String str = "QR,R,\"_" + number + "\",";
        str += "tULgFpM0qwX";
        str += ",";
        if (useSms) {
            str += "1";
        } else {
            str += "0";
        }
        enqueueRequest(str, 0);
    }

    // Quita de la cola los pedidos aún no enviados de ese tipo
    static void cancelPending(String type, String subtype) {
        // A time of 0 means the slot has not been written for its current try; the head slot also
        // returns to 0 after each timeout. An empty subtype matches any subtype for the given type
        // in field 1 of the stored request. i is not advanced after a removal because removeSlot
        // shifts the next slot into i.
        QueuedRequest[] slots = requestSlots;
        if (slots == null) {
            return;
        }
        if (slots[0] == null) {
            return;
        }
        int i = 0;
        while (i < 50) {
            String request = requestSlots[i].getRequest();
            boolean removed = false;
            if (requestSlots[i].getTime() == 0L) {
                if (getField(request, 1).equals(type) && (getField(request, 2).equals(subtype) || subtype.length() == 0)) {
                    removeSlot(i);
                    removed = true;
                }
            }
            if (!removed) {
                i++;
            }
        }
    }

    /**
     * Counts app openings for shouldShowCalif.
     */
    public static void incrementAbiertos(Context context) {
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        long count = store.getLong("_cntAbierto", 0L);
        store.edit().putLong("_cntAbierto", count + 1L).apply();
    }

    /**
     * shouldShowCalif waits one day from the time stored here.
     */
    public static void saveLastPedidoCalif(Context context) {
        EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE).edit().putLong("_fecha_pedido_calif", now()).apply();
    }

    // Agrega un mensaje a la salida pendiente
    public static void queueOutgoing(String message) {
        if (message == null) {
            return;
        }
        if (message.length() == 0) {
            return;
        }
        // Each line is 'A' plus the encoded text and a newline; processServerMessage decodes
        // incoming lines with the same prefix. Example: with outgoing null, two calls leave both
        // lines in order in one batch until pumpQueue takes it.
        String line = "A" + SessionChecker.encodeText(message);
        idleTicks = 0L;
        line += "\n";
        outgoing.accumulateAndGet(line, (batch, added) -> batch != null ? batch + added : added);
    }

    /**
     * Once this time is stored, shouldShowCalif never returns true again.
     */
    public static void saveCalifPlay(Context context) {
        EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE).edit().putLong("_play_calificado", now()).apply();
    }

    /**
     * Stamping the time first starts the 10 s retry timer of checkPendingRequests; the text sent
     * is the numbered one, not the stored request.
     */
    static void writeFirstSlot() {
        requestSlots[0].setTime(now());
        queueOutgoing(requestSlots[0].getText());
    }

    /**
     * Adds vr once, reading fields until an empty one. Example: "12,40" with vr 7 becomes
     * "12,40,7"; an empty list becomes "7"; a vr already present leaves the list unchanged.
     */
    public static void addChatToList(Context context, String vr) {
        int i = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        String list = sharedPreferences.getString("chatlist", "");
        String s;
        do {
            s = getField(list, i);
            if (s.equals(vr)) {
                return;
            }
            i++;
        } while (s.length() > 0);
        String updated = (list.length() > 0 ? list + "," : list) + vr;
        sharedPreferences.edit().putString("chatlist", updated).apply();
    }

    /**
     * Saves the outgoing message locally before queueing it, with a code joining cmd, idx, vr and
     * the current time by '$'. Text and code are encoded as two fields; the RZ,MSGVR reply returns
     * the code encoded, and the handler decodes it to find the message and set its status to 2 or
     * 255. 999 tries keep it queued while unanswered.
     */
    public static void sendMensaje(Context context, String vr, int idx, String cmd, String name, String text) {
        String code = cmd + "$" + idx + "$" + vr + "$" + now();
        ClientRecord message = new ClientRecord(text, true, code);
        List<ClientRecord> messages = loadChatMessages(context, vr);
        messages.add(message);
        messages.get(idx).setSendStatus(1L);
        saveChatMessages(context, vr, messages);
        addChatToList(context, vr);
        lastUserActivity = now();
        enqueueRequest("QZ,MSGVR," + vr + "," + cmd + "," + SessionChecker.encodeBytes(text.getBytes()) + ","
                + SessionChecker.encodeBytes(code.getBytes()), 999);
    }

    /**
     * Example with three used slots: removing slot 0 moves 1 and 2 to 0 and 1, slot 2 receives the
     * free slot 3, and slot 49 is cleared, so the queue stays packed.
     */
    static synchronized void removeSlot(int index) {
        if (requestSlots == null) {
            return;
        }
        int next;
        for (; index < 49; index = next) {
            next = index + 1;
            copySlot(next, index);
        }
        requestSlots[49].remainingTries = 0;
        requestSlots[49].initialTries = 0;
        requestSlots[49].attempts = 0;
        requestSlots[49].setText("");
        requestSlots[49].setRequest("");
        requestSlots[49].setTime(0L);
    }

    /**
     * Stops at the first empty field, so in "5,,7" the 7 is not reached; an empty list returns
     * false.
     */
    static boolean isInChatList(String code, String list) {
        int i = 0;
        while (true) {
            String s = getField(list, i);
            if (s.length() == 0) {
                return false;
            }
            if (s.equals(code)) {
                return true;
            }
            i++;
        }
    }

    /**
     * An empty stored id leaves the current one in place.
     */
    private void loadId() {
        String id = getPref("ID", "");
        if (id.length() > 0) {
            setIdentifier(id);
        }
    }

    static long now() {
        return new Date().getTime();
    }

    /**
     * Writes each entry as encoded text, 1 or 0 for the client's own, code, time and send status
     * joined by '@', and entries joined by '|', the layout loadChatMessages reads; the whole chat
     * is rewritten each time.
     */
    public static void saveChatMessages(Context context, String vr, List<ClientRecord> messages) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            ClientRecord message = messages.get(i);
            String entry = SessionChecker.encodeBytes(message.getText().getBytes()) + "@";
            entry += message.isMine() ? "1@" : "0@";
            entry += message.getCode() + "@" + message.getTime() + "@" + message.getSendStatus();
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(entry);
        }
        sharedPreferences.edit().putString("chatstore_" + vr, sb.toString()).apply();
    }

    private int getIconRes() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.not_movil : R.drawable.not_movil_legado;
    }

    /**
     * Stores the map defaults only when a latitude is known; failures are printed and otherwise
     * ignored.
     */
    static void saveDefaults(Context context) {
        if (defLat.length() != 0) {
            try {
                EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE).edit().putString("str_Def_Lat", defLat)
                        .putString("str_Def_Lng", defLng).putInt("Def_Zoom", defZoom).putString("OSM", osmServers).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An entry matches on code, number, corner and extra, not on its text, and a match gets the
     * new text. Otherwise the first entry with an empty code is reused, else the entry is
     * appended. The whole list is then rewritten from index 0.
     */
    static void saveHistEntry(Context context, String dir, String code, String alt, String esq, String extra) {
        int i = 0;
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
        loadHistory(context);
        int size = history.size();
        boolean exists = false;
        int emptySlot = -1;
        for (int j = 0; j < size; j++) {
            if (history.get(j).code.equals(code) && history.get(j).alt.equals(alt) && history.get(j).esq.equals(esq) && history.get(j).extra.equals(extra)) {
                AddressEntry entry = new AddressEntry();
                entry.dir = dir;
                entry.code = code;
                entry.alt = alt;
                entry.esq = esq;
                entry.extra = extra;
                history.set(j, entry);
                exists = true;
            }
            if (history.get(j).code.equals("") && emptySlot == -1) {
                emptySlot = j;
            }
        }
        if (!exists) {
            AddressEntry entry = new AddressEntry();
            entry.dir = dir;
            entry.code = code;
            entry.alt = alt;
            entry.esq = esq;
            entry.extra = extra;
            List<AddressEntry> list = history;
            if (emptySlot != -1) {
                list.set(emptySlot, entry);
            } else {
                list.add(entry);
            }
        }
        store.edit().putInt("hist_elem", history.size()).apply();
        for (; i < history.size(); i++) {
            store.edit().putString("dir" + i, history.get(i).dir).apply();
            store.edit().putString("cod" + i, history.get(i).code).apply();
            store.edit().putString("alt" + i, history.get(i).alt).apply();
            store.edit().putString("esq" + i, history.get(i).esq).apply();
            store.edit().putString("extra" + i, history.get(i).extra).apply();
        }
    }

    /**
     * Integer division truncates: 9999 ms gives 9 s.
     */
    static long toSeconds(long timeMs) {
        return timeMs / 1000L;
    }

    public static boolean canRefreshPedidos() {
        return toSeconds(now() - lastRefreshTime) >= 10L;
    }

    public static boolean canSendDp() {
        return toSeconds(now() - lastDpTime) >= 5L;
    }

    /**
     * Persists the flag as text so it survives a service restart, and mirrors it in the static
     * field.
     */
    private void setStarted(boolean value) {
        setPref("isStarted", value ? "TRUE" : "FALSE");
        CliSrv.started = value;
    }

    /**
     * Registers the connectivity receiver once and marks the connection started; the connection
     * itself is opened by MonitorThread, which onCreate starts. A second call only returns true.
     */
    private synchronized boolean startConnection() {
        serviceActive = true;
        loadId();
        if (started) {
            logWarning("Se intentó iniciar una conexión que ya está iniciada.");
            return true;
        }
        setStarted(true);
        if (!receiverRegistered) {
            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
        return true;
    }

    // Reanuda la conexión si quedó iniciada
    private void autoStart() {
        // onCreate calls this, so when the system recreates the sticky service the persisted flag
        // restarts the connection with a reset login state.
        if (isStarted()) {
            resetState();
            onDisconnected();
            startConnection();
        }
    }

    private void onConnected() {
    }

    /**
     * Delivered as NOTIFY_GEN, code 13: the service shows titulo and msg and speaks speak only
     * when TTS is ready.
     */
    public static void sendNotifyGen(Context context, String titulo, String msg, String speak) {
        Intent srv = new Intent(context, CliSrv.class);
        srv.setAction(NOTIFY_GEN);
        Bundle extras = new Bundle();
        extras.putString("t", titulo);
        extras.putString("m", msg);
        extras.putString("tts", speak);
        srv.putExtras(extras);
        context.startService(srv);
    }

    private void onDisconnected() {
    }

    /**
     * The flag persists the choice so onCreate restarts TTS. The engine is built by a background
     * task after a 300 ms pause; until it exists speakText does nothing and notifications play
     * their sound.
     */
    void startTtsEngine(Context context) {
        if (speechSynth != null) {
            return;
        }
        broadcast(new Intent(BROADCAST_TTS_INICIANDO));
        setPref("Enable_TTS", "TRUE");
        new InitTtsTask().execute(new Context[]{context});
    }

    /**
     * Example: versionCode 57 on SDK 33 gives "A57+0*V33"; if the package lookup fails the code is
     * 0.
     */
    public String buildAppVersion() {
        int ver = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null) {
                ver = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            logError(Log.getStackTraceString(ex));
        }
        String version = "A" + ver;
        version += "+0";
        return version + "*V" + Build.VERSION.SDK_INT;
    }

    /**
     * An existing monitor is kept, so repeated calls start at most one.
     */
    void startMonitor() {
        if (monitorThread == null) {
            monitorThread = new MonitorThread();
            monitorThread.start();
        }
    }

    /**
     * Persists the choice and releases the engine; a later startTtsEngine creates a new one.
     */
    void stopTtsEngine() {
        if (speechSynth == null) {
            return;
        }
        setPref("Enable_TTS", "FALSE");
        speechSynth.release();
        speechSynth = null;
    }

    /**
     * notifChannel doubles as a guard: once set, later calls skip, so both channels are created
     * once per service instance. The high-importance channel carries order notices, the low one
     * the ongoing orders notification.
     */
    void createChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifChannel == null) {
            notifChannel = new NotificationChannel("gael_clientes_mv60", "Avisos de tus pedidos (Alta importancia)", NotificationManager.IMPORTANCE_HIGH);
            notifChannel.setDescription("Este grupo de notificaciones avisa cuando un móvil es asignado a un pedido y cuando dicho móvil está llegando al domicilio. Es recomendable consultar la sección de ajustes de la aplicación para modificar los tonos asociados a estas notificaciones.");
            notifChannel.enableLights(true);
            notifChannel.setLightColor(Color.BLUE);
            if (manager != null) {
                manager.createNotificationChannel(notifChannel);
            }
            notifChannel = new NotificationChannel("gael_clientes_conn", "Pedidos vigentes", NotificationManager.IMPORTANCE_LOW);
            notifChannel.setDescription("Esta notificación permite que se muestre el listado de tus pedidos vigentes");
            notifChannel.enableLights(true);
            notifChannel.setLightColor(Color.BLUE);
            if (manager != null) {
                manager.createNotificationChannel(notifChannel);
            }
        }
    }

    public void cleanup() {
        // The monitor stops first, so that it starts no new connection thread.
        if (monitorThread != null) {
            monitorThread.stopThread();
        }
        if (connectionThread != null) {
            connectionThread.abort();
            connectionThread = null;
        }
    }

    /**
     * Both the key and the default are encoded before the lookup and the result decoded, so
     * entries written by setPref are found with the plain key.
     */
    public String getPref(String key, String def) {
        return SessionChecker.decodeText(prefs.getString(SessionChecker.encodeText(key), SessionChecker.encodeText(def)));
    }

    public void setPref(String key, String value) {
        prefs.edit().putString(SessionChecker.encodeText(key), SessionChecker.encodeText(value)).apply();
    }

    /**
     * Reuses Uri's query parsing on a dummy host. Example: "D=abc&x=1" with name D gives "abc"; a
     * missing parameter gives "".
     */
    String getQueryParam(String query, String name) {
        String value = Uri.parse("http://localhost?" + query).getQueryParameter(name);
        return value == null ? "" : value;
    }

    // flags: 1 = insistente, 2 = fija, 4 = autocancelable, 8 = sin sonido
    public NotificationManager showNotification(String title, String text, int flags, int id, PendingIntent intent) {
        // Always posted at high priority under the given id, so a later notice with the same id
        // replaces the earlier one. Flag 2 assigns the flags instead of adding to them, replacing
        // those set by the builder or flag 1; flag 4 is added afterwards.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = buildNotification(title, text, intent, (flags & SILENCE) > 0);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = builder.build();
        if ((flags & 1) > 0) {
            notification.flags = notification.flags | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        }
        if ((flags & 2) > 0) {
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        if ((flags & 4) > 0) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        manager.notify(id, notification);
        return manager;
    }

    /**
     * The sound is played by this method, not left to the channel: a silent ringer plays nothing,
     * a vibrate ringer runs the pattern once (-1 means no repeat), and a normal ringer plays
     * customRingtone or the default notification sound. The pattern starts with a 100 ms wait and
     * then alternates on and off times. customRingtone is cleared even for a silent build, so a
     * ringtone set for one notice never carries over.
     */
    public NotificationCompat.Builder buildNotification(String title, String text, PendingIntent intent, boolean silent) {
        createChannels();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "gael_clientes_mv60").setSmallIcon(getIconRes()).setContentTitle(title).setContentText(text).setContentIntent(intent);
        if (!silent) {
            if (customRingtone.length() > 0) {
                soundUri = Uri.parse(customRingtone);
            }
            int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        new SoundPlayer().playUri(context, soundUri);
                    }
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(new long[]{100L, 200L, 200L, 300L, 500L, 400L, 1000L, 500L, 800L, 300L,
                                1000L, 500L}, -1);
                    }
                }
            } else {
                Log.i("MyApp", "Silent mode");
            }
        }
        customRingtone = "";
        return builder;
    }

    /**
     * Each call uses a new SoundPlayer, so a sound still playing is not stopped and the two can
     * overlap.
     */
    void playChatSound() {
        try {
            new SoundPlayer().playRaw(context, R.raw.chat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void playBurbujaSound() {
        try {
            new SoundPlayer().playRaw(context, R.raw.burbuja);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the connection thread for each received line. Replies, starting with R, go to
     * handleServerMessage and then remove their slots; a server QK gets RK; QR,V,OK, QN and QZ
     * messages are acted on and answered through sendReply, and the same message repeated only
     * gets the last answer again.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public void processServerMessage(String raw) {
        String msg = raw;
        context = this;
        int i = 0;
        // raw must not be empty. A leading 'A' marks an encoded line, the same prefix that
        // queueOutgoing puts on outgoing lines.
        if (raw.charAt(0) == 'A') {
            msg = SessionChecker.decodeText(raw.substring(1));
        }
        if (msg.length() == 0) {
            return;
        }
        Locale locale = Locale.US;
        // Respuestas del servidor a pedidos en cola
        if (msg.toUpperCase(locale).charAt(0) == 'R') {
            String id = splitField(msg, 1).toUpperCase(locale);
            if (id.length() > 0) {
                handleServerMessage(context, msg);
                synchronized (CliSrv.class) {
                    while (i < 50) {
                        if (requestSlots[i].remainingTries == 0) {
                            return;
                        }
                        if (splitField(requestSlots[i].getText(), 1).toUpperCase(Locale.US).equals(id)) {
                            removeSlot(i);
                            // continue without i++ checks the slot that removeSlot moved into
                            // index i.
                            continue;
                        }
                        i++;
                    }
                }
            }
            return;
        }
        // Answered with RK through queueOutgoing directly, so lastReply and lastRawMsg keep the
        // previous server request.
        if (splitField(msg, 0).toUpperCase(locale).equals("QK")) {
            queueOutgoing("RK");
            return;
        }
        // Mensaje repetido: se reenvía la última respuesta
        if (msg.equals(lastRawMsg)) {
            // lastReply is whatever sendReply queued last. A server message sent twice gets the
            // same answer without running its side effects again.
            queueOutgoing(lastReply);
            return;
        }
        // Field 1 is the server's own message number, echoed in field 1 of every answer below.
        lastServerId = splitField(msg, 1);
        lastRawMsg = msg;
        String line = msg.replace("\n", "");
        // Example: "QR,9,V,OK,abc" stores abc as the id, persists it and answers "RR,9,V,OK";
        // loginState 0 makes the pump thread queue a login with the new id.
        if (splitField(line, 0).toUpperCase(locale).equals("QR") && splitField(line, 2).toUpperCase(locale).equals("V")
                && splitField(line, 3).toUpperCase(locale).equals("OK")) {
            clientId = splitField(line, 4);
            saveIdPref();
            loginState = 0;
            sendReply("RR," + lastServerId + ",V,OK");
            broadcast(new Intent(BROADCAST_VERIF_OK));
            return;
        }
        if (splitField(line, 0).toUpperCase(locale).equals("QN")) {
            // Each notice kind is answered even when the user turned that notice off.
            if (splitField(line, 2).toUpperCase(locale).equals("N")) {
                // avisoAsignado and avisoDomicilio come from preferences in onCreate, both
                // defaulting to true.
                if (avisoAsignado) {
                    Intent bi = new Intent(this, Act_pedidos.class);
                    PendingIntent chIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, bi, 0);
                    String str = "El móvil " + splitField(line, 4) + " fue asignado a " + splitField(line, 3);
                    // The stored ringtone is used only without TTS; with TTS the default sound
                    // plays and the text is also spoken.
                    if (speechSynth == null) {
                        customRingtone = prefs.getString("Tono_Asignado", "");
                    }
                    // NO_FLAGS is 0, so no flag bit is set and buildNotification still plays the
                    // sound or vibrates.
                    showNotification("Móvil asignado", str, NO_FLAGS, 1, chIntent);
                    if (speechSynth != null) {
                        speakText(str);
                    }
                    broadcast(new Intent(BROADCAST_NOTIF));
                }
                sendReply("RN," + lastServerId + ",N,OK");
                return;
            }
            if (splitField(line, 2).toUpperCase(locale).equals("D")) {
                if (avisoDomicilio) {
                    Intent bi = new Intent(this, Act_princ.class);
                    PendingIntent chIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, bi, 0);
                    String str = "El móvil " + splitField(line, 4) + " está llegando a " + splitField(line, 3);
                    if (speechSynth == null) {
                        customRingtone = prefs.getString("Tono_Domicilio", "");
                    }
                    showNotification("El móvil ya está llegando", str, NO_FLAGS, 1, chIntent);
                    if (speechSynth != null) {
                        speakText("Atención: " + str);
                    }
                    broadcast(new Intent(BROADCAST_NOTIF));
                }
                sendReply("RN," + lastServerId + ",D,OK");
                return;
            }
            // Field 5 picks the screen the notice opens: CALIF, PED or SOLIC, anything else the
            // main screen. Title and text arrive encoded.
            if (splitField(line, 2).toUpperCase(locale).equals("MSG")) {
                String title = new String(SessionChecker.decodeBytes(splitField(line, 3)));
                String str = new String(SessionChecker.decodeBytes(splitField(line, 4)));
                String tab = splitField(line, 5);
                Intent bi = new Intent(this, Act_princ.class);
                if (tab.equals("CALIF")) {
                    bi = new Intent(this, Act_calif.class);
                }
                if (tab.equals("PED")) {
                    bi = new Intent(this, Act_pedidos.class);
                }
                if (tab.equals("SOLIC")) {
                    bi = new Intent(this, Act_solicitar.class);
                }
                PendingIntent chIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(this, 0, bi, 0);
                if (speechSynth == null) {
                    customRingtone = prefs.getString("Tono_Domicilio", "");
                }
                showNotification(title, str, NO_FLAGS, 1, chIntent);
                if (speechSynth != null) {
                    speakText(str);
                }
                sendReply("RN," + lastServerId + ",MSG,OK");
                return;
            }
            sendReply("RN," + lastServerId + ",?");
            return;
        }
        if (splitField(line, 0).toUpperCase(locale).equals("QZ")) {
            // QZ,A asks for a reconnect: the time is set only once, and shouldReconnect makes it
            // due 30 s later, or at once without network; a request queued meanwhile clears it
            // through resetTimer.
            if (splitField(line, 2).toUpperCase(locale).equals("A")) {
                sendReply("RZ," + lastServerId + ",A,OK");
                if (!reconnectRequested) {
                    reconnectRequestTime = now();
                    reconnectRequested = true;
                }
                return;
            }
            // Stores the decoded history text and tells the screen through BROADCAST_HIST.
            if (splitField(line, 2).toUpperCase(locale).equals("HIST")) {
                histData = new String(SessionChecker.decodeBytes(splitField(line, 3)));
                broadcast(new Intent(BROADCAST_HIST));
                sendReply("RZ," + lastServerId + ",HIST,OK");
                return;
            }
            if (splitField(line, 2).toUpperCase(locale).equals("MSGVR")) {
                String vr = splitField(line, 3);
                String encoded = splitField(line, 4);
                String code = splitField(line, 5);
                String decoded = new String(SessionChecker.decodeBytes(encoded));
                // El primer carácter indica el tipo: T = texto, G = ubicación
                char type = decoded.charAt(0);
                String body = decoded.substring(1);
                List<ClientRecord> messages = loadChatMessages(context, vr);
                // The stored message keeps the type character at the front of its text. code is its
                // code and also the key used to drop repeats.
                ClientRecord message = new ClientRecord(decoded, false, code);
                // A repeat is found by the decoded code's first comma field, so the same message
                // is stored, counted and notified once.
                if (!isDuplicateMessage(code, messages)) {
                    message.setTime(now());
                    // Chat not open: a sound or spoken text plus a silent notification under id
                    // 1004, and the unread counter grows. Chat open: the counter is cleared, the
                    // bubble sound plays and the screen gets BROADCAST_MENSAJES_RECIBIDO.
                    if (!openChatVr.equals(vr)) {
                        if (speechSynth == null) {
                            playChatSound();
                        } else {
                            if (type == 'T') {
                                speakText("El conductor te ha escrito: " + body);
                            }
                            if (type == 'G') {
                                speakText("El conductor te ha enviado una ubicación");
                            }
                        }
                        Intent bi = new Intent(this, Act_chat.class);
                        bi.putExtra("vr", vr);
                        PendingIntent chIntent = PendingIntent.getActivity(this, 0, bi,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                        if (type == 'T') {
                            showNotification("El conductor te ha escrito", body, SILENCE, 1004, chIntent);
                        }
                        if (type == 'G') {
                            showNotification("El conductor te ha enviado una ubicación", "", SILENCE, 1004, chIntent);
                        }
                    }
                    messages.add(message);
                    saveChatMessages(context, vr, messages);
                    if (!openChatVr.equals(vr)) {
                        incrementPendingVr(context, vr);
                    } else {
                        clearChatPending(context, vr);
                        playBurbujaSound();
                    }
                    addChatToList(context, vr);
                    if (openChatVr.equals(vr)) {
                        broadcast(new Intent(BROADCAST_MENSAJES_RECIBIDO));
                    }
                }
                // The acknowledgement with code is sent even for a repeat, so every copy gets an
                // answer.
                sendReply("RZ," + lastServerId + ",MSGVR,OK," + code);
                return;
            }
            // An unknown QZ subtype is answered with "?" in place of a result.
            sendReply("RZ," + lastServerId + ",?");
        }
    }

    /**
     * The reply field is URL-decoded, then only its D query parameter is kept, so "D=xyz&t=1"
     * keeps xyz; the result is stored under a plain key in prefs.
     */
    void saveFoto() {
        fotoData = SessionChecker.decodeUrlText(fotoData);
        fotoData = getQueryParam(fotoData, "D");
        prefs.edit().putString("_act_pedidos_foto", fotoData).apply();
    }

    /**
     * Compares the type in field 0 of each numbered text without case, scanning only up to the
     * first free slot.
     */
    public boolean isInQueue(String type) {
        String upper = type.toUpperCase(Locale.US);
        for (int i = 0; i < 50; i++) {
            if (requestSlots[i].remainingTries == 0) {
                return false;
            }
            if (splitField(requestSlots[i].getText(), 0).toUpperCase(Locale.US).equals(upper)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every field is reset first, so empty or invalid data leaves the defaults; active is always
     * left false here. Each s_ text is run through SessionChecker.decodeBytes only when present.
     * onCreate passes the saved RDVExtra and each RD,V OK reply passes its field 14.
     */
    void parseSettings(String params) {
        String data = SessionChecker.decodeUrlText(params);
        if (CliSrv.appSettings == null) {
            CliSrv.appSettings = new AppSettings();
        }
        AppSettings settings = CliSrv.appSettings;
        settings.active = false;
        settings.rmEnabled = false;
        settings.rmText = "";
        settings.dirEstText = "";
        settings.text = "";
        settings.textHint = "";
        settings.txtDirText = "";
        settings.textEditMode = 1;
        settings.textNmd = "";
        settings.dirEstEnabled = false;
        try {
            if (data.length() > 0) {
                JSONObject d = new JSONObject(data);
                appSettings.rmEnabled = d.optInt("rm", 0) == 1;
                appSettings.rmText = d.optString("rms", "");
                appSettings.dirEstEnabled = d.optInt("direst", 0) == 1;
                String v = d.optString("s_direst", "");
                if (v.length() > 0) {
                    v = new String(SessionChecker.decodeBytes(v));
                }
                appSettings.dirEstText = v;
                v = d.optString("s_text", "");
                if (v.length() > 0) {
                    v = new String(SessionChecker.decodeBytes(v));
                }
                appSettings.text = v;
                appSettings.textEditMode = d.optInt("s_text_edit", 1);
                v = d.optString("s_txtDirText", "");
                if (v.length() > 0) {
                    v = new String(SessionChecker.decodeBytes(v));
                }
                appSettings.txtDirText = v;
                v = d.optString("s_text_hint", "");
                if (v.length() > 0) {
                    v = new String(SessionChecker.decodeBytes(v));
                }
                appSettings.textHint = v;
                v = d.optString("s_text_nmd", "");
                if (v.length() > 0) {
                    v = new String(SessionChecker.decodeBytes(v));
                }
                appSettings.textNmd = v;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The list is cleared first; if parsing fails part way, the rides read so far stay and the
     * error is printed. Text fields are URL-decoded as UTF-8 and fv is a DOS-packed date turned
     * into milliseconds.
     */
    void parseRides(String params) {
        rides.clear();
        califNotes = "";
        try {
            JSONObject d = new JSONObject(params);
            minTime = d.optInt("mint");
            maxTime = d.optInt("maxt");
            califNotes = URLDecoder.decode(d.optString("calif_notas"), "UTF-8");
            JSONArray arr = d.optJSONArray("r");
            for (int i = 0; i < arr.length(); i++) {
                RideRecord ride = new RideRecord();
                JSONObject item = arr.optJSONObject(i);
                ride.vr = item.optLong("vr");
                ride.direccion = URLDecoder.decode(item.optString("d"), "UTF-8");
                ride.movil = item.optString("m");
                ride.marcaModelo = URLDecoder.decode(item.optString("md"), "UTF-8");
                ride.chofer = URLDecoder.decode(item.optString("ch"), "UTF-8");
                ride.tarifaInfo = URLDecoder.decode(item.optString("tar_i"), "UTF-8");
                ride.fecha = dosDateToMillis(item.optLong("fv"));
                ride.calificado = item.optLong("c") == 1L;
                rides.add(ride);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty or unparsable data is replaced by {"v":1}, so the default of each optInt and optString
     * applies, and a QZ,DBG report is queued with the raw data. Only data with v equal to 1 is
     * applied, and localities only when loc is 1. entrecalle2 turns calle_s off and empties its
     * message. saveDefaults then stores the map values.
     */
    void parseLoginData(Context context, String s) {
        String so = s;
        JSONObject d;
        try {
            s = SessionChecker.decodeUrlText(s);
            if (s.length() == 0) {
                logException("S vacio! so=" + so + "\ns=" + s + "\n\n", null);
                s = "{\"v\":1}";
            }
            try {
                d = new JSONObject(s);
            } catch (Exception pse) {
                logException("Extra_Login_Data so=" + so + "\ns=" + s + "\nUsando cadena vacia!", pse);
                d = new JSONObject("{\"v\":1}");
            }

            if (d.optInt("v", 0) == 1) {
                if (d.optInt("loc", 0) == 1) {
                    localidadLabel = d.optString("lstr", "Localidad");
                    localidadSelLabel = d.optString("lselstr", "Localidad") + ": ";
                    localidadData = d.optJSONArray("locdata");
                }

                osmServers = d.optString("osm");
                defLat = d.optString("def_lat");
                defLng = d.optString("def_lng");
                defZoom = d.optInt("def_zoom", 15);
                presEnabled = d.optInt("pres", 0) == 1;
                chatEnabled = d.optInt("chat", 0) == 1;
                destMode = d.optInt("dest", 0);
                locaEnabled = d.optInt("loca", 0) == 1;

                ticketEnabled = d.optInt("ticket", 1) == 1;
                ticketText = d.optString("str_ticket", "Con ticket");
                baulEnabled = d.optInt("baulgde", 1) == 1;
                baulText = d.optString("str_baulgde", "Con baúl grande y desocupado");
                prioEnabled = d.optInt("prio", 0) == 1;
                prioText = d.optString("str_prio", "Pedido URGENTE");
                prioPriceEnabled = d.optInt("p_prio", 0) == 1;
                prioPriceText = d.optString("str_p_prio", "Pedido URGENTE por $");
                sillaEnabled = d.optInt("silla", 1) == 1;
                sillaText = d.optString("str_silla", "Con silla de ruedas");
                autoGrandeEnabled = d.optInt("autogde", 1) == 1;
                autoGrandeText = d.optString("str_autogde", "Móvil grande o amplio");
                cambioEnabled = d.optInt("cambio", 1) == 1;
                cambioText = d.optString("str_cambio", "Con cambio de");
                generoEnabled = d.optInt("genero", 0) == 1;
                mascotaEnabled = d.optInt("mascota", 1) == 1;

                notaEsquinaText = d.optString("str_notaesq", "Nota: No necesitás indicarnos la esquina, a menos que estés en una esquina o no se pueda ubicar el domicilio por altura.");
                notaUbicacionText = d.optString("str_notaubic", "Si no lográs indicar correctamente tu dirección podés también <b>pedir un móvil a tu ubicación</b>.");

                esquina1Label = d.optString("str_esq1", "Esquina:");
                esquina2Label = d.optString("str_esq2", "Segunda entrecalle:");
                esquina1Hint = d.optString("str_esq1h", "");
                esquina2Hint = d.optString("str_esq2h", "");
                defaultLocalidad = d.optString("str_defloc", "");
                califButtonText = d.optString("str_bcalif", "Calificar");
                califTitleText = d.optString("str_tcalif", "Calificar mis viajes");
                pedirUbicacionText = d.optString("str_pedirubic", "Pedir un móvil a mi ubicación");
                mascotaOptions = d.optString("str_mascota", "PG,Perro grande|PP,Perro chiquito|G,Gato");

                dirUbicacionText = d.optString("str_dir_ubicacion", "Dirección de tu ubicación (Para enviar al chofer):");

                String encStr;
                encStr = d.optString("ley_mapa", "");
                if (encStr.length() > 0) encStr = new String(SessionChecker.decodeBytes(encStr));
                leyendaMapa = encStr;

                encStr = d.optString("medios_pago", "");
                if (encStr.length() > 0) encStr = new String(SessionChecker.decodeBytes(encStr));
                mediosPago = encStr;

                calleSEnabled = d.optInt("calle_s", 0) == 1;
                entrecalle2Enabled = (d.optInt("entrecalle2", 0) == 1);
                if (entrecalle2Enabled) {
                    calleSEnabled = false;
                    calleSMessage = "";
                }
                rscaEnabled = d.optInt("rsca", 1) == 1;
                rseeEnabled = d.optInt("rsee", 1) == 1;
                rsee2Enabled = d.optInt("rsee2", 1) == 1;
                locaEnabled = d.optInt("loca", 0) == 1;

                if (calleSEnabled) {
                    encStr = d.optString("msg_calle_s", "");
                    if (encStr.length() > 0) calleSMessage = new String(SessionChecker.decodeBytes(encStr));
                }

                saveDefaults(context);
            }
        } catch (JSONException ex) {
            logException("Extra_Login_Main", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Called for each reply before its slot is removed. Field 0 is the reply type, 1 the request
     * number, 2 the subtype and 3 usually the result; each branch sets the status fields that
     * screens read.
     */
    void handleServerMessage(Context context, String s) {
        String cmd = splitField(s, 0);
        Locale locale = Locale.US;
        if (cmd.toUpperCase(locale).equals("RD")) {
            if (splitField(s, 2).toUpperCase(locale).equals("V")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    // Fields 4 to 12 go to addrCode, addrAlt, addrText, addrRecentOrder,
                    // addrDemora, addrAviso, addrEsq, addrLat and addrLng, 13 is an encoded
                    // message and 14 the settings JSON, saved so onCreate can restore it.
                    addrCode = splitField(s, 4);
                    addrAlt = splitField(s, 5);
                    addrText = splitField(s, 6);
                    addrRecentOrder = splitField(s, 7);
                    addrDemora = splitField(s, 8);
                    addrAviso = splitField(s, 9);
                    addrEsq = splitField(s, 10);
                    addrLat = splitField(s, 11);
                    addrLng = splitField(s, 12);
                    savedAddrEsq = addrEsq;
                    savedAddrCode = addrCode;
                    addrMessage = new String(SessionChecker.decodeBytes(splitField(s, 13)));
                    prefs.edit().putString("RDVExtra", splitField(s, 14)).apply();
                    parseSettings(splitField(s, 14));
                    dirStatus = 1;
                } else if (splitField(s, 3).toUpperCase(locale).equals("ERR1")) {
                    // Lista de direcciones sugeridas
                    addrSuggestions.clear();
                    // Example: count 2 and cols 3 read entries from fields 6, 7, 8 and 9, 10, 11;
                    // with cols 5 the corner is at base+9 and extra at base+10. With cols below 3
                    // no entries are kept, but dirStatus still becomes 3.
                    int count = isNumeric(splitField(s, 4)) ? Integer.parseInt(splitField(s, 4)) : 0;
                    int cols;
                    if (isNumeric(splitField(s, 5))) {
                        cols = Integer.parseInt(splitField(s, 5));
                    } else {
                        cols = 0;
                    }
                    if (cols >= 3) {
                        for (int i = 0; i < count; i++) {
                            AddressEntry entry = new AddressEntry();
                            int base = i * cols;
                            entry.dir = splitField(s, base + 6);
                            entry.code = splitField(s, base + 1 + 6);
                            entry.alt = splitField(s, base + 2 + 6);
                            if (cols >= 4) {
                                entry.esq = splitField(s, base + 3 + 6);
                            }
                            if (cols >= 5) {
                                base += 4;
                                entry.extra = splitField(s, base + 6);
                            }
                            addrSuggestions.add(entry);
                        }
                    }
                    dirStatus = 3;
                } else {
                    String error;
                    // BAD sets 4 with the rejected code and a plain error text; LOCKED sets 5 with
                    // the reason and leaves addrError unchanged; any other result sets 2 with an
                    // encoded error.
                    if (splitField(s, 3).toUpperCase(locale).equals("BAD")) {
                        dirStatus = 4;
                        badAddrCode = splitField(s, 4);
                        error = splitField(s, 5);
                    } else {
                        if (splitField(s, 3).toUpperCase(locale).equals("LOCKED")) {
                            dirStatus = 5;
                            lockReason = splitField(s, 4);
                            return;
                        }
                        dirStatus = 2;
                        error = new String(SessionChecker.decodeBytes(splitField(s, 4)));
                    }
                    addrError = error;
                }
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("S")) {
                // Same count, cols and field-6 layout as the suggestions; the third field is 1 for
                // a place. searchStatus becomes 1 only when cols is at least 3, and a result other
                // than OK sets 2.
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    searchResults.clear();
                    int count = isNumeric(splitField(s, 4)) ? Integer.parseInt(splitField(s, 4)) : 0;
                    int cols;
                    if (isNumeric(splitField(s, 5))) {
                        cols = Integer.parseInt(splitField(s, 5));
                    } else {
                        cols = 0;
                    }
                    if (cols >= 3) {
                        for (int i = 0; i < count; i++) {
                            MessageInfo info = new MessageInfo();
                            int base = i * cols;
                            info.setTitle(splitField(s, base + 6));
                            info.setCode(splitField(s, base + 1 + 6));
                            info.setPlace(splitField(s, base + 2 + 6).equals("1"));
                            if (cols >= 5) {
                                info.setSubtitle(splitField(s, base + 3 + 6));
                                base += 4;
                                info.setFooter(splitField(s, base + 6));
                            }
                            searchResults.add(info);
                        }
                        searchStatus = 1;
                    }
                } else {
                    searchStatus = 2;
                }
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("D")) {
                datosError = "";
                // OK stores the encoded confirmation and calls startServiceCompat, which posts the
                // ongoing orders notification.
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    datosStatus = 1;
                    datosMessage = new String(SessionChecker.decodeBytes(splitField(s, 4)));
                    startServiceCompat(this);
                } else if (splitField(s, 3).toUpperCase(locale).equals("ERR1")) {
                    datosError = splitField(s, 4);
                    datosStatus = 3;
                } else {
                    datosStatus = 2;
                }
                return;
            }
        }
        if (splitField(s, 0).toUpperCase(locale).equals("RC")) {
            if (splitField(s, 2).toUpperCase(locale).equals("L")) {
                if (splitField(s, 3).toUpperCase(locale).equals("1")) {
                    califListStatus = 1;
                }
                if (splitField(s, 3).toUpperCase(locale).equals("2")) {
                    parseRides(SessionChecker.decodeUrlText(splitField(s, 4)));
                    califListStatus = 2;
                    califListTime = now();
                }
            }
            if (splitField(s, 2).toUpperCase(locale).equals("I")) {
                califInfo = SessionChecker.decodeUrlText(splitField(s, 3));
            }
            if (splitField(s, 2).toUpperCase(locale).equals("C")) {
                String result = splitField(s, 3);
                califSending = false;
                if (result.equals("1")) {
                    broadcast(new Intent(BROADCAST_CALIF_OK));
                    EncryptedSharedPreferences store = EncryptedSharedPreferences.open(context, "CliSrv", Context.MODE_PRIVATE);
                    if (store != null) {
                        store.edit().putLong("_fecha_calif", now()).apply();
                    }
                }
                if (result.equals("2")) {
                    broadcast(new Intent(BROADCAST_CALIF_FAIL));
                }
            }
        }
        if (splitField(s, 0).toUpperCase(locale).equals("RL")) {
            if (splitField(s, 2).toUpperCase(locale).equals("OK")) {
                parseLoginData(context, splitField(s, 3));
                loggedIn = true;
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("BADID")) {
                // BADID clears the stored id and the verification state, so queueLogin sends
                // no login until the user verifies again.
                loggedIn = false;
                verifState = 0;
                clientId = "";
                saveIdPref();
                return;
            }
            // UPDATE keeps the client logged out and stores the reply's field 3 in updateInfo for
            // the screens.
            if (splitField(s, 2).toUpperCase(locale).equals("UPDATE")) {
                loggedIn = false;
                updateInfo = splitField(s, 3);
                return;
            }
        }
        if (splitField(s, 0).toUpperCase(locale).equals("RP")) {
            if (splitField(s, 2).toUpperCase(locale).equals("R")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    // Example: count 2 and cols 8 read the first order from fields 6 to 13 and the
                    // second from 14 to 21; with cols 9 or more, field base+8 goes to extra. A
                    // parse failure keeps the orders read so far.
                    StringBuilder ids = new StringBuilder();
                    List<Movil> list = new ArrayList<>();
                    try {
                        int count = Integer.parseInt(splitField(s, 4));
                        int cols = Integer.parseInt(splitField(s, 5));
                        for (int i = 0; i < count; i++) {
                            Movil movil = new Movil();
                            int base = i * cols + 6;
                            movil.pedidoId = splitField(s, base);
                            if (ids.length() > 0) {
                                ids.append(",");
                            }
                            ids.append(movil.pedidoId);
                            movil.direccion = splitField(s, base + 1);
                            movil.movil = splitField(s, base + 2);
                            movil.fecha = Long.parseLong(splitField(s, base + 3));
                            movil.pedidoLat = 0L;
                            movil.pedidoLng = 0L;
                            int asignadoIdx = base + 4;
                            if (isNumeric(splitField(s, asignadoIdx))) {
                                movil.pedidoLat = Long.parseLong(splitField(s, asignadoIdx));
                            }
                            int llegadaIdx = base + 5;
                            if (isNumeric(splitField(s, llegadaIdx))) {
                                movil.pedidoLng = Long.parseLong(splitField(s, llegadaIdx));
                            }
                            movil.estado = splitField(s, base + 6);
                            movil.detalle = splitField(s, base + 7);
                            if (cols >= 9) {
                                base += 8;
                                movil.extra = splitField(s, base);
                            }
                            list.add(movil);
                        }
                    } catch (Exception ex) {
                    }
                    // With orders left the foreground notification is posted, with none it is
                    // removed; pruneChats then drops chats whose code is not among the order ids.
                    pedidos = list;
                    if (pedidos.size() > 0) {
                        startServiceCompat(this);
                    } else {
                        stopForeground(true);
                    }
                    pruneChats(context, ids.toString());
                }
                pedidosUpdated = true;
                broadcast(new Intent(BROADCAST_PEDIDOS));
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("D")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    datosStatus = 1;
                } else {
                    datosStatus = 2;
                    if (splitField(s, 3).toUpperCase(locale).equals("ERR1")) {
                        datosStatus = 3;
                    }
                }
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("C")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    cancelStatus = 1;
                } else if (splitField(s, 3).toUpperCase(locale).equals("STRERR")) {
                    cancelError = splitField(s, 4);
                    cancelStatus = 3;
                } else {
                    cancelStatus = 2;
                }
                return;
            }
            // DM carries a state and a position for an order: a non-OK result sets 1, a parse
            // failure 2, success 0; an unknown id gets a new entry from findPedido.
            if (splitField(s, 2).toUpperCase(locale).equals("DM")) {
                if (!splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    dmStatus = 1;
                } else {
                    try {
                        Movil movil = findPedido(splitField(s, 5));
                        movil.estado = splitField(s, 6);
                        movil.posLat = Long.parseLong(splitField(s, 7));
                        movil.posLng = Long.parseLong(splitField(s, 8));
                        dmStatus = 0;
                    } catch (Exception ex) {
                        dmStatus = 2;
                    }
                }
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("DP")) {
                if (!splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    dpStatus = 1;
                } else {
                    try {
                        String id = splitField(s, 4);
                        Movil movil = findPedido(id);
                        // findPedido returns a new entry, with this pedidoId, for an unknown
                        // id.
                        movil.pedidoId = id;
                        movil.movil = splitField(s, 5);
                        movil.posLat = 0L;
                        movil.posLng = 0L;
                        if (isNumeric(splitField(s, 6))) {
                            movil.posLat = Long.parseLong(splitField(s, 6));
                        }
                        if (isNumeric(splitField(s, 7))) {
                            movil.posLng = Long.parseLong(splitField(s, 7));
                        }
                        dpStatus = 0;
                    } catch (Exception ex) {
                        dpStatus = 2;
                        logError("Error procesando datos del movil actual: " + ex.toString());
                    }
                }
                return;
            }
            // Only OK stores the photo; another result leaves fotoReady and fotoLoading as they
            // were.
            if (splitField(s, 2).toUpperCase(locale).equals("F")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    fotoData = splitField(s, 5);
                    saveFoto();
                    fotoLoading = false;
                    fotoReady = true;
                }
                return;
            }
        }
        if (splitField(s, 0).toUpperCase(locale).equals("RR")) {
            if (splitField(s, 2).toUpperCase(locale).equals("R")) {
                String result = splitField(s, 3).toUpperCase(locale);
                verifFailDetails = "";
                if (!result.equals("OK")) {
                    // A failed request clears the verification time, so canSendVerif allows a new
                    // attempt at once instead of after 300 s.
                    resetVerifTime(context);
                    verifFailDetails = new String(SessionChecker.decodeBytes(splitField(s, 4)));
                }
                // Set after the details, which the screen's poll reads once it sees a failed result.
                verifResult = result;
                if (!result.equals("OK")) {
                    broadcast(new Intent(BROADCAST_VERIF_FAIL_DETALLES));
                }
            }
            // RR,V answers sendVerifCode: OK stores the id, BAD clears it with verifState 3, ERR
            // clears it with 4, and anything else clears it with 0.
            if (splitField(s, 2).toUpperCase(locale).equals("V")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    clientId = splitField(s, 4);
                    saveIdPref();
                    return;
                }
                if (splitField(s, 3).toUpperCase(locale).equals("BAD")) {
                    clientId = "";
                    saveIdPref();
                    verifState = 3;
                    return;
                }
                boolean isError = splitField(s, 3).toUpperCase(locale).equals("ERR");
                clientId = "";
                saveIdPref();
                if (isError) {
                    verifState = 4;
                    return;
                }
                verifState = 0;
            }
        }
        if (splitField(s, 0).toUpperCase(locale).equals("RZ")) {
            // The pattern matches PC1 and PCA1, so the first route request and its queued
            // follow-ups share this branch.
            if (splitField(s, 2).toUpperCase(locale).matches("PCA?1")) {
                if (splitField(s, 3).toUpperCase(locale).equals("QUEUE")) {
                    // El servidor encoló el pedido: se vuelve a consultar en un segundo
                    pc1QueueId = splitField(s, 4);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                                // sendRouteRequest sets pc1QueueCount to -1 and each follow-up
                                // query adds one, so the first follow-up leaves it at 0.
                                CliSrv.pc1QueueCount++;
                                CliSrv.enqueueRequest("QZ,PCA1,Q," + CliSrv.pc1QueueId, 0);
                            } catch (Exception ex) {
                                CliSrv.pc1Status = 1;
                            }
                        }
                    }).start();
                    return;
                }
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    pc1Result = new String(SessionChecker.decodeBytes(splitField(s, 4)));
                    pc1Status = 0;
                    return;
                }
                if (splitField(s, 3).toUpperCase(locale).equals("ERR")) {
                    pc1Error = new String(SessionChecker.decodeBytes(splitField(s, 4)));
                    // ERR is a failure like any other status; pc1Error holds the server's text.
                    pc1Status = 1;
                    return;
                }
                pc1Status = 1;
                return;
            }
            if (splitField(s, 2).toUpperCase(locale).equals("PA")) {
                if (splitField(s, 3).toUpperCase(locale).equals("OK")) {
                    paStatus = 0;
                    return;
                }
                paError = SessionChecker.decodeUrlText(splitField(s, 4));
                paStatus = 1;
                return;
            }
            // MSGVR marks the chat message carrying the returned code: ERR sets 255, any other
            // result 2, and the send sound plays.
            int i = 0;
            if (splitField(s, 2).toUpperCase(locale).equals("MSGVR")) {
                // Confirmación de envío de un mensaje de chat
                String vr = splitField(s, 4);
                String code = new String(SessionChecker.decodeBytes(splitField(s, 5)));
                List<ClientRecord> messages = loadChatMessages(context, vr);
                for (; i < messages.size(); i++) {
                    // Outgoing messages are saved with send status 1 while waiting. The first such
                    // message with the returned code becomes 2 on success or 255 on error.
                    if (messages.get(i).getCode().equals(code) && messages.get(i).getSendStatus() < 2L) {
                        ClientRecord message;
                        long sentState;
                        if (splitField(s, 3).toUpperCase(Locale.US).equals("ERR")) {
                            message = messages.get(i);
                            sentState = 255L;
                        } else {
                            message = messages.get(i);
                            sentState = 2L;
                        }
                        message.setSendStatus(sentState);
                        saveChatMessages(context, vr, messages);
                        addChatToList(context, vr);
                        broadcast(new Intent(BROADCAST_MENSAJES));
                        try {
                            new SoundPlayer().playRaw(context, R.raw.chatsend);
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    // Rota entre los servidores de la lista
    public String nextServerUrl() {
        // serverOverride is returned without moving serverIndex. Otherwise the entry at
        // serverIndex is used; past the last of the five entries the index wraps to 0, and it
        // always advances by one, so the next connection tries the next server. Example:
        // serverIndex 5 gives entry 0 and leaves 1. ConnectionThread connects to the result on
        // port 5006.
        if (serverOverride != null && serverOverride.length() > 0) return serverOverride;
        String servers = "wss://ws1.example/ws_a,srv-a.example,wss://www.example/ws_b,srv-b.example,wss://ws2.example/ws_b";
        String url = splitField("wss://ws1.example/ws_a,srv-a.example,wss://www.example/ws_b,srv-b.example,wss://ws2.example/ws_b",
                CliSrv.serverIndex);
        if (url.length() == 0) {
            CliSrv.serverIndex = 0;
            url = splitField("wss://ws1.example/ws_a,srv-a.example,wss://www.example/ws_b,srv-b.example,wss://ws2.example/ws_b",
                    0);
            if (url.length() != 0) {
                servers = url;
            }
        } else {
            servers = url;
        }
        CliSrv.serverIndex++;
        return servers;
    }

    // Adapta el texto para que el sintetizador lo pronuncie correctamente
    public void speakText(String text) {
        // Lowercases the text and removes quotes, (hh:mm:ss) stamps and runs of 11 or more digits,
        // then rewrites abbreviations, prices, times, dates and names for Spanish speech.
        if (speechSynth == null) {
            return;
        }
        if (text == null) {
            return;
        }
        String s = text.toLowerCase(Locale.getDefault()).replace("\"", " ");
        String out = "";
        int i = 0;
        while (true) {
            Matcher matcher = Pattern.compile("\\(\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            s = s.replace(matcher.group(0), "");
        }
        while (true) {
            Matcher matcher = Pattern.compile("\\d{11,}").matcher(s);
            if (!matcher.find()) {
                break;
            }
            s = s.replace(matcher.group(0), "");
        }
        // A "1/2" standing alone becomes "media" here, before the date step, so it is never read as a date.
        s = s.replace("(", " ").replace(")", " ").replace("!", "").replace("c/", "con ").replace("p/", "para ")
                .replaceAll("(?<![\\d/])1/2(?![\\d/])", "media").replace("*", "");
        String replacement = "buenos aires";
        s = s.replace("bs. as", "buenos aires").replace("bs.as.", "buenos aires");
        String target = "bs as";
        while (true) {
            s = s.replace(target, replacement);
            // Prices: "$150,50" becomes "150 pesos con 50 centavos " and "$150" becomes "150 pesos
            // "; each pass replaces the previous match, so every price is rewritten before the
            // loop ends.
            Matcher matcher = Pattern.compile("\\$(\\s*)(\\d+)((\\.|\\,)*)(\\d*)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            replacement = matcher.group(2) + " pesos ";
            if (matcher.group(5) != null && matcher.group(5).length() > 0) {
                replacement = replacement + "con " + matcher.group(5) + " centavos ";
            }
            target = matcher.group(0);
        }
        while (true) {
            // Times: "10:30 hs" becomes "10 horas 30 minutos ", "10:00 hs" becomes "10 horas en
            // punto " and "10 hs" becomes "10 horas ".
            Matcher matcher = Pattern.compile("(\\d{1,2})(((\\:)|(\\.))(\\d{1,2})){0,1}(\\s)(hs)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            String hour = matcher.group(1) + " horas ";
            if (matcher.group(6) != null) {
                if (Integer.parseInt(matcher.group(6)) > 0) {
                    hour = hour + matcher.group(6) + " minutos ";
                } else {
                    hour = hour + "en punto ";
                }
            }
            s = s.replace(matcher.group(0), hour);
        }
        while (true) {
            // Dates: "15/3" becomes "15 de marzo "; a pair that cannot be a day and month, like
            // "40/3", becomes "40 3".
            Matcher matcher = Pattern.compile("(\\d{1,2})\\/(\\d{1,2})").matcher(s);
            if (!matcher.find()) {
                break;
            }
            try {
                if (Integer.parseInt(matcher.group(1)) <= 31 && Integer.parseInt(matcher.group(2)) <= 12) {
                    int month = Integer.parseInt(matcher.group(2));
                    String date = matcher.group(1) + " de ";
                    if (month == 1) date = date + "enero ";
                    if (month == 2) date = date + "febrero ";
                    if (month == 3) date = date + "marzo ";
                    if (month == 4) date = date + "abril ";
                    if (month == 5) date = date + "mayo ";
                    if (month == 6) date = date + "junio ";
                    if (month == 7) date = date + "julio ";
                    if (month == 8) date = date + "agosto ";
                    if (month == 9) date = date + "septiembre ";
                    if (month == 10) date = date + "octubre ";
                    if (month == 11) date = date + "noviembre ";
                    if (month == 12) date = date + "diciembre ";
                    s = s.replace(matcher.group(0), date);
                    continue;
                }
                s = s.replace(matcher.group(0), matcher.group(1) + " " + matcher.group(2));
                continue;
            } catch (Exception ex) {
            }
            break;
        }
        // Quotes were turned into spaces above, so the split happens at every space; commas become
        // spaces first.
        String[] w = s.replace(",", " ").replace("  ", " ").split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        for (; i < w.length; i++) {
            w[i] = w[i].replace("della", "dela").replace("delle", "dele").replace("elli", "eli")
                    .replace("maria", "maría").replace("nautica", "náutica").replace("nautico", "náutico")
                    .replace("prog.", "programado").replace("william", "güiliam").replace("wi", "güi").replace("ª", "º");
            if (w[i].equals("00")) w[i] = "doblecero";
            if (w[i].equals("q")) w[i] = "que";
            if (w[i].equals("x")) w[i] = "por";
            if (w[i].equals("xq")) w[i] = "porque";
            if (w[i].equals("w")) w[i] = "doble ve";
            if (w[i].equals("www")) w[i] = "triple doble ve";
            if (w[i].equals("bº")) w[i] = "barrio";
            if (w[i].equals("nº")) w[i] = "número";
            if (w[i].equals("av") || w[i].equals("av.")) w[i] = "avenida";
            if (w[i].equals("baln") || w[i].equals("baln.")) w[i] = "balneario";
            if (w[i].equals("bv") || w[i].equals("bv.") || w[i].equals("boul.")) w[i] = "bulevar";
            if (w[i].equals("bvar") || w[i].equals("bvar.")) w[i] = "bulevar";
            if (w[i].equals("cia") || w[i].equals("cia.")) w[i] = "compañia";
            if (w[i].equals("diag") || w[i].equals("diag.")) w[i] = "diagonal";
            if (w[i].equals("esc") || w[i].equals("esc.")) w[i] = "escuela";
            if (w[i].equals("esq") || w[i].equals("esq.")) w[i] = "esquina";
            if (w[i].equals("estac") || w[i].equals("estac.")) w[i] = "estacionamiento";
            if (w[i].equals("gral") || w[i].equals("gral.")) w[i] = "general";
            if (w[i].equals("hnos") || w[i].equals("hnos.")) w[i] = "hermanos";
            if (w[i].equals("nro") || w[i].equals("nro.")) w[i] = "número";
            if (w[i].equals("panad") || w[i].equals("panad.")) w[i] = "panadería";
            if (w[i].equals("prov") || w[i].equals("prov.")) w[i] = "provincia";
            if (w[i].equals("pcia") || w[i].equals("pcia.")) w[i] = "provincia";
            if (w[i].equals("sgo") || w[i].equals("sgo.")) w[i] = "santiago";
            if (w[i].equals("sgto") || w[i].equals("sgto.")) w[i] = "sargento";
            if (w[i].equals("sold") || w[i].equals("sold.")) w[i] = "soldado";
            if (w[i].equals("sta") || w[i].equals("sta.")) w[i] = "santa";
            if (w[i].equals("sto") || w[i].equals("sto.")) w[i] = "santo";
            if (w[i].equals("tte") || w[i].equals("tte.")) w[i] = "teniente";
            if (w[i].equals("adrian")) w[i] = "adrián";
            if (w[i].equals("aguero")) w[i] = "agüero";
            if (w[i].equals("albarracin")) w[i] = "albarracín";
            if (w[i].equals("alen")) w[i] = "alén";
            if (w[i].equals("alice")) w[i] = "alíce";
            if (w[i].equals("alio")) w[i] = "alió";
            if (w[i].equals("alvaro")) w[i] = "álvaro";
            if (w[i].equals("aristobulo")) w[i] = "aristóbulo";
            if (w[i].equals("aragon")) w[i] = "aragón";
            if (w[i].equals("araoz")) w[i] = "aráoz";
            if (w[i].equals("arrue")) w[i] = "arrué";
            if (w[i].equals("azcuenaga")) w[i] = "azcuénaga";
            if (w[i].equals("bahia")) w[i] = "bahía";
            if (w[i].equals("batan")) w[i] = "batán";
            if (w[i].equals("balcon")) w[i] = "balcón";
            if (w[i].equals("baston")) w[i] = "bastón";
            if (w[i].equals("belen")) w[i] = "belén";
            if (w[i].equals("belgica")) w[i] = "bélgica";
            if (w[i].equals("bolivar")) w[i] = "bolívar";
            if (w[i].equals("boulevard")) w[i] = "bulevar";
            if (w[i].equals("champagnat")) w[i] = "champaniat";
            if (w[i].equals("chapeaurouge")) w[i] = "chaperush";
            if (w[i].equals("canada")) w[i] = "canadá";
            if (w[i].equals("casteli")) w[i] = "castéli";
            if (w[i].equals("colon")) w[i] = "colón";
            if (w[i].equals("constitucion")) w[i] = "constitución";
            if (w[i].equals("construccion")) w[i] = "construcción";
            if (w[i].equals("cordoba")) w[i] = "córdoba";
            if (w[i].equals("czetz")) w[i] = "sets";
            if (w[i].equals("daireaux")) w[i] = "deró";
            if (w[i].equals("decile")) w[i] = "decíle";
            if (w[i].equals("dutto")) w[i] = "duto";
            if (w[i].equals("echeverria") || w[i].equals("etcheverria")) w[i] = "echeverría";
            if (w[i].equals("esquiu")) w[i] = "esquiú";
            if (w[i].equals("fernandez")) w[i] = "fernández";
            if (w[i].equals("ferre")) w[i] = "ferré";
            if (w[i].equals("fournier")) w[i] = "furnier";
            if (w[i].equals("gascon")) w[i] = "gascón";
            if (w[i].equals("genova")) w[i] = "génova";
            if (w[i].equals("geronimo") || w[i].equals("jeronimo")) w[i] = "gerónimo";
            if (w[i].equals("gianelli") || w[i].equals("gianeli")) w[i] = "gianéli";
            if (w[i].equals("gomez")) w[i] = "gómez";
            if (w[i].equals("gonzalez")) w[i] = "gonzález";
            if (w[i].equals("guarani")) w[i] = "guaraní";
            if (w[i].equals("guemes")) w[i] = "güemes";
            if (w[i].equals("guiraldes")) w[i] = "güiraldes";
            if (w[i].equals("hipolito")) w[i] = "hipólito";
            if (w[i].equals("hernandez")) w[i] = "hernández";
            if (w[i].equals("joaquin")) w[i] = "joaquín";
            if (w[i].equals("jose")) w[i] = "josé";
            if (w[i].equals("juarez")) w[i] = "juárez";
            if (w[i].equals("julian")) w[i] = "julián";
            if (w[i].equals("leguizamon")) w[i] = "leguizamón";
            if (w[i].equals("libano")) w[i] = "líbano";
            if (w[i].equals("liniers")) w[i] = "liniérs";
            if (w[i].equals("lopez")) w[i] = "lópez";
            if (w[i].equals("magnasco")) w[i] = "maniasco";
            if (w[i].equals("maritima")) w[i] = "marítima";
            if (w[i].equals("maritimo")) w[i] = "marítimo";
            if (w[i].equals("marmol")) w[i] = "mármol";
            if (w[i].equals("maipu")) w[i] = "maipú";
            if (w[i].equals("martin")) w[i] = "martín";
            if (w[i].equals("martinez")) w[i] = "martínez";
            if (w[i].equals("medico")) w[i] = "médico";
            if (w[i].equals("mexico")) w[i] = "méjico";
            if (w[i].equals("millan")) w[i] = "millán";
            if (w[i].equals("napoles")) w[i] = "nápoles";
            if (w[i].equals("neuquen")) w[i] = "neuquén";
            if (w[i].equals("nicolas")) w[i] = "nicolás";
            if (w[i].equals("noemi")) w[i] = "noemí";
            if (w[i].equals("olavarria")) w[i] = "olavarría";
            if (w[i].equals("olazabal")) w[i] = "olazábal";
            if (w[i].equals("ombu")) w[i] = "ombú";
            if (w[i].equals("ortiz")) w[i] = "ortíz";
            if (w[i].equals("o'higgins")) w[i] = "ojiguins";
            if (w[i].equals("pellegrini")) w[i] = "pelegrini";
            if (w[i].equals("pehuajo")) w[i] = "pehuajó";
            if (w[i].equals("payro")) w[i] = "payró";
            if (w[i].equals("peru")) w[i] = "perú";
            if (w[i].equals("pigue")) w[i] = "pigüé";
            if (w[i].equals("piran")) w[i] = "pirán";
            if (w[i].equals("platanos")) w[i] = "plátanos";
            if (w[i].equals("puan")) w[i] = "puán";
            if (w[i].equals("pueyrredon")) w[i] = "puerredón";
            if (w[i].equals("rawson")) w[i] = "rauson";
            if (w[i].equals("rejon")) w[i] = "rejón";
            if (w[i].equals("republica")) w[i] = "república";
            if (w[i].equals("rio")) w[i] = "río";
            if (w[i].equals("rios")) w[i] = "ríos";
            if (w[i].equals("rodriguez")) w[i] = "rodríguez";
            if (w[i].equals("roldan")) w[i] = "roldán";
            if (w[i].equals("saenz")) w[i] = "sáenz";
            if (w[i].equals("sanchez")) w[i] = "sánchez";
            if (w[i].equals("schweitzer")) w[i] = "suáizer";
            if (w[i].equals("sebastian")) w[i] = "sebastián";
            if (w[i].equals("sheraton")) w[i] = "yératon";
            if (w[i].equals("solis")) w[i] = "solís";
            if (w[i].equals("suarez")) w[i] = "suárez";
            if (w[i].equals("tambien")) w[i] = "también";
            if (w[i].equals("tecnico")) w[i] = "técnico";
            if (w[i].equals("tucuman")) w[i] = "tucumán";
            if (w[i].equals("tuyu")) w[i] = "tuyú";
            if (w[i].equals("veronica")) w[i] = "verónica";
            if (w[i].equals("vertiz")) w[i] = "vértiz";
            if (w[i].equals("vignolo")) w[i] = "viniolo";
            if (w[i].equals("zarate")) w[i] = "zárate";
            if (w[i].equals("zubiria")) w[i] = "zubiría";
            if (w[i].equals("zuviria")) w[i] = "zuviría";
            w[i] = w[i].replace("eau", "ó");
            // Separa los números consecutivos con una pausa
            if (isNumeric(w[i]) && out.length() > 0) {
                out = out + ", " + w[i] + " ";
            } else {
                out = out + w[i] + " ";
            }
        }
        // A false result from the engine is reported with the act.tts.problema broadcast.
        if (!speechSynth.speak(out)) {
            broadcast(new Intent("act.tts.problema"));
        }
    }

    /**
     * Same parsing and results as getField, as an instance method used on server messages; the two
     * must stay identical so requests and replies agree on field positions.
     */
    public String splitField(String s, int idx) {
        if (s == null) {
            return "";
        }
        if (s.length() == 0) {
            return "";
        }
        String[] arr = s.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (arr.length <= idx) {
            return "";
        }
        String field = arr[idx];
        if (field != null && field.length() != 0) {
            if (arr[idx].charAt(0) == '"') {
                arr[idx] = arr[idx].substring(1, arr[idx].length() - 1);
            }
            if (arr[idx].length() > 0) {
                String value = arr[idx];
                if (value.charAt(value.length() - 1) == '"') {
                    arr[idx] = arr[idx].substring(0, arr[idx].length());
                }
            }
            return arr[idx];
        }
        return "";
    }

    /**
     * Drops the client reference and unregisters smsReceiver only when registered, so repeated
     * calls do nothing more.
     */
    public void stopRetriever() {
        if (retriever != null) {
            retriever = null;
        }
        if (smsReceiverRegistered) {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }
    }

    // Envía el error al servidor como mensaje de depuración
    void logException(String msg, Exception ex) {
        // The text is compressed and queued as an ordinary request, so it reaches the server only
        // over a connection and with the normal retries.
        enqueueRequest("QZ,DBG," + SessionChecker.compressMsg(ex != null ? msg + "\n" + ex + "\n" + Log.getStackTraceString(ex) : msg),
                0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: prefs must be open before getPref and parseSettings, and the slots must exist
     * before autoStart and the monitor touch the queue. TTS is restarted when it was enabled, both
     * notice settings default to true, and the monitor starts last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = EncryptedSharedPreferences.open(this, "CliSrv", Context.MODE_PRIVATE);
        context = this;
        serviceRunning = true;
        reconnectRequested = false;
        reconnectRequestTime = 0L;
        reconnectPending = false;
        initRequestSlots();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        posicionText = getPref("str_posicion", "");
        if (getPref("Enable_TTS", "FALSE").equals("TRUE") && speechSynth == null) {
            startTtsEngine(context);
        }
        parseSettings(prefs.getString("RDVExtra", ""));
        avisoAsignado = prefs.getBoolean("Aviso_Movil_Asignado", true);
        avisoDomicilio = prefs.getBoolean("Aviso_Movil_En_Domicilio", true);
        autoStart();
        startMonitor();
    }

    /**
     * Releases TTS, the SMS receiver, the connection and the monitor; errors during shutdown are
     * ignored, and serverIndex returns to 0.
     */
    @Override
    public void onDestroy() {
        logDebug("Servicio destruido (Iniciado=" + started + ")");
        try {
            if (speechSynth != null) {
                speechSynth.release();
                speechSynth = null;
            }
            stopRetriever();
            stopConnection();
            serviceActive = false;
            serverIndex = 0;
            serviceRunning = false;
            if (monitorThread != null) {
                monitorThread.stopThread();
                monitorThread = null;
            }
        } catch (Exception ex) {
        }
        context = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * parseAction already carries out most actions; only code 15 (post the ongoing orders
     * notification and go foreground) and code 14 (leave the foreground) are handled here.
     * START_STICKY asks the system to recreate the service, which then receives a null intent that
     * parseAction treats as START.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = parseAction(intent);
        if (action == 15) {
            // Notificación fija de pedidos vigentes
            createChannels();
            NotificationCompat.Builder notBld = new NotificationCompat.Builder(this, "gael_clientes_conn");
            new Notification();
            notBld.setAutoCancel(false).setOngoing(true);
            // The back stack puts Act_princ under the opened screen; request code 1000 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent.
            TaskStackBuilder taskBld = TaskStackBuilder.create(this);
            taskBld.addParentStack(Act_princ.class);
            taskBld.addNextIntent(new Intent(this, Act_princ.class));
            int sdk = Build.VERSION.SDK_INT;
            PendingIntent chIntent = sdk >= Build.VERSION_CODES.M ? taskBld.getPendingIntent(1000, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : taskBld.getPendingIntent(1000, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent bi = new Intent(this, Act_pedidos.class);
            if (sdk >= Build.VERSION_CODES.O) {
                bi.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            }
            PendingIntent chIntent2 = sdk >= Build.VERSION_CODES.M ? PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_UPDATE_CURRENT);
            notBld.setSmallIcon(R.drawable.logo).setContentTitle("Tenés pedidos vigentes").setContentIntent(chIntent)
                    .addAction(R.drawable.not_movil, "Ver pedidos", chIntent2);
            Notification notification = notBld.build();
            // Posted under id 1000, the same id given to startForeground, so the foreground
            // notification takes its place.
            CliSrv.notificationManager.notify(1000, notification);
            foregroundNotification = notification;
            try {
                // startForeground can throw where foreground starts are notification allowed; by then the
                // notification has already been posted.
                startForeground(1000, notification);
            } catch (Exception sse) {
            }
        }
        if (action == 14) {
            stopForeground(true);
        }
        return START_STICKY;
    }

    /**
     * The incoming code is encoded; it is decoded, and its first comma field compared with the
     * same field of each stored message's decoded code. An empty decoded code never counts as a
     * repeat.
     */
    boolean isDuplicateMessage(String encodedCode, List<ClientRecord> messages) {
        String decoded = new String(SessionChecker.decodeBytes(encodedCode));
        if (decoded.length() == 0) {
            return false;
        }
        String code = splitField(decoded, 0);
        int i = 0;
        try {
            for (; i < messages.size(); i++) {
                if (splitField(new String(SessionChecker.decodeBytes(messages.get(i).getCode())), 0).equals(code)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Remembers the answer so a repeated server message can get it again.
     */
    void sendReply(String msg) {
        lastReply = msg;
        queueOutgoing(msg);
    }

    /**
     * Delivered only inside the app through LocalBroadcastManager.
     */
    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Example: a request made at second 0 with the network up returns false until second 30 and
     * true from then on; with no network it returns true at once.
     */
    boolean shouldReconnect() {
        if (!CliSrv.reconnectRequested) {
            return false;
        }
        if (!isNetworkConnected(context)) {
            return true;
        }
        return toSeconds(now() - reconnectRequestTime) >= 30L;
    }

    public void startRetriever() {
        // The client is kept so stopRetriever can drop it; success and failure are only logged.
        // smsReceiver takes the message the retriever delivers.
        if (!smsReceiverRegistered) {
            // From TIRAMISU on, a runtime receiver must say whether it is exported; the
            // retriever's broadcast comes from Google Play services, so it is exported but limited
            // to senders holding SmsRetriever.SEND_PERMISSION.
            IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
            }
            smsReceiverRegistered = true;
        }
        Task<Void> request = (retriever = SmsRetriever.getClient(context)).startSmsRetriever();
        request.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("CliSrv", "Successfully started retriever");
            }
        });
        request.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                Log.e("CliSrv", "Failed to start retriever");
            }
        });
    }

    /**
     * Maps the intent action to a code and carries out most actions itself; onStartCommand reads
     * the returned code. A null intent, which a sticky restart delivers, is treated as START.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public int parseAction(Intent intent) {
        int act;
        if (intent != null) {
            if (!intent.getAction().equals(STOP)) {
                if (intent.getAction().equals(START)) {
                    act = 1;
                } else if (intent.getAction().equals(KEEP_ALIVE)) {
                    act = 2;
                } else if (intent.getAction().equals(RECONNECT)) {
                    act = 3;
                } else if (intent.getAction().equals(SAVE_STATUS)) {
                    act = 4;
                } else if (intent.getAction().equals(RESTORE_STATUS)) {
                    act = 5;
                } else if (intent.getAction().equals(NOTIFICATION)) {
                    act = 6;
                } else if (intent.getAction().equals(START_TTS)) {
                    act = 7;
                } else if (intent.getAction().equals(STOP_TTS)) {
                    act = 8;
                } else if (intent.getAction().equals(USE_TTS)) {
                    act = 9;
                } else if (intent.getAction().equals(CLEAR_ADDRESS)) {
                    act = 10;
                } else if (intent.getAction().equals(START_SMS)) {
                    act = 11;
                } else if (intent.getAction().equals(STOP_SMS)) {
                    act = 12;
                } else if (intent.getAction().equals(NOTIFY_GEN)) {
                    act = 13;
                } else if (intent.getAction().equals(STOPSVC)) {
                    act = 14;
                } else if (intent.getAction().equals(STARTSVC)) {
                    act = 15;
                } else if (intent.getAction().equals(SVCVERIFY)) {
                    act = 99;
                } else {
                    act = 0;
                }
            } else {
                act = 0;
            }
        } else {
            logDebug("El servicio no se inicio con intent!!!");
            act = 1;
        }
        if (act == 0) {
            // Detener conexión y servicio
            if (speechSynth != null) {
                speechSynth.release();
                speechSynth = null;
            }
            serviceActive = false;
            saveIdPref();
            stopConnection();
            notificationManager.cancelAll();
            if (CliSrv.monitorThread != null) {
                CliSrv.monitorThread.stopThread();
                CliSrv.monitorThread = null;
            }
            stopForeground(true);
            stopSelf();
        } else if (act == 1) {
            logDebug("El servicio se inicio con intent=" + intent);
            if (!startConnection()) {
                return 1;
            }
        } else if (act == 2) {
            pollKeepAlive();
        } else if (act == 3) {
            resetConnection();
        } else if (act == 4) {
            saveIdPref();
        } else if (act == 5) {
            loadId();
        } else if (act == 7) {
            startTtsEngine(context);
        } else if (act == 8) {
            stopTtsEngine();
        } else {
            String textToSpeak;
            if (act == 9) {
                textToSpeak = intent.getStringExtra("TEXTO");
            } else {
                if (act == 11) {
                    startRetriever();
                    return act;
                }
                if (act == 12) {
                    stopRetriever();
                    return act;
                }
                if (act != 13) {
                    if (act == 99) {
                        startConnection();
                    }
                    return act;
                }
                // NOTIFY_GEN: t and m are shown with no flags under id 1, and tts is spoken only
                // when the engine is ready.
                Bundle extras = intent.getExtras();
                Intent bi = new Intent(this, Act_princ.class);
                PendingIntent chIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.getActivity(this, 0, bi, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(this, 0, bi, 0);
                showNotification(extras.getString("t"), extras.getString("m"), NO_FLAGS, 1, chIntent);
                if (speechSynth == null) {
                    return act;
                }
                textToSpeak = extras.getString("tts");
            }
            speakText(textToSpeak);
        }
        return act;
    }

    /**
     * True only when an active network reports itself connected; a null context or manager counts
     * as offline.
     */
    boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Holds at most one MediaPlayer, released when it completes or when the same instance plays
     * again.
     */
    class SoundPlayer {
        private MediaPlayer mediaPlayer;

        /**
         * MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
         * plays.
         */
        void playRaw(Context context, int soundId) {
            stopPlayer();
            MediaPlayer player = MediaPlayer.create(context, soundId);
            mediaPlayer = player;
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        SoundPlayer.this.stopPlayer();
                    }
                });
                mediaPlayer.start();
            }
        }

        void playUri(Context context, Uri uri) {
            stopPlayer();
            MediaPlayer player = MediaPlayer.create(context, uri);
            mediaPlayer = player;
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        SoundPlayer.this.stopPlayer();
                    }
                });
                mediaPlayer.start();
            }
        }

        /**
         * stop is called only while playing; reset and release always follow so the player's
         * resources are freed.
         */
        void stopPlayer() {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                if (player.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Creates the engine off the main thread after a 300 ms pause; the volatile speechSynth makes
     * it visible to the service's other threads once set.
     */
    private class InitTtsTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            try {
                Thread.sleep(300L);
                CliSrv.this.speechSynth = new SpeechSynthesizer(params[0]);
            } catch (InterruptedException ex) {
                CliSrv.this.logError(Log.getStackTraceString(ex));
            }
            return null;
        }
    }

    // Pedido en la cola de envío al servidor
    private static class QueuedRequest {
        /**
         * request is the text as queued, used for duplicate checks and expiry handling; text is
         * the numbered copy sent to the server. time 0 means not yet written for the current try.
         * remainingTries 0 marks a free slot, initialTries is what resetSlots restores on a new
         * connection, and attempts counts timeouts for reconnectEvery.
         */
        private int attempts = 0;
        private int initialTries = 0;
        private String text = "";
        private String request = "";
        private long time = 0L;
        private int remainingTries = 0;

        QueuedRequest() {
        }

        String getText() {
            return text;
        }

        String getRequest() {
            return request == null ? "" : request;
        }

        long getTime() {
            return time;
        }

        void setText(String value) {
            text = value;
        }

        void setRequest(String value) {
            // setRequest(null) also clears the text.
            if (value == null) {
                text = "";
            }
            request = value;
        }

        void setTime(long value) {
            time = value;
        }
    }

    /**
     * One order as read from an RP,R reply, with posLat and posLng updated by DM and DP replies;
     * pedidoLat and pedidoLng hold fields base+4 and base+5, or 0 when those are not numeric.
     */
    public static class Movil {
        long posLat;
        long posLng;
        String pedidoId = "";
        String direccion = "";
        String movil = "";
        String estado = "";
        String detalle = "";
        String extra = "";
        long pedidoLat = 0L;
        long pedidoLng = 0L;
        long fecha = 0L;
    }

    /**
     * One ride of the rating list read by parseRides; fecha is in milliseconds, converted from the
     * DOS-packed fv.
     */
    static class RideRecord {
        long vr = 0L;
        String direccion = "";
        String movil = "";
        String marcaModelo = "";
        String chofer = "";
        String tarifaInfo = "";
        long fecha = 0L;
        boolean calificado = false;
        boolean seleccionado = false;
        boolean enviado = false;
    }

    /**
     * Settings from the RD,V reply's JSON, filled by parseSettings; textEditMode defaults to 1.
     */
    static class AppSettings {
        boolean active;
        boolean rmEnabled;
        String rmText;
        boolean dirEstEnabled;
        String dirEstText;
        String text;
        String textHint;
        String txtDirText;
        String textNmd;
        int textEditMode = 1;
    }

    /**
     * One address, used both for the saved history and for the suggestions of an RD,V ERR1 reply.
     */
    static class AddressEntry {
        String dir = "";
        String code = "";
        String alt = "";
        String esq = "";
        String extra = "";
    }

    // Vigila la conexión y la reinicia cuando hace falta
    private class MonitorThread extends Thread {
        long lastCheck = 0L;
        boolean stopping = false;
        volatile boolean running = false;
        /**
         * 0 while connected; otherwise the time the monitor first saw the connection down.
         */
        long offlineSince = 0L;

        public MonitorThread() {
        }

        /**
         * Clears running and waits up to 1 s for the loop to finish its current pass.
         */
        public void stopThread() {
            running = false;
            try {
                join(1000L);
            } catch (InterruptedException ex) {
            }
        }

        /**
         * Each 100 ms pass requests a reconnect after 1800 s without activity, drops the
         * connection when a reconnect is due or else makes sure a connection thread exists, and
         * updates reachability and the receive timeout.
         */
        @Override
        public void run() {
            running = true;
            stopping = false;
            while (running) {
                // Media hora sin actividad: se pide reconectar
                if (!CliSrv.reconnectRequested && CliSrv.toSeconds(CliSrv.now() - CliSrv.lastUserActivity) >= 1800L) {
                    CliSrv.lastUserActivity = CliSrv.now();
                    CliSrv.reconnectRequestTime = CliSrv.now();
                    CliSrv.reconnectRequested = true;
                }
                // Once a reconnect is due the connection thread is aborted, and no new one starts
                // while reconnectRequested stays set; only resetTimer, on a newly queued request,
                // or resetConnection, on a RECONNECT intent, clears it.
                if (CliSrv.this.shouldReconnect()) {
                    if (CliSrv.connected) {
                        CliSrv.connected = false;
                        CliSrv.this.resetState();
                        CliSrv.reconnectPending = true;
                        if (CliSrv.connectionThread != null) {
                            CliSrv.connectionThread.abort();
                            CliSrv.connectionThread = null;
                        }
                    }
                } else {
                    if (CliSrv.connectionThread == null) {
                        CliSrv.connectionThread = new ConnectionThread();
                        CliSrv.connectionThread.start();
                    }
                    if (CliSrv.reconnectPending) {
                        CliSrv.reconnectPending = false;
                        CliSrv.reconnectRequestTime = 0L;
                    }
                }
                if (!CliSrv.connected) {
                    // Example: disconnected at second 0, reachable becomes false at second 120
                    // unless a connection comes back; connectionReceiver sets it true again when
                    // the network returns.
                    if (offlineSince == 0L) {
                        offlineSince = CliSrv.now();
                    } else if (CliSrv.toSeconds(CliSrv.now() - offlineSince) >= 120L && CliSrv.reachable) {
                        CliSrv.reachable = false;
                    }
                } else {
                    if (!CliSrv.reachable) {
                        CliSrv.statusMessage = "";
                    }
                    offlineSince = 0L;
                    CliSrv.reachable = true;
                    // 190 s without a message while connected sets connected false, which ends the
                    // pump loop; the receive loop's own 180 s limit normally ends the connection
                    // first. lastReceiveTime is reset so the check does not fire again at once.
                    if (CliSrv.this.lastReceiveTime != 0L && CliSrv.toSeconds(CliSrv.now() - CliSrv.this.lastReceiveTime) >= 190L && CliSrv.connected) {
                        try {
                            CliSrv.connected = false;
                        } catch (Exception ex) {
                        } finally {
                            CliSrv.this.saveIdPref();
                            CliSrv.this.lastReceiveTime = CliSrv.now();
                        }
                    }
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    CliSrv.this.logError("*** Error de interrupción del monitor de la conexión*** " + ex.toString());
                }
            }
        }
    }

    // Conexión con el servidor: recibe mensajes y envía la cola pendiente
    private class ConnectionThread extends Thread {
        /**
         * serverUrl is the address of the current attempt; state is 1 while connecting, 2 once
         * connected and 3 after the connection ended; aborted ends the outer loop.
         */
        private String serverUrl;
        private final ConnectionManager connection = new ConnectionManager();
        private int state = 0;
        private volatile boolean aborted = false;

        public ConnectionThread() {
            connection.soTimeout = 45000;
        }

        /**
         * Runs on its own thread for each connection and loops every 100 ms while connected, not
         * aborted and no reconnect is due: queue a login when needed, let checkPendingRequests
         * write or retry the head slot, and send the outgoing batch when it is not empty or after
         * 5 idle ticks. Any exception closes the connection.
         */
        private void pumpQueue() {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    state = 3;
                    return;
                }
                if (!CliSrv.this.shouldReconnect()) {
                    while (!Thread.currentThread().isInterrupted() && CliSrv.connected && !aborted && !CliSrv.this.shouldReconnect()) {
                        long loopNow = CliSrv.now();
                        // loginState 0 means not logged in. queueLogin queues the login
                        // unless one is already queued.
                        if (CliSrv.loginState == 0) {
                            CliSrv.this.queueLogin();
                        }
                        if (!connection.isConnected()) {
                            return;
                        }
                        // A false result asks for a new connection: connectionLost ends the
                        // receive loop and aborted stops this loop.
                        if (!CliSrv.checkPendingRequests(CliSrv.this.context)) {
                            CliSrv.this.connectionLost = true;
                            CliSrv.this.lastReceiveTime = 0L;
                            aborted = true;
                            return;
                        }
                        if (CliSrv.idleTicks >= 5L || CliSrv.outgoing.get() != null) {
                            // Tras varios ciclos sin envíos se manda un mensaje de control
                            if (CliSrv.idleTicks >= 5L) {
                                if (CliSrv.outgoing.get() != null) {
                                    CliSrv.outgoing.updateAndGet(batch -> batch + "\n");
                                } else if (CliSrv.pedidos != null && CliSrv.pedidos.size() > 0) {
                                    CliSrv.requestPedidoRefresh();
                                } else {
                                    CliSrv.queueOutgoing("QK");
                                }
                            }
                            // getAndSet("") hands the whole batch to send and leaves "" as a
                            // marker, so the check below can tell whether lines were added during
                            // the send.
                            connection.send(CliSrv.outgoing.getAndSet(""));
                            CliSrv.idleTicks = 0L;
                        }
                        if (CliSrv.outgoing.get() != null) {
                            // "" is the batch just sent; lines appended since stay for the next cycle.
                            CliSrv.outgoing.compareAndSet("", null);
                            CliSrv.idleTicks = 0L;
                            CliSrv.lastPollMs = loopNow;
                        }
                        Thread.sleep(100L);
                        if (CliSrv.toSeconds(loopNow - CliSrv.lastPollMs) >= CliSrv.pollIntervalSeconds) {
                            if (CliSrv.outgoing.get() == null) {
                                CliSrv.idleTicks++;
                            }
                            CliSrv.lastPollMs = loopNow;
                        }
                    }
                }
            } catch (Exception ex) {
                forceDisconnect();
                state = 3;
            }
        }

        /**
         * Closing the socket first unblocks a pending receive; the join waits at most 1 s, after
         * which the thread ends on its own once it sees aborted.
         */
        public void abort() {
            CliSrv.this.logDebug("Abortando conexión.");
            CliSrv.connected = false;
            aborted = true;
            connection.closeConnection();
            try {
                CliSrv.connected = false;
                aborted = true;
                join(1000L);
            } catch (Exception ex) {
            }
        }

        /**
         * Closes the socket, ignoring errors, so the receive loop sees the connection gone.
         */
        public void forceDisconnect() {
            try {
                connection.closeConnection();
            } catch (Exception ex) {
                CliSrv.this.logDebug("Error al forzar desconexion: " + ex.toString());
            }
        }

        /**
         * Gives every slot a fresh start on a new connection: time 0 and full tries, so requests
         * left from a dropped connection are sent again with their original number of tries.
         */
        void resetSlots() {
            for (int i = 0; i < CliSrv.requestSlots.length; i++) {
                CliSrv.requestSlots[i].setTime(0L);
                QueuedRequest slot = CliSrv.requestSlots[i];
                slot.remainingTries = slot.initialTries;
            }
        }

        /**
         * Each pass while no reconnect is due takes the next server, connects on port 5006, resets
         * the slots, queues the login, starts the pump thread and reads messages until the
         * connection is lost, a reconnect is due, 180 s pass without a message or the thread is
         * aborted. The finally block always marks the client disconnected and closes the socket,
         * and 300 ms pass before the next server is tried.
         */
        @Override
        public void run() {
            System.currentTimeMillis();
            do {
                if (!CliSrv.this.shouldReconnect()) {
                    try {
                        serverUrl = CliSrv.this.nextServerUrl();
                        CliSrv.this.logError("Conectando a: " + serverUrl + ":5006 -> Inst: " + this);
                        state = 1;
                        connection.connect(serverUrl, 5006);
                        connection.isConnected();
                        if (!connection.isConnected()) {
                            throw new Exception("No se pudo conectar con: " + serverUrl);
                        }
                        CliSrv.this.lastReceiveTime = CliSrv.now();
                        resetSlots();
                        CliSrv.this.logError("Conexión establecida -> Inst: " + this);
                        // resetSlots runs before connected is set and before the pump thread
                        // starts, so the queue begins each connection with fresh timestamps.
                        CliSrv.connected = true;
                        state = 2;
                        // loginState 0 together with queueLogin puts the login first in the
                        // queue on every new connection.
                        CliSrv.loginState = 0;
                        CliSrv.this.onConnected();
                        CliSrv.lastPollMs = CliSrv.now();
                        CliSrv.this.broadcastLoginStatus();
                        CliSrv.this.queueLogin();
                        // One pump thread per connection; it ends by itself once connected turns
                        // false or aborted is set.
                        new Thread(this::pumpQueue).start();
                        long lastMsgTime = System.currentTimeMillis();
                        CliSrv.this.connectionLost = false;
                        CliSrv.this.lastReceiveTime = lastMsgTime;
                        while (!CliSrv.this.connectionLost) {
                            try {
                                if (CliSrv.this.shouldReconnect()) {
                                    break;
                                }
                                String msg = connection.receive();
                                // An empty read sleeps 100 ms before the next one.
                                if (msg.isEmpty()) {
                                    Thread.sleep(100L);
                                }
                                if (!connection.isConnected()) {
                                    throw new Exception("se ha perdido la conexión con " + serverUrl);
                                }
                                if (!msg.isEmpty()) {
                                    CliSrv.this.processServerMessage(msg);
                                    lastMsgTime = System.currentTimeMillis();
                                    CliSrv.this.lastReceiveTime = lastMsgTime;
                                }
                                // 180000 ms, 180 s, without a message ends the connection; the
                                // server's QK messages, answered with RK, count as messages.
                                if (System.currentTimeMillis() - lastMsgTime >= 180000L) {
                                    CliSrv.this.connectionLost = true;
                                    CliSrv.this.logDebug("Se alcanzó el tiempo máximo de espera sin recibir ordenes o comunicación válida desde el servidor.");
                                    break;
                                }
                                // The loop goes on while not aborted; an abort from another thread
                                // ends it here.
                                if (!aborted) {
                                    continue;
                                }
                                CliSrv.this.logDebug("El servidor cerró la conexión inesperadamente.");
                                break;
                            } catch (SocketException ex) {
                                CliSrv.this.logError("Excepción: Hubo un problema al utilizar la conexión activa. Res="
                                        + ex.toString());
                                break;
                            } catch (IOException ex) {
                                CliSrv.this.logError("Error de I/O: " + ex.toString());
                                break;
                            } catch (Exception ex) {
                                Calendar cal = Calendar.getInstance();
                                CliSrv.lastError = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                        .format(cal.getTime()) + " --> " + ex.toString();
                                break;
                            }
                        }
                    } catch (SocketException ex) {
                        CliSrv.this.logError("Excepción: Hubo un problema al utilizar la conexión activa. "
                                + ex.toString());
                    } catch (Exception ex) {
                        CliSrv.this.logWarning("Error general: " + ex.toString());
                        Calendar cal = Calendar.getInstance();
                        CliSrv.lastError = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                .format(cal.getTime()) + " --> " + ex.toString();
                    } finally {
                        CliSrv.connected = false;
                        CliSrv.this.lastReceiveTime = 0L;
                        CliSrv.this.onDisconnected();
                        CliSrv.this.resetState();
                        CliSrv.this.saveIdPref();
                        state = 3;
                        connection.closeConnection();
                    }
                    try {
                        Thread.sleep(300L);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                }
            } while (!aborted);
        }
    }
}
