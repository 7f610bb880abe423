/*
 * Shows a finished ride and lets the rider rate the vehicle and the driver, write a comment, ask
 * to be contacted and block a low-rated vehicle or driver. Ride details come from
 * CliSrv.selectedRide, and a route in CliSrv.histData that matches the ride enables a button that
 * draws the route on an osmdroid map. A send runs confirmSubmission, then the question dialog with
 * id 2, then onDialogResult, then CliSrv.sendCalif, and the outcome comes back as local broadcasts
 * caught by the receiver. A Handler checks CliSrv.califInfo every second to refill the form.
 * setupReceiver builds the handler and the receiver in onCreate and onResume, stopUpdates tears
 * them down in onPause and onDestroy, and requestParams is kept in shared preferences across a
 * pause.
 */
package com.fensavel.gael_clientes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mdku.sis.llamenosapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import app.chat.TimeOffset;

public class Act_calif2 extends FragmentActivity implements MessageDialog.MessageDialogListener {

    /**
     * Null whenever no receiver is registered; setupReceiver and stopUpdates both test that null,
     * so one receiver is registered at a time.
     */
    BroadcastReceiver resultReceiver;
    IntentFilter filter = new IntentFilter();
    /**
     * Non-null only while a send is shown as in progress: showSendingProgress creates it and both
     * broadcast outcomes dismiss and null it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Null outside a resume cycle; refreshTask posts itself on it, so nulling it together with
     * removeCallbacksAndMessages ends the polling.
     */
    Handler handler = null;
    private MapView mapView = null;
    Context context = this;
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationGestureOverlay = null;
    String requestParams = ""; //Codigo de solicitud de calificacion y lamentacion

    //Variables loclaes a la clase
    TextView txtRateCalifMovil, txtRateCalifChof;
    TextView txtCalifDate;
    TextView txtCalifAddr;
    TextView txtCalifMovil;
    TextView txtCalifChof;
    TextView txtTarifaInfo;

    LinearLayout llTarifaInfo, llShowMap, llExceptions;

    CheckBox ckQuierenme;
    Button btnMapaHist;
    Button btnCloseMapC2;
    /**
     * Becomes true only inside the Runnable that setupMap posts to the map view, after the view
     * has been laid out; the history button refuses to draw until then.
     */
    boolean mapReady;
    EditText editMsgC2;
    RatingBar bRateC2_Cho, bRateC2_Movil;

    Button btnEnviarCalif;

    /**
     * Lets a rating stored in CliSrv.califInfo by other code reach an open screen within about a
     * second; restoreFromQuery empties califInfo, so each value is applied once.
     */
    private Runnable refreshTask = new Runnable() {
        @Override public void run() {
            // Re-posts itself every 1000 ms until stopUpdates calls
            // removeCallbacksAndMessages.
            if (CliSrv.califInfo.length() > 0) restoreFromQuery();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Matches the rating against whole stars only, so a fractional value such as 2.5 hits no
     * branch and the label keeps its previous text; the block note is then recomputed because a
     * driver rating of 1 or 2 can add a block.
     */
    private void onChoferRate(RatingBar bar, float rating, boolean fromUser) {
        if (rating == 0) txtRateCalifChof.setText("Sin calificar");
        if (rating == 1) txtRateCalifChof.setText("Muy mala");
        if (rating == 2) txtRateCalifChof.setText("Mala");
        if (rating == 3) txtRateCalifChof.setText("Aceptable");
        if (rating == 4) txtRateCalifChof.setText("Buena");
        if (rating == 5) txtRateCalifChof.setText("Muy buena");
        muestraNotaLamentacion();
    }

    /**
     * Same labels as onChoferRate, but for the vehicle bar, whose low ratings give block bit 0.
     */
    private void onMovilRate(RatingBar bar, float rating, boolean fromUser) {
        if (rating == 0) txtRateCalifMovil.setText("Sin calificar");
        if (rating == 1) txtRateCalifMovil.setText("Muy mala");
        if (rating == 2) txtRateCalifMovil.setText("Mala");
        if (rating == 3) txtRateCalifMovil.setText("Aceptable");
        if (rating == 4) txtRateCalifMovil.setText("Buena");
        if (rating == 5) txtRateCalifMovil.setText("Muy buena");
        muestraNotaLamentacion();
    }

    // Lista de bloqueos aplicados
    // Bit 0 - Bloqueo de movil
    // Bit 1 - Bloqueo de Chofer
    int calcularBloqueos() {
        // Ratings strictly between 0 and 3 count as low, and an unrated bar (0) never blocks.
        // Example: vehicle 2 stars and driver 4 gives 1; vehicle 1 and driver 2 gives 1 + 2 = 3.
        int bloqueos = 0;
        if (bRateC2_Movil.getRating() > 0 && bRateC2_Movil.getRating() < 3) bloqueos++;
        if (bRateC2_Cho.getRating() > 0 && bRateC2_Cho.getRating() < 3) bloqueos+=2;
        return bloqueos;
    }

    void setupReceiver() {
        // One Handler per resume cycle. stopUpdates nulls it, so the next setupReceiver
        // starts a fresh one.
        if (handler == null) {
            handler = new Handler();
            handler.removeCallbacks(refreshTask);
            // A delay of 0 makes the first check of califInfo happen at once rather than a second
            // later.
            handler.postDelayed(refreshTask, 0L);
        }
        filter.addAction("act.calif2.hist");
        filter.addAction("act.calif2.procesar.ok");
        filter.addAction("act.calif2.procesar.fallo");
        // The filter actions are added before this check, but a receiver that is already
        // registered is kept and not registered again.
        if (resultReceiver != null) return;
        resultReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Extract data included in the Intent
                String action = intent.getAction();

                if (action != null) {

                    // Only makes the map button visible; the later checks cannot match this
                    // action, so nothing else runs.
                    if (action.equals("act.calif2.hist")) {
                        // ya tenemos el historial, entonces podemos habilitar ver el historial.
                        updateHistoryButton();
                    }

                    if (action.equals("act.calif2.procesar.ok")) {
                        // Apenas se haya terminado de enviar la calificación actual, muestre un cartel notificando.
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = null;
                        String msg = "Recibimos tu calificación. Desde ya estamos muy agradecidos por permitirnos conocer tu opinión.";
                        // The extra sentence about being phoned appears only when the contact box
                        // is ticked at the moment the result arrives.
                        if (ckQuierenme.isChecked()) {
                            msg += "\n";
                            msg += "De ser necesario, nos comunicaremos con vos a través del número de teléfono que registraste oportunamente para recabar mayor información sobre tu calificación.";
                        }
                        // Id 1 makes onDialogResult close the screen once the rider acknowledges
                        // with result code 1.
                        showMessage(1, "Muchas gracias", msg);
                        return;
                    }

                    if (action.equals("act.calif2.procesar.fallo")) {
                        // Hubo un problema al intentar almacenar la calificación en el servidor
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = null;
                        // Id 0 has no branch in onDialogResult, so this dialog only informs;
                        // re-enabling the button lets the rider retry through a new confirmation.
                        showMessage(0, "Problema", "No se pudo guardar tu calificación. Posiblemente haya ocurrido un problema con la conexión o al procesar lo escrito. Por favor, volvé a intentarlo en unos minutos. Si volvés a ver este mensaje, te pedimos que nos llames así resolvemos el problema en el menor tiempo posible. Desde ya muchas gracias.");
                        btnEnviarCalif.setEnabled(true);
                        return;
                    }
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, which is
        // where the "act.calif2.*" actions must come from.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    void showTripInfo() {
        // Formats the ride timestamp in the device locale with weekday, abbreviated month, date
        // and time.
        String s = DateUtils.formatDateTime(context, CliSrv.selectedRide.fecha, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
        // Upper-cases the first character, so a weekday that the locale writes in lowercase still
        // starts the line with a capital.
        s = s.substring(0, 1).toUpperCase() + s.substring(1);
        txtCalifDate.setText(s);
        txtCalifAddr.setText(CliSrv.selectedRide.direccion);
        String m = CliSrv.selectedRide.movil;
        // Example: movil "12" with marcaModelo "ABC" shows "12 (ABC)"; an empty marcaModelo shows
        // just "12".
        if (CliSrv.selectedRide.marcaModelo.length() > 0) m+=" ("+CliSrv.selectedRide.marcaModelo+")";
        txtCalifMovil.setText(m);
        txtCalifChof.setText(CliSrv.selectedRide.chofer);
        // llTarifaInfo stays GONE, as set in onCreate, unless the ride carries exceptions.
        if (CliSrv.selectedRide.tarifaInfo.length() > 0) {
            // hay excepciones (en el pedido), quiere decir que tar_i no estaba vacio
            llTarifaInfo.setVisibility(View.VISIBLE);
            txtTarifaInfo.setText(CliSrv.selectedRide.tarifaInfo);
        }
    }

    void showSendingProgress() {
        hideKeyboard();
        // The dialog is created only if none exists, so calls from onCreate, onResume and
        // onDialogResult don't stack dialogs; the button stays disabled until the failure
        // broadcast re-enables it.
        if (progressDialog == null) progressDialog = ProgressDialog.show(context, "Enviando calificación", "Esperá, por favor...");
        btnEnviarCalif.setEnabled(false);
    }

    void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    void stopUpdates() {
        // Passing null removes every pending post, which includes the next run of refreshTask.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler =  null;
        if (resultReceiver != null) {
            // Unregistering and then nulling the field lets the next setupReceiver register a new
            // receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    void setupMap() {
        // Builds the map once; updateHistoryButton may call this on every resume or history
        // broadcast.
        if (mapView != null) return;
        mapView = findViewById(R.id.mapC2);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMinZoomLevel(10d);
        // Zoom is held between 10 and 19, the same top limit as the tile source below.
        mapView.setMaxZoomLevel(19d);

        rotationGestureOverlay = new RotationGestureOverlay(mapView);
        rotationGestureOverlay.setEnabled(true);
        mapView.setMultiTouchControls(true);
        mapView.getOverlays().add(rotationGestureOverlay);

        // Tile source for zoom 1 to 19 with 256-pixel PNG tiles, served from the base URLs
        // returned by CliSrv.getOsmList and credited with the notice also shown by the overlay.
        XYTileSource ghot = new XYTileSource("ghot", 1, 19, 256, ".png", CliSrv.getOsmList(context), "© Colaboradores de OpenStreetMap");
        mapView.setTileSource(ghot);
        //Agregar el contenedor de atributes
        CopyrightOverlay copyrightOverlay;
        copyrightOverlay = new CopyrightOverlay(this);
        copyrightOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        copyrightOverlay.setTextSize(10);
        mapView.getOverlays().add(copyrightOverlay);

        // Posting delays centring until the view is attached; the default point from CliSrv is
        // used because no route is drawn yet.
        this.mapView.post(new Runnable() {
            @Override
            public void run() {
                mapReady = true;
                mapView.getController().setZoom(18.0);
                double lat;
                double lng;
                lat = CliSrv.getDefaultLat(context);
                lng = CliSrv.getDefaultLng(context);
                GeoPoint center = new GeoPoint(lat, lng);
                mapView.getController().setCenter(center);
            }});
    }

    //----------------------- Metodos para los pop up
    public void showMessage(int id, String titulo, String mensaje) {
        // A dialog already shown under the same "msg_id_" tag is dismissed first, so each id has
        // at most one dialog. It can't be cancelled, so the rider must press its button, which
        // reports the id to onDialogResult.
        MessageDialog msg_dlg = new MessageDialog();
        Bundle iParms = new Bundle();
        iParms.putBoolean("is_question", false);
        iParms.putString("title", titulo);
        iParms.putString("message", mensaje);
        iParms.putInt("id", id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        msg_dlg.setArguments(iParms);
        msg_dlg.setCancelable(false);
        msg_dlg.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    /**
     * Like showMessage, but sends "html" so the message text may carry tags such as the bold and
     * line breaks built in confirmSubmission; unlike showMessage it commits the removal
     * transaction and stays cancelable.
     */
    public void showQuestion(int id, String titulo, String mensaje) {
        MessageDialog msg_dlg = new MessageDialog();
        Bundle iParms = new Bundle();
        iParms.putBoolean("is_question", true);
        iParms.putBoolean("html", true);
        iParms.putString("title", titulo);
        iParms.putString("message", mensaje);
        iParms.putInt("id", id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
        if (prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
        msg_dlg.setArguments(iParms);
        msg_dlg.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    @Override
    public void onDialogResult(int id, int resultCode) {
        // Result code 1 on dialog 1, the thank-you notice, closes the screen.
        if (id == 1 && resultCode == 1) finish();
        // Dialog 2 is the confirmation from confirmSubmission; requestParams then holds the
        // compressed payload built there, or the one restored in onResume.
        if (id == 2 && resultCode == 1) {
            showSendingProgress();
            CliSrv.sendCalif(requestParams);
        }
    }

    //---------------------------
    void muestraNotaLamentacion(){
        // Works only from the current star values, so it can be called at any time after onCreate
        // has looked up the views.
        int bloqueos = calcularBloqueos();
        if (bloqueos == 0) {
            llExceptions.setVisibility(View.GONE);
        }else{
            // A checkbox hidden here keeps its checked state, but confirmSubmission masks the
            // boxes with calcularBloqueos, so a hidden box never adds a block.
            TextView notaLamentacion = findViewById(R.id.txt_notaLamentacion);
            String s = "";
            CheckBox cbNoMovil = findViewById(R.id.ck_NoMovil);
            CheckBox cbNoChofer = findViewById(R.id.ck_NoChofer);
            // bloqueos comes from calcularBloqueos: 1 is movil only, 2 is chofer only and 3 is both. Only
            // the block checkbox for the low-rated side is shown.
            if (bloqueos == 1) {
                s += "Lamentamos mucho la valoración del móvil. Si estás de acuerdo, podés bloquear a este móvil de tus futuros pedidos. Ninguno de los choferes de este móvil podrá cubrir tus futuros pedidos.";
                cbNoMovil.setVisibility(View.VISIBLE);
                cbNoChofer.setVisibility(View.GONE);
            }
            if (bloqueos == 2) {
                s += "Lamentamos mucho la valoración del chofer. Si estás de acuerdo, podés bloquear a este chofer de tus futuros pedidos.";
                cbNoMovil.setVisibility(View.GONE);
                cbNoChofer.setVisibility(View.VISIBLE);
            }
            if (bloqueos == 3) {
                s += "Lamentamos mucho la valoración. Si estás de acuerdo, podés bloquear tanto al móvil como a este chofer de tus futuros pedidos. Si bloqueás el móvil, no podrá cubrir tus pedidos sin importar quien sea el chofer. Si bloqueás al chofer, no podrá cubrir tus pedidos aunque trabaje en otras unidades de nuestra empresa.";
                cbNoMovil.setVisibility(View.VISIBLE);
                cbNoChofer.setVisibility(View.VISIBLE);
            }
            // This closing sentence is appended whenever any block is offered.
            s += "\nEl sistema aplicará el bloqueo de inmediato. No te preocupes: El bloqueo se realiza en forma confidencial.";
            notaLamentacion.setText(s);
            llExceptions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Aqui debemos mostrar el historial del viaje completo con el posicionamiento de los puntos
        //desde donde se tomo y se dejo el pasajero, se mostrara el recorrido realizado.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calif2);

        // Without a valid session the rider is sent to Act_inicio, and none of this screen's views
        // or receivers are set up.
        if (!SessionChecker.isValid(this)) {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }
        // Sin movil cargado no hay viaje para calificar aqui
        if (CliSrv.selectedRide.movil.length() == 0) {
            startActivity(new Intent(this, Act_calif.class));
            finish();
            return;
        }
        // Back first closes an open map panel; only a second back leaves the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (llShowMap.getVisibility() == View.VISIBLE) {
                    llShowMap.setVisibility(View.INVISIBLE);
                    return;
                }
                // Disabling the callback before onBackPressed lets the dispatcher fall through to
                // the default action; left enabled, the call would come back into this same
                // handler.
                setEnabled(false);
                onBackPressed();
            }
        });
        llTarifaInfo = findViewById(R.id.ll_tar_i);
        txtTarifaInfo = findViewById(R.id.txt_Datos_Tar_I);
        // Hidden until showTripInfo finds tariff exceptions on the ride.
        llTarifaInfo.setVisibility(View.GONE);
        llShowMap = findViewById(R.id.llShowMapC2);
        btnMapaHist = findViewById(R.id.btnMapaHist);
        // Hidden until updateHistoryButton finds a route for this ride.
        btnMapaHist.setVisibility(View.GONE);
        btnMapaHist.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //Mostramos en el layout, el posicionamiento recorrido
                if (!mapReady) {
                    showMessage(0, "El mapa aún no está listo", "Por alguna razón extraña el mapa aún no está listo. Por favor volvé a intentarlo en unos segundos.");
                    return;
                }
                // The panel opens before the route checks, so empty, mismatched or malformed
                // history shows the map at its default centre.
                llShowMap.setVisibility(View.VISIBLE);
                mapView.removeAllViews();
                //Cargar el historial de recoleccion desde los datos del servidor
                if (CliSrv.histData.length() == 0) return;
                try {
                    JSONObject JSONC = new JSONObject(CliSrv.histData);
                    // The route in CliSrv.histData may belong to another trip, so it is drawn only
                    // when its "vr" equals the current ride's; a missing "vr" reads as -1.
                    if (JSONC.optLong("vr", -1L) == CliSrv.selectedRide.vr) {
                        JSONArray JSONRoute = JSONC.optJSONArray("reco");
                        if (JSONRoute != null) {
                            // Converts each point's integer la and lo values to degrees; one
                            // instance is reused for every point.
                            TimeOffset coord = new TimeOffset();
                            // The min_ values hold the first point (origin) and the max_ values
                            // the last (destination); a one-point route puts both markers on the
                            // same spot.
                            double min_lat = 0, max_lat = 0, min_lon = 0, max_lon = 0;
                            String max_nom = "", min_nom = "";

                            PolyOverlayWithIW line = new Polyline();
                            for (int i = 0; i < JSONRoute.length(); i++) {
                                JSONObject JSONp = JSONRoute.optJSONObject(i);
                                // getLong throws JSONException when la or lo is missing, which
                                // leaves the loop; the catch below then skips the line and markers
                                // for that route.
                                coord.setUnits(JSONp.getLong("la"), JSONp.getLong("lo"));
                                GeoPoint p = new GeoPoint(coord.getLatitudeDegrees(), coord.getLongitudeDegrees());
                                if (i == 0) {
                                    min_lat = p.getLatitude();
                                    min_lon = p.getLongitude();
                                    min_nom = JSONp.optString("nom", "");
                                }
                                if (i == JSONRoute.length() - 1) {
                                    max_lat = p.getLatitude();
                                    max_lon = p.getLongitude();
                                    max_nom = JSONp.optString("nom", "");
                                }
                                line.addPoint(p);
                            }
                            line.getOutlinePaint().setColor(Color.BLUE);
                            mapView.getOverlayManager().add(line);
                            Marker origenMarker = new Marker(mapView);
                            origenMarker.setTitle("Origen: " + min_nom);
                            origenMarker.setIcon(context.getResources().getDrawable(R.drawable.m_pasajero));
                            origenMarker.setPosition(new GeoPoint(min_lat, min_lon));
                            mapView.getOverlays().add(origenMarker);

                            Marker destinoMarker = new Marker(mapView);
                            destinoMarker.setTitle("Destino: " + max_nom);
                            destinoMarker.setIcon(context.getResources().getDrawable(R.drawable.m_movil));
                            destinoMarker.setPosition(new GeoPoint(max_lat, max_lon));
                            mapView.getOverlays().add(destinoMarker);

                            // Centres on the origin first; zoomToBoundingBox then fits the whole
                            // route.
                            mapView.getController().setCenter(new GeoPoint(min_lat, min_lon));

                            // Ordenar los extremos para armar el recuadro (norte, este, sur, oeste)
                            if (max_lat < min_lat) {
                                double t = max_lat;
                                max_lat = min_lat;
                                min_lat = t;
                            }

                            if (max_lon < min_lon) {
                                double t = max_lon;
                                max_lon = min_lon;
                                min_lon = t;
                            }
                            // Scaling by 1.3 enlarges the box so that markers at the ends are not
                            // drawn on the map edge.
                            BoundingBox boundingGeoPoly = new BoundingBox(max_lat, max_lon, min_lat, min_lon).increaseByScale(1.3f);
                            mapView.zoomToBoundingBox(boundingGeoPoly, false);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        });

        // The map does not exist yet; it is built only when updateHistoryButton finds a route.
        mapReady = false;
        btnCloseMapC2 = findViewById(R.id.btn_mapC2_Cerrar);
        btnCloseMapC2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only hides the panel; overlays and zoom stay for the next opening.
                llShowMap.setVisibility(View.INVISIBLE);
            }
        });
        btnEnviarCalif = findViewById(R.id.btnEnviarCalif);
        txtCalifDate = findViewById(R.id.txt_Fecha_Viaje_Calif);
        txtCalifAddr = findViewById(R.id.txt_Datos_Direccion_Calif);
        txtCalifMovil = findViewById(R.id.txt_Datos_Movil_Calif);
        txtCalifChof = findViewById(R.id.txt_Datos_Chofer_Calif);
        ckQuierenme = findViewById(R.id.ck_contacten);
        txtRateCalifChof = findViewById(R.id.txtCalifActChof);
        txtRateCalifMovil = findViewById(R.id.txtCalifActMovil);
        bRateC2_Cho = findViewById(R.id.barCalifChof);
        bRateC2_Movil = findViewById(R.id.barCalifMovil);
        editMsgC2 = findViewById(R.id.editComentCalif);
        llExceptions = findViewById(R.id.ll_excepciones);
        // Activar el evento escucha ...
        this.bRateC2_Cho.setOnRatingBarChangeListener((bar, rating, fromUser) -> this.onChoferRate(bar, rating, fromUser));
        this.bRateC2_Movil.setOnRatingBarChangeListener((bar, rating, fromUser) -> this.onMovilRate(bar, rating, fromUser));
        showTripInfo();
        // si hay una consulta pendiente, se restaura la calificacion guardada en ella
        if (CliSrv.califInfo.length() > 0) restoreFromQuery();

        // un tap al boton calificar...
        btnEnviarCalif.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmSubmission();
            }
        });
        // Preparar los filtros de mensajes del servidor...
        muestraNotaLamentacion();
        // The receiver is built and registered after all views it touches exist.
        setupReceiver();
        // A send started by an earlier instance of this screen is still running, so the progress
        // dialog returns and the button stays disabled.
        if (CliSrv.califSending) {
            showSendingProgress();
        }
        // Covers history that arrived before this screen registered its receiver.
        updateHistoryButton();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        stopUpdates();
    }

    @Override public void onPause() {
        super.onPause();
        // While paused, outcome broadcasts are not received here; onResume checks
        // CliSrv.califSending instead.
        stopUpdates();
        // Guardar la requestParams que se haya intentado enviar al servidor para calificacion y lamentacion
        SharedPreferences pref_loc = this.getSharedPreferences("calif2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_loc.edit();
        // requestParams is stored encoded under "s_cad" so a confirmed send still has its payload
        // after the activity is recreated.
        editor.putString("s_cad", SessionChecker.encodeBytes(requestParams.getBytes()));
        editor.apply();
    }

    @Override public void onResume() {
        super.onResume();
        // Rebuilds the handler and the receiver that onPause dropped.
        setupReceiver();
        updateHistoryButton();
        // Recuperar la requestParams que se haya intentado enviar al servidor para calificacion y lamentacion
        SharedPreferences pref_loc = this.getSharedPreferences("calif2", Context.MODE_PRIVATE);
        // The stored value is used only when the key exists; otherwise requestParams keeps
        // whatever it held.
        if (pref_loc.contains("s_cad")) {
            requestParams = new String(SessionChecker.decodeBytes(pref_loc.getString("s_cad", "")));
        }
        // While CliSrv.califSending is set, the progress dialog is shown again and the send
        // button stays disabled.
        if (CliSrv.califSending) {
            showSendingProgress();
        }
    }

    void updateHistoryButton() {
        // Mostrar el boton del historial solo si el recorrido recibido corresponde al viaje actual.
        btnMapaHist.setVisibility(View.GONE);
        if (CliSrv.histData.length() == 0) return;
        try {
            JSONObject JSONC = new JSONObject(CliSrv.histData);
            // Same vr test as the map button, with a missing "vr" read as -1.
            if (JSONC.optLong("vr", -1L) == CliSrv.selectedRide.vr) {
                JSONArray JSONRoute = JSONC.optJSONArray("reco");
                if (JSONRoute != null && JSONRoute.length() > 0) {
                    // The map is built only once there is a route to draw.
                    setupMap();
                    btnMapaHist.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException jex) {
        }
    }

    void confirmSubmission() {
        // Cleared first, so a rejected attempt leaves no old payload for onDialogResult to send.
        requestParams = ""; // codigo de calif/lam a enviar al servidor
        // The cast drops any half star, so 2.5 is sent as 2.
        int rating_mov = (int) bRateC2_Movil.getRating();
        int rating_chof = (int) bRateC2_Cho.getRating();
        int contact = ckQuierenme.isChecked() ? 1 : 0;
        String msg = editMsgC2.getText().toString().trim();
        // At least one star on either bar or a non-empty comment is required; stars alone or text
        // alone is enough.
        if (rating_mov == 0 && rating_chof == 0 && msg.length() == 0) {
            showMessage(0, "Atención", "Para enviar la calificación, escribí un mensaje y especificá la cantidad de estrellas para el móvil o el chofer.");
            return;
        }
        // A block is sent only when the rating is low and its box is ticked. Example: vehicle 2
        // and driver 1 gives 3, only the driver box gives 2, and 3 & 2 = 2.
        int bloqueos = calcularBloqueos() & ((((CheckBox) findViewById(R.id.ck_NoMovil)).isChecked() ? 1 : 0) | (((CheckBox) findViewById(R.id.ck_NoChofer)).isChecked() ? 2 : 0));
        try {
            // Worked example: V=123&M=45&MSG=...&RM=2&RC=4&CON=1&BR=1. Ratings are truncated to
            // whole stars, and the message is run through SessionChecker.encodeBytes and then URL-encoded.
            requestParams = "V="+CliSrv.selectedRide.vr+"&M="+CliSrv.selectedRide.movil+"&MSG="+ URLEncoder.encode(SessionChecker.encodeBytes(msg.getBytes()), "UTF-8")+"&RM="+rating_mov+"&RC="+rating_chof+"&CON="+contact+"&BR="+ bloqueos;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showMessage(0, "Atención", "Hubo un problema preparando el mensaje. Este error no debería haber ocurrido. Posiblemente hay un problema muy raro con tu equipo. Por favor, te pedimos que nos avises que este error te ha salido. ¡Muchas gracias!");
            return;
        }
        // The compressed form is what CliSrv.sendCalif receives and what onPause stores under
        // "s_cad".
        requestParams = SessionChecker.compressMsg(requestParams);
        String msg2 = "";
        if (ckQuierenme.isChecked()) {
            msg2 += "Tu calificación es importante para nosotros. Trataremos tu calificación como información <b>confidencial</b>.<br>";
            msg2 += "Si resulta ser necesario, los encargados podrán comunicarse con vos (a través del número de teléfono que registraste al instalar la aplicación) para obtener más detalles acerca de tu calificación.<br>";
        }else{
            msg2 += "Tu calificación es importante para nosotros. Trataremos tu calificación como información <b>confidencial</b>.<br>";
            msg2 += "Si querés que nos contactemos con vos, activá antes la casilla correspondiente. En cualquier caso, tu opinión nos interesa y nos ayuda para que podamos ofrecer el mejor servicio siempre.<br>";
        }
        msg2 += " Al continuar, significa que estás de acuerdo con lo expresado.<br>¿Querés continuar?";
        // Nothing is sent here; a confirmation with result code 1 in onDialogResult does the
        // sending.
        showQuestion(2, "Para que tengas en cuenta", msg2);
    }

    String getQueryParam(String qry, String nombre) {
        // The dummy host lets Uri parse qry as a query string; getQueryParameter decodes percent
        // escapes. Example: qry "RM=2&RC=4" with nombre "RC" returns "4", and a missing key
        // returns "".
        Uri uri = Uri.parse("http://localhost?" + qry);
        String val = uri.getQueryParameter(nombre);
        if (val == null) val = "";
        return val;
    }

    void restoreFromQuery() {
        // MSG is decoded with SessionChecker.decodeBytes before it fills the comment box; an empty
        // or missing MSG leaves the box unchanged.
        String val = getQueryParam(CliSrv.califInfo, "MSG");
        if (val.length() > 0) editMsgC2.setText(new String(SessionChecker.decodeBytes(val)));
        val = getQueryParam(CliSrv.califInfo, "RM");
        if (val.length() > 0) {
            try {
                // A value that isn't an integer is printed and skipped, so that bar keeps its
                // rating; a successful setRating fires onMovilRate.
                bRateC2_Movil.setRating(Integer.parseInt(val));
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        val = getQueryParam(CliSrv.califInfo, "RC");
        if (val.length() > 0) {
            try {
                bRateC2_Cho.setRating(Integer.parseInt(val));
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        val = getQueryParam(CliSrv.califInfo, "CON");
        // Any value other than "1", including a missing one, unticks the contact box.
        ckQuierenme.setChecked(val.equals("1"));

        val = getQueryParam(CliSrv.califInfo, "BR");
        // A missing BR gives "", so parseInt throws and both block boxes keep their state.
        try {
            int v = Integer.parseInt(val);
            CheckBox ckNoMovil = findViewById(R.id.ck_NoMovil);
            CheckBox ckNoChofer = findViewById(R.id.ck_NoChofer);
            ckNoMovil.setChecked(false);
            ckNoChofer.setChecked(false);
            // Bit 0 ticks the vehicle box and bit 1 the driver box; 3 ticks both.
            if ((v & 1) != 0) ckNoMovil.setChecked(true);
            if ((v & 2) != 0) ckNoChofer.setChecked(true);
        }catch (Exception ignored) {

        }
        //-------------------------------
        muestraNotaLamentacion();
        // Emptying califInfo stops refreshTask from reapplying the same values every second over
        // the rider's later edits.
        CliSrv.califInfo = "";
    }
}
