package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import com.mdku.sis.llamenosapp.R;

import app.chat.ChatAdapter;
import app.chat.TimeOffset;

/**
 * Chat screen for one order id. It shows the message list, sends text messages, and can
 * attach the current GPS position picked on an embedded map.
 */
public class Act_chat extends AppCompatActivity implements MessageDialog.MessageDialogListener {

    Button closeMapButton;
    Button confirmButton;
    int permissionRequestCode = 9999;
    /**
     * These three map flags are static, so they outlive an instance. setupMap, hideMap,
     * requestCurrentLocation and onResume reset them; construction does not.
     */
    static boolean mapReady = false;
    static boolean locationFixed = false;
    static boolean trackingActive = false;
    private ChatAdapter messageAdapter;
    private ListView messagesView;
    private EditText messageInput;
    private MyLocationNewOverlay locationOverlay = null;
    private RotationGestureOverlay rotationGestureOverlay = null;
    Context hostContext = this;
    LocationTracker locationTracker = null;
    /**
     * Empty means there is no chat target. onCreate and onResume then redirect to Act_pedidos.
     */
    String pedidoId = "";
    String movil = "";

    private MapView mapView = null;
    Handler handler = null;
    BroadcastReceiver receiver;
    public IntentFilter intentFilter = new IntentFilter();
    boolean handlerRunning = false;
    // updates the map with the tracked location every 200 ms
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            updateMapLocation();
            // Reposting itself keeps a single 200 ms chain alive. Only stopPolling, by clearing
            // the handler's callbacks, ends it.
            handler.postDelayed(this, 200);
        }
    };

    @Override
    public void onDialogResult(int id, int result) //dialog result callback
    {
        // Dialogs 1200 (the permission rationale) and 987 (the location-failure question) are acted
        // on. Result 1 opens this app's settings page and every other id is ignored.
        switch (id)
        {
            case 1200:
            case 987: {
                if (result == 1)
                    openAppSettings();
                break;
            }
        }
    }

    /**
     * Opens the system details page for this package so the user can grant location by hand. If
     * that fails, an info dialog explains the manual path instead.
     */
    void openAppSettings(){
        try
        {
            Intent intent = new Intent();
            intent.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
            Uri uri = Uri.fromParts( "package", getPackageName(), null );
            intent.setData( uri );
            startActivity( intent );
        }
        catch (Exception ex)
        {
            showInfoDialog(0, "¡No se pudo iniciar la sección de ajustes!","No se pudo iniciar la sección de ajustes. Busque la aplicación yendo primero a \"Ajustes\", luego a \"Aplicaciones\" y busque esta aplicación para realizar los ajustes.");
        }
    }

    /**
     * Returns true only when fine or coarse location is already granted, or below API 23, where
     * install time grants them. Otherwise it shows the rationale dialog (id 1200) or requests both
     * permissions, and returns false. After a request, the map opens from
     * onRequestPermissionsResult.
     */
    boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showInfoDialog(1200, "Se necesitan permisos actualmente denegados","Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
                        return (false);
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        showInfoDialog(1200, "Se necesitan permisos actualmente denegados","Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
                        return (false);
                    }
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                }
                else
                    return(true); //all permissions granted
                // A request was just issued and its result arrives later in
                // onRequestPermissionsResult.
                return(false);
        } //end if sdk version
        else return(true); //permissions are granted at install time
    }//end check Location permission

    /**
     * Builds the map from scratch each time it is shown. Zoom is floored at 13, and the map starts
     * at zoom 18 centred on the last stored coordinates.
     */
    void setupMap()
    {
        mapView = findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true); // For zoom gestures

        mapView.setMinZoomLevel(13.0);
        // Location overlay
        locationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(hostContext), mapView);
        locationOverlay.enableMyLocation();
        mapView.getOverlays().add(this.locationOverlay);

        // Custom tile source served from the app's tile servers
        XYTileSource customTileSource = new XYTileSource("ghot", 1, 20, 256, ".png", CliSrv.getOsmList(hostContext), "© OpenStreetMap contributors");
        // This replaces the tile source set above. The source serves zoom 1 to 20 as 256-pixel PNG
        // tiles.
        mapView.setTileSource(customTileSource);
        mapView.getController().setZoom(18.0);

        mapView.getController().setCenter(new GeoPoint(CliSrv.getDefaultLat(hostContext), CliSrv.getDefaultLng(hostContext)));
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        mapView.post(new Runnable() { // runs once the map view has been laid out
            public void run() {
                // mapReady is set only here, after layout, so updateMapLocation never moves a map
                // that has not been measured.
                mapReady = true;
                // turn on location tracking and center the map
                requestCurrentLocation();
            }
        });
    }

    /**
     * Restarts tracking from zero. The previous tracker is stopped before a new one is built, so
     * only one tracker delivers updates. locationFixed is cleared, so confirming waits for a fresh
     * fix. A cached location, if any, centres the map at once.
     */
    void requestCurrentLocation()
    {
        //if we dont have permissions we not update maps
        if (!(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
            return; //failed to obtain permissions
        }
        // permission already granted:
        Location location = null;
        trackingActive = true;
        locationFixed = false;
        if (locationTracker != null)
        {
            locationTracker.stopUpdates();
            locationTracker = null;
        }
        locationTracker = new LocationTracker(this, true);
        location = LocationTracker.lastLocation;
        locationTracker.startLocationUpdates();
        if (location != null)
            mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }//end of request current location

    /**
     * Clearing both flags turns any pending poll tick into a no-op before the tracker goes away.
     */
    void hideMap(){
        findViewById(R.id.ll_chat_map).setVisibility(View.GONE); //TODO:IMPORTANT: you may want to destroy the mapview here
        trackingActive = false;
        mapReady = false;
        // setupMap adds a new location overlay at each opening, so this one stops here.
        if (locationOverlay != null)
        {
            locationOverlay.disableMyLocation();
            mapView.getOverlays().remove(locationOverlay);
        }
        if (locationTracker != null)
        {
            locationTracker.stopUpdates();
            locationTracker = null;
        }
    } //end of hide map

    /**
     * The confirm button stays disabled with a waiting label until updateMapLocation sees the
     * first valid fix.
     */
    void showMapForLocation()
    {
        findViewById(R.id.ll_chat_map).setVisibility(View.VISIBLE);
        locationFixed = false;
        confirmButton.setEnabled(false);
        confirmButton.setText("Ubicando...");
        setupMap();
    }

    /**
     * Does nothing unless polling was started. Dropping the handler lets startPolling create a
     * fresh one.
     */
    void stopPolling()
    {
        if (!handlerRunning)
            return; //not running
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        if (receiver != null)
            receiver = null;
        handlerRunning = false;
    }

    /**
     * The handlerRunning flag keeps onCreate and onResume from starting a second 200 ms chain.
     */
    void startPolling()
    {
        if (handlerRunning) return;
        if (handler == null)
        {
            // Removing before posting leaves exactly one pending pollRunnable on this handler.
            handler = new Handler(); handler.removeCallbacks(pollRunnable); handler.postDelayed(pollRunnable, 0); // first call is immediate
        }
        handlerRunning = true;
    }

    /**
     * Runs on every poll tick. It returns early unless a tracker exists, tracking is on, and the
     * map is laid out.
     */
    void updateMapLocation()
    {
        if (locationTracker == null) return; //invalid tracker
        if (!trackingActive) return; // tracking was disabled
        if (!mapReady) return; //map system was destroyed or not even drawn

        // update the map when a location is available:
        if (locationTracker.isLocationAvailable() && !(locationTracker.getLatitude()==-1 && locationTracker.getLongitude()==-1))
        {
            // A latitude and longitude both equal to -1 is not a fix. The button is enabled only
            // on the first valid fix; later fixes just recentre the map.
            if (!locationFixed) {
                confirmButton.setText("Confirmar");
                confirmButton.setEnabled(true);
            }
            locationFixed = true;
            mapView.getController().setCenter(new GeoPoint(locationTracker.getLatitude(), locationTracker.getLongitude()));
        }
    }//end of update map location

    /**
     * Shows a non-cancellable MessageDialog tagged "msg_id_" + id. Any fragment already
     * holding that tag is removed first, so repeated calls with one id don't stack up.
     */
    public void showInfoDialog(int id, String title, String message)
    {
        MessageDialog msgDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        //now we remove message dialogs of the same NOTIFY ID to prevent them from cloning
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null)
        {
            ((DialogFragment) prev).dismiss();
            t.remove(prev);
        }
        t.addToBackStack(null); //TODO: Proboblement hay que quitar esto, pero i dont know
        msgDialog.setArguments(args);
        msgDialog.setCancelable(false); //this means that the dialog cannot be cancelled. but is able to be destroyed
        msgDialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Same as showInfoDialog but with is_question set, and setCancelable(false) is not called. The answer
     * reaches onDialogResult under this id.
     */
    public void showQuestionDialog(int id,String title, String message)
    {
        MessageDialog msgDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        //now we remove message dialogs of the same NOTIFY ID to prevent them from cloning
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null)
        {
            ((DialogFragment) prev).dismissAllowingStateLoss();
            t.remove(prev);
        }
        t.addToBackStack(null); //TODO: Proboblement hay que quitar esto, pero i dont know
        msgDialog.setArguments(args);
        msgDialog.show(getSupportFragmentManager(), "msg_id_" + id);

    }

    /**
     * The session check and the order-id check both finish and return before any view,
     * receiver or poll is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat);
        hostContext = this;
        //Check for existing credentials, if not asume this is a invalid start
        if (!SessionChecker.isValid(this)) //checks if we can start without the user logging
        {
            Intent appIntent;
            appIntent = new Intent(this, Act_inicio.class);
            startActivity(appIntent);
            this.finish(); //destroys this activity
            return; //Return asap
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pedidoId = extras.getString("vr");
            movil = extras.getString("movil");

            // With no "movil" extra, the mobile is looked up in CliSrv.pedidos by order
            // id, and the first match wins.
            if (movil == null)
            {
                for (int q = 0; q < CliSrv.pedidos.size(); q++) //find the mobile of this order id
                {
                    if (CliSrv.pedidos.get(q).pedidoId.equals(pedidoId))
                    {
                        movil = CliSrv.pedidos.get(q).movil;
                        break;
                    }
                }
            }

            //to prevent crashes:
            if (movil == null)
                return; //invalid app state

            // An empty mobile number keeps the layout's default title.
            if (movil.length() > 0)
                ((TextView) findViewById(R.id.titulo_pantalla_chat)).setText(String.format("Chat con el conductor del móvil %s", movil));

        }//end if not null external bundle
        if (pedidoId.length()==0) //a chat with no reference into intent was invoked
        {
            Intent appIntent;
            appIntent = new Intent(this, Act_pedidos.class);
            startActivity(appIntent);
            this.finish(); //destroys this activity
            return; //Return asap
        }

        messageInput = findViewById(R.id.editText);
        // Marks this chat as the one on screen. The receiver reads it to decide whether incoming
        // messages count as read.
        CliSrv.openChatVr = pedidoId;
        messageAdapter = new ChatAdapter(this, pedidoId);
        messagesView = findViewById(R.id.messages_view);
        messagesView.setAdapter(messageAdapter);
        // Scroll to the bottom of the list when messages update
        messagesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Opens at the last message when there is already history.
        if (messagesView.getCount() > 0)
            messagesView.setSelection(messagesView.getCount() - 1);
        // register the local receiver actions
        intentFilter.setPriority(100);
        CliSrv.clearChatPending(hostContext, pedidoId);
        intentFilter.addAction("act.mensajesQZ.recibido");
        intentFilter.addAction("act.mensajesQZ.update");
        String vr = pedidoId; //captured for the listeners below
        intentFilter.addAction("act.chat.metadata"); //used for location links
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try
                {
                    String action = intent.getAction();
                    // Both message actions requery and refresh the adapter, then jump to the last
                    // row.
                    if (action.equals("act.mensajesQZ.update")) {
                        messageAdapter.reload();
                        messageAdapter.refresh();
                        messagesView.setSelection(messagesView.getCount() - 1); //ScrollToEnd aka force focus on last element
                    }
                    if (action.equals("act.mensajesQZ.recibido")) {
                        // Only marks read while this chat is the active one. onPause and onStop
                        // empty openChatVr.
                        if (CliSrv.openChatVr.equals(vr)) {
                            CliSrv.clearChatPending(hostContext, vr); //mark the message as read
                        }
                        messageAdapter.reload(); //we force a requery because there may be new records to show
                        messageAdapter.refresh();
                        messagesView.setSelection(messagesView.getCount() - 1); //ScrollToEnd aka force focus on last element
                    }
                    //chat metadata: notifications carrying data other than a message, such as a location to open in a maps app
                    if (action.equals("act.chat.metadata")) {
                        Bundle metadata = intent.getExtras();
                        String rawMessage = metadata.getString("cad_original");
                        String actionname = metadata.getString("tipo");

                        // Type "G" is a location. Its raw text is "G|latCode|lngCode", the format
                        // the confirm button queues, so fields 1 and 2 are the two numbers to
                        // decode.
                        if (actionname.equals("G")) {
                            // The pipe is escaped because split takes a regex.
                            String[] dats = rawMessage.split("\\|");
                            if (dats.length > 2) {
                                TimeOffset geoPoint = new TimeOffset();
                                geoPoint.setUnits(Long.parseLong(dats[1]), Long.parseLong(dats[2]));
                                float lat = geoPoint.getLatitudeDegrees();
                                float lng = geoPoint.getLongitudeDegrees();
                                // Example: lat -34.6, lng -58.4 and message "Aquí" give
                                // "geo:-34.6,-58.4?q=-34.6,-58.4 (Aquí)".
                                String querylocation = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng + " (" + metadata.getString("mensaje") + ")";

                                // startActivity throws when no app handles a geo: URI, and that
                                // case shows the no-maps dialog.
                                try
                                {
                                    Uri geolocation = Uri.parse(querylocation);
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW, geolocation);
                                    startActivity(intent2);

                                }
                                catch (Exception ex)
                                {
                                    showInfoDialog(0, "¡No hay aplicaciones de mapas!", "¿Tenés alguna aplicación de mapas disponible?");
                                }
                            }//end if correct minumum data
                        }//end if location type
                    }// end if chat metadata
                }//end try intent
                catch (Exception ex)
                {
                    // A missing extra, a non-numeric field or any other failure here is only
                    // logged, so a bad broadcast never reaches the activity.
                    ex.printStackTrace();
                }
            }// end of onrecived
        }; // end of broadcaster

        ImageButton locationButton = findViewById(R.id.ibLocation);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, the map opens later from onRequestPermissionsResult
                // instead.
                if (checkLocationPermission())
                    showMapForLocation(); //this also update GPS
            }
        });

        final ImageButton sendButton = findViewById(R.id.ibChatSend);
        messageInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action sends exactly as tapping the send button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    return(true);
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = messageInput.getText().toString(); //taking the user input text
                List<ClientRecord> mensajes_actuales = CliSrv.loadChatMessages(hostContext, vr);
                // Empty input is ignored. The last stored message's snap id links the new one to
                // the thread, and an empty history sends an empty id.
                if (inputText.length() > 0) {
                    //get last snapid for chat thread continuity
                    String strLastMsgSnapId = "";
                    if (mensajes_actuales.size() > 0) //avoid empty strlastsnapid
                        strLastMsgSnapId = mensajes_actuales.get(mensajes_actuales.size() - 1).getCode();

                    CliSrv.sendMensaje(hostContext, vr, mensajes_actuales.size(), "T", strLastMsgSnapId,"T" + inputText); //message to queue
                    messageAdapter.reload();
                    messageAdapter.refresh();
                    messageInput.getText().clear();
                    messagesView.setSelection(messageAdapter.getCount() - 1); //auto-scroll
                }
            }
        });

        //POLL
        startPolling();
        // Map layer controls
        closeMapButton = findViewById(R.id.btn_map_Cerrar);
        closeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMap();
            }
        });
        confirmButton = findViewById(R.id.btn_map_Confirmar);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume clears locationFixed without disabling the button, so a click can still
                // arrive with no fix.
                if (!locationFixed)
                {
                    showInfoDialog(0, "¡No se pudo obtener la ubicación!", "La ubicación aún no ha sido actualizada. Por favor, esperá unos segundos a que se actualice.");
                    return;
                }
                // onPause nulls the tracker. Without one nothing is sent, but the map is still
                // hidden below.
                if (locationTracker != null)
                {
                    Location location = LocationTracker.lastLocation;
                    if (location!=null)
                    {
                            TimeOffset coord = new TimeOffset();
                            // Coordinates are narrowed to float before encoding. The metadata
                            // handler reads them back as floats.
                            coord.setDegrees((float) location.getLatitude(), (float) location.getLongitude());
                            String latCode = Long.toString(coord.getLatitudeUnits());
                            String lngCode = Long.toString(coord.getLongitudeUnits());
                            String cadenaAttachedLocationGPS = "|" + latCode + "|" + lngCode ;
                            List<ClientRecord> mensajes_actuales = CliSrv.loadChatMessages(hostContext, vr);
                            // Location messages go out as type "G" with an empty snap id. The body
                            // "G|latCode|lngCode" is what the metadata handler splits on '|'.
                            CliSrv.sendMensaje(hostContext, vr,mensajes_actuales.size(),"G",""/*StrLast*/,"G" + cadenaAttachedLocationGPS); //message to queue
                            messageAdapter.reload();
                            messageAdapter.refresh();
                            messageInput.getText().clear();
                            messagesView.setSelection(messageAdapter.getCount() - 1);
                    }
                    else
                    {
                        // Question 987: a positive answer in onDialogResult opens the app settings
                        // page.
                        showQuestionDialog(987,"¡No se pudo obtener la ubicación!","El sistema no pudo leer tu ubicación. Es posible que no estén los permisos activados o la ubicación fue desactivada. Por favor, activá la ubicación y volvelo a intentar.\n\n¿Querés verificar los permisos de la aplicación ahora?");
                    }
                }
                // Reached on every path past the locationFixed check, so the map closes whether or
                // not a location was sent.
                hideMap();
            } //end onclick of confirm button
        });//end set on click confirm button listener
    }// End on create
    @Override
    protected void onDestroy() {
        CliSrv.openChatVr = "";
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // This must run after unregisterReceiver, because stopPolling nulls receiver.
        stopPolling();
        if (locationTracker!=null)
            locationTracker.stopUpdates();
        super.onDestroy();
    }//end onDestroy

    /**
     * Tracking stops and the tracker is dropped whenever the screen leaves the foreground. Polling
     * keeps running, but updateMapLocation returns early with no tracker until onResume starts a
     * new one for an open map.
     */
    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        CliSrv.openChatVr = "";
        if (locationTracker!=null)
            locationTracker.stopUpdates();
        if (mapView!=null)
            mapView.onPause();
        locationTracker= null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Fine or coarse location opens the map. A denial of both leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This is called with the result of the location permission request
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                showMapForLocation();
            }
        } //end if request code == permission request code
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }//end revisar permiso

    /**
     * The session is re-checked because it may have ended while the screen was away. The receiver
     * is registered here and removed in onPause, so broadcasts arrive only while the screen is
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!SessionChecker.isValid(this)) //checks if we can start without the user logging
        {
            Intent appIntent;
            appIntent = new Intent(this, Act_inicio.class);
            startActivity(appIntent);
            this.finish(); //destroys this activity
            return; //Return asap
        }
        if (mapView != null)
            mapView.onResume();

        // Clears any fix from before the pause, so it can't be confirmed.
        locationFixed = false;
        // onPause dropped the tracker: an open map gets a new one.
        if (mapView != null && trackingActive)
            requestCurrentLocation();
        startPolling();

        if (pedidoId.length()==0)
        {
            //fail-safe mechanism to avoid crashing
            Intent appIntent;
            appIntent = new Intent(hostContext, Act_pedidos.class);
            startActivity(appIntent);
            finish();//finish current activity
            return;
        }
        // Restored because onPause and onStop empty it.
        CliSrv.openChatVr = pedidoId;
        if(messageAdapter!=null)
        {
            // The requery picks up messages stored while the receiver was unregistered.
            messageAdapter.reload();
            messageAdapter.refresh();
            messagesView.setSelection(messagesView.getCount() - 1);
        }
        // Register the local receiver (this must have been set in the intent filter)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }//end on resume

    @Override
    protected void onStart() {
        super.onStart();
        if (!SessionChecker.isValid(this)) //checks if we can start without the user logging
        {
            Intent appIntent;
            appIntent = new Intent(this, Act_inicio.class);
            startActivity(appIntent);
            this.finish(); //destroys this activity
            return; //Return asap
        }

        CliSrv.openChatVr = pedidoId;
    }

    @Override
    protected void onStop() {
        CliSrv.openChatVr = "";
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }
}
