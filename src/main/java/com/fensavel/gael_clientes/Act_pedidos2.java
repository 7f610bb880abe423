/*
 * Shows the current order on an osmdroid map with a pickup marker, a vehicle marker, text labels
 * and a driver photo that zooms open. onCreate builds the map, starts a Handler that sends the
 * local broadcast act.mapa.procesar every 200 ms, restores the order data, and registers the
 * receiver that handles that broadcast. Once mapReady is set, the receiver places the markers, and
 * it moves them whenever CliSrv.dpStatus is 0. Order and photo data are shared through static
 * CliSrv fields and copied into encrypted preferences, so a start without fresh data can fall back
 * to the last saved order. onPause tears down polling and the receiver, and onResume rebuilds
 * both.
 */
package com.fensavel.gael_clientes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mdku.sis.llamenosapp.R;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import app.chat.TimeOffset;

public class Act_pedidos2 extends FragmentActivity {

    /**
     * Read in onCreate from the platform's short animation time and used for both the zoom-in and
     * the zoom-out of the driver photo.
     */
    private int animDuration;                 // duración en milisegundos desde resources
    /**
     * Each end or cancel listener resets this to null, and every new animation cancels the one
     * held here first, so two animations never drive the container at once.
     */
    private Animator currentAnimator;         // referencia para cancelar si ciclo rápido

    /**
     * Null until initMap runs; initMap returns early once it is set, so the map and its overlays
     * are built once per activity.
     */
    private MapView mapView = null;
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationGestureOverlay = null;

    /**
     * Both markers are created lazily and once: pedidoMarker in showPedidoMarker when the order
     * has coordinates, movilMarker in the receiver on the first nonzero vehicle latitude. Later
     * ticks only move them.
     */
    private Marker movilMarker = null, pedidoMarker = null;

    /**
     * Also acts as the registered flag: registerReceiver returns at once while it is non-null, and
     * stopUpdates clears it, so each resume after a pause registers the receiver again once.
     */
    IntentFilter filter=null;
    BroadcastReceiver actionReceiver;

    private Context appContext;
    TextView addressView, movilView, driverView;

    boolean pollingActive=false;
    /**
     * Refreshed from centerCheck on each processed map broadcast; while true, each applied
     * position change recenters the map on the vehicle.
     */
    boolean centerOnMovil=true;           // Al iniciar seguir position del movil

    /**
     * Non-null exactly while polling is scheduled: startPolling only creates and schedules when it
     * is null, and stopUpdates clears it.
     */
    Handler pollHandler=null;
    // CheckBox
    CheckBox centerCheck;
    /**
     * Stays false until the Runnable posted in initMap runs after layout; until then the receiver
     * ignores map broadcasts.
     */
    boolean mapReady;
    int selectedIndex=-1;
    // Tomados de otra actividades o recibidas de broadcast
    String  address,
            movil,
            model,
            driver,
            photoData;

    /**
     * Raw stored coordinates of the pickup point, boxed; both being 0 means the order has no
     * location.
     */
    Long pedLat,
            pedLng;

    /**
     * True when pedLat or pedLng is nonzero; this guards creating and moving pedidoMarker.
     */
    boolean hasPedidoLocation;

    // --- Expand Image Function ---
    private void expandImage(final View thumb, final ImageView expanded) {
        // Referencia al contenedor modal en el XML
        final RelativeLayout layout = findViewById(R.id.llExpandImage);

        // Cancelar animación previa si está en curso
        if (currentAnimator != null) currentAnimator.cancel();

        // Obtener rectangle del thumbnail y del contenedor de la actividad
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        // Both rectangles are global screen coordinates; shifting them by the container's global
        // offset puts them in the container's own coordinate space.
        thumb.getGlobalVisibleRect(startBounds);
        findViewById(R.id.act_pedidos2_contenedor).getGlobalVisibleRect(finalBounds, globalOffset);
        // Ajustar las coordenadas globales a la vista padre
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Ajustar para preservar la proporción (crop central)
        final float startScale;
        // Picks the start scale so the starting rectangle keeps the container's aspect ratio. If
        // the container is relatively wider, heights are matched and the start rectangle is
        // widened around its centre; otherwise widths are matched. Example: a 100x100 thumbnail
        // and a 1000x2000 container give ratios 0.5 and 1, so the else branch sets startScale 0.1,
        // startHeight 200 and deltaHeight 50, stretching the start bounds to 100x200.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hacer contenedor modal visible y preparar para animar
        layout.setVisibility(View.VISIBLE);
        // A top-left pivot makes scaling grow from the same corner that the X/Y animation moves,
        // so the scaled container lines up with startBounds at the start.
        layout.setPivotX(0f);
        layout.setPivotY(0f);

        // Animar de miniatura a tamaño final
        AnimatorSet set = new AnimatorSet();
        // Moves and scales the modal container together, from the thumbnail rectangle to the full
        // container; all four animators share the set's duration and interpolator.
        set.play(ObjectAnimator.ofFloat(layout, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(layout, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(layout, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(layout, View.SCALE_Y, startScale, 1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { currentAnimator = null; }
            @Override public void onAnimationCancel(Animator animation) { currentAnimator = null; }
        });
        set.start();
        // Stored after start so that a later tap or a new expandImage call can cancel it.
        currentAnimator = set;

        // Al tocar imagen expandida, animamos retorno y ocultamos contenedor
        final float finalScale = startScale;
        // Each call replaces this listener, so a tap always reverses the latest expansion, using
        // the bounds and scale computed for it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (currentAnimator != null) currentAnimator.cancel();

                AnimatorSet setBack = new AnimatorSet();
                // The reverse animators give only end values, so they start from the container's
                // current position and scale; a tap during the expansion therefore shrinks back
                // from wherever the cancelled animation stopped.
                setBack.play(ObjectAnimator.ofFloat(layout, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(layout, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(layout, View.SCALE_X, finalScale))
                        .with(ObjectAnimator.ofFloat(layout, View.SCALE_Y, finalScale));
                setBack.setDuration(animDuration);
                setBack.setInterpolator(new DecelerateInterpolator());
                setBack.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        layout.setVisibility(View.GONE);
                        currentAnimator = null;
                    }
                    // Hiding on cancel as well means an interrupted collapse still leaves the
                    // modal hidden.
                    @Override public void onAnimationCancel(Animator animation) {
                        layout.setVisibility(View.GONE);
                        currentAnimator = null;
                    }
                });
                setBack.start();
                currentAnimator = setBack;
            }
        });
    }

    /**
     * Builds the filter and an anonymous receiver and registers it with LocalBroadcastManager. The
     * early return on a non-null filter stops the calls from onCreate and onResume from
     * registering twice.
     */
    void registerReceiver() {
        if(filter!=null) return;
        filter = new IntentFilter();

        filter.addAction("act.mapa.procesar");
        filter.addAction("act.pedidos.ok");
        filter.addAction("act.fotochofer.procesar");

        // LocalBroadcastManager delivers on the main thread, so this handler can touch views and
        // the map directly.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
        // Recibe las acciones (broadcast intents)
        // y programa las funciones correspondientes.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("act.mapa.procesar")) {
                // A tick that arrives before the map's posted setup has run is dropped; the next
                // poll, 200 ms later, tries again.
                if (mapReady) {
                    // This does nothing after its first successful call, so the pickup marker and
                    // its one-time recentering happen on the first ready tick.
                    showPedidoMarker();
                        // The checkbox is copied on every tick, so unchecking it stops automatic
                        // recentering from the next applied change.
                        centerOnMovil = centerCheck.isChecked();
                        // Crear el marcador del móvil al recibir sus primeras coordenadas
                        if ((CliSrv.findPedido(CliSrv.currentPedidoId).posLat)!=0L) {
                            TimeOffset movilPos = new TimeOffset();
                            movilPos.setUnits(CliSrv.findPedido(CliSrv.currentPedidoId).posLat,
                                    CliSrv.findPedido(CliSrv.currentPedidoId).posLng);
                            if(movilMarker==null) {
                                movilMarker = new Marker(mapView);
                                movilMarker.setPosition(new GeoPoint(movilPos.getLatitudeDegrees(), movilPos.getLongitudeDegrees()));
                                movilMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_movil));
                                mapView.getController().setCenter(new GeoPoint(movilPos.getLatitudeDegrees(), movilPos.getLongitudeDegrees()));
                                movilMarker.setId("idmarkerMovil");
                                movilMarker.setTitle("Móvil " + movil + " (" + model + ")");
                                movilMarker.setSnippet("Chofer: " + driver);
                                mapView.getOverlays().add(movilMarker);
                                updateInfoLabels();
                            }
                       }
                       // Called on every ready tick, about every 200 ms while polling, whether or
                       // not a change is pending.
                       CliSrv.sendDpUpdate();
                        // Después de todo, aplicamos un cambio si lo hay
                        if(CliSrv.dpStatus==0) {
                            CliSrv.dpStatus=254;
                            // Without a vehicle marker the move is skipped, but the flag is still
                            // consumed and the labels are refreshed.
                            if(movilMarker!=null) {
                                TimeOffset movilPos = new TimeOffset();
                                movilPos.setUnits(CliSrv.findPedido(CliSrv.currentPedidoId).posLat,
                                            CliSrv.findPedido(CliSrv.currentPedidoId).posLng);
                                TimeOffset pedidoPos = new TimeOffset();
                                pedidoPos.setUnits(pedLat, pedLng);
                                // Centrar el mapa en el móvil si está marcado
                                if (centerOnMovil) {
                                    mapView.getController().setCenter(new GeoPoint(movilPos.getLatitudeDegrees(), movilPos.getLongitudeDegrees()));
                                }
                                movilMarker.setPosition(new GeoPoint(movilPos.getLatitudeDegrees(), movilPos.getLongitudeDegrees()));
                                // pedidoMarker exists here because showPedidoMarker ran earlier in
                                // this same call with mapView set and hasPedidoLocation true.
                                if(hasPedidoLocation)
                                    pedidoMarker.setPosition(new GeoPoint(pedidoPos.getLatitudeDegrees(), pedidoPos.getLongitudeDegrees()));
                            }
                            updateInfoLabels();
                        }
                }
            }
            // Decodes and shows CliSrv.fotoData whenever this action arrives, without the
            // fotoReady/fotoLoading check that the poll applies.
            if (action.equals("act.fotochofer.procesar")) {
                loadDriverPhoto();
            }
                }
            }
        };
        // Broadcasts sent through broadcast() stay within the app process and are delivered to
        // this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,filter);

    }

    // Comprobación de persistencia
    private final Runnable pollTask = new Runnable() {
        // Each run sends the map tick as a local broadcast and then reschedules itself, so polling
        // continues until stopUpdates removes all callbacks.
        @Override public void run() {
            broadcast(new Intent("act.mapa.procesar"));
            // loadDriverPhoto sets fotoLoading, so the photo is attempted at most once per pending
            // refresh.
            if(CliSrv.fotoReady) {
                if(!CliSrv.fotoLoading) {
                    loadDriverPhoto();
                }
            }
            // A fixed 200 ms delay measured from the end of each run, on the looper of the thread
            // that created the handler.
            pollHandler.postDelayed(this, 200);
        }
    };
    /**
     * The null check makes repeated calls harmless: onCreate and onResume both call this, and only
     * the first call after stopUpdates schedules the task.
     */
    void startPolling() {
        if(pollHandler==null) {
            pollHandler=new Handler();
            pollHandler.removeCallbacks(pollTask);//just in case
            // Even a delay of 0 defers the first run until the current lifecycle callback returns,
            // so the fields have been filled by then.
            pollHandler.postDelayed(pollTask, 0);
        }
    }
    /**
     * Reads the four string fields, so restoreState must have run first. An empty or "0" vehicle
     * number is shown as still being assigned, and the driver line is blanked. Example: movil "12"
     * and model "Sedan" give "12 (Sedan)", while movil "0" gives "En proceso de asignación" and an
     * empty driver line.
     */
    void updateInfoLabels() {
        addressView.setText(address);
        String infoTxt = (movil.length()==0 || movil.equals("0")) ?
                "En proceso de asignación" : movil;
        if (model.length()>0 && !(movil.length()==0 || movil.equals("0"))) infoTxt += " (" + model + ")";
        movilView.setText(infoTxt);
        driverView.setText((movil.length()==0 || movil.equals("0")) ?
                "" : driver);
    }
    /**
     * Undoes startPolling and registerReceiver. Nulling pollHandler and filter is what lets those
     * methods set everything up again on the next resume; a second call changes nothing because
     * each step checks for null.
     */
    void stopUpdates() {

        if(pollHandler!=null) {
            pollHandler.removeCallbacksAndMessages(null);// Medida precautoria
        }
        pollHandler=null;
        if(actionReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            actionReceiver=null;
        }
        if(filter!=null) filter=null;
    }

    /**
     * Builds the map once: tile source, zoom limit, rotation and multitouch gestures, and
     * attribution and my-location overlays. Zoom, centering and the ready flag wait until the view
     * is laid out.
     */
    void initMap() {
        if (mapView != null) return; // Ya se está ejecutando
        // — Obtener el MapView (ya definido en act_pedidos2.xml)
        mapView = findViewById(R.id.map);

        // — Configurar tileSource básico
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        // — Ajustar zoom mínimo
        mapView.setMinZoomLevel(13.0);

        // — Crear y activar el overlay
        rotationGestureOverlay = new RotationGestureOverlay(mapView);
        rotationGestureOverlay.setEnabled(true);

        // — Habilitar multitouch (zoom con dos dedos, girar, etc.)
        mapView.setMultiTouchControls(true);

        // — Agregar el overlay al mapa
        mapView.getOverlays().add(rotationGestureOverlay);

        // — TileSource OSM:
        //    Creo el TileSource con su texto de copyright
        XYTileSource osmTileSource = new XYTileSource(
                "ghot",                      // nombre de mi TileSource
                1,                           // zoom mínimo
                19,                          // zoom máximo
                256,                         // tamaño de tile en píxeles
                ".png",                      // extensión de los tiles
                CliSrv.getOsmList(appContext), // URLs de tus tiles
                "© Colaboradores de OpenStreetMap"
                // ↑ texto de atribución
        );
        //    Aplico ese TileSource al mapa
        mapView.setTileSource(osmTileSource);
        //    Creo el overlay de “copyright” con ese texto
        CopyrightOverlay copyrightOverlay = new CopyrightOverlay(this);
        copyrightOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        copyrightOverlay.setTextSize(10);
        mapView.getOverlays().add(copyrightOverlay);

        // — Overlay de ubicación
        myLocationOverlay = new MyLocationNewOverlay(
                new GpsMyLocationProvider(appContext),
                mapView
        );
        // Starts the GPS provider so that the device's own position is drawn on the map.
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);

        // — Al terminar el layout: marcar el mapa listo, fijar zoom y centrar en la posición por defecto
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapReady=true;
                mapView.getController().setZoom(18.0);             // Zoom por defecto: 18
                mapView.getController().setCenter(new GeoPoint(
                        CliSrv.getDefaultLat(appContext), CliSrv.getDefaultLng(appContext)
                ));
            }
        });
    }
    /**
     * Adds the pickup marker once and centers the map on it. It returns without effect while the
     * map is missing, the marker already exists or the order has no coordinates, so it can be
     * called on every tick.
     */
    void showPedidoMarker() {
        if(pedidoMarker!=null) return;
        if(mapView==null) return;
        if(hasPedidoLocation==false) return;

        TimeOffset pedidoPos = new TimeOffset();
        // The stored long pair is handed to TimeOffset through setUnits and read back as degrees
        // for the GeoPoint.
        pedidoPos.setUnits(pedLat, pedLng);
        pedidoMarker = new Marker(mapView);
        pedidoMarker.setPosition(new GeoPoint(pedidoPos.getLatitudeDegrees(), pedidoPos.getLongitudeDegrees()));
        pedidoMarker.setTitle(address + " (Mi pedido)");
        pedidoMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_pasajero));
        pedidoMarker.setId("idmarkerPasajero");
        mapView.getOverlays().add(pedidoMarker);

        mapView.getController().setCenter(new GeoPoint(pedidoPos.getLatitudeDegrees(), pedidoPos.getLongitudeDegrees()));

    }
    /**
     * Decodes CliSrv.fotoData into CliSrv.fotoBitmap, which onCreate and the photo tap reuse.
     * BitmapFactory returns null for data it cannot decode, and the view is then left as it was.
     */
    void loadDriverPhoto() {
        byte[] photoBytes= SessionChecker.decodeBytes(CliSrv.fotoData);
        CliSrv.fotoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

        if (CliSrv.fotoBitmap != null) {
            ImageView ivFotoChofer = findViewById(R.id.ivFotoChofer);
            ivFotoChofer.setImageBitmap(CliSrv.fotoBitmap);
            ivFotoChofer.setVisibility(View.VISIBLE);
        }
        // Set whether or not decoding succeeded, so pollTask does not retry the photo. onCreate
        // uses this flag together with a non-null bitmap to show the photo again after recreation.
        CliSrv.fotoLoading=true;
    }

    /**
     * Sends within the process through LocalBroadcastManager; the poll uses this to reach the
     * receiver registered in registerReceiver.
     */
    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Fills the address, vehicle, model, driver, pickup coordinates and photo data from the
     * current order in CliSrv. It saves them when an address is present, and falls back to the
     * saved copy when the map has never loaded, no order id is set or the address is empty.
     */
    void restoreState() {
        EncryptedSharedPreferences settings = EncryptedSharedPreferences.open(
                this,
                "CliSrv",
                Context.MODE_PRIVATE
        );


        // Leer los datos actuales del pedido
        address = CliSrv.findPedido(CliSrv.currentPedidoId).direccion.trim();
        movil = CliSrv.findPedido(CliSrv.currentPedidoId).movil.trim();
        model = CliSrv.findPedido(CliSrv.currentPedidoId).detalle.trim();
        driver = CliSrv.findPedido(CliSrv.currentPedidoId).extra.trim();
        pedLat = CliSrv.findPedido(CliSrv.currentPedidoId).pedidoLat;
        pedLng = CliSrv.findPedido(CliSrv.currentPedidoId).pedidoLng;
        hasPedidoLocation = false;
        // Either coordinate being nonzero counts as a location, so a point lying exactly on the
        // equator or the prime meridian is still shown.
        if(pedLat!=0||pedLng!=0) hasPedidoLocation=true;
        photoData = CliSrv.fotoData;

        // Si recibimos una dirección, guardamos todos los datos recibidos
        if(address.length()>0) {
            settings.edit().putString("_act_pedidos_dir", address).apply();
            settings.edit().putString("_act_pedidos_mov", movil).apply();
            settings.edit().putString("_act_pedidos_modelo", model).apply();
            settings.edit().putString("_act_pedidos_chofer", driver).apply();
            settings.edit().putLong("_act_pedidos_aLat_Ped", pedLat).apply();
            settings.edit().putLong("_act_pedidos_aLng_Ped", pedLng).apply();
        }
        // Si por alguna condicion no llego informacion restauramos con la ultima guardada
        if(CliSrv.mapLoadTime==0||CliSrv.currentPedidoId.length()==0||address.length()==0) {
            CliSrv.currentPedidoId = settings.getString("_act_pedidos_curid","");
            // Setting mapLoadTime to 1 marks the first load as done, so this path requests
            // sendDpUpdate only once.
            if(CliSrv.mapLoadTime==0) {
                CliSrv.mapLoadTime=1L;
                CliSrv.sendDpUpdate();
            }
            address = settings.getString("_act_pedidos_dir", ""); // si no existe, asigna ""
            movil = settings.getString("_act_pedidos_mov", "");
            model = settings.getString("_act_pedidos_modelo", "");
            driver = settings.getString("_act_pedidos_chofer", "");
            pedLat = settings.getLong("_act_pedidos_aLat_Ped", 0);
            pedLng = settings.getLong("_act_pedidos_aLng_Ped", 0);
            hasPedidoLocation = pedLat!=0||pedLng!=0;
            // A stored photo is put back into CliSrv.fotoData and decoded at once, which also sets
            // fotoLoading.
            photoData = settings.getString("_act_pedidos_foto", "");
            if(photoData.length()>0) {
                CliSrv.fotoData = photoData;
                loadDriverPhoto();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EncryptedSharedPreferences.open(
                this,
                "CliSrv",
                Context.MODE_PRIVATE
        );


        super.onCreate(savedInstanceState);
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        appContext=this.getApplicationContext();

        // The osmdroid configuration has to be loaded before setContentView inflates the MapView;
        // the user agent set next is sent with tile requests.
        Configuration.getInstance().load(appContext, PreferenceManager.getDefaultSharedPreferences(appContext));

        Configuration.getInstance().setUserAgentValue("com.mdku.sis.llamenosapp");
        setContentView(R.layout.act_pedidos2);
        // Checked before any map or polling setup, so an invalid session starts neither.
        if(!SessionChecker.isValid(this)) {
            // Sin sesión válida: volvemos a la pantalla de inicio
            Intent intent = new Intent(this, Act_inicio.class);
            startActivity(intent);
            finish();
            return;
        }

        // Código para que el botón de copyright funcione:
        TextView tvCopyright = findViewById(R.id.tvCopyright);
        // Y ponemos el manejador de clics:
        tvCopyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creamos un Intent IMPLICITO para abrir esa URI en un navegador:
                Uri legalPage = Uri.parse("https://www.openstreetmap.org/copyright");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, legalPage);
                startActivity(browserIntent);
            }
        });

        centerCheck = findViewById(R.id.ck_CentrarMovil);
        centerCheck.setChecked(true);
        centerCheck.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Recenters at once only when the box becomes checked and a vehicle position
                // exists; the receiver picks up the new state on its next tick.
                if (centerCheck.isChecked() && CliSrv.findPedido(CliSrv.currentPedidoId).posLat!=0L) {
                    TimeOffset movilPos = new TimeOffset();
                    movilPos.setUnits(CliSrv.findPedido(CliSrv.currentPedidoId).posLat,
                                        CliSrv.findPedido(CliSrv.currentPedidoId).posLng);
                    mapView.getController().setCenter(new GeoPoint(movilPos.getLatitudeDegrees(), movilPos.getLongitudeDegrees()));
                }
            }
        });

        centerOnMovil=true;     // el primer fix debe centrar aún sin movimiento
        mapReady = false;       // todavía no hay mapa

        initMap();

        // configurar controles de texto para informacion
        addressView = findViewById(R.id.txt_Datos_Direccion);
        movilView = findViewById(R.id.txt_Datos_movil);
        driverView = findViewById(R.id.txt_Datos_chofer);

        // Al tocar la foto del chofer, se muestra ampliada
        final View driverPhoto = findViewById(R.id.ivFotoChofer);
        // The expanded view gets whatever bitmap CliSrv holds at tap time, which is null if no
        // photo has been decoded.
        driverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imgView = findViewById(R.id.expanded_image);
                imgView.setImageBitmap(CliSrv.fotoBitmap);
                expandImage(driverPhoto, imgView);
            }
        });

        // Mostrar la foto del chofer si ya se cargó

        if(CliSrv.fotoLoading) {
            // Shows a photo decoded by an earlier instance, because the bitmap is kept in a static
            // CliSrv field.
            if(CliSrv.fotoBitmap!=null) {
                ImageView ivFotoChofer = findViewById(R.id.ivFotoChofer);   // en onCreate
                ivFotoChofer.setImageBitmap(CliSrv.fotoBitmap);
                ivFotoChofer.setVisibility(View.VISIBLE);
            }
        }

        pollingActive=false;
        // Scheduled before restoreState, but the first tick runs only after onCreate returns, when
        // the fields are set and the receiver is registered.
        startPolling();

        restoreState();
        updateInfoLabels();

        // Registered last; onResume calls this again, but the non-null filter makes that call do
        // nothing.
        registerReceiver();

    }

    @Override
    public void onDestroy() {
        // Removes pending poll callbacks and the receiver so that neither outlives the activity.
        stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Detener el sondeo y el receptor
        stopUpdates();

        // Pausar el mapa
        if (mapView != null) {
            // osmdroid expects the activity's onPause and onResume to be passed on to the MapView.
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // After a pause, stopUpdates has cleared pollHandler and filter, so the calls below create
        // a fresh Handler and receiver; right after onCreate both already exist and the calls do
        // nothing.
        super.onResume();

        // Reanudar mapa
        if (mapView != null) {
            mapView.onResume();
        }

        // Reanudar el sondeo
        startPolling();

        // Registrar el receptor
        registerReceiver();

        // Actualizar labels con la última info cacheada (si se dispone)
        updateInfoLabels();
    }

}
