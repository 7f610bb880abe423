/*
 * Requests the rating list every time the screen resumes, then polls static fields in CliSrv every
 * 300 ms until the reply arrives and fills the list once. The timer lives from onResume to
 * onPause. v_mostrar_o_esperar chooses between the waiting text, the list and the empty message
 * from califListStatus and requestExpired.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mdku.sis.llamenosapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of past trips to rate (QC,L). A tap selects the trip in CliSrv.selectedRide, asks for its
 * saved rating (QC,I) and opens Act_calif2.
 */
public class Act_calif extends FragmentActivity {

    TextView txtTitulo, txtConsultando, txtNotas, txtVacia;
    View llLista;
    ListView lv;
    ArrayAdapter<String> adapter;
    /**
     * A copy of CliSrv.rides made when the list is filled. Clicks index into it, so it must match
     * the adapter's rows one for one.
     */
    List<CliSrv.RideRecord> trips = new ArrayList<>();
    Handler handler = null;
    /**
     * Keeps the list from being rebuilt on every poll after the reply arrives. It is reset on each
     * resume.
     */
    boolean listaMostrada = false;

    // Revisa cada 300 ms el estado de la consulta de viajes
    private Runnable refreshTimer = new Runnable() {
        public void run() {
            v_mostrar_o_esperar();
            handler.postDelayed(this, 300);
        }
    };

    void v_mostrar_o_esperar() {
        // Status 0 with the request not yet expired means no reply so far, so only the waiting
        // text is shown.
        if (CliSrv.califListStatus == 0 && !CliSrv.requestExpired) {
            txtConsultando.setVisibility(View.VISIBLE);
            llLista.setVisibility(View.GONE);
            txtVacia.setVisibility(View.GONE);
            return;
        }
        txtConsultando.setVisibility(View.GONE);
        if (CliSrv.califListStatus == 2 && !listaMostrada) {
            listaMostrada = true;
            trips = new ArrayList<>(CliSrv.rides);
            adapter.clear();
            for (CliSrv.RideRecord r : trips) {
                // Each row shows the date and time, then the address, then the Móvil number. Make
                // and model are added in parentheses and the driver after a dash only when they
                // are non-empty, and a fourth line appears for a trip already rated.
                String s = DateUtils.formatDateTime(this, r.fecha, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                s += "\n" + r.direccion + "\nMóvil " + r.movil;
                if (r.marcaModelo.length() > 0) s += " (" + r.marcaModelo + ")";
                if (r.chofer.length() > 0) s += " - " + r.chofer;
                if (r.calificado) s += "\nYa calificado";
                adapter.add(s);
            }
            txtNotas.setText(CliSrv.califNotes);
            txtNotas.setVisibility(CliSrv.califNotes.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Any status other than 0 or 2, or status 2 with no trips, shows the no-trips text. Status
        // 0 reaching this point means the request expired without a reply.
        if (CliSrv.califListStatus == 2 && trips.size() > 0) {
            llLista.setVisibility(View.VISIBLE);
            txtVacia.setVisibility(View.GONE);
        } else {
            if (CliSrv.califListStatus == 0) txtVacia.setText("No se pudo consultar tus viajes. Por favor, volvé a intentarlo en unos minutos.");
            else txtVacia.setText("No tenés viajes para calificar.");
            llLista.setVisibility(View.GONE);
            txtVacia.setVisibility(View.VISIBLE);
        }
    }

    void stopTimer() {
        // Drops the pending refreshTimer. Nulling the handler lets the next onResume start a fresh
        // one.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session started in this process, goes back to the start screen before
        // inflating the layout.
        if (!SessionChecker.isValid(this)) { startActivity(new Intent(this, Act_inicio.class)); finish(); return; }
        setContentView(R.layout.act_calif);
        txtTitulo = findViewById(R.id.txt_calif_titulo);
        txtTitulo.setText(CliSrv.califTitleText);
        txtConsultando = findViewById(R.id.txt_calif_consultando);
        txtConsultando.setText("Consultando tus viajes, esperá por favor...");
        txtNotas = findViewById(R.id.txt_calif_notas);
        txtVacia = findViewById(R.id.txt_calif_vacia);
        llLista = findViewById(R.id.layout_calif_lista);
        lv = findViewById(R.id.lv_calif);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // position indexes trips, which was filled in the same loop as the adapter.
                // califInfo is emptied before asking, so it holds no text from a previously
                // selected trip.
                CliSrv.selectedRide = trips.get(position);
                CliSrv.califInfo = "";
                CliSrv.sendCalifInfo(CliSrv.selectedRide.vr);
                startActivity(new Intent(Act_calif.this, Act_calif2.class));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Asks for a fresh list on every return, so a trip just rated shows as such.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resetting the status, the request time and the shown flag forces a new request and a
        // full rebuild when the reply comes.
        CliSrv.califListStatus = 0;
        CliSrv.lastCalifRequest = 0;
        listaMostrada = false;
        CliSrv.sendCalifList();
        v_mostrar_o_esperar();
        // The null check stops a second timer from starting if onResume runs again without an
        // onPause in between.
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(refreshTimer, 300);
        }
    }
}
