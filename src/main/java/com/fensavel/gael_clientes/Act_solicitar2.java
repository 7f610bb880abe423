/*
 * Runs the second step of a vehicle order. It shows the pickup held in the static CliSrv fields
 * and lets the user choose extras, an optional destination with a price estimate, and an optional
 * scheduled time, then sends the order. onCreate syncs the pickup with preferences, wires every
 * widget, starts pollRunnable on the main Handler and registers resultReceiver for the local
 * "act.pres..." broadcasts. A destination pick or the calculate button goes through validateInputs
 * to startRouteThread, which waits on CliSrv status fields in the background, fills the route
 * through parseRoute and reports by broadcast so the receiver can draw the map and budget.
 * submitRequest encodes the chosen options for CliSrv.sendDatosDir, and pollRunnable follows
 * CliSrv.datosStatus to the next screen or an error.
 */
package com.fensavel.gael_clientes;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatMessage;
import app.chat.MessageInfo;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.mdku.sis.llamenosapp.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Act_solicitar2 extends FragmentActivity implements MessageDialog.MessageDialogListener{

    /**
     * Created only by showCalculatingDialog, and only while null. dismissProgress dismisses it and
     * nulls it again, so at most one calculating dialog is open at a time.
     */
    private ProgressDialog progressDialog = null;
    EditText heightEdit,messageEdit,simpleStreetEdit;
    EditText changeEdit;
    EditText myLocationEdit;
    /**
     * Cleared in onCreate and set only inside the runnable that initMap posts, once the map view
     * has been laid out and centred.
     */
    boolean mapReady=false;
    TextView budgetValueText,budgetValueL2Text,agendaDayText,agendaHourText,tipsText,warningText,needHelpText,writeLocationText;
    AutoCompleteTextView cornerEdit,streetEdit;
    /**
     * The activity itself. pollRunnable uses it to save the history entry, because inside the
     * anonymous Runnable "this" is the Runnable.
     */
    Context context=this;
    /**
     * Receives the nine "act.pres..." actions at the end of onCreate, just before resultReceiver
     * is registered with it.
     */
    IntentFilter filter = new IntentFilter();
    BroadcastReceiver resultReceiver;
    CheckBox ticketCheck,rememberCheck,destinationCheck, chairCheck,multiDestCheck;
    CheckBox trunkCheck,priorityCheck,changeCheck,vehicleCheck,scheduleCheck;
    /**
     * True while the map panel counts as open. onBackPressed closes the map instead of finishing
     * while it is set, and both close paths clear it.
     */
    boolean mapOverlayShown=false;
    /**
     * Created in onCreate on the main thread, so pollRunnable and its reposts run on the UI
     * thread. onDestroy removes every pending callback and then nulls it.
     */
    Handler handler=null;
    SmartMaterialSpinner petSpinner, genderSpinner, paymentSpinner;
    /**
     * Spinner positions that the listeners keep current and submitRequest reads. Position 0 in
     * each spinner adds no token to the options string.
     */
    int petIndex,paymentIndex,genderIndex;
    LinearLayout delayLayout, paymentLayout, queriedAddressLayout, petLayout, genderLayout;
    LinearLayout manualQueryLayout,manualAddressLayout;
    LinearLayout simpleStreetLayout,complexStreetLayout;
    LinearLayout queryingLayout,optionsLayout,requestLayout;
    LinearLayout budgetLayout,budgetL2Layout, mapLayout,destinationLayout, agendaLayout;
    LinearLayout myLocationLayout;
    GifImageView loadingGif;
    Button calculateButton,clearButton,closeMapButton,mapButton, requestNowButton, recommendationsButton, agendaDayButton, agendaHourButton;
    Button clearBudgetButton;
    /**
     * Stays null until the first act.pres.ok reaches initMap. Later calls reuse the same view and
     * only reset its overlays.
     */
    private MapView mapView=null;
    private Context appContext=null;
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationOverlay = null;

    /**
     * The "c" code of the locality whose upper-cased name matches CliSrv.defaultLocalidad, or -1
     * when none matches. clearBudgetButton writes it back into CliSrv.selectedLocalidad.
     */
    int defaultTownId=-1;
    /**
     * Spinner positions, not codes. defaultTownIndex is the matched default row, and
     * clearBudgetButton reselects it.
     */
    int selectedTownIndex =-1,defaultTownIndex=-1;

    /**
     * These fields are static, so every instance shares them. agendaYear 0 means the default time
     * must be recomputed, and onPause and unticking the schedule box all set it to 0.
     */
    private static int agendaYear,agendaMonth,agendaDay,agendaHour,agendaMinute;

    /**
     * Runs on the route thread. slat, slng, elat and elng are required: getDouble throws
     * JSONException when they are missing or not numeric. The other keys fall back, so dist, time
     * and ctar become -1, imp and impR become 0, and empty addresses get fixed labels.
     */
    private void parseRoute(String json) throws JSONException {
        JSONObject response= new JSONObject(json);
        List<ChatMessage> routes=new ArrayList<>();
        ChatMessage route=new ChatMessage();
        // Start and end addresses arrive encoded and are turned into text through
        // SessionChecker.decodeBytes. An empty value skips decoding and uses "Punto inicial" or
        // "Punto final".
        String temp=response.optString("dirInicio","");
        if (temp.length()==0) route.startAddress="Punto inicial";
        else  route.startAddress=new String(SessionChecker.decodeBytes(temp));

        temp=response.optString("dirFin","");
        if (temp.length()==0) route.endAddress="Punto final";
        else route.endAddress=new String(SessionChecker.decodeBytes(temp));

        // A JSONException from here reaches startRouteThread, which answers with the
        // "act.pres.dir.problema.ruta.json" broadcast.
        route.start=new Coordinate(response.getDouble("slat"),response.getDouble("slng"));
        route.end=new Coordinate(response.getDouble("elat"),response.getDouble("elng"));
        // The decoded polyline text is kept in CliSrv.routePolyline, and its points are also
        // stored on the route for drawRoutes.
        CliSrv.routePolyline=new String(SessionChecker.decodeBytes(response.optString("polylines","")));
        route.points=decodePolyline(CliSrv.routePolyline);
        routes.add(route);
        // showBudget puts destName in the subtitle. The fallback label "Punto final" therefore
        // still counts as a destination name.
        CliSrv.destName=route.endAddress;
        // A missing "dist" leaves routeDistance at -1, the same value submitRequest treats as no
        // destination when CliSrv.destMode is 1.
        CliSrv.routeDistance=response.optInt("dist",-1);
        CliSrv.routeTime=response.optInt("time",-1);
        CliSrv.tariffCode=response.optInt("ctar",-1);
        // The route replaces CliSrv.routes as a one-item list, which drawRoutes and the
        // empty-route check both read.
        CliSrv.routes = routes;
        // routePrice is shown by showBudget only when S_imp gives no preformatted text.
        // routePriceDiscount feeds the priority label.
        CliSrv.routePrice=(float)response.optDouble("imp",0d);
        CliSrv.routePriceDiscount=(float)response.optDouble("impR",0d);
        CliSrv.budgetText=response.optString("S_imp","");
        CliSrv.budgetText2=response.optString("S_imp2","");
        CliSrv.destInfo=new String(SessionChecker.decodeBytes(response.optString("nota_p","")));
        CliSrv.destExtra=new String(SessionChecker.decodeBytes(response.optString("nota_d","")));
    }

    /**
     * Builds the dialog without showing it: an indeterminate spinner in the app's alert style,
     * with the given title and message. The caller must call show().
     */
    public static ProgressDialog createProgressDialog(Context c, String title, String msg)
    {
        ProgressDialog dialog=new ProgressDialog(c, R.style.MyAlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    // Decodes an encoded polyline into coordinates; a truncated string ends the current value.
    private List<Coordinate> decodePolyline(final String encoded) {

        // One Coordinate is added for each latitude and longitude pair read. An empty string
        // returns an empty list.
        List<Coordinate> poly = new ArrayList<>();
        // totalChars bounds both inner loops, so neither reads past the end of the string.
        final int totalChars = encoded.length();
        int index = 0;
        // Each pair is a delta from the previous point, so these running sums start at 0 and carry
        // over from point to point.
        int lat = 0, lng = 0;

        while (index < totalChars) {
            int result = 0;

            int readPos = 0;
            int current;
            // Each character minus 63 gives six bits. The low five are data, taken least
            // significant group first, and 0x20 means more follow. Example "_p~iF": 32, 49, 63,
            // 42, 7 give groups 0, 17, 31, 10, 7. That makes result 17<<5 + 31<<10 + 10<<15 +
            // 7<<20 = 7700000, and the loop stops at 7.
            while (index < totalChars) {
                current = encoded.charAt(index++) - 63;
                result |= (current & 0x1f) << readPos;
                readPos += 5;
                if (current < 0x20) break;
            }

            int deltaLat;
            // The low bit carries the sign. An odd result means negative, so ~(result>>1) gives -2
            // for result 3. In the example, 7700000 is even, so deltaLat is 3850000.
            if ((result & 1) != 0) {
                deltaLat = ~(result >> 1);
            }

            else {
                deltaLat = result >> 1;
            }

            // The deltas accumulate, so each point depends on every earlier pair in the string.
            lat += deltaLat;

            result = 0;
            readPos = 0;
            // When the latitude used the last characters, this loop never runs. result stays 0, so
            // the point keeps the previous longitude.
            while (index < totalChars) {
                current = encoded.charAt(index++) - 63;
                result |= (current & 0x1f) << readPos;
                readPos += 5;
                if (current < 0x20) break;
            }

            int deltaLong;
            if ((result & 1) != 0) {
                deltaLong = ~(result >> 1);
            }

            else {
                deltaLong = result >> 1;
            }

            lng += deltaLong;

            // Dividing by 1e5 restores degrees with five decimals. The running sum 3850000 becomes
            // latitude 38.5.
            Coordinate coordinate = new Coordinate(lat / 1e5, lng / 1e5);
            poly.add(coordinate);
        }

        return poly;
    }

    /**
     * Whole values print with no decimals, and other values print with two decimals in the French
     * locale, so with a comma. For example 1500.0 gives "1500" and 1500.5 gives "1500,50".
     */
    public static String formatNumber(double num) {
        if (num==(long) num) {
            return String.format(Locale.getDefault(),"%d",(long)num);
        } else {
            return String.format(Locale.FRANCE,"%.2f",num);
        }
    }

    /**
     * Accepts an optional minus, digits, and an optional fraction after a dot. "12" and "12.5"
     * pass, while "12,5", ".5", "12." and the empty string fail.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * DatePicker months run 0 to 11. Adding 1 stores them 1-based, which is how showDatePicker's
     * agendaMonth-1 expects them.
     */
    private void onDatePicked(DatePicker view, int year, int month, int day) {
        setAgendaDate(day,month+1,year);
    }

    /**
     * Stores the picked time and refreshes the hour text that the AG token copies.
     */
    private void onTimePicked(TimePicker view, int hour, int minute) {
        setAgendaTime(hour,minute);
    }

    private void onCornerClick(View v) {
        cornerEdit.setSelected(true);
    }

    private void showHelp(View v) {
        showMessage(0,
                "Para que tengas en cuenta",
                "Nuestro sistema generará tu pedido unos minutos antes del horario que especifiques para que el móvil esté en la puerta en ese horario.\n\n"+
                "Si bien procuramos que el móvil llegue puntual, no podemos garantizarte que sea siempre así. Para mayor seguridad es posible que hagamos llegar al móvil unos minutos antes.\n\n"+
                "Ante cualquier duda que tengas comunicate con nuestros telefonistas, quienes te podrán tomar la reserva.");
    }

    private void onAgendaDayClick(View v) {
        showDatePicker();
    }

    private void onAgendaHourClick(View v) {
        showTimePicker();
    }

    private void onAgendaDayButtonClick(View v) {
        showDatePicker();
    }

    private void onAgendaHourButtonClick(View v) {
        showTimePicker();
    }

    /**
     * The picker opens on the stored agenda date. agendaMonth holds 1 to 12, so it is shifted back
     * to the picker's 0-based month.
     */
    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this,R.style.EstiloDialogoFechaHora, (view1, year, month, day) -> {
            onDatePicked(view1, year, month, day);
        }, agendaYear,agendaMonth-1,agendaDay);
        dialog.show();
    }

    /**
     * Opens on the stored hour and minute in 24-hour mode, the last argument. The result goes
     * through onTimePicked.
     */
    private void showTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, (view1, hour, minute) -> {
            onTimePicked(view1, hour, minute);
        }, agendaHour, agendaMinute, true);
        dialog.show();
    }

    // Polls the state of the order being sent and reacts to the result.
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // A datosStatus of 0xFF means a send is pending, so the querying panel shows.
            // submitRequest also shows it directly before sending.
            if (CliSrv.datosStatus==0xFF) {
                showQueryingPanel();
            }

            // Status 0 restores the form. hideQueryingPanel only acts while the panel is visible,
            // so calling it on every 200 ms tick costs nothing.
            if (CliSrv.datosStatus== 0) {
                hideQueryingPanel();
            }

            if (CliSrv.datosStatus> 0 && CliSrv.datosStatus<0xFF) {
                // Status 1 means the order went through. Any value from 2 up to 0xFE is handled
                // below as a failure.
                if (CliSrv.datosStatus==1) {
                    // A history entry is saved only when the remember box is ticked. It is keyed
                    // by the pickup code, height and corner, with the payload built below for code
                    // 65534.
                    if (rememberCheck.isChecked()) {
                        String cod = CliSrv.addrCode;
                        String addr = CliSrv.addrText;
                        String payload="";
                        // For code 65534 the history entry is labeled with the typed location in
                        // upper case, and its payload is CliSrv.addrLat, CliSrv.addrLng and the
                        // encoded text joined by '|'.
                        if (cod.equals("65534")) {
                            addr = "Ubicación: " + CliSrv.addrNota.toUpperCase();
                            payload = "" + CliSrv.addrLat + "|" + CliSrv.addrLng + "|" + SessionChecker.encodeBytes(CliSrv.addrNota.getBytes());
                        }
                        CliSrv.saveHistEntry(context, addr,cod,
                                CliSrv.addrAlt, CliSrv.addrEsq,payload);
                    }
                    // The activity finishes and then opens Act_solicitar3 with CLEAR_TOP and
                    // NEW_TASK, so this screen is not left behind it.
                    finish();
                    Intent intent=new Intent(Act_solicitar2.this,Act_solicitar3.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Returning skips the repost at the end, so polling stops for good after a
                    // successful order.
                    return;
                } else if(CliSrv.datosStatus >=2) {
                    // CliSrv.datosStatus is reset to 0 so the failure message shows once. The next tick then
                    // sees 0 and hides the querying panel.
                    CliSrv.datosStatus = 0;
                    String reason = "No pudimos procesar tu pedido. Por favor, intentalo de nuevo o comunicate con la empresa.";
                    // A non-empty CliSrv.datosError replaces the generic failure text.
                    if (CliSrv.datosError.length()>0) {
                        reason=CliSrv.datosError;
                    }
                    showMessage(0,"No se pudo enviar tu pedido", reason);
                }
            }
            // Reposting keeps the poll alive for as long as the activity exists. onDestroy ends
            // the chain by removing every handler callback.
            handler.postDelayed(this,200);
        }
    };

    /**
     * The inverse of showQueryingPanel. It brings back the options, request and address sections
     * that the querying panel replaced.
     */
    void hideQueryingPanel() {
        if(queryingLayout.getVisibility()==View.VISIBLE) {
            queryingLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            requestLayout.setVisibility(View.VISIBLE);
            queriedAddressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses and forgets the calculating dialog. With no dialog it does nothing, so each result
     * path can call it without checking.
     */
    void dismissProgress() {
        if (progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog =null;
        }
    }

    /**
     * Sets up the whole screen in one pass. It redirects on a bad session or missing pickup,
     * resets the route state, fills every widget from CliSrv settings, starts the status poll and
     * registers the result receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_solicitar2);
        // The session is checked before any widget is touched. An invalid session goes to
        // Act_inicio, and the early return skips the rest of setup.
        if (!SessionChecker.isValid(this)) {
            Intent intent1=new Intent(this,Act_inicio.class);
            startActivity(intent1);
            finish();
            return;
        }
        // With no pickup latitude there is nothing to route from, so the user goes back to
        // Act_solicitar.
        if (CliSrv.addrLat.isEmpty()) {
            Intent intent1=new Intent(this,Act_solicitar.class);
            startActivity(intent1);
            finish();
            return;
        }
        // Route and budget values from an earlier order are reset to their "none" markers (-1 and
        // empty). This way showBudget and the destMode 1 check in submitRequest start fresh.
        CliSrv.useSavedAddr=false;
        CliSrv.routeDistance=-1;
        CliSrv.routePrice=-1f;
        CliSrv.routePriceDiscount=-1f;
        CliSrv.budgetText="";
        CliSrv.budgetText2="";
        CliSrv.multiDestino=0;

        appContext=this;
        CliSrv.clearPedidoFields();
        paymentIndex=0;
        genderIndex=0;
        Intent intent=getIntent();
        if(intent.getExtras()!= null) {
            Bundle bundle1=intent.getExtras();
            bundle1.getString( "name");
        }
        mapReady = false;

        // Syncing happens before the pickup text, warnings and delay fields below are read.
        syncPreferences();

        EncryptedSharedPreferences prefs = EncryptedSharedPreferences.open(this,"CliSrv", Context.MODE_PRIVATE);

        TextView tvCopyright=findViewById(R.id.tvCopyright);
        tvCopyright.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Uri webpage = Uri.parse("https://www.openstreetmap.org/copyright");
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(myIntent);
            }
        });

        TextView direccionTextView = findViewById(R.id.txt_Direccion_a_enviar);
        // destPron copies the pickup text. dirEstText, when present, is added only to the shown
        // label.
        CliSrv.destPron=CliSrv.addrText;
        String direccion=CliSrv.destPron;
        if (CliSrv.appSettings!=null && CliSrv.appSettings.dirEstText.length()>0) direccion+=CliSrv.appSettings.dirEstText;
        direccionTextView.setText(direccion);
        TextView txt_Demora = findViewById(R.id.txt_Demora);
        // A non-empty addrAviso opens a warning at once under dialog id 0, which showMessage
        // reuses for many messages.
        if (CliSrv.addrAviso.length()>0) {
            showMessage(0,
                    "Atención",
                    CliSrv.addrAviso);
        }
        delayLayout=findViewById(R.id.ll_demora);

        queriedAddressLayout=findViewById(R.id.ll_direccion_consultada);
        multiDestCheck=findViewById(R.id.ck_multiDestino);
        // CliSrv.destMode 0 hides the multi-destination box. Its click listener stores 1 or 0 in
        // CliSrv.multiDestino, which showBudget uses to word the estimate.
        if (CliSrv.destMode==0) {
            multiDestCheck.setVisibility(View.GONE);
        } else {
            multiDestCheck.setVisibility(View.VISIBLE);
        }
        multiDestCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CliSrv.multiDestino = multiDestCheck.isChecked() ? 1 : 0;
            }
        });
        // The delay row shows only when addrDemora has text, as "Demora estimada: <value>.".
        if (CliSrv.addrDemora.length() > 0) {
            delayLayout.setVisibility(View.VISIBLE);
            txt_Demora.setText(String.format("Demora estimada: %s.", CliSrv.addrDemora));
        } else {
            delayLayout.setVisibility(View.GONE);
        }

        petLayout = findViewById(R.id.ll_mascota);
        // Only the row is hidden. The spinner below is still filled, and petIndex stays 0 unless
        // the user picks.
        if (!CliSrv.mascotaEnabled) {
            petLayout.setVisibility(View.GONE);
        }
        petSpinner=findViewById(R.id.sp_mascota);
        List<String> list = new ArrayList<>();
        // Labels are read from position 1 until getPetLabel returns empty, after "No" at position
        // 0. With two entries in mascotaOptions the spinner holds three rows, and index 3 ends the
        // loop.
        int index=1;
        list.add("No");
        String option;
        while (true) {
            option=getPetLabel(index);
            if (option.length()==0) break;
            list.add(option);
            index++;
        }
        String[] petdata = list.toArray(new String[0]);
        ArrayAdapter<String> petAdapter=new ArrayAdapter<String>(this, R.layout.spinner_item, petdata);
        petSpinner.setAdapter(petAdapter);
        petSpinner.setSelection(0);
        petSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                petIndex=i;
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final SmartMaterialSpinner localitySpinner = findViewById(R.id.sp_localidad2);

        final LinearLayout localityLayout=  findViewById(R.id.ll_selLocalidad2);
        // -1 marks no locality chosen until the spinner listener stores a code. The street item
        // click checks this to decide whether to show the subtitle.
        CliSrv.selectedLocalidad=-1;
        localityLayout.setVisibility(View.GONE);

        TextView localityHintTextView = findViewById(R.id.tv_SelLocalidad2);

        localitySpinner.setHint(CliSrv.localidadLabel);
        localityHintTextView.setText(CliSrv.localidadSelLabel);
        selectedTownIndex =-1;
       // The locality row appears only when the server sent localidadData with at least one entry.
       if (CliSrv.localidadData != null && CliSrv.localidadData.length() > 0) {
            localityLayout.setVisibility(View.VISIBLE);
            List<String> localityList = new ArrayList<>();
            for (int i = 0; i < CliSrv.localidadData.length(); i++) {
                String townName = CliSrv.localidadData.optJSONObject(i).optString("n");
                localityList.add(townName);
                // Only the first name matching CliSrv.defaultLocalidad is used. The name is upper-cased
                // before comparing, so CliSrv.defaultLocalidad must be upper case to match.
                if (selectedTownIndex ==-1 &&  CliSrv.defaultLocalidad.length()>0 && townName.toUpperCase().equals(CliSrv.defaultLocalidad)) {
                    defaultTownId = CliSrv.localidadData.optJSONObject(i).optInt("c");
                    selectedTownIndex=i;
                    defaultTownIndex=i;
                }
            }
            String[] localityArray = localityList.toArray(new String[0]);

            ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, localityArray);
            localitySpinner.setAdapter(localityAdapter);
            if (selectedTownIndex==-1) selectedTownIndex=defaultTownId;
            localitySpinner.setSelection(selectedTownIndex);
            localitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The listener stores the chosen entry's "c" code, not the spinner position,
                    // or -1 when the entry has none.
                    CliSrv.selectedLocalidad = CliSrv.localidadData.optJSONObject(i).optInt("c",-1);
                }

                @Override public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // These three built-in labels are used only when CliSrv.mediosPago is empty. submitRequest
        // maps their positions 1 and 2 to fixed tokens.
        String [] paymentdata={"En efectivo","Con tarjeta","Mercado Pago"};
        if (CliSrv.mediosPago.length() > 0) {
            int index1=0;
            option = "";
            List<String> pay_list = new ArrayList<>();
            // Reads labels until the first empty one. Spinner positions therefore match
            // CliSrv.mediosPago indexes up to that gap.
            do {
                // Field 0 of each entry is the label. getPaymentCode later takes field 1 of the
                // same entry for the token.
                option = getPaymentLabel(CliSrv.mediosPago, index1++);
                if (option.length() > 0) {
                    pay_list.add(option);
                }
            } while (option.length() > 0);
            paymentdata = new String[pay_list.size()];
            pay_list.toArray(paymentdata);
        }
        paymentSpinner=findViewById(R.id.sp_tarjeta);
        final ArrayAdapter<String> paymentAdapter=new ArrayAdapter<String>(this, R.layout.spinner_item, paymentdata);
        paymentSpinner.setAdapter(paymentAdapter);
        paymentSpinner.setSelection(0);

        final ImageView tarjetaIcon = findViewById(R.id.iv_Tarjeta);

        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The card icon is hidden on every selection and only the position is kept.
                tarjetaIcon.setVisibility(View.GONE);
                paymentIndex=i;
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final String [] gendata={"Es indistinto","Género femenino","Género masculino"};
        genderSpinner=findViewById(R.id.sp_genero);
        final ArrayAdapter<String> generoAdapter=new ArrayAdapter<String>(this, R.layout.spinner_item, gendata);
        genderSpinner.setAdapter(generoAdapter);
        genderSpinner.setSelection(0);

        final  ImageView genderIcon = findViewById(R.id.iv_genero);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 hides the icon. Position 1 sets its image and opens a warning every
                // time it is chosen, while position 2 only sets the image.
                if (i>0) {
                    genderIcon.setVisibility(View.VISIBLE);
                    if (i==1) {
                        genderIcon.setImageResource(R.drawable.femenino);
                        showMessage(0,
                                "Atención",
                                "Es probable que demoremos más tiempo de lo normal en encontrarte un móvil porque aún no disponemos de suficientes conductoras.\n\n"+
                                        "Estamos trabajando constantemente para incrementar la participación de las conductoras en nuestra flota.");

                    }
                    if (i==2) {
                        genderIcon.setImageResource(R.drawable.masculino);
                    }
                } else {
                    genderIcon.setVisibility(View.GONE);
                }
                // The position is stored for submitRequest, which turns 1 and 2 into the F and M
                // tokens.
                genderIndex=i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Each optional extra below is hidden when its CliSrv flag is off and labelled with server
        // text. The priority label is rendered as HTML.
        ticketCheck = findViewById(R.id.ck_ticketera);
        ticketCheck.setText(CliSrv.ticketText);
        if (!CliSrv.ticketEnabled) ticketCheck.setVisibility(View.GONE);
        trunkCheck = findViewById(R.id.ck_baulgde);
        if (!CliSrv.baulEnabled ) trunkCheck.setVisibility(View.GONE);
        trunkCheck.setText(CliSrv.baulText);
        priorityCheck = findViewById(R.id.ck_prio);
        if (!CliSrv.prioEnabled ) priorityCheck.setVisibility(View.GONE);
        priorityCheck.setText(toHtml(CliSrv.prioText));
        changeCheck = findViewById(R.id.ck_cambio);
        if (!CliSrv.cambioEnabled ) changeCheck.setVisibility(View.GONE);
        changeCheck.setText(CliSrv.cambioText);
        vehicleCheck=findViewById(R.id.ck_movilgde);
        vehicleCheck.setVisibility(View.GONE);

        paymentLayout=findViewById(R.id.ll_tarjeta);
        paymentLayout.setVisibility(View.VISIBLE);
        if (!CliSrv.autoGrandeEnabled) vehicleCheck.setVisibility(View.GONE);
        vehicleCheck.setText(CliSrv.autoGrandeText);
        rememberCheck=findViewById(R.id.ck_Recordar);
        chairCheck=findViewById(R.id.ck_silla);
        if (!CliSrv.sillaEnabled) chairCheck.setVisibility(View.GONE);
        chairCheck.setText(CliSrv.sillaText);
        manualAddressLayout=findViewById(R.id.ll_direccion_manual);

        manualAddressLayout.setVisibility(View.GONE);
        destinationCheck=findViewById(R.id.ck_Destino);
        // A CliSrv.destMode above 0 makes the destination fields always visible, and the buttons
        // then read "Limpiar" and "Confirmar".
        if (CliSrv.destMode>0) {
            destinationCheck.setVisibility(View.GONE);
            manualAddressLayout.setVisibility(View.VISIBLE);
        }
        destinationLayout=findViewById(R.id.ll_Destino);
        simpleStreetLayout=findViewById(R.id.ll_calle_simple);
        complexStreetLayout=findViewById(R.id.ll_calle_no_simple);
        // calleSEnabled chooses between one free-text destination field and separate street,
        // height and corner fields. calculateButton reads whichever set is active.
        if (CliSrv.calleSEnabled) {
            simpleStreetLayout.setVisibility(View.VISIBLE);
            complexStreetLayout.setVisibility(View.GONE);
        } else {
            complexStreetLayout.setVisibility(View.VISIBLE);
            simpleStreetLayout.setVisibility(View.GONE);
        }
        agendaLayout=findViewById(R.id.ll_ag);
        agendaLayout.setVisibility(View.GONE);
        manualQueryLayout = findViewById(R.id.ll_consulta_direccion_manual);
        manualQueryLayout.setVisibility(View.VISIBLE);
        budgetLayout = findViewById(R.id.ll_datosPresupuesto);
        budgetLayout.setVisibility(View.GONE);
        mapLayout=findViewById(R.id.llShowMap);
        mapLayout.setVisibility(View.INVISIBLE);
        myLocationLayout=findViewById(R.id.llmiUbicacion);
        myLocationLayout.setVisibility(View.GONE);
        writeLocationText=findViewById(R.id.txtEscribirUbicacion);
        myLocationEdit=findViewById(R.id.etMiUbicacion);
        needHelpText=findViewById(R.id.txtNecesitasAyudaUbicacion);
        needHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(0,
                        "¿Qué datos necesitás indicar?",
                        "A pesar de indicar tu ubicación, es importante dar una descripción acerca"+
                         " de la ubicación que indicaste así el chofer puede encontrarte"+
                         " (idealmente, sin forzarlo al chofer a mirar el mapa).\n\n"+
                         "Si estás en un domicilio, indicá la dirección completa.\n"+
                         "Si es un barrio sin numeraciones en las calles, escribí el nombre"+
                         " del barrio, la manzana y la casa para encontrarte.\n"+
                            "Si es un lugar grande, indicanos el nombre del lugar. No te olvides de"+
                            " poner más abajo (En donde dice \"Mensaje para el chofer\") tu"+
                         " nombre y en dónde vas a esperar la llegada del móvil.");
            }
        });
        // For pickup code 65534 a typed location is collected. The field shows only when
        // textEditMode is 1, and it is prefilled from appSettings.text with a hint that the server
        // may override.
        if (CliSrv.addrCode.equals("65534")) {
            if (CliSrv.appSettings.textEditMode==1) myLocationLayout.setVisibility(View.VISIBLE);
            writeLocationText.setText(CliSrv.dirUbicacionText);
            if (CliSrv.appSettings.txtDirText.length()>0) writeLocationText=setHtmlText(writeLocationText,CliSrv.appSettings.txtDirText);
            myLocationEdit.setText(CliSrv.appSettings.text);
            myLocationEdit.requestFocus();
            myLocationEdit.setHint("Ej: Dirección completa, o barrio manzana y casa");

            if (CliSrv.appSettings.textHint.length()>0) myLocationEdit.setHint(CliSrv.appSettings.textHint);
        }
        budgetValueText=findViewById(R.id.txt_ValorPresupuesto);
        budgetValueL2Text=findViewById(R.id.txt_ValorPresupuestoL2);
        budgetL2Layout=findViewById(R.id.ll_ValorPresupuestoL2);
        budgetL2Layout.setVisibility(View.GONE);

        // The whole destination section depends on presEnabled. Without it no budget can be
        // requested from this screen.
        if (CliSrv.presEnabled) {
            destinationLayout.setVisibility(View.VISIBLE);
        } else {
            destinationLayout.setVisibility(View.GONE);
        }
        destinationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destinationCheck.isChecked()) {
                    manualAddressLayout.setVisibility(View.VISIBLE);
                } else {
                    manualAddressLayout.setVisibility(View.GONE);
                }
            }
        });

        heightEdit=findViewById(R.id.et_AlturaDestino);
        streetEdit=findViewById(R.id.et_CalleDestino);
        simpleStreetEdit=findViewById(R.id.et_CalleSimpleDest);

        // With setThreshold(1), suggestions appear after the first typed character.
        // setSelectAllOnFocus lets a new search replace the old text.
        final AddressAdapter streetAdapter = new AddressAdapter(this,android.R.layout.simple_dropdown_item_1line);

        streetEdit.setAdapter(streetAdapter);
        streetEdit.setThreshold(1);
        streetEdit.setSelectAllOnFocus(true);
        if (streetEdit.getText().toString().length()>0) streetEdit.showDropDown();
        // Returning true for Enter key-down consumes the key, so Enter neither submits nor adds a
        // line in the street field.
        streetEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });

        streetEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions past the adapter's current count are ignored, so a click on an
                // outdated row does nothing.
                if (i>=streetAdapter.getCount()) return;
                MessageInfo selectedItem = streetAdapter.getItem(i);
                if (selectedItem != null) {
                    String displayText = selectedItem.getTitleOrEmpty();
                    String subtitle = selectedItem.getSubtitleOrEmpty();
                    // The subtitle is added to the shown text only when no locality is chosen
                    // (CliSrv.selectedLocalidad -1).
                    if (subtitle.length()>0 && CliSrv.selectedLocalidad==-1) displayText+=" ("+selectedItem.getSubtitleOrEmpty()+")";
                    streetEdit.setText(displayText);
                    CliSrv.destConfirmed = selectedItem.isPlace();

                    // An item whose isPlace() is true is used directly and validated at once.
                    // Otherwise the street is locked and focus moves to the height field, and the
                    // route is only requested after a corner pick.
                    if (selectedItem.isPlace()) {

                        CliSrv.destCode = selectedItem.getCode();
                        CliSrv.destAlt="";
                        CliSrv.destEsq="";
                        CliSrv.destText=streetEdit.getText().toString();
                        CliSrv.destEsqText=cornerEdit.getText().toString();
                        validateInputs();
                    } else {
                        heightEdit.requestFocus();
                        // The street stays locked until the clear or clearBudget button enables it
                        // again. Meanwhile a corner pick completes the address.
                        streetEdit.setEnabled(false);
                        CliSrv.destCode = selectedItem.getCode();
                        // savedAddrCode is what later lets a corner pick call validateInputs. The
                        // clear buttons reset useSavedAddr but leave savedAddrCode set.
                        CliSrv.useSavedAddr = true;
                        CliSrv.savedAddrCode = selectedItem.getCode();
                    }
                }
            }
        });

        cornerEdit=findViewById(R.id.et_EsquinaDestino);

        final AddressAdapter cornerAdapter = new AddressAdapter(this,android.R.layout.simple_dropdown_item_1line);
        cornerEdit.setAdapter(cornerAdapter);
        cornerEdit.setThreshold(1);
        cornerEdit.setSelectAllOnFocus(true);
        if (cornerEdit.getText().toString().length()>0) cornerEdit.showDropDown();
        cornerEdit.setOnClickListener(v -> {
            onCornerClick(v);
        });

        cornerEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MessageInfo selectedItem = cornerAdapter.getItem(i);
                if (selectedItem != null) {
                    String displayText = selectedItem.getTitleOrEmpty();
                    cornerEdit.setText(displayText);

                    // The corner pick captures whatever height is typed at that moment. Changing
                    // the height afterwards needs another pick or the calculate button.
                    CliSrv.destAlt = heightEdit.getText().toString();
                    CliSrv.destEsq=selectedItem.getCode();
                    CliSrv.destText=streetEdit.getText().toString();
                    CliSrv.destEsqText=cornerEdit.getText().toString();
                    // A corner pick triggers validation only once a street item has set CliSrv.savedAddrCode.
                    if (CliSrv.savedAddrCode.length()>0) {
                        validateInputs();
                    }
                }
            }
        });
        clearButton=findViewById(R.id.btn_Limpiar2);

        clearButton.setText("Recalcular");
        if (CliSrv.destMode>0) clearButton.setText("Limpiar");

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the destination fields and sets routeDistance back to -1. That makes
                // submitRequest in destMode 1 ask for a destination again.
                CliSrv.useSavedAddr=false;
                streetEdit.setText("");
                heightEdit.setText("");
                cornerEdit.setText("");
                CliSrv.destCode="";
                CliSrv.destAlt="";
                CliSrv.destEsq="";
                CliSrv.routePrice=-1f;
                CliSrv.routePriceDiscount=-1f;
                CliSrv.routeDistance=-1;
                streetEdit.setEnabled(true);
                streetEdit.requestFocus();
                manualQueryLayout.setVisibility(View.VISIBLE);
                budgetLayout.setVisibility(View.GONE);
                simpleStreetEdit.setText("");
                if (CliSrv.calleSEnabled) {
                    simpleStreetEdit.requestFocus();
                }
            }
        });
        clearBudgetButton=findViewById(R.id.btn_pres_Limpiar);
        clearBudgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the clear button, this also restores the default locality and leaves
                // CliSrv.destCode, destAlt and destEsq unchanged.
                CliSrv.useSavedAddr=false;
                streetEdit.setText("");
                heightEdit.setText("");
                cornerEdit.setText("");
                CliSrv.routePrice=-1f;
                CliSrv.routePriceDiscount=-1f;
                CliSrv.routeDistance=-1;
                streetEdit.setEnabled(true);
                streetEdit.requestFocus();
                CliSrv.selectedLocalidad=defaultTownId;
                if (CliSrv.localidadData != null && localitySpinner!=null) {
                    localitySpinner.setSelection(defaultTownIndex);
                }
                manualQueryLayout.setVisibility(View.VISIBLE);
                budgetLayout.setVisibility(View.GONE);
            }
        });
        calculateButton=findViewById(R.id.btn_pres_Calcular);
        calculateButton.setText(CliSrv.destMode > 0 ? "Confirmar" : "Calcular");
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In simple-street mode only a non-blank address is needed, and height and corner
                // text become "-". CliSrv.destCode and destEsq are not set here, so they keep the
                // values from earlier picks or clears.
                if (CliSrv.calleSEnabled) {
                    String address = simpleStreetEdit.getText().toString().trim();
                    if (address.length() == 0) {
                        showMessage(0,
                                "Necesitás escribir la dirección",
                                "Por favor escribí la dirección de destino.");
                        return;
                    }
                    CliSrv.destAlt="-";
                    CliSrv.destText = address;
                    CliSrv.destEsqText="-";
                } else {
                    // In the full form the typed texts are taken as they are, empty or not.
                    // validateInputs then compares codes, not texts.
                    CliSrv.destAlt = heightEdit.getText().toString();
                    CliSrv.destText = streetEdit.getText().toString();
                    CliSrv.destEsqText = cornerEdit.getText().toString();
                }
                validateInputs();
            }
        });
        mapButton=findViewById(R.id.btn_Mapa);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Iterate backwards so removals do not skip the following overlay
                for (int i=mapView.getOverlays().size()-1; i>=0; i--) {
                    Overlay overlay= mapView.getOverlays().get(i);
                    if (overlay instanceof Marker || overlay instanceof Polyline) {
                        mapView.getOverlays().remove(overlay);
                    }
                }
                // drawRoutes reads the one-route list that parseRoute stored in CliSrv.routes.
                drawRoutes(CliSrv.routes);
                mapLayout.setVisibility(View.VISIBLE);
            }
        });

        tipsText=findViewById(R.id.tv_agenda_consejos);
        tipsText=setHtmlText(tipsText,"<b><u>¿Necesitás ayuda? ¡Pulsá acá!</b></u>");
        tipsText.setOnClickListener(v -> {
            showHelp(v);
        });
        scheduleCheck=findViewById(R.id.ck_agendar);
        // Unticking hides the picker and zeroes agendaYear, so the next onCreate recomputes the
        // default time.
        scheduleCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scheduleCheck.isChecked()) {
                    agendaLayout.setVisibility(View.VISIBLE);
                } else {
                    agendaLayout.setVisibility(View.GONE);
                    agendaYear =0;
                }
            }
        });
        agendaDayText=findViewById(R.id.tv_Dia_Agenda);
        agendaHourText=findViewById(R.id.tv_Hora_Agenda);
        agendaDayText.setOnClickListener(v -> {
            onAgendaDayClick(v);
        });

        agendaHourText.setOnClickListener(v -> {
            onAgendaHourClick(v);
        });

        agendaDayButton=findViewById(R.id.btnAgDia);
        agendaHourButton=findViewById(R.id.btnAgHora);

        agendaDayButton.setOnClickListener(v -> {
            onAgendaDayButtonClick(v);
        });

        agendaHourButton.setOnClickListener(v -> {
            onAgendaHourButtonClick(v);
        });
        // The default time is set only while agendaYear is 0. It is 0 on first use, after onPause,
        // or after unticking, because the agenda fields are static and outlive the activity.
        if (agendaYear==0) {
            // Default schedule: at least 5 minutes ahead, rounded up to a multiple of 5
            Calendar calendar=Calendar.getInstance();
            calendar.add(Calendar.MINUTE,5);
            agendaMinute=calendar.get(Calendar.MINUTE);
            // Example: at 14:23, adding 5 gives 14:28. Then 28%5 is 3 and 5-3 adds 2 more, giving
            // 14:30. At 14:25, adding 5 gives 14:30, 30%5 is 0, the result 5 becomes 0, and the
            // time stays 14:30.
            agendaMinute=5-agendaMinute%5;
            if (agendaMinute==5) agendaMinute=0;
            calendar.add(Calendar.MINUTE,agendaMinute);

            agendaHour=calendar.get(Calendar.HOUR_OF_DAY);
            agendaMinute=calendar.get(Calendar.MINUTE);
            agendaDay=calendar.get(Calendar.DAY_OF_MONTH);
            agendaMonth=calendar.get(Calendar.MONTH)+1;
            agendaYear=calendar.get(Calendar.YEAR);

            // These calls fill the two text views whose contents submitRequest later copies into
            // the AG token.
            setAgendaDate(agendaDay,agendaMonth,agendaYear);
            setAgendaTime(agendaHour,agendaMinute);
        }

        genderLayout=findViewById(R.id.ll_genero);
        if (CliSrv.generoEnabled) {
            genderLayout.setVisibility(View.VISIBLE);
        } else {
            genderLayout.setVisibility(View.GONE);
        }

        messageEdit = findViewById(R.id.et_Mensaje);
        // The saved default message ("Def_Msg_Pedidos") is prefilled with a trailing space added,
        // so typing continues after it.
        messageEdit.setText(prefs.getString("Def_Msg_Pedidos",""));
        if (messageEdit.getText().toString().length()>0) {
            messageEdit.setText(String.format("%s ", messageEdit.getText().toString()));
        }
        changeEdit = findViewById(R.id.et_cambio);

        changeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing any amount ticks the change box and clearing the field unticks it, so the
                // box always follows the field's text.
                changeCheck.setChecked(s.length()>0);
            }
        });

        queryingLayout=findViewById(R.id.ll_consultando2);
        optionsLayout=findViewById(R.id.ll_opciones);
        requestLayout=findViewById(R.id.ll_solicitar);
        loadingGif=findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);
        // The loading animation is drawn on a software layer.
        enableSoftwareLayer();

        requestNowButton=findViewById(R.id.btn_solicitarahora);
        requestNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest();
            }
        });
        recommendationsButton=findViewById(R.id.btn_Recomendaciones);
        recommendationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(0,
                        "Recomendaciones para que viajes con tranquilidad",
                        "Para que podamos procesar bien tu pedido y tu viaje resulte placentero:\n\n"+
                        "1- No te olvides de poner tu nombre si estás en un lugar concurrido.\n"+
                        "2- Si estás en una esquina escribí en el campo \"Mensaje para el chofer\" todo lo que el chofer pueda necesitar para ubicarte, por ej: \"Juan en la esquina de la verdulería\".\n"+
                        "3- Fijate que los detalles del móvil asignado coincidan con el móvil que fue a buscarte.\n"+
                        "4- ¡Cuidá tus pertenencias! Fijate de no dejar nada importante antes de descender del móvil.\n"+
                        "5- Si te olvidaste algo o tuviste algún otro inconveniente, llamanos lo antes posible.\n\n"+
                        "¡Que tengas un buen viaje!");
            }
        });
        warningText = findViewById(R.id.tv_msjAtencion);
        // The server notice is rendered as HTML, and the row is hidden when addrMessage is empty.
        if (CliSrv.addrMessage.length()>0) {
            setHtmlText(warningText,CliSrv.addrMessage);
            warningText.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.GONE);
        }
        // The handler is created only once per instance. pollRunnable and onDestroy both rely on
        // it.
        if (handler==null) handler = new Handler();
        // Values "1" and "2" of addrRecentOrder open question 1. onDialogResult then asks question
        // 2 when that answer's result is 0.
        if (CliSrv.addrRecentOrder.equals("1")) {
            showQuestion(1,
                    "Atención",
                    "Tenés un pedido hecho recientemente desde tu número de teléfono. Si continuás, significa que estás necesitando otro móvil.\n\n"+
                    "¿Realmente necesitás que te enviemos otro móvil?");
        }
        if (CliSrv.addrRecentOrder.equals("2")) {
            showQuestion(1,
                    "Atención",
                    "Ya hiciste un pedido para \""+CliSrv.addrText+"\". Si continuás, significa que necesitás otro móvil.\n\n"+
                    "¿Realmente necesitás otro móvil para la misma dirección?");
        }
        closeMapButton = findViewById(R.id.btn_map2_Cerrar);
        closeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.INVISIBLE);
                mapOverlayShown=false;
            }
        });

        // Any earlier pending run is removed before posting, so only one polling chain runs on
        // this handler.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable,0);
        filter.addAction("act.pres.ok");
        filter.addAction("act.pres.nopres");
        filter.addAction("act.pres.dir.fallo");
        filter.addAction("act.pres.dir.error");
        filter.addAction("act.pres.dir.noanswer");
        filter.addAction("act.pres.dir.noanswer.2");
        filter.addAction("act.pres.dir.problema.ruta");
        filter.addAction("act.pres.dir.problema.ruta.json");
        filter.addAction("act.pres.dir.problema.ruta.vacia");

        // LocalBroadcastManager delivers on the main thread, so each branch can dismiss the dialog
        // and update views directly. Every branch dismisses the calculating dialog before showing
        // its result.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On success the map is set up or reset before the budget panel replaces the
                // manual query form.
                if (action.equals("act.pres.ok")) {
                    dismissProgress();
                    initMap();
                    showBudget();
                }
                // A non-empty CliSrv.pc1Error replaces both the title and the default text.
                if (action.equals("act.pres.dir.fallo")) {
                    dismissProgress();
                    String title="La dirección es incorrecta",
                            reason="No fue posible validar la dirección. Verificá que la dirección esté ingresada correctamente.";
                    if (CliSrv.pc1Error.length()!=0) {
                        title="Problema con el presupuesto";
                        reason=CliSrv.pc1Error;
                    }
                    showMessage(0,
                            title,
                            reason);
                }
                // The default text is written into CliSrv.paError itself, so it stays there for
                // later failures that bring no text of their own.
                if (action.equals("act.pres.nopres")) {
                    dismissProgress();
                    if (CliSrv.paError.length()==0) CliSrv.paError="El servicio de presupuesto se encuentra momentáneamente suspendido. Te pedimos disculpas por este inconveniente, y comunicate con nosotros para que te pasemos el importe manualmente.";
                    showMessage(0,
                            "¡No se pudo calcular el presupuesto!",
                            CliSrv.paError);
                }
                if (action.equals("act.pres.dir.error")) {
                    dismissProgress();
                    showMessage(0,
                            "Problema interno",
                            "Un error interno impidió calcular presupuesto. Volvelo a intentar, si pasa de nuevo avisanos.");
                }
                if (action.equals("act.pres.dir.noanswer")) {
                    dismissProgress();
                    showMessage(0,
                            "Problema de comunicación (1)",
                            "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
                }
                if (action.equals("act.pres.dir.noanswer.2")) {
                    dismissProgress();
                    showMessage(0,
                            "Problema de comunicación (2)",
                            "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
                }
                if (action.equals("act.pres.dir.problema.ruta")) {
                    dismissProgress();
                    showMessage(0,
                            "Problema obteniendo la ruta",
                            "Hubo un problema intentando obtener la ruta. Por favor, inténtelo nuevamente.");
                }
                if (action.equals("act.pres.dir.problema.ruta.json")) {
                    dismissProgress();
                    showMessage(0,
                            "Problema obteniendo la ruta",
                            "La ruta recibida no pudo ser procesada correctamente o se ha recibido dañada. Por favor, inténtelo nuevamente.");
                }
                if (action.equals("act.pres.dir.problema.ruta.vacia")) {
                    dismissProgress();
                    showMessage(0,
                            "¡No hay una ruta posible!",
                            "No se pudo calcular una ruta posible al destino. Verifique el destino ingresado y vuelva a intentarlo.");
                }

            }
        };
        // Registered with the same filter built above. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    /**
     * Renders the HTML into the view and returns the same view, which lets callers assign the
     * result back. Android N and later use legacy mode explicitly.
     */
    TextView setHtmlText(TextView textView, String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
        return textView;
    }

    /**
     * Removing every callback and message stops pollRunnable's repost chain. The local receiver is
     * unregistered so no late route results reach this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler=null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     * Zeroing agendaYear makes the next onCreate recompute a fresh default schedule. The map view
     * is paused only if initMap has created it.
     */
    @Override
    public void onPause() {
        super.onPause();
        agendaYear =0;
        if (mapView!=null) {
            mapView.onPause();
        }
    }

    /**
     * Repeats onCreate's session and pickup checks, because either can change while the activity
     * is in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!SessionChecker.isValid(this)) {
            Intent intent=new Intent(this,Act_inicio.class);
            startActivity(intent);
            finish();
            return;
        }
        if (CliSrv.addrLat.isEmpty()) {
            Intent intent=new Intent(this,Act_solicitar.class);
            startActivity(intent);
            finish();
            return;
        }
        if (mapView!=null) mapView.onResume();
    }


    /**
     * When the static order fields are filled (a pickup name, or code 65534), they are saved under
     * the "_act_solicitar2_*" keys. Otherwise the fields are refilled from those keys. This must
     * run before onCreate reads the CliSrv.addr* fields.
     */
    void syncPreferences() {
        // Opens the same "CliSrv" store that onCreate later reads for the default message.
        EncryptedSharedPreferences prefs = EncryptedSharedPreferences.open(this,"CliSrv", Context.MODE_PRIVATE);
        // Filled fields are saved, and empty ones are restored from the saved copy. A process
        // restart that empties CliSrv can therefore resume with the last pickup. Each value is
        // written with its own edit and apply.
        if (!CliSrv.addrText.isEmpty() || CliSrv.addrCode.equals("65534")) {
            prefs.edit().putString("_act_solicitar2_cod", CliSrv.addrCode).apply();
            prefs.edit().putString("_act_solicitar2_alt", CliSrv.addrAlt).apply();
            prefs.edit().putString("_act_solicitar2_esq", CliSrv.addrEsq).apply();
            prefs.edit().putString("_act_solicitar2_name", CliSrv.addrText).apply();
            prefs.edit().putString("_act_solicitar2_codigo", CliSrv.addrRecentOrder).apply();
            prefs.edit().putString("_act_solicitar2_demora", CliSrv.addrDemora).apply();
            prefs.edit().putString("_act_solicitar2_aviso", CliSrv.addrAviso).apply();
            prefs.edit().putString("_act_solicitar2_abslat", CliSrv.addrLat).apply();
            prefs.edit().putString("_act_solicitar2_abslong", CliSrv.addrLng).apply();
        } else {
            // Keys never written restore as empty strings. With no saved pickup, addrLat stays
            // empty and the next onResume check sends the user back to Act_solicitar.
            CliSrv.addrCode = prefs.getString("_act_solicitar2_cod", "");
            CliSrv.addrAlt = prefs.getString("_act_solicitar2_alt", "");
            CliSrv.addrText = prefs.getString("_act_solicitar2_name", "");
            CliSrv.addrEsq = prefs.getString("_act_solicitar2_esq","");
            CliSrv.addrRecentOrder = prefs.getString("_act_solicitar2_codigo", "");
            CliSrv.addrDemora = prefs.getString("_act_solicitar2_demora", "");
            CliSrv.addrAviso = prefs.getString("_act_solicitar2_aviso", "");
            CliSrv.addrLat = prefs.getString("_act_solicitar2_abslat", "");
            CliSrv.addrLng = prefs.getString("_act_solicitar2_abslong", "");
        }
    }

    /**
     * Only the pickup code and text are written to the state bundle, under "cod" and "name".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("cod",CliSrv.addrCode);
        outState.putString("name",CliSrv.addrText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Entries in CliSrv.mascotaOptions are separated by '|'. Field 0 is the code and field 1 the label, which
     * is the reverse of the payment entries.
     */
    String getPetCode(int index) {
        // index must be at least 1: spinner position 1 becomes entry 0. Positions past the last
        // entry return "".
        index--;
        String [] lines=CliSrv.mascotaOptions.split("\\|");
        if (index<lines.length) {
            return CliSrv.getField(lines[index],0);
        }
        return "";
    }

    /**
     * Uses the same position-to-entry shift as getPetCode but returns field 1, the label. An empty
     * result is what ends the list-building loop in onCreate.
     */
    String getPetLabel(int index) {
        index--;
        String [] lines=CliSrv.mascotaOptions.split("\\|");
        if (index<lines.length) {
            return CliSrv.getField(lines[index],1);
        }
        return "";

    }

    /**
     * Marks the map as open and makes a tap anywhere on the map layout hide it, mirroring the
     * close button.
     */
    void showMapOverlay() {
        mapOverlayShown=true;
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.INVISIBLE);
                mapOverlayShown=false;
            }
        });
    }

    /**
     * Handles answers by dialog id. For question 2, result 1 opens Act_pedidos and every result
     * finishes this screen. Question 1 with result 0 asks question 2. Closing message 9998 puts
     * the focus on the destination street.
     */
    @Override
    public void onDialogResult(int dialogId, int result) {
        if (dialogId==2) {
            if (result==1) {
                Intent intent=new Intent(this,Act_pedidos.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
        }

        if (dialogId==1 && result==0) {
            showQuestion(2,
                    "¿Querés consultar ahora tus pedidos actuales?",
                    "¿Querés consultar ahora el estado de tus pedidos vigentes actualmente?"
            );
        }
        if (dialogId==9998) {
            streetEdit.requestFocus();
        }
    }

    /**
     * Back first closes an open map. Otherwise it finishes, and the querying panel is hidden as
     * the screen goes away.
     */
    @Override
    public void onBackPressed() {
        if (mapOverlayShown) {
            mapLayout.setVisibility(View.INVISIBLE);
            mapOverlayShown=false;
            return;
        }
        finish();
        hideQueryingPanel();
    }

    /**
     * Needs pickup coordinates and a destination that differs from the pickup in code, height or
     * corner. For example, destCode "120", destAlt "500" and destEsq "" against the same pickup
     * values shows the same-place message. If the check passes, it opens the dialog and starts the
     * route thread.
     */
    void validateInputs() {

        if (CliSrv.addrLat.isEmpty() || CliSrv.addrLng.isEmpty()) {
            showMessage(0,
                    "Faltan datos",
                    "No es posible verificar porque faltan datos de ubicación del viaje.");
            return;
        }

        // For items whose isPlace() is true, the destination height is forced to the pickup's
        // CliSrv.addrAlt before the same-place comparison.
        if (CliSrv.destConfirmed) {
            CliSrv.destAlt=CliSrv.addrAlt;
        }
        if (CliSrv.destCode.equals(CliSrv.addrCode) &&
                CliSrv.destAlt.equals(CliSrv.addrAlt) &&
                CliSrv.destEsq.equals(CliSrv.addrEsq)) {
            showMessage(0,
                    "Indicaste la misma ubicación",
                    "El origen y el destino son el mismo lugar.");
            return;
        }
        showCalculatingDialog();
        startRouteThread();
    }

    /**
     * Stores the 1-based date and shows it zero-padded as dd/mm/year. Day 5 of month 3 shows as
     * "05/03/" followed by the year.
     */
    void setAgendaDate(int day, int month, int year) {
        agendaDay=day;
        agendaMonth=month;
        agendaYear=year;
        String dayText,monthText;
        dayText=String.valueOf(day);
        if (day<10) dayText="0"+dayText;
        monthText=String.valueOf(month);
        if (month<10) monthText="0"+monthText;
        agendaDayText.setText(MessageFormat.format("{0}/{1}/{2}",dayText,monthText,String.valueOf(year)));
    }

    /**
     * Stores and shows the time as hh:mm, so hour 9 and minute 5 show as "09:05". That text goes
     * into the AG token.
     */
    void setAgendaTime(int hour, int minute) {
        agendaHour=hour;
        agendaMinute=minute;
        String hourText,minuteText;
        hourText=String.valueOf(hour);
        if (hour<10) hourText="0"+hourText;
        minuteText=String.valueOf(minute);
        if (minute<10) minuteText="0"+minuteText;
        agendaHourText.setText(MessageFormat.format("{0}:{1}",hourText,minuteText));
    }

    /**
     * Runs both server round trips off the main thread. It reports each outcome only through a
     * local broadcast, which resultReceiver handles on the UI thread.
     */
    void startRouteThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // The loop below treats paStatus -1 as still waiting. Any other value ends phase
                // one.
                CliSrv.sendPriceCheck();
                int lastQueueCount= CliSrv.pc1QueueCount;
                int ticks=0;
                // Phase one waits for CliSrv.paStatus to leave -1, checking every 100 ms. A change in
                // CliSrv.pc1QueueCount resets the count, so the 200-tick limit measures about 20 s with no
                // progress, not total time.
                while(true) {
                    if (CliSrv.paStatus!=-1) break;
                    // An interrupted sleep is ignored and the wait simply goes on counting.
                    try {Thread.sleep(100);} catch (Exception e) {}
                    if (CliSrv.pc1QueueCount!=lastQueueCount) {
                        lastQueueCount= CliSrv.pc1QueueCount;
                        ticks=0;
                    }
                    ticks++;
                    if (ticks>=200) {//20 segundos
                        intent=new Intent("act.pres.dir.noanswer");
                        sendLocalBroadcast(intent);
                        return;
                    }
                }
                // Any CliSrv.paStatus other than 0 counts as having no budget. Only pc1Status 0 goes on
                // to parse the route.
                if (CliSrv.paStatus!=0) {
                    intent = new Intent("act.pres.nopres");
                    sendLocalBroadcast(intent);
                    return;
                }
                // Long.parseLong throws on this background thread unless CliSrv.addrLat and
                // CliSrv.addrLng hold integer text. validateInputs only checks that they are
                // non-empty.
                CliSrv.sendRouteRequest(Long.parseLong(CliSrv.addrLat),Long.parseLong(CliSrv.addrLng));
                // Phase two gets its own 200 ticks, about 20 s.
                ticks=0;
                while(true) {
                    // Phase two waits the same way on pc1Status, but without the queue-count
                    // reset.
                    if (CliSrv.pc1Status!=-1) break;
                    try {Thread.sleep(100);} catch (Exception e) {}
                    ticks++;
                    if (ticks>=200) {
                        intent=new Intent("act.pres.dir.noanswer");
                        sendLocalBroadcast(intent);
                        return;
                    }
                }
                // Any pc1Status other than 0 is reported as a failed address. The receiver then
                // shows CliSrv.pc1Error when it has text.
                if (CliSrv.pc1Status!=0) {
                    intent = new Intent("act.pres.dir.fallo");
                    sendLocalBroadcast(intent);
                    return;
                }
                try {
                    // parseRoute fills the CliSrv route fields on this thread before act.pres.ok
                    // is sent, so the receiver's showBudget reads the new values.
                    parseRoute(
                            CliSrv.pc1Result);
                } catch (JSONException e) {
                    intent = new Intent("act.pres.dir.problema.ruta.json");
                    sendLocalBroadcast(intent);
                    return;
                }
                // parseRoute always stores a one-item list, so this branch runs only if
                // CliSrv.routes was emptied elsewhere in the meantime.
                if (CliSrv.routes.size() == 0) {
                    dismissProgress();
                    Log.e("CliSrv", "No se pudo procesar la ruta!!!");
                    intent = new Intent("act.pres.dir.problema.ruta.vacia");
                    sendLocalBroadcast(intent);
                    return;
                }

                intent=new Intent("act.pres.ok");
                sendLocalBroadcast(intent);
            }
        }).start();
    }

    /**
     * Can be called from any thread, and LocalBroadcastManager hands delivery to the main thread.
     */
    void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the options string as a chain of tokens, each ending in '*' and some carrying
     * "=value". For example, ticket plus priority plus the second built-in payment label gives
     * "TI*PRIO*TARJ=TARJ*". With Agendar ticked, a last token holds the day and time the screen
     * shows, as in "AG=16/12/2026 14:30*".
     */
    void submitRequest() {
        // In CliSrv.destMode 1 a destination is required. routeDistance stays -1 until parseRoute
        // stores a route, and the clear button sets it back to -1.
        if (CliSrv.destMode==1 && CliSrv.routeDistance==-1) {
            showMessage(9998,
                    "Te faltó indicarnos el destino",
                    "Necesitamos que nos indiques y confirmes el destino de tu viaje.");
            return;
        }
        String options="";
        // The note is cleared on every attempt and refilled only for code 65534, so text from an
        // earlier attempt is not sent with another pickup.
        CliSrv.addrNota="";
        if (CliSrv.addrCode.equals("65534")) {
            String locationText=myLocationEdit.getText().toString().trim();
            String needed=CliSrv.appSettings.textNmd;
            // Typed location text is required only when appSettings has no textNmd of its
            // own.
            if (locationText.length()==0 && needed.length()==0) {
                showMessage(0,
                        "Necesitamos más datos de tu ubicación",
                        "Necesitamos que nos indiques más datos sobre la ubicación. \n\n"+
                        "Si tenés una dirección, indicala completa. Si es un barrio, indicanos manzana y casa. "+
                        "Si es un lugar conocido y concurrido (Por ejemplo, un supermercado o un camping) indicanos el nombre del lugar.");
                myLocationEdit.requestFocus();
                return;
            } else {
                CliSrv.addrNota = locationText;
            }
        }
        // When appSettings requires a message, a blank one stops the request. A blank rmText falls
        // back to the built-in explanation.
        if (CliSrv.appSettings!=null && CliSrv.appSettings.rmEnabled && messageEdit.getText().toString().trim().length()==0) {

            String message=CliSrv.appSettings.rmText;
            showMessage(0,
                    "Falta especificar el mensaje",
                    message.trim().length()==0 ? "Necesitamos que nos indiques adonde estás. Si es un barrio, indicanos manzana y casa. Si es un lugar concurrido, indicanos tu nombre y adonde te va encontrar el chofer." : message);
            messageEdit.requestFocus();
            return;
        }
        // Tokens are appended in a fixed order: TI, B, PRIO, C, M, S, MA, TARJ, GEN, AG. Each ends
        // with '*'.
        if (ticketCheck.isChecked()) {
            options+="TI*";
        }
        if (trunkCheck.isChecked()) {
            options+="B*";
        }
        if (priorityCheck.isChecked()) {
            options+="PRIO*";
        }
        // The change token is "C=<amount>*". An empty amount, or one that isNumeric rejects,
        // shows a message and stops the request here.
        if (changeCheck.isChecked()) {
            options+="C";
            if (changeEdit.getText().toString().length()==0) {
                showMessage(0,
                        "Especificá el valor del cambio",
                        "Por favor, especificá el importe que necesita ser cambiado.");
                changeEdit.requestFocus();
                return;
            }
            if (!isNumeric(changeEdit.getText().toString())) {
                showMessage(0,
                        "Especificá el valor del cambio",
                        "El importe a cambiar tiene que ser un número, con punto para los decimales.");
                changeEdit.requestFocus();
                return;
            }
            options+="="+changeEdit.getText().toString();
            options+="*";
        }
        // The vehicle token M is added only when its box is ticked. onCreate hides that box.
        if (vehicleCheck.isChecked()) {
            options+="M*";
        }
        if (chairCheck.isChecked()) {
            options+="S*";
        }
        // Spinner position i maps to CliSrv.mascotaOptions entry i-1 through getPetCode, because position 0
        // is the added "No".
        if (petIndex>0) {
            options+="MA="+getPetCode(petIndex);
            options+="*";
        }
        // Payment position 0 sends no token. With server-supplied CliSrv.mediosPago the position
        // indexes entries directly, with no offset. Otherwise positions 1 and 2 map to TARJ and
        // MERC.
        if (paymentIndex>0) {
            options+="TARJ=";
            if (CliSrv.mediosPago.length()>0) {
                options+=getPaymentCode(CliSrv.mediosPago,paymentIndex);
            } else {
                switch (paymentIndex) {
                    case 1:
                        options+="TARJ";
                        break;
                    case 2:
                        options+="MERC";
                        break;
                }
            }
            options+="*";
        }
        // Only positions 1 and 2 reach this switch, giving "GEN=F*" or "GEN=M*".
        if (genderIndex>0) {
            options+="GEN=";
            switch (genderIndex) {
                case 0:
                    options+="0";
                    break;
                case 1:
                    options+="F";
                    break;
                case 2:
                    options+="M";
                    break;
            }
            options+="*";
        }
        // The day and hour are copied from the text views as displayed, joined by a space.
        if (scheduleCheck.isChecked()) {
            options+="AG="+agendaDayText.getText()+" "+agendaHourText.getText()+"*";
        }
        // The panel is shown before the send, and from then on pollRunnable drives the UI through
        // CliSrv.datosStatus.
        showQueryingPanel();
        CliSrv.sendDatosDir(options,messageEdit.getText().toString());
    }

    /**
     * The first call builds the map view and its overlays. Later calls remove every overlay and
     * add only a fresh my-location overlay on the existing view.
     */
    void initMap() {
        if (mapView !=null) {
            mapView.getOverlays().clear();
            myLocationOverlay =new MyLocationNewOverlay(new GpsMyLocationProvider(this.appContext), this.mapView);
            myLocationOverlay.enableMyLocation();
            this.mapView.getOverlays().add(this.myLocationOverlay);
            return;
        }

        mapView=findViewById(R.id.map);

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        rotationOverlay=new RotationGestureOverlay(mapView);
        rotationOverlay.setEnabled(true);

        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(10d);
        mapView.getOverlays().add(rotationOverlay);

        // The tile source uses zoom 1 to 20, 256-pixel PNG tiles, and base URLs from
        // CliSrv.getOsmList. It replaces the MAPNIK source set just above.
        XYTileSource tileSource = new XYTileSource(
                "ghot", 1, 20, 256, ".png",
                CliSrv.getOsmList(appContext)
                ,
                "© OpenStreetMap contributors"
        );

        mapView.setTileSource(tileSource);
        CopyrightOverlay copyrightOverlay=new CopyrightOverlay(this);
        copyrightOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        copyrightOverlay.setTextSize(10);
        mapView.getOverlays().add(copyrightOverlay);


        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

        // The zoom and centre are applied in a posted runnable, after the view has a size. The
        // same runnable sets mapReady and marks the overlay as shown.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapReady = true;
                mapView.getController().setZoom((float) CliSrv.defZoom);
                mapView.getController().setCenter(new GeoPoint(
                        CliSrv.getDefaultLat(appContext),
                        CliSrv.getDefaultLng(appContext)));
                showMapOverlay();
            }
        });
    }

    /**
     * Puts the loading animation view on a software layer.
     */
    void enableSoftwareLayer() {
        findViewById(R.id.GifImageView_cargando).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * For each route it adds start and end markers and a blue polyline. It then zooms to the box
     * spanned by the start and end points.
     */
    public void drawRoutes(List<ChatMessage> routes) {

        for (ChatMessage route : routes) {
            Marker startMarker = new Marker(mapView);
            startMarker.setTitle("Origen: " + route.startAddress);
            startMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_pasajero));
            startMarker.setPosition(new GeoPoint(route.start.latitude, route.start.longitude));
            mapView.getOverlays().add(startMarker);

            Marker endMarker = new Marker(mapView);
            endMarker.setTitle("Destino: " + route.endAddress);
            endMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_movil));
            endMarker.setPosition(new GeoPoint(route.end.latitude, route.end.longitude));
            mapView.getOverlays().add(endMarker);

            // Every decoded point is added in order. A route with no points still gets its two
            // markers.
            PolyOverlayWithIW polyline = new Polyline();

            for (int i = 0; i < route.points.size(); i++) {
                polyline.addPoint(new GeoPoint(route.points.get(i).latitude,route.points.get(i).longitude));
                polyline.getOutlinePaint().setColor(Color.BLUE);
            }

            mapView.getOverlayManager().add(polyline);
            // osmdroid's box takes north, east, south and west, so the larger latitude and
            // longitude go first. Example: start -34.60/-58.40 and end -34.62/-58.38 give north
            // -34.60, east -58.38, south -34.62, west -58.40, widened by 1.3.
            final BoundingBox routeBounds = new BoundingBox(
                    route.start.latitude > route.end.latitude ?  route.start.latitude : route.end.latitude,
                    route.start.longitude > route.end.longitude ?  route.start.longitude : route.end.longitude,
                    route.start.latitude < route.end.latitude ?  route.start.latitude : route.end.latitude,
                    route.start.longitude < route.end.longitude ?  route.start.longitude : route.end.longitude
            ).increaseByScale(1.3F);
            mapView.zoomToBoundingBox(routeBounds, false);
        }
    }

    /**
     * Keeps the session alive before the wait. It opens a new dialog only when none is open, so a
     * repeated calculate does not stack dialogs.
     */
    void showCalculatingDialog() {
        SessionChecker.keepAlive(this);
        if (progressDialog == null) {
            progressDialog = createProgressDialog(this,"Calculando ruta", "Esto puede tardar unos segundos. Esperá...");

            progressDialog.show();
        }
    }

    void showQueryingPanel() {
        if (queryingLayout.getVisibility()==View.GONE) {
            queriedAddressLayout.setVisibility(View.GONE);
            queryingLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
            requestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the budget panel from the CliSrv route fields that parseRoute set. It wording changes
     * with destMode and multiDestino. It then hides the manual query form and shows the panel.
     */
    void showBudget() {
        TextView valueText;
        TextView aclaracionText,subTitleText,subTitlePreText;
        subTitleText=findViewById(R.id.txt_TituloDatosPresupuesto);

        valueText=findViewById(R.id.txt_ValorPresupuesto2);
        aclaracionText=findViewById(R.id.txt_AclaracionPresupuesto);
        subTitlePreText=findViewById(R.id.txt_PreTituloDatosPresupuesto);

        subTitlePreText.setVisibility(View.GONE);
        String text;
        // An empty destName falls back to a generic subtitle. When destMode is above 0, the
        // destination also shows above the title, marked as the last one for multi-destination
        // orders.
        if (CliSrv.destName.length()>0) {
            if (CliSrv.destMode>0) {
                subTitlePreText.setVisibility(View.VISIBLE);
                text="<b>Destino cargado: </b>"+CliSrv.destName;
                if (CliSrv.multiDestino==1) text+=" (Último destino)";
                setHtmlText(subTitlePreText,text);
                if (CliSrv.multiDestino==1) {
                    text="El importe <b>ESTIMADO</b> al ÚLTIMO destino indicado es:";
                } else {
                    text="El importe <b>ESTIMADO</b> al destino es:";
                }
            } else {
                text = "El importe estimado hasta <b>" + CliSrv.destName + "</b> es:";
            }
            setHtmlText(subTitleText,text);
        } else {
            subTitleText.setText("El importe estimado de tu pedido es:");
        }
        // The plain priority label is restored first, so a budget without priority pricing does
        // not keep an old price text.
        priorityCheck.setText(toHtml(CliSrv.prioText));
        // The priority label is rebuilt from CliSrv.prioPriceText with the formatted
        // CliSrv.routePriceDiscount value, but only when a priority label exists.
        if (CliSrv.prioPriceEnabled && !CliSrv.prioText.isEmpty()) {
            priorityCheck.setText(toHtml(CliSrv.prioPriceText+formatNumber(CliSrv.routePriceDiscount)));
        }

        valueText.setText("");
        if (CliSrv.destInfo.length()>0) {
            valueText.setText("*");
            // Route time is in seconds; rounded up to whole minutes
            long seconds=CliSrv.routeTime;
            long minutes=seconds/60;
            // Example: routeTime 125 gives 2 minutes with 5 seconds left over, so 3 minutes and "3
            // minutos". 60 gives exactly "1 minuto".
            if (seconds%60>0) minutes++;
            String time=String.valueOf(minutes)+" minuto";
            if (minutes>1) time+="s";
            text=CliSrv.destInfo.replace("#M",time);
            // The replaced text is written back, so a second showBudget for the same route finds
            // no "#M" left to replace.
            CliSrv.destInfo=text;
            if (CliSrv.multiDestino>0) {
                text="El importe indicado es orientativo y <b><u>no incluye</u></b> desvíos necesarios para ir a los otros destinos. "+text;
            }
            setHtmlText(aclaracionText,
                    appendNote(text));

        } else {
            aclaracionText.setText(appendNote(""));
        }
        // Preformatted server text in CliSrv.budgetText takes priority over the numeric amount. The
        // second line is shown only when CliSrv.budgetText2 holds text.
        if (!CliSrv.budgetText.isEmpty()) {
            budgetValueText.setText(CliSrv.budgetText);
        } else {
            budgetValueText.setText(String.format("$ %s", formatNumber(CliSrv.routePrice)));
        }
        // The second line is hidden first, so a budget without budgetText2 does not show an
        // earlier one.
        budgetL2Layout.setVisibility(View.GONE);
        if (!CliSrv.budgetText2.isEmpty()) {
            budgetL2Layout.setVisibility(View.VISIBLE);
            budgetValueL2Text.setText(CliSrv.budgetText2);
        }
        manualQueryLayout.setVisibility(View.GONE);
        budgetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only used in CliSrv.destMode above 0. Parts are joined with "<br><br>", so the result is
     * meant for HTML rendering.
     */
    String appendNote(String text) {
        // Example: text "A" and destExtra "B" give "A<br><br>B". Empty text gives just "B".
        if (CliSrv.destMode>0 && !CliSrv.destExtra.isEmpty()) {
            if (!text.isEmpty()) text+="<br><br>";
            text+=CliSrv.destExtra;
        }
        return text;
    }

    /**
     * Converts HTML to a Spanned for checkbox labels. Android N and later use legacy mode
     * explicitly.
     */
    Spanned toHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Field 1 of entry index is the token value. There is no offset, unlike the pet lookup. An
     * index past the last entry gives "".
     */
    String getPaymentCode(String options, int index) {
        String [] lines=options.split("\\|");
        if (index<lines.length) {
            return CliSrv.getField(lines[index],1);
        }
        return "";
    }

    /**
     * Field 0 of entry index is the label shown in the payment spinner. Past the last entry it
     * returns "", which ends onCreate's label loop.
     */
    String getPaymentLabel(String options, int index) {
        String [] lines=options.split("\\|");
        if (index<lines.length) {
            return CliSrv.getField(lines[index],0);
        }
        return "";
    }

    /**
     * Shows a one-button, non-cancelable dialog tagged "msg_id_<id>". Any earlier dialog with the
     * same tag is dismissed first, so repeated messages under id 0 replace each other. Any
     * exception, such as commit failing after the state has been saved, is caught and no dialog
     * appears.
     */
    public void showMessage(int dialogId,String title, String message) {
        try {
            MessageDialog fragment=new MessageDialog();
            Bundle args=new Bundle();
            args.putBoolean("is_question",false);
            args.putString("title",title);
            args.putString("message",message);
            args.putInt("id",dialogId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = null;
            try {
                prev=getSupportFragmentManager().findFragmentByTag("msg_id_"+ dialogId);
                if (prev != null) {
                    DialogFragment df = (DialogFragment) prev;
                    df.dismiss();
                    ft.remove(prev);
                }
            } catch (Exception pe) {
                Log.e("CliSrv", Log.getStackTraceString(pe));
            }
            // This transaction only removes the old dialog. fragment.show commits its own
            // transaction to add the new one.
            ft.addToBackStack(null);
            ft.commit();
            fragment.setArguments(args);
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), "msg_id_"+dialogId);
        } catch (Exception e) {
        }
    }

    /**
     * Same as showMessage, but the dialog is marked as a question and stays cancelable. The old
     * dialog is dismissed with state loss allowed, and exceptions are not caught. onDialogResult
     * handles the answers for ids 1 and 2.
     */
    public void showQuestion(int dialogId,String title, String message) {
        MessageDialog fragment=new MessageDialog();
        Bundle args=new Bundle();
        args.putBoolean("is_question",true);
        args.putString("title",title);
        args.putString("message",message);
        args.putInt("id",dialogId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+ dialogId);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "msg_id_"+dialogId);
    }
}
