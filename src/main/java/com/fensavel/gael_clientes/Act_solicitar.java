/*
 * Drives the screen where a client asks for a vehicle. The address can come from a street, height
 * and up to two corners picked from autocomplete lists, from a single free-text field, from a
 * history entry, or from a point chosen on a map, and each is sent through CliSrv. Every send sets
 * CliSrv.dirStatus to 255. A Handler runs pollTask every 200 ms and turns result statuses into
 * local broadcasts. The receiver then opens the next screen, shows a message, lists alternative
 * interpretations or opens the problem screen, and the same tick keeps the map centred until the
 * first GPS fix. registerReceivers() and unregisterReceivers() start and stop polling from the
 * lifecycle methods.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.mdku.sis.llamenosapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

import app.chat.MessageInfo;
import app.chat.TimeOffset;

/**
 * Implements MessageDialogListener so dialogs from showMessage and showQuestion report back to
 * onDialogResult with their numeric id. Id 1 removes a history entry, 1200 opens app settings, and
 * 2024 answers the imprecise-location question.
 */
public class Act_solicitar extends FragmentActivity implements MessageDialog.MessageDialogListener {
    /**
     * Static, so these flags outlive this instance. mapReady is set once the MapView has been laid
     * out and followLocation once centerOnUser starts tracking; closeMap clears both. checkGpsFix
     * does nothing unless both are true.
     */
    static boolean mapReady;
    static boolean followLocation;
    EditText simpleAddressEdit;
    /**
     * True only when the entry was picked from its dropdown. Each field's TextWatcher sets it back
     * to false on any edit, and submitAddress rejects typed but unpicked text when the matching
     * CliSrv flag requires a pick.
     */
    Boolean streetSelected;
    Boolean cornerSelected;
    Boolean corner2Selected;
    Button nextButton;
    Button clearButton;
    Button helpButton;
    Button mapButton;
    Button confirmMapButton;
    Button closeMapButton;
    EditText heightEdit;
    AutoCompleteTextView streetInput;
    AutoCompleteTextView cornerInput;
    AutoCompleteTextView corner2Input;
    TextView requestText;
    TextView selectAddressText;
    TextView option1Text;
    TextView option2Text;
    TextView cornerNoteText;
    TextView cornerLabel;
    TextView corner2Label;
    TextView localityLabel;
    TextView mapLegendText;
    LinearLayout consultingLayout;
    LinearLayout localityLayout;
    LinearLayout streetLayout;
    LinearLayout heightLayout;
    LinearLayout cornerLayout;
    LinearLayout addressesLayout;
    LinearLayout manualAddressLayout;
    LinearLayout manualSimpleLayout;
    LinearLayout mapButtonLayout;
    LinearLayout corner2Layout;
    ImageButton centerButton;
    GifImageView loadingGif;
    BroadcastReceiver receiver;
    /**
     * True when setupLocalities found locality data; hideConsulting shows the locality row again
     * only in that case.
     */
    boolean hasLocalities;
    /**
     * Becomes true at the first GPS fix in checkGpsFix. While it is false, the confirm button
     * animates and confirming first asks the user through dialog 2024.
     */
    boolean locationAccurate;
    /**
     * Matched in onRequestPermissionsResult to recognise the location request made by
     * checkLocationPermission.
     */
    int permissionRequestCode = 9999;
    /**
     * Advanced once per pollTask tick by animateLoadingText to choose how many dots to show.
     */
    int animationTick;
    Handler handler;
    org.osmdroid.views.overlay.Marker userMarker;
    LocationTracker locationHelper;
    /**
     * Map centre in TimeOffset units, written only by the scroll listener that centerOnUser
     * installs. 0xFFFFFFFFL means no centre has been recorded, and confirmLocation refuses to send
     * while it holds that value; setupMap restores it each time the map opens.
     */
    private long userLatitude;
    private long userLongitude;
    String selectedAddressText;
    ListView addressListView;
    /**
     * Static because the nested static AddressAdapter reads it to choose between
     * CliSrv.addrSuggestions and CliSrv.history. onDestroy clears it.
     */
    static boolean interpretationMode;
    AddressAdapter addressAdapter;
    IntentFilter receiverFilter;
    /**
     * List position of the default locality found by setupLocalities; clearForm puts the spinner
     * back there. Stays -1 when no default matched.
     */
    int savedLocalityPosition;
    private MapView mapView;
    private org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay myLocationOverlay;
    private org.osmdroid.views.overlay.gestures.RotationGestureOverlay rotationOverlay;
    final Context activityContext;
    /**
     * Set to the newest instance in onCreate and not cleared in this class.
     */
    public static Activity instance;
    /**
     * Final and built once in the constructor, so the same Runnable object can be removed from and
     * posted to whichever Handler is current.
     */
    private final Runnable pollTask;
    /**
     * Codes of the picked corner entries, joined into CliSrv.savedAddrEsq by submitAddress when
     * the second corner is enabled.
     */
    String cornerId;
    String corner2Id;
    private SmartMaterialSpinner localitySpinner;
    private Context appContext;
    /**
     * Code ("c") of the locality whose name matched CliSrv.defaultLocalidad; clearForm copies it
     * into CliSrv.selectedLocalidad. It is -1 while none has matched.
     */
    int defaultLocalityId;
    int selectedLocalityPosition;

    /**
     * Sets field defaults before onCreate. userLatitude and userLongitude start at the no-position
     * value that confirmLocation checks for, and activityContext is this instance, used by dpToPx
     * and pxToDp.
     */
    public Act_solicitar() {
        defaultLocalityId = -1;
        animationTick = 0;
        handler = null;
        locationHelper = null;
        userMarker = null;
        userLatitude = 0xFFFFFFFFL;
        userLongitude = 0xFFFFFFFFL;
        mapView = null;
        myLocationOverlay = null;
        rotationOverlay = null;
        addressListView = null;
        locationAccurate = false;
        selectedAddressText = "";
        addressAdapter = null;
        receiverFilter = new IntentFilter();
        savedLocalityPosition = -1;
        selectedLocalityPosition = -1;
        activityContext = this;
        cornerId = "";
        corner2Id = "";
        // Polls every 200 ms, turning CliSrv.dirStatus into local broadcasts and keeping the
        // map following the GPS. States 1, 2 and 5 are reset to 0 here. States 3 and 4 are not, so
        // they are rebroadcast on every tick until showInterpretations() or openProblemScreen()
        // resets them. 255, set while a request is in flight, matches no branch.
        pollTask = new Runnable() {
            public void run() {
                // Runs before the status checks on every tick, so the confirm button text changes
                // in 200 ms steps.
                animateLoadingText();
                if (CliSrv.dirStatus == 1) {
                    CliSrv.dirStatus = 0;
                    broadcast(new Intent("act.solicitar.ok"));
                }
                if (CliSrv.dirStatus == 2) {
                    broadcast(new Intent("act.solicitar.problema.direccion"));
                    CliSrv.dirStatus = 0;
                }
                if (CliSrv.dirStatus == 3) {
                    broadcast(new Intent("act.solicitar.interpretaciones"));
                }
                if (CliSrv.dirStatus == 4) {
                    broadcast(new Intent("act.solicitar.problema"));
                }
                if (CliSrv.dirStatus == 5) {
                    CliSrv.dirStatus = 0;
                    broadcast(new Intent("act.solicitar.cancelado"));
                }
                // Also runs every tick: it recentres the map until the first accurate fix.
                checkGpsFix();
                // Reschedules itself on the current handler. unregisterReceivers removes its
                // callbacks and nulls the handler, so the chain ends there until registerReceivers
                // posts it again.
                handler.postDelayed(this, 200L);
            }
        };
    }

    /**
     * Each action reacts to one CliSrv.dirStatus value that pollTask saw. The receiver runs on
     * the main thread, so touching views here is fine.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("act.solicitar.ok")) {
                    // Route values in CliSrv are reset to null and -1 before Act_solicitar2
                    // starts, so values from an earlier request are not left there.
                    CliSrv.routes = null;
                    CliSrv.routeDistance = -1L;
                    CliSrv.routeTime = -1L;
                    Intent intent2 = new Intent(Act_solicitar.this, Act_solicitar2.class);
                    startActivity(intent2);
                }
                if (action.equals("act.solicitar.problema.direccion")) {
                    hideConsulting();
                    String message;
                    // A server-supplied error text takes priority; an empty addrError falls back
                    // to the built-in explanation below.
                    if (CliSrv.addrError.length() > 0)
                        message = CliSrv.addrError;
                    else {
                        message = "La dirección que nos indicaste puede ser incorrecta o no la tenemos bien registrada.";
                        message += "\nPor favor, verificá si la dirección está bien ingresada o comunicate con nosotros para avisarnos si no reconocemos tu dirección.";
                        message += "\n\nNOTA: Si no te reconoce la dirección y creés que la misma está bien, probá indicando el cruce más cercano como ESQUINA.";
                    }
                    showMessage(0, "Problema con tu solicitud", message);
                }
                if (action.equals("act.solicitar.interpretaciones")) {
                    showInterpretations();
                }
                if (action.equals("act.solicitar.problema")) {
                    hideConsulting();
                    openProblemScreen();
                }
                if (action.equals("act.solicitar.cancelado")) {
                    hideConsulting();
                    // Shows CliSrv.lockReason as the message body.
                    showMessage(0, "Solicitud cancelada por el sistema", CliSrv.lockReason);
                }
            }
        };
    }

    /**
     * Accepts an optional minus sign, one or more digits and an optional decimal part. For
     * example, "450" and "-3.5" match, while "12a", "4." and "" do not. The value must not be
     * null.
     */
    public static boolean isNumeric(String value) {
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    private void onCornerClick(View view) {
        cornerInput.setSelected(true);
    }

    private void onCorner2Click(View view) {
        corner2Input.setSelected(true);
    }

    /**
     * Runs only after checkLocationPermission returned true or the permission was just granted. A
     * new LocationTracker is built each time. If it reports gpsAvailable as false, it is stopped
     * and dropped and the map does not open. Otherwise the map layout is shown before setupMap
     * looks up its views.
     */
    void startMapSelection() {
        this.animationTick = 0;
        this.locationHelper = new LocationTracker(this, true);
        if (!this.locationHelper.gpsAvailable) {
            showMessage(0, "No tenés activada la ubicación", "No es posible enviar tu ubicación si la misma se encuentra apagada.");
            this.locationHelper.stopUpdates();
            this.locationHelper = null;
            return;
        }
        LinearLayout mapLayout = findViewById(R.id.ll_sol_map);
        mapLayout.setVisibility(View.VISIBLE);
        // mapLegendText has to be found before setupMap, which writes the waiting text into it.
        this.mapLegendText = findViewById(R.id.tv_leyenda_mapa);
        setupMap();
    }

    /**
     * With a non-empty history, the list and both option headings are shown and the prompt asks
     * for an address outside the history. With none, the list is hidden. It runs again after a
     * history entry is deleted and inside hideConsulting.
     */
    void updateAddressOptions() {
        if (CliSrv.history.size() > 0) {
            addressesLayout.setVisibility(View.VISIBLE);
            setHtmlText(option1Text, "<u><b>Opción 1:</b></u>");
            setHtmlText(option2Text, "<u><b>Opción 2:</b></u>");
            option2Text.setVisibility(View.VISIBLE);
            requestText.setText("Si necesitás un móvil para una dirección que no está en el historial especificala a continuación:");
        } else {
            requestText.setText("Indicá la dirección para solicitar un móvil a continuación:");
            addressesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the form and then either calls submitRequest or shows one message whose title
     * names the problem. There are two modes: CliSrv.calleSEnabled uses the single free-text
     * field, and otherwise the street, height and up to two corners are used.
     */
    void submitAddress() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current shown state.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String message, text;
        if (!CliSrv.calleSEnabled) {
            text = streetInput.getText().toString().trim();
            // Each of these three checks fires only when the field has text, was not picked from
            // its list, and the matching CliSrv flag demands a pick. The first failing field gets
            // the error and the focus, and nothing is sent.
            if ((streetInput.getText().toString().trim().length() > 0) && !streetSelected && CliSrv.rscaEnabled) {
                streetInput.setError("Por favor indicá la calle eligiéndola de la lista que te aparece mientras la escribís.");
                streetInput.requestFocus();
                return;
            }
            if ((cornerInput.getText().toString().trim().length() > 0) && !cornerSelected && CliSrv.rseeEnabled) {
                if (CliSrv.entrecalle2Enabled)
                    cornerInput.setError("Por favor indicá la entrecalle o la esquina eligiéndola de la lista que te aparece mientras la escribís.");
                else
                    cornerInput.setError("Por favor indicá la esquina eligiéndola de la lista que te aparece mientras la escribís.");
                cornerInput.requestFocus();
                return;
            }
            if ((corner2Input.getText().toString().trim().length() > 0) && !corner2Selected && CliSrv.rsee2Enabled) {
                corner2Input.setError("Por favor indicá la segunda entrecalle eligiéndola de la lista que te aparece mientras la escribís.");
                corner2Input.requestFocus();
                return;
            }
            // An emptied field drops its stored code. Emptying the first corner also clears
            // CliSrv.savedAddrEsq.
            if (cornerInput.getText().toString().length() == 0) { cornerId = ""; CliSrv.savedAddrEsq = ""; }
            if (corner2Input.getText().toString().length() == 0) corner2Id = "";

            // With two corners enabled, savedAddrEsq is rebuilt from the codes. For example,
            // cornerId "12" with corner2Id "34" gives "12|34", while an empty or equal second code
            // gives just "12".
            if (CliSrv.entrecalle2Enabled) {
                CliSrv.savedAddrEsq = cornerId;
                if ((corner2Id.length() > 0) && !corner2Id.equals(cornerId)) {
                    CliSrv.savedAddrEsq += "|" + corner2Id;
                }
            }
            // Empty location strings make this an address request rather than a map-point request.
            CliSrv.locationLat = "";
            CliSrv.locationLng = "";
            // An empty height is allowed; only non-empty text that isNumeric rejects stops the
            // request.
            if (!isNumeric(heightEdit.getText().toString()) && heightEdit.getText().length() > 0) {
                text = "La altura no es válida";
                message = "Debe especificar una numeración de altura válida.";
            } else {
                if (text.length() != 0) {
                    // Street "Mitre" with height "450" sends "Mitre 450". With no height it sends
                    // "Mitre ", which submitRequest trims.
                    submitRequest(text + " " + heightEdit.getText().toString(), heightEdit.getText().toString(), cornerInput.getText().toString(), corner2Input.getText().toString());
                    return;
                }
                text = "Te faltó indicarnos la calle";
                message = "Especificanos el nombre de la calle.";
            }
        } else {
            text = simpleAddressEdit.getText().toString().trim();
            if (text.length() != 0) {
                // The single field carries the whole address, so height and corner are sent as "-"
                // and the second corner as empty.
                submitRequest(text, "-", "-", "");
                return;
            }
            text = "Te faltó indicarnos la dirección";
            message = "Especificanos la dirección en la que necesitás el móvil.";
        }
        // Reached only when validation fails; text and message hold the title and body chosen
        // above.
        showMessage(0, text, message);
    }

    /**
     * Hides the map and tears down location tracking. Setting mapView to null also stops
     * animateLoadingText and makes onPause and onResume skip the map. userLatitude and
     * userLongitude are left as they are.
     */
    void closeMap() {
        LinearLayout mapLayout = this.findViewById(R.id.ll_sol_map);
        mapLayout.setVisibility(View.GONE);
        followLocation = false;
        mapReady = false;
        if (this.locationHelper != null) {
            this.locationHelper.stopUpdates();
            this.locationHelper = null;
        }
        if (this.myLocationOverlay != null) {
            this.myLocationOverlay.disableMyLocation();
            this.myLocationOverlay = null;
        }
        this.mapView = null;
    }

    /**
     * Scales by densityDpi / 160, the screen density relative to 160 dpi. For example, at 320 dpi,
     * 10 dp gives 20 px.
     */
    public int dpToPx(float value) {
        return (int) (value * (this.activityContext.getResources().getDisplayMetrics().densityDpi / 160));
    }

    /**
     * Inverse of dpToPx using float division. For example, at 480 dpi, 150 px gives 50 dp.
     */
    public float pxToDp(float value) {
        return value / (this.activityContext.getResources().getDisplayMetrics().densityDpi / 160.F);
    }

    /**
     * The receiver and the handler are each created only when null, so a second call keeps a
     * single registration per action and a single poll chain.
     */
    void registerReceivers() {
        if (this.receiver == null) {
            this.receiver = this.createReceiver();
            // There is one registration per action that pollTask sends. A new status needs both a
            // branch in pollTask and a filter here.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.solicitar.ok"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.solicitar.problema.direccion"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.solicitar.interpretaciones"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.solicitar.problema"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.solicitar.cancelado"));
        }
        if (this.handler == null) {
            this.handler = new Handler();
            // Removing before posting leaves exactly one pending pollTask on this handler.
            this.handler.removeCallbacks(pollTask);
            this.handler.postDelayed(pollTask, 0L);
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, this.receiverFilter);
    }

    @SuppressLint("ObsoleteSdkInt")
    void enableSoftwareLayer() {
        // Draws the loading GIF view in a software layer rather than a hardware one.
        View gifView = findViewById(R.id.GifImageView_cargando);
        gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sizes the list from its rows. Row heights are summed in dp until the total passes 200, and
     * the result is never below 200 dp. For example, three rows of 48 dp sum to 144, so the list
     * gets 200 dp; five such rows reach 240 and the loop stops there. The height of one divider is
     * added for every row after the first.
     */
    public void setListViewHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        int totalDp = 0;
        for (int position = 0; position < adapter.getCount(); position++) {
            // Each row is inflated fresh without a convert view and measured with no constraints,
            // giving its natural height.
            View itemView = adapter.getView(position, null, listView);
            itemView.measure(0, 0);
            totalDp += pxToDp(itemView.getMeasuredHeight());
            if (totalDp > 200) {
                break;
            }
        }
        int finalHeight = dpToPx(totalDp >= 200 ? totalDp : 200);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = finalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Resets both the fields and the CliSrv selection state they feed: the codes, corner ids,
     * useSavedAddr, and the locality back to the default. The street field is re-enabled because
     * picking a street disables it. Setting the texts fires the TextWatchers, which also clear the
     * picked flags.
     */
    void clearForm() {
        streetInput.setText("");
        heightEdit.setText("");
        cornerInput.setText("");
        corner2Input.setText("");
        simpleAddressEdit.setText("");
        cornerId = "";
        corner2Id = "";
        CliSrv.selectedLocalidad = defaultLocalityId;
        CliSrv.useSavedAddr = false;
        CliSrv.savedAddrCode = "";
        CliSrv.savedAddrEsq = "";
        streetInput.setEnabled(true);
        // The spinner is reset only when locality data exists and setupLocalities has already
        // found the spinner view.
        if (CliSrv.localidadData != null) {
            if (localitySpinner != null)
                localitySpinner.setSelection(savedLocalityPosition);
        }
    }

    /**
     * Stops pollTask and sets the handler to null, so the next registerReceivers() starts polling
     * again. Because CliSrv.dirStatus is kept, a result that arrives while paused is handled
     * after resume.
     */
    void unregisterReceivers() {
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
        if (this.receiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Prepares the map each time it opens. The recorded centre returns to the no-position value
     * and the accuracy flag to false, so confirmLocation refuses until a new centre is recorded.
     * Tiles come from an XYTileSource over CliSrv.getOsmList, with zoom 1 to 20 and 256 px PNG
     * tiles, which replaces the MAPNIK source set first. The view starts at CliSrv's default point
     * and zoom, with a minimum zoom of 13.
     */
    void setupMap() {
        this.mapView = findViewById(R.id.map);
        this.centerButton = findViewById(R.id.ibCenterLoc);
        this.userLatitude = 0xFFFFFFFFL;
        this.userLongitude = 0xFFFFFFFFL;
        locationAccurate = false;
        mapLegendText.setText("Esperando una ubicación más reciente y precisa de tu equipo...");
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        this.rotationOverlay = new org.osmdroid.views.overlay.gestures.RotationGestureOverlay(mapView);
        this.rotationOverlay.setEnabled(true);
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(13.0D);
        this.mapView.getOverlays().add(this.rotationOverlay);
        // This overlay draws the device position from its own GPS provider, separate from
        // locationHelper.
        this.myLocationOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(appContext), mapView);
        this.myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(this.myLocationOverlay);
        org.osmdroid.tileprovider.tilesource.XYTileSource tileSource = new org.osmdroid.tileprovider.tilesource.XYTileSource("ghot", 1, 20, 256, ".png", CliSrv.getOsmList(appContext), "© OpenStreetMap contributors");
        mapView.setTileSource(tileSource);
        mapView.getController().setZoom((float) CliSrv.defZoom);
        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(CliSrv.getDefaultLat(appContext), CliSrv.getDefaultLng(appContext)));
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        centerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (locationHelper != null) {
                    // (-1, -1) is the tracker's no-fix value, which checkGpsFix tests as well.
                    // Without a fix the button does nothing.
                    boolean noFix = (locationHelper.getLatitude() == -1 && locationHelper.getLongitude() == -1);
                    if (noFix == false) {
                        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(locationHelper.getLatitude(), locationHelper.getLongitude()));
                        mapView.getController().setZoom(18.0D);
                    }
                } else {
                    // A null tracker means the map was closed or tracking never started, so a
                    // message is shown instead.
                    showMessage(0, "¡No se pudo obtener la ubicación!", "Posiblemente se desactivó la ubicación o se quitaron los permisos. Por favor, habilitá la ubicación y volvé a intentarlo.");
                }
            }
        });
        // post runs after the view is laid out. Only then is mapReady set and tracking started, so
        // checkGpsFix, which needs mapReady, moves the map only from this point on.
        mapView.post(new Runnable() {
            public void run() {
                mapReady = true;
                centerOnUser();
            }
        });
    }

    /**
     * Returns without tracking unless fine or coarse location is granted. Otherwise it installs
     * the scroll listener that records the point to send, turns on followLocation so checkGpsFix
     * recentres on the fix, and centres on the tracker's last location when one is returned.
     */
    void centerOnUser() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        this.mapView.addMapListener(new org.osmdroid.events.MapListener() {
            public boolean onScroll(org.osmdroid.events.ScrollEvent scrollEvent) {
                // On each scroll the single "mk_pasajero" marker is replaced by a new one at the
                // map centre, and that centre is stored in TimeOffset units. These stored units,
                // not the GPS fix, are what confirmLocation sends.
                TimeOffset coord = new TimeOffset();
                org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                userMarker = findMapMarker("mk_pasajero");
                // The old marker is removed first, so only one marker with this id stays in the
                // overlays.
                if (userMarker != null) mapView.getOverlays().remove(userMarker);
                userMarker = new org.osmdroid.views.overlay.Marker(mapView);
                userMarker.setId("mk_pasajero");
                userMarker.setPosition((org.osmdroid.util.GeoPoint) center);
                coord.setDegrees((float) center.getLatitude(), (float) center.getLongitude());
                userLatitude = coord.getLatitudeUnits();
                userLongitude = coord.getLongitudeUnits();
                userMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_pasajero));
                mapView.getOverlays().add(userMarker);
                return false;
            }

            public boolean onZoom(org.osmdroid.events.ZoomEvent zoomEvent) {
                return false;
            }
        });
        followLocation = true;
        Location currentLocation = this.locationHelper.startLocationUpdates();
        this.locationHelper.resetLocation();
        if (currentLocation != null) {
            this.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    /**
     * Ignored while suggestions are shown, because rows then index CliSrv.addrSuggestions rather
     * than the history. The clicked view's parent is the row, and its list position selects the
     * history entry. The entry text is kept in selectedAddressText for onDialogResult, and the
     * question uses dialog id 1.
     */
    public void delete(View view) {
        if (interpretationMode) return;
        View itemView = (View) view.getParent();
        int i = addressListView.getPositionForView(itemView);
        selectedAddressText = CliSrv.history.get(i).dir;
        showQuestion(1, "¿Quitar \"" + selectedAddressText + "\" del historial?", "¿Querés realmente quitar a  \"" + selectedAddressText + "\" de tu historial de pedidos?");
    }

    @Override
    public void onDialogResult(int dialogId, int result) {
        if (dialogId == 1 && result == 1) {
            CliSrv.removeHistEntry(this, selectedAddressText);
            addressAdapter.notifyDataSetChanged();
            setListViewHeight(addressListView);
            updateAddressOptions();
        }
        if (dialogId == 1200) openAppSettings();
        if (dialogId == 2024) {
            if (result == 1)
                confirmLocation();
            else
                openAppSettings();
        }
    }

    /**
     * Not cancelable, so it closes only through its own button. Dialogs are tagged "msg_id_" plus
     * the id, and an older dialog with the same tag is dismissed before the new one shows. Id 0 is
     * shared by every plain notice.
     */
    public void showMessage(int id, String title, String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_question", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("id", id);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("msg_id_" + id);
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            ft.remove(fragment);
        }
        ft.addToBackStack(null);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Like showMessage, but marked as a question so the answer reaches onDialogResult with this
     * id, and left cancelable. dismissAllowingStateLoss lets the old dialog close even after the
     * activity state has been saved.
     */
    public void showQuestion(int id, String title, String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_question", true);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("id", id);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("msg_id_" + id);
        if (fragment != null) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
            ft.remove(fragment);
        }
        ft.addToBackStack(null);
        ft.commit();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Opens this app's details page in system settings. If starting it throws, a message tells the
     * user how to get there by hand.
     */
    void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            showMessage(0, "¡No se pudo iniciar la sección de ajustes!", "No se pudo iniciar la sección de ajustes. Busque la aplicación yendo primero a \"Ajustes\", luego a \"Aplicaciones\" y busque esta aplicación para realizar los ajustes.");
        }
    }

    /**
     * Acts only while the consulting view is hidden, so SessionChecker.onQueryStarted runs once
     * per shown query even if submitRequest is called again. Every input, button, heading and list
     * is hidden.
     */
    void showConsulting() {
        if (consultingLayout.getVisibility() == View.GONE) {
            SessionChecker.onQueryStarted(this);
            consultingLayout.setVisibility(View.VISIBLE);
            localityLayout.setVisibility(View.GONE);
            streetLayout.setVisibility(View.GONE);
            heightLayout.setVisibility(View.GONE);
            cornerLayout.setVisibility(View.GONE);
            manualAddressLayout.setVisibility(View.GONE);
            manualSimpleLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            addressesLayout.setVisibility(View.GONE);
            requestText.setVisibility(View.GONE);
            cornerNoteText.setVisibility(View.GONE);
            option1Text.setVisibility(View.GONE);
            option2Text.setVisibility(View.GONE);
            hideMapButtonLayout();
        }
    }

    void updateMapButtonVisibility() {
        if (CliSrv.locaEnabled) {
            mapButtonLayout.setVisibility(View.VISIBLE);
        } else {
            mapButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the overlays in order and returns the first Marker with the given id, or null.
     * Non-marker overlays such as the rotation and location overlays are skipped.
     */
    org.osmdroid.views.overlay.Marker findMapMarker(String markerId) {
        for (int i = 0; i < mapView.getOverlays().size(); i++) {
            Object overlay = mapView.getOverlays().get(i);
            if ((overlay instanceof org.osmdroid.views.overlay.Marker)) {
                org.osmdroid.views.overlay.Marker mapMarker = (org.osmdroid.views.overlay.Marker) overlay;
                if (mapMarker.getId().equals(markerId)) {
                    return mapMarker;
                }
            }
        }
        return null;
    }

    /**
     * Reverses showConsulting and runs only while the consulting view is visible. Visibility is
     * recomputed from the configuration: the locality row appears only with localities, the single
     * or structured form is chosen by CliSrv.calleSEnabled, and the history list is set by
     * updateAddressOptions. In interpretation mode the list is forced visible even with an empty
     * history. showInterpretations calls this first and then hides the form again.
     */
    void hideConsulting() {
        if (consultingLayout.getVisibility() == View.VISIBLE) {
            consultingLayout.setVisibility(View.GONE);
            if (hasLocalities) localityLayout.setVisibility(View.VISIBLE);
            if (CliSrv.calleSEnabled) {
                manualSimpleLayout.setVisibility(View.VISIBLE);
                simpleAddressEdit.requestFocus();
            } else
                manualAddressLayout.setVisibility(View.VISIBLE);
            streetLayout.setVisibility(View.VISIBLE);
            heightLayout.setVisibility(View.VISIBLE);
            cornerLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            requestText.setVisibility(View.VISIBLE);
            cornerNoteText.setVisibility(View.VISIBLE);
            option1Text.setVisibility(View.VISIBLE);
            option2Text.setVisibility(View.VISIBLE);
            updateAddressOptions();
            if (interpretationMode) addressesLayout.setVisibility(View.VISIBLE);
            updateHints();
            updateMapButtonVisibility();
        }
    }

    void hideMapButtonLayout() {
        mapButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true when location can be used now. Below API 23, permissions are granted at
     * install, so it returns true. If neither fine nor coarse location is granted, a system
     * rationale request leads to dialog 1200, which sends the user to settings. Otherwise a
     * request is made and the answer arrives in onRequestPermissionsResult. Both of those paths
     * return false, so the map opens only later.
     */
    boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showMessage(1200, "Se necesitan permisos actualmente denegados", "Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
                    return false;
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showMessage(1200, "Se necesitan permisos actualmente denegados", "Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
                    return false;
                }
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                }, permissionRequestCode);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Resets CliSrv.dirStatus first, so pollTask stops rebroadcasting state 3, then shows
     * CliSrv.addrSuggestions in the shared list in place of the history.
     */
    void showInterpretations() {
        CliSrv.dirStatus = 0;
        hideConsulting();
        interpretationMode = true;
        addressesLayout.setVisibility(View.VISIBLE);
        manualAddressLayout.setVisibility(View.GONE);
        manualSimpleLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        addressListView.invalidateViews();
        addressAdapter.notifyDataSetChanged();
        selectAddressText.setText("La dirección especificada \"" + CliSrv.addrText + "\" posee varias interpretaciones posibles. Por favor, seleccioná la opción correspondiente: ");
        setListViewHeight(addressListView);
    }

    /**
     * Built once; later calls return because addressListView is already set. A single adapter
     * serves both the history and the suggestions, switching on interpretationMode.
     */
    void setupAddressList() {
        if (addressListView != null) return;

        addressListView = findViewById(R.id.lv_direcciones);

        addressAdapter = new AddressAdapter(this);
        addressListView.setAdapter(addressAdapter);

        setListViewHeight(addressListView);

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideConsulting();
                CliSrv.AddressEntry selectedAddr = null;

                // The click position indexes whichever list the adapter is showing, so the same
                // test as AddressAdapter.getCount picks the source.
                if (interpretationMode) {
                    selectedAddr = CliSrv.addrSuggestions.get(position);
                } else {
                    selectedAddr = CliSrv.history.get(position);
                }

                // 255 marks a request in flight, so pollTask's branches ignore it until CliSrv
                // stores a result.
                CliSrv.dirStatus = 255;
                CliSrv.savedAddrEsq = selectedAddr.esq;
                CliSrv.savedAddrCode = selectedAddr.code;

                CliSrv.sendDirPedidoAlt(selectedAddr.dir, selectedAddr.code, selectedAddr.alt, selectedAddr.esq, selectedAddr.extra);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the session check, so it points at this activity even when the activity
        // finishes at once.
        instance = this;
        this.userMarker = null;
        mapReady = false;
        this.streetSelected = false;
        this.cornerSelected = false;
        this.corner2Selected = false;
        this.appContext = getApplicationContext();
        // osmdroid settings are loaded before setContentView inflates the MapView.
        org.osmdroid.config.Configuration.getInstance().load(this.appContext, PreferenceManager.getDefaultSharedPreferences(this.appContext));
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.mdku.sis.llamenosapp");
        this.setContentView(R.layout.act_solicitar);
        // With no valid session, the start screen opens and this one finishes; the return skips
        // all the setup below.
        if (!SessionChecker.isValid(this)) {
            Intent intent = new Intent(this, Act_inicio.class);
            this.startActivity(intent);
            this.finish();
            return;
        }
        // Android 13 and later need a runtime grant to post notifications. Its answer, with
        // request code 0, goes to the superclass in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                }, 0);
            }
        }
        TextView tvCopyRight = findViewById(R.id.tvCopyright);
        tvCopyRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("https://www.openstreetmap.org/copyright");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // Clears the address and location state left in CliSrv by a previous request before the
        // history for the list is loaded.
        CliSrv.clearAddressFields();
        CliSrv.savedAddrCode = "";
        CliSrv.savedAddrEsq = "";
        CliSrv.useSavedAddr = false;
        CliSrv.locationLat = "";
        CliSrv.locationLng = "";
        CliSrv.loadHistory(this);
        CliSrv.cancelPending("QD", "V");
        this.mapButtonLayout = this.findViewById(R.id.layout_boton_mapa);
        this.mapButtonLayout.setVisibility(View.GONE);
        this.nextButton = this.findViewById(R.id.btn_sol_Siguiente);
        this.confirmMapButton = this.findViewById(R.id.btn_map_Siguiente);
        this.closeMapButton = this.findViewById(R.id.btn_map_Cerrar);
        this.clearButton = this.findViewById(R.id.btn_sol_Limpiar);
        this.mapButton = this.findViewById(R.id.btn_sol_mapa);
        // A configured label replaces the map button's text only when it is non-empty.
        if (!CliSrv.pedirUbicacionText.isEmpty()) this.mapButton.setText(CliSrv.pedirUbicacionText);
        this.simpleAddressEdit = this.findViewById(R.id.et_Calle_simple);
        this.heightEdit = this.findViewById(R.id.et_Altura);
        this.streetInput = this.findViewById(R.id.et_Calle);
        // The fully qualified name selects the package-level AddressAdapter used for autocomplete;
        // inside this class, the nested AddressAdapter would otherwise shadow it.
        final com.fensavel.gael_clientes.AddressAdapter streetAdapter = new com.fensavel.gael_clientes.AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
        streetInput.setAdapter(streetAdapter);
        // A threshold of 1 starts suggestions from the first typed character.
        streetInput.setThreshold(1);
        streetInput.setSelectAllOnFocus(true);
        if (streetInput.getText().toString().length() > 0) streetInput.showDropDown();
        streetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageInfo selectedItem = streetAdapter.getItem(position);
                if (selectedItem != null) {
                    String displayText = selectedItem.getTitleOrEmpty();
                    // The subtitle is appended only when no locality is chosen. For example, title
                    // "Mitre" with subtitle "Norte" shows "Mitre (Norte)".
                    if ((selectedItem.getSubtitleOrEmpty().length() > 0) && (CliSrv.selectedLocalidad == -1))
                        displayText += " (" + selectedItem.getSubtitleOrEmpty() + ")";
                    streetInput.setText(displayText);
                    // A place entry is sent at once as a complete address. Any other entry fixes
                    // the street, disables the field until clearForm, and moves the focus to the
                    // height.
                    if (streetAdapter.getItem(position).isPlace()) {
                        hideConsulting();
                        CliSrv.dirStatus = 255;
                        CliSrv.sendDirPedido(selectedItem.getTitleOrEmpty(), selectedItem.getCode(), "", "");
                    } else {
                        heightEdit.requestFocus();
                        streetInput.setEnabled(false);
                        streetSelected = true;
                        CliSrv.useSavedAddr = true;
                        CliSrv.savedAddrCode = selectedItem.getCode();
                    }
                }
            }
        });
        streetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the street code and the picked flag, so after typing the
                // street has to be picked from the list again.
                CliSrv.savedAddrCode = "";
                streetSelected = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.cornerInput = this.findViewById(R.id.et_Esquina);
        // streetInput.setText() fires onTextChanged, which clears CliSrv.savedAddrCode and
        // streetSelected. So the code and flag must be set after the text, never before.
        final com.fensavel.gael_clientes.AddressAdapter cornerAdapter = new com.fensavel.gael_clientes.AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
        cornerInput.setAdapter(cornerAdapter);
        cornerInput.setThreshold(1);
        cornerInput.setSelectAllOnFocus(true);
        if (cornerInput.getText().toString().length() > 0) cornerInput.showDropDown();
        cornerInput.setOnClickListener(this::onCornerClick);
        cornerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageInfo selectedItem = cornerAdapter.getItem(position);
                if (selectedItem != null) {
                    String displayText = selectedItem.getTitleOrEmpty();
                    cornerInput.setText(displayText);
                    CliSrv.savedAddrEsq = selectedItem.getCode();
                    cornerId = selectedItem.getCode();
                    cornerSelected = true;
                    // The request goes out at once only when the street was also picked from its
                    // list. With the second corner enabled, the focus moves there instead.
                    if (CliSrv.savedAddrCode.length() > 0) {
                        String streetAddress = streetInput.getText().toString().trim();
                        if (!CliSrv.entrecalle2Enabled) {
                            submitRequest(streetAddress + " " + heightEdit.getText().toString(), heightEdit.getText().toString(), cornerInput.getText().toString(), "");
                        } else {
                            corner2Input.requestFocus();
                        }
                    }
                }
            }
        });
        cornerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the picked flag; cornerId stays until submitAddress finds the
                // field empty.
                cornerSelected = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.corner2Layout = this.findViewById(R.id.ll_esquina2);
        this.cornerNoteText = this.findViewById(R.id.tv_NotaEsquina);
        updateCornerNote();
        this.cornerLabel = this.findViewById(R.id.tvEsquina);
        this.corner2Label = this.findViewById(R.id.tvEsquina2);
        this.corner2Input = this.findViewById(R.id.et_Esquina2);
        final com.fensavel.gael_clientes.AddressAdapter corner2Adapter = new com.fensavel.gael_clientes.AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
        corner2Input.setAdapter(corner2Adapter);
        corner2Input.setThreshold(1);
        corner2Input.setSelectAllOnFocus(true);
        if (corner2Input.getText().toString().length() > 0) corner2Input.showDropDown();
        corner2Input.setOnClickListener(this::onCorner2Click);
        corner2Input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageInfo selectedItem = corner2Adapter.getItem(position);
                if (selectedItem != null) {
                    String displayText = selectedItem.getTitleOrEmpty();
                    corner2Input.setText(displayText);
                    corner2Id = selectedItem.getCode();
                    corner2Selected = true;
                    // Picking the second corner submits through submitAddress, so every validation
                    // runs.
                    submitAddress();
                }
            }
        });
        corner2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the picked flag; corner2Id stays until submitAddress finds the
                // field empty.
                corner2Selected = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // updateHints needs the corner labels, inputs and note view looked up just above.
        updateHints();
        this.consultingLayout = this.findViewById(R.id.ll_consultando);
        this.streetLayout = this.findViewById(R.id.ll_calle);
        this.heightLayout = this.findViewById(R.id.ll_altura);
        this.cornerLayout = this.findViewById(R.id.ll_esquina);
        this.addressesLayout = this.findViewById(R.id.ll_direcciones);
        this.manualAddressLayout = this.findViewById(R.id.ll_direccion_manual);
        this.manualSimpleLayout = this.findViewById(R.id.ll_direccion_manual_simple);
        // Chooses between the single-field form and the structured form; hideConsulting makes the
        // same choice later.
        if (CliSrv.calleSEnabled) {
            manualAddressLayout.setVisibility(View.GONE);
            manualSimpleLayout.setVisibility(View.VISIBLE);
            setHtmlText(findViewById(R.id.txt_Solicitar_simple), CliSrv.calleSMessage);
        } else {
            manualAddressLayout.setVisibility(View.VISIBLE);
            manualSimpleLayout.setVisibility(View.GONE);
        }
        this.requestText = this.findViewById(R.id.txt_Solicitar);
        this.selectAddressText = this.findViewById(R.id.txt_Seleccione_Direccion);
        this.loadingGif = this.findViewById(R.id.GifImageView_cargando);
        this.loadingGif.setGifImageResource(R.drawable.cargando1);
        this.option1Text = this.findViewById(R.id.txt_Opcion_1);
        this.option2Text = this.findViewById(R.id.txt_Opcion_2);
        this.helpButton = this.findViewById(R.id.btn_sol_Consejos);
        this.helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String mensaje;
                if (CliSrv.calleSEnabled) {
                    mensaje = "Para ingresar tu pedido especificá la dirección. Si estás en una esquina probá ingresando la calle y la esquina.";
                    mensaje += "\n\nAsegurate de consultar siempre la dirección en donde estás, pero si te encontrás en un lugar conocido públicamente (Ejemplo: una clínica, un hotel, o un bar) también podés intentar especificar el nombre del lugar en el que te encontrás.";
                } else {
                    mensaje = "Para ingresar tu pedido especificá la calle y la altura. Si estás en una esquina y no sabés la altura, probá ingresando la calle y la esquina.";
                    mensaje += "\n\nAsegurate de consultar siempre la dirección en donde estás, pero si te encontrás en un lugar conocido públicamente (Ejemplo: una clínica, un hotel, o un bar) también podés intentar especificar como \"Calle\" el nombre del establecimiento en el que te encontrás. En ese caso, mantené en blanco el campo \"Altura\".";
                }
                showMessage(0, "Ayuda", mensaje);
            }
        });

        // The locality resets to none (-1) before setupLocalities reads the configuration.
        CliSrv.selectedLocalidad = -1;
        setupLocalities();
        enableSoftwareLayer();
        // hideConsulting touches every layout and button looked up above, so it runs after them.
        hideConsulting();
        setupAddressList();
        updateAddressOptions();
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitAddress();
            }
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearForm();
                View fieldToFocus = CliSrv.calleSEnabled ? simpleAddressEdit : streetInput;
                fieldToFocus.requestFocus();
            }
        });
        this.mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The map opens now only if permission is already granted; otherwise
                // onRequestPermissionsResult opens it after a grant.
                if (checkLocationPermission()) startMapSelection();
            }
        });
        this.closeMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                userLatitude = -1L;
                userLongitude = -1L;
                closeMap();
            }
        });
        this.confirmMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Until checkGpsFix sets locationAccurate, the user has to confirm through dialog
                // 2024. After that, the point is sent directly.
                if (!locationAccurate)
                    showQuestion(2024, "¡Tu ubicación no es precisa!", "La aplicación no pudo determinar tu ubicación precisa. ¿Querés de todas formas enviar la ubicación marcada en el mapa?\n\nNOTA: A menos que el GPS del dispositivo esté fallando, es posible que le hayas dado a la aplicación permiso para ubicación aproximada. Si es así respondé NO y te derivaremos a la sección de permisos para que actives la opción de ubicación PRECISA.");
                else
                    confirmLocation();
            }
        });

        // pollTask starts here, and registerReceivers then finds the handler already set, so only
        // one poll chain runs.
        if (this.handler == null) this.handler = new Handler();
        this.handler.removeCallbacks(pollTask);
        this.handler.postDelayed(pollTask, 0L);
        this.registerReceivers();
        // clearForm runs last, so the fields start empty with the default locality applied.
        this.clearForm();
        updateMapButtonVisibility();
    }

    @Override
    public void onDestroy() {
        // Clears the static interpretationMode, which would otherwise carry into the next
        // instance. It also cancels the pending "QD" items for "V" and "S" before polling and
        // receivers stop.
        super.onDestroy();
        if (this.locationHelper != null) {
            this.locationHelper.stopUpdates();
        }
        Act_solicitar.interpretationMode = false;
        CliSrv.cancelPending("QD", "V");
        CliSrv.cancelPending("QD", "S");
        this.unregisterReceivers();
    }

    @Override
    public void onPause() {
        // Stops location updates, pauses the map view, and stops polling and receivers. onResume
        // restarts polling, receivers and the map view.
        super.onPause();
        if (this.locationHelper != null) {
            this.locationHelper.stopUpdates();
        }
        if (this.mapView != null) {
            this.mapView.onPause();
        }
        this.unregisterReceivers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fine or coarse location opens the map.
        if (requestCode == permissionRequestCode && permissions.length > 0) {
            // grantResults follows the order requested in checkLocationPermission: fine first,
            // then coarse.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startMapSelection();
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // CliSrv.useSavedAddr is derived again from the stored code and the field text, because
        // either may have changed while paused.
        if (CliSrv.savedAddrCode.length() > 0) CliSrv.useSavedAddr = true;
        if (streetInput != null && streetInput.getText().toString().length() == 0) {
            CliSrv.savedAddrCode = "";
            CliSrv.useSavedAddr = false;
        }
        // The session check comes after the CliSrv adjustments; when it fails, nothing below runs.
        if (!SessionChecker.isValid(this)) {
            Intent intent = new Intent(this, Act_inicio.class);
            this.startActivity(intent);
            this.finish();
            return;
        }
        // Restarts the polling and receivers stopped in onPause, then rebuilds the localities and
        // form visibility from the current CliSrv values.
        this.registerReceivers();
        setupLocalities();
        hideConsulting();
        updateHints();
    }

    @Override
    protected void onStart() {
        // Same session check as in onCreate and onResume, run on each start; an ended session
        // sends the user to the start screen.
        super.onStart();
        if (!SessionChecker.isValid(this)) {
            Intent intent = new Intent(this, Act_inicio.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        // Also checked when the screen leaves view, so the activity finishes in the background if
        // the session has ended.
        super.onStop();
        if (!SessionChecker.isValid(this)) {
            Intent intent = new Intent(this, Act_inicio.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Finishes before starting the problem screen, so this activity is no longer on the back
     * stack.
     */
    void openProblemScreen() {
        CliSrv.dirStatus = 0;
        this.finish();
        Intent intent = new Intent(this, Act_problema_solicitar.class);
        this.startActivity(intent);
    }

    /**
     * Coordinates are taken from the position recorded at the map centre. The request is sent with
     * empty address fields, so CliSrv.locationLat and locationLng carry it.
     */
    void confirmLocation() {
        if (this.userLatitude == 0xFFFFFFFFL) {
            showMessage(0, "¡No se pudo obtener la ubicación!", "No ha sido posible acceder a la ubicación. Esperá un momento a que tu equipo devuelva tu ubicación estimada.");
            return;
        }
        TimeOffset coord = new TimeOffset();
        // locationHelper is read here, before closeMap() sets it to null.
        coord.setDegrees((float) this.locationHelper.getLatitude(), (float) this.locationHelper.getLongitude());
        CliSrv.locationLat = Long.toString(this.userLatitude);
        CliSrv.locationLng = Long.toString(this.userLongitude);
        this.closeMap();
        submitRequest("", "", "", "");
    }

    /**
     * Runs every poll tick while the map is open and before the first fix. animationTick % 4 adds
     * zero to three dots, padded with spaces to a fixed width; for example, tick 6 gives
     * "Ubicando.. ". A full cycle takes four 200 ms ticks.
     */
    void animateLoadingText() {
        if (mapView != null && !locationAccurate && mapView != null) {
            String text = "Ubicando";
            if (animationTick % 4 == 0) text += "   ";
            if (animationTick % 4 == 1) text += ".  ";
            if (animationTick % 4 == 2) text += ".. ";
            if (animationTick % 4 == 3) text += "...";
            animationTick++;
            this.confirmMapButton.setText(text);
        }
    }

    /**
     * Sends only within this app, to the receiver from createReceiver. LocalBroadcastManager
     * delivers it later on the main thread.
     */
    void broadcast(Intent intent) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * On API 24 and later, uses fromHtml with FROM_HTML_MODE_LEGACY; older versions use the
     * one-argument form. Returns the same view so callers can assign it.
     */
    TextView setHtmlText(TextView textView, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(text));
        }
        return textView;
    }

    /**
     * The location note is appended after a space only when map location is enabled.
     */
    void updateCornerNote() {
        String note = CliSrv.notaEsquinaText;
        if (CliSrv.locaEnabled) note += " " + CliSrv.notaUbicacionText;
        cornerNoteText = setHtmlText(cornerNoteText, note);
    }

    /**
     * Rebuilt on every resume. The first locality whose upper-cased name equals
     * CliSrv.defaultLocalidad becomes the default, so that name must already be upper case to
     * match.
     */
    void setupLocalities() {
        // Ver si hay localidades
        localityLayout = this.findViewById(R.id.ll_selLocalidad);
        // Hidden and reset first; shown again only when there is locality data.
        localityLayout.setVisibility(View.GONE);
        localitySpinner = this.findViewById(R.id.sp_localidad);
        localityLabel = this.findViewById(R.id.tv_SelLocalidad);
        localitySpinner.setHint(CliSrv.localidadLabel);
        localityLabel.setText(CliSrv.localidadSelLabel);
        hasLocalities = false;
        selectedLocalityPosition = -1;
        if (CliSrv.localidadData != null && CliSrv.localidadData.length() > 0) {
            String localityName = "";
            List<String> localitiesList = new ArrayList<>();
            localityLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < CliSrv.localidadData.length(); i++) {
                JSONObject loc = CliSrv.localidadData.optJSONObject(i);
                // Each entry's "n" becomes a spinner item, and its "c" is the locality code.
                localityName = loc.optString("n");
                localitiesList.add(localityName);
                // Only the first match counts, because after it selectedLocalityPosition is no
                // longer -1.
                if ((selectedLocalityPosition == -1) && (CliSrv.defaultLocalidad.length() > 0)) {
                    if (localityName.toUpperCase().equals(CliSrv.defaultLocalidad)) {
                        defaultLocalityId = CliSrv.localidadData.optJSONObject(i).optInt("c");
                        selectedLocalityPosition = i;
                        savedLocalityPosition = i;
                    }
                }
            }
            hasLocalities = true;
            ArrayAdapter<String> localitiesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, localitiesList);
            // Establecer el adaptador y gestionar el evento de selección
            localitySpinner.setAdapter(localitiesAdapter);
            if (selectedLocalityPosition == -1) selectedLocalityPosition = defaultLocalityId;
            localitySpinner.setSelection(selectedLocalityPosition);

            localitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes localidadData directly, matching the order in
                    // which names were added. A missing "c" gives -1, the same value as no
                    // locality.
                    JSONObject loc = CliSrv.localidadData.optJSONObject(position);
                    CliSrv.selectedLocalidad = loc.optInt("c", -1);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    // Actualiza textos que dependen de la configuración
    void updateHints() {
        cornerLabel.setText(CliSrv.esquina1Label);
        corner2Label.setText(CliSrv.esquina2Label);
        cornerInput.setHint(CliSrv.esquina1Hint);
        corner2Input.setHint(CliSrv.esquina2Hint);
        // The second corner row is shown only when CliSrv.entrecalle2Enabled is set.
        if (CliSrv.entrecalle2Enabled) corner2Layout.setVisibility(View.VISIBLE);
        else corner2Layout.setVisibility(View.GONE);
        cornerNoteText.setVisibility(View.GONE);
        // The note is hidden unless its text is longer than one character; a single character
        // counts as no note.
        if (CliSrv.notaEsquinaText.length() > 1) {
            updateCornerNote();
            cornerNoteText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared final step for every request. It trims the address, switches to the consulting view,
     * and marks the status as 255. It then sends the request with the stored street code and
     * corner codes plus the typed corner texts.
     */
    void submitRequest(String address, String height, String corner, String corner2) {
        address = address.trim();
        showConsulting();
        // Set before the send, so a result that CliSrv writes during the call is not overwritten
        // afterwards.
        CliSrv.dirStatus = 255;
        CliSrv.sendVehicleRequest(address, CliSrv.savedAddrCode, height, CliSrv.savedAddrEsq, corner, corner2);
    }

    /**
     * Acts only while the map is ready, following and not yet accurate. The first fix that is not
     * (-1, -1) centres the map at zoom 18, switches the button to "Confirmar" and the legend to
     * CliSrv.leyendaMapa, and sets locationAccurate. After that, panning is no longer overridden.
     */
    void checkGpsFix() {
        if (this.locationHelper != null && mapReady && followLocation && !locationAccurate) {
            // Ubicación disponible
            if (this.locationHelper.isLocationAvailable()) {
                boolean noFix = (this.locationHelper.getLatitude() == -1 && this.locationHelper.getLongitude() == -1);
                if (noFix == false) {
                    this.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(this.locationHelper.getLatitude(), this.locationHelper.getLongitude()));
                    this.mapView.getController().setZoom(18.0D);
                    if (!locationAccurate) {
                        confirmMapButton.setText("Confirmar");
                        mapLegendText.setText(CliSrv.leyendaMapa);
                    }
                    locationAccurate = true;
                }
            }
        }
    }

    // Adapter que recicla las vistas
    private static class AddressAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AddressAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The count follows the mode, so notifyDataSetChanged after a mode switch redraws from
            // the other list.
            return interpretationMode ? CliSrv.addrSuggestions.size() : CliSrv.history.size();
        }

        public Object getItem(int position) {
            // Returns the position itself; callers read the entry from CliSrv by index.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is no convert view, and its
            // child views are cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.col_hist_solicitar, parent, false);
                holder = new ViewHolder();
                holder.addressText = convertView.findViewById(R.id.col_h_direccion);
                holder.deleteIcon = convertView.findViewById(R.id.iv_usuario_eliminar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (interpretationMode) {
                // The delete icon is hidden for suggestions, matching delete() ignoring clicks in
                // that mode.
                holder.deleteIcon.setVisibility(View.GONE);
                // The bounds check leaves the row blank if the list is shorter than the requested
                // position.
                if (position < CliSrv.addrSuggestions.size()) {
                    holder.addressText.setText(CliSrv.addrSuggestions.get(position).dir);
                } else {
                    holder.addressText.setText("");
                }
            } else {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                if (position < CliSrv.history.size()) {
                    holder.addressText.setText(CliSrv.history.get(position).dir);
                } else {
                    holder.addressText.setText("");
                }
            }
            return convertView;
        }

        static class ViewHolder {
            TextView addressText;
            ImageView deleteIcon;
        }
    }
}
