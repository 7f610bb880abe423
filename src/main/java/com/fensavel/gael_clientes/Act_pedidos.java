/*
 * Shows the user's orders as a list held in the static orders field, copied from CliSrv, and lets
 * the user open an order on the map, chat with its driver or cancel it. A 300 ms Handler timer
 * polls CliSrv to pick between the loading, list and empty panels, runs any deferred context-menu
 * choice and turns CliSrv.cancelStatus into local broadcasts. A LocalBroadcastManager receiver
 * handles those broadcasts and the list-changed broadcast. The timer and receiver are started by
 * inicializa_servicio from onCreate and onResume and stopped by stopUpdates in onPause and
 * onDestroy. Cancelling goes question dialog id 1, then onDialogResult, then CliSrv.cancelPedido,
 * then a polled cancelStatus, then a broadcast, then a message dialog.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mdku.sis.llamenosapp.R;

import java.util.ArrayList;
import java.util.List;

public class Act_pedidos extends FragmentActivity implements MessageDialog.MessageDialogListener {

    /**
     * Set in onCreate so the static adapter can pass a Context to CliSrv.getPendingVr.
     */
    static Context activityContext;
    LinearLayout llConsultando,llLista,llListaVacia;
    GifImageView gifCargando;
    TextView txtSeleccion,txtChat,txtCancelar,txtPie;
    ListView lv = null;
    OrderListAdapter adapter = null;
    Handler handler = null;
    /**
     * Null means not registered. inicializa_servicio and stopUpdates use it as that flag.
     */
    BroadcastReceiver vuelveDelServicio=null;
    IntentFilter filter = new IntentFilter();
    /**
     * Set when leaving for the map screen so the loading panel shows meanwhile. onResume clears
     * it.
     */
    boolean salir_por_mapa=false;
    boolean cancelRequested=false;
    /**
     * The pedidoId that a confirmed cancel question sends to CliSrv.cancelPedido. delete and menu
     * choice 3 set it before asking.
     */
    String selectedCurId="";
    // Opcion elegida en el menu contextual (id del item + 1), 0 si no hay ninguna
    int pendingMenuChoice=0;
    /**
     * Row index of the last long-pressed or cancel-button row. runPendingMenuChoice and
     * pedir_cancelarpedido index orders with it.
     */
    int mSelected=0;
    // Refresca la pantalla y avisa el resultado de la cancelacion cada 300 ms
    private Runnable refreshTimer = new Runnable() {
        // Runs on the main thread every 300 ms until stopUpdates removes it. It updates the panels, runs
        // any pending context-menu choice, reports the cancel result, and asks CliSrv to refresh.
        public void run() {
            // Panels are updated before the menu choice runs, so opening the map can switch
            // straight to the loading panel.
            v_mostrar_o_esperar();
            // Context-menu actions run here on the next tick, not inside onContextItemSelected.
            runPendingMenuChoice();
            // cancelStatus codes are 1 for cancelled, 2 for a generic error and 3 for an error whose
            // text is in CliSrv.cancelError. Each code is reset to 0 after its broadcast,
            // so every result is shown once.
            if (CliSrv.cancelStatus == 1)
            {
                Intent i1=new Intent("act.pedidos.cancelado.ok");
                send(i1);
                CliSrv.cancelStatus = 0;
            }
            if (CliSrv.cancelStatus == 2)
            {
                Intent i1=new Intent("act.pedidos.cancelado.error");
                send(i1);
                CliSrv.cancelStatus = 0;
            }
            if (CliSrv.cancelStatus == 3)
            {
                Intent i1=new Intent("act.pedidos.cancelado.errormsg");
                send(i1);
                CliSrv.cancelStatus = 0;
            }
            CliSrv.requestPedidoRefresh();
            // The timer reschedules itself here. The loop ends only when stopUpdates clears the
            // handler's callbacks.
            handler.postDelayed(this, 300);
        }
    };

    /**
     * Its contents are replaced in place by the receiver and never reassigned in the shown code,
     * so the adapter always reads the same list object.
     */
    static volatile List<CliSrv.Movil> orders=new ArrayList<>();

    /**
     * One receiver serves all four actions, told apart by the action string.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // The list changes only here, followed at once by notifyDataSetChanged, so the
                // adapter's count matches the data it draws.
                if (action.equals("act.pedidos.cambiado")) {
                    orders.clear();
                    orders.addAll(CliSrv.pedidos); // Copia la lista del servicio
                    adapter.notifyDataSetChanged();
                }

                // All three cancel messages use msgId 0. showMessage dismisses an earlier dialog
                // with the same tag, so a newer one replaces the one on screen.
                if (action.equals("act.pedidos.cancelado.ok")) {
                    showMessage(0, "Pedido cancelado", "El pedido ha sido cancelado exitosamente.");
                }
                if (action.equals("act.pedidos.cancelado.error")) {
                    showMessage(0, "¡No se pudo cancelar el pedido!", "No ha sido posible cancelar su pedido. Por favor, comunicate con la empresa para cancelarlo.");
                }
                if (action.equals("act.pedidos.cancelado.errormsg")) {
                    showMessage(0, "¡No se pudo cancelar el pedido!", CliSrv.cancelError);
                }
            }
        };
    }
    /**
     * Static adapter that reads the static orders list and uses the static activityContext. getItem
     * returns the position, not the Movil.
     */
    private static class OrderListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            CliSrv.Movil item = new CliSrv.Movil();
            String rowText;
            long ageSecs;

            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.col_pedidos, parent, false);
                holder = new ViewHolder();
                holder.iv = convertView.findViewById(R.id.col_iv_chat);
                holder.tvDireccion = convertView.findViewById(R.id.col_p_direccion);
                holder.tvMovil = convertView.findViewById(R.id.col_p_movil);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A position past the end of the current list gets a blank row instead of an
            // IndexOutOfBounds from orders.get.
            if (position >= orders.size()) {
                holder.tvDireccion.setText("");
                holder.tvMovil.setText("");
                return convertView;
            }

            item = orders.get(position);

            // With chat disabled the icon is hidden. Otherwise chatvrp marks an order whose
            // getPendingVr count is above zero, and chatvr marks the rest.
            if (!CliSrv.chatEnabled) {
                holder.iv.setVisibility(View.GONE);
            } else {
                if (CliSrv.getPendingVr(activityContext, item.pedidoId) <= 0) {
                    holder.iv.setImageResource(R.drawable.chatvr);
                } else {
                    holder.iv.setImageResource(R.drawable.chatvrp);
                }
                holder.iv.setVisibility(View.VISIBLE);
            }

            holder.tvDireccion.setText(item.direccion);

            // A movil of "0" is treated throughout as no vehicle assigned yet. Only assigned
            // orders show the vehicle and its detalle.
            rowText = item.movil.equals("0") ? "Despachando pedido\n" : "Móvil " + item.movil + "\n(" + item.detalle + ")\n";
            ageSecs = item.fecha;
            ageSecs = (ageSecs / 10) * 10; // Evitar cambios en el tiempo.

            // fecha is rounded down to 10 s before formatting. For example 7 gives 0 and
            // "recientemente", 45 gives 40 and "hace 40 seg.", 137 gives 130 and "hace 2:10 min.",
            // and 125 gives 120 and "hace 2 min.". Seconds are always a multiple of 10, so they
            // never need padding.
            if (ageSecs == 0) {
                rowText = rowText + "recientemente";
            } else if (ageSecs < 60) {
                rowText = rowText + "hace " + ageSecs + " seg.";
            } else {
                rowText = rowText + "hace " + (ageSecs / 60);
                // The remaining seconds, shown after a colon only when non-zero.
                ageSecs = ageSecs % 60;
                if (ageSecs > 0) {
                    rowText = rowText + ":" + ageSecs;
                }
                rowText = rowText + " min.";
            }

            holder.tvMovil.setText(rowText);
            return convertView;
        }

        static class ViewHolder {
            TextView tvDireccion;
            TextView tvMovil;
            ImageView iv;
        }
    };

    /**
     * Keeps exactly one of three panels visible: loading (llConsultando), list (llLista) or empty (llListaVacia). While
     * salir_por_mapa is set, the loading panel stays up. Views change only when their state
     * actually differs.
     */
    void v_mostrar_o_esperar() {
        // The list or empty panel shows only when CliSrv has fresh orders and the user is not
        // leaving for the map. Any other state falls through to the loading panel.
        if (CliSrv.pedidosUpdated == true && salir_por_mapa==false) {
            if (llConsultando.getVisibility() == View.VISIBLE) { llConsultando.setVisibility(View.GONE); }
            if (orders.size()>0) {
                // Hay pedidos
                if (llLista.getVisibility() == View.GONE) {
                    llLista.setVisibility(View.VISIBLE);
                    llListaVacia.setVisibility(View.GONE);
                }
            } else {
                // No hay pedidos
                if (llListaVacia.getVisibility() == View.GONE) {
                    llListaVacia.setVisibility(View.VISIBLE);
                    llLista.setVisibility(View.GONE);
                }
            }
        } else {
            // Checking only llConsultando is enough because entering this branch always hides both
            // other panels.
            if (llConsultando.getVisibility() == View.GONE) {
                llConsultando.setVisibility(View.VISIBLE);
                llLista.setVisibility(View.GONE);
                llListaVacia.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Marks the orders as not loaded, so the loading panel shows until CliSrv sets pedidosUpdated
     * again.
     */
    void resetPedidosUpdated()
    {
        // CliSrv.lastRefreshTime is zeroed too, the same pair onDialogResult clears after a
        // confirmed cancel.
        CliSrv.pedidosUpdated=false;
        CliSrv.lastRefreshTime=0;
    }
    /**
     * Returns early when lv is set, so the adapter is created once. onCreate replaces this empty
     * click listener right after calling it.
     */
    void initList() {
        if (lv != null) {
            return;
        }

        lv = findViewById(R.id.lv_dir_pedidos);
        adapter = new OrderListAdapter(Act_pedidos.this);
        lv.setAdapter(adapter);

        //Code utilized when clicking on an item
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            }
        });
    }
    /**
     * Local broadcasts stay in this process. The timer sends the cancel results through here to
     * the receiver.
     */
    void send(Intent i1) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i1);
    }
    /**
     * Creates the receiver and the timer only when they are null. This lets onResume restart both
     * after stopUpdates cleared them.
     */
    void inicializa_servicio() {
        // The four action filters are registered only when no receiver exists, so a repeated call
        // from onResume adds no duplicate.
        if (vuelveDelServicio == null) {
            vuelveDelServicio = createReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(vuelveDelServicio, new IntentFilter("act.pedidos.cambiado"));
            LocalBroadcastManager.getInstance(this).registerReceiver(vuelveDelServicio, new IntentFilter("act.pedidos.cancelado.ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(vuelveDelServicio, new IntentFilter("act.pedidos.cancelado.error"));
            LocalBroadcastManager.getInstance(this).registerReceiver(vuelveDelServicio, new IntentFilter("act.pedidos.cancelado.errormsg"));
        }

        if (handler==null)
        {
            // A no-argument Handler uses the calling thread's Looper, which is the main thread in
            // onCreate and onResume, so the timer may touch views. The zero delay runs the first
            // tick as soon as the queue reaches it.
            handler = new Handler();
            handler.removeCallbacks(refreshTimer);
            handler.postDelayed(refreshTimer, 0);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(vuelveDelServicio, filter);
    }


    /**
     * Requires mSelected to index a current order. The user's answer arrives in onDialogResult
     * with id 1, and the html flag lets the question use the bold and underline tags.
     */
    void pedir_cancelarpedido()
    {
        showQuestion(1,"¿Cancelar tu pedido a "+orders.get(mSelected).direccion+"?","¿Querés realmente cancelar el pedido que hiciste a "+ orders.get(mSelected).direccion +"?<br><br><b><u>Atención:</b></u> Solo cancelá el pedido si no podés utilizar el mismo. Si ya estás en el móvil asignado, por favor <b><u>no lo canceles</b></u> (Tu pedido será quitado de la lista automáticamente).");
    }
    void runPendingMenuChoice() {
        // A list refresh may have removed the chosen row since the choice.
        if (mSelected >= orders.size()) pendingMenuChoice=0;
        if (pendingMenuChoice==1) {
            // Ver en mapa
            marcar_y_abrir_mapa(mSelected);
            // Unlike a tap on the row, this path skips abrirmapa's estado check.
            // marcar_y_abrir_mapa still rejects unassigned orders.
            pendingMenuChoice=0;
        }
        if (pendingMenuChoice==2) {
            // Iniciar un chat
            pendingMenuChoice=0;
            abrirchat(mSelected);
        }
        if (pendingMenuChoice==3) {
            // Cancelar pedido
            pendingMenuChoice=0;
            // The id is taken from the row now, so a confirm after the list changes still cancels
            // the order that was shown.
            selectedCurId=orders.get(mSelected).pedidoId;
            pedir_cancelarpedido();
        }

    }

    void useSoftwareLayer() {
        View giv = findViewById(R.id.GifImageView_cargando);
        // Forces software rendering on the loading GIF view.
        giv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Shows an information dialog tagged "msg_id_" plus msgId. A dialog with the same tag is
     * dismissed and removed first, and the new one is shown through its own transaction by show.
     */
    public void showMessage(int msgId, String Title, String Msg) {
        MessageDialog dlg = new MessageDialog();
        FragmentTransaction transaction;
        Bundle b = new Bundle();

        // Passes the message to the dialog
        b.putBoolean("is_question", false);
        b.putString("title",Title);
        b.putString("message",Msg);
        b.putInt("id", msgId);

        transaction = getSupportFragmentManager().beginTransaction();
        String TAG="msg_id_"+msgId;
        Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
        if (prev!=null) {
            ((DialogFragment)prev).dismiss();
            transaction.remove(prev);
        }

        // Creates and displays the dialog
        transaction.addToBackStack(null);
        transaction.commit();
        dlg.setArguments(b);
        // Not cancelable, so the user must press its button to close it.
        dlg.setCancelable(false);

        dlg.show(getSupportFragmentManager(), TAG);
    }
    /**
     * Same flow as showMessage, but it marks the dialog as a question with HTML text. It stays
     * cancelable, and the previous one is dismissed with dismissAllowingStateLoss.
     */
    public void showQuestion(int msgId, String Title, String Msg) {
        MessageDialog dlg = new MessageDialog();
        FragmentTransaction transaction;
        Bundle b = new Bundle();

        // Passes the message to the dialog
        b.putBoolean("is_question", true);
        b.putString("title",Title);
        b.putString("message",Msg);
        b.putBoolean("html", true);
        b.putInt("id", msgId);

        transaction = getSupportFragmentManager().beginTransaction();
        String TAG="msg_id_"+msgId;
        Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
        if (prev!=null) {
            ((DialogFragment)prev).dismissAllowingStateLoss();
            transaction.remove(prev);
        }

        // Creates and displays the dialog
        transaction.addToBackStack(null);
        transaction.commit();
        dlg.setArguments(b);
        dlg.show(getSupportFragmentManager(), TAG);
    }
    /**
     * Id 1 is the cancel question, and a result of 1 confirms it. Clearing pedidosUpdated brings
     * back the loading panel until the orders reload.
     */
    @Override
    public void onDialogResult(int MsgID,int DialogResult) {
        switch (MsgID)
        {
            case 1://Cancelar
                if (DialogResult==1) {
                    cancelRequested=true;
                    // The result comes back later through CliSrv.cancelStatus, which refreshTimer
                    // polls.
                    CliSrv.cancelPedido(selectedCurId);
                    // Clearing pedidosUpdated brings the loading panel back until the list reloads
                    // without the cancelled order.
                    CliSrv.pedidosUpdated=false;
                    CliSrv.lastRefreshTime = 0;
                }
                break;
        }
    }
    /**
     * Row chat button. The button's parent is taken as the row view, so getPositionForView gives
     * the row index.
     */
    public void chat(View v) { int pos=lv.getPositionForView((View) v.getParent()); abrirchat(pos); }
    /**
     * Refuses when chat is disabled or no vehicle is assigned. Otherwise it opens Act_chat with
     * the order id as "vr" and the vehicle as "movil".
     */
    public void abrirchat(int position) {
        if (!CliSrv.chatEnabled) {
            showMessage(0, "Chat no disponible", "Te pedimos disculpas, por el momento el servicio de chat no está disponible.");
            return;
        }

        if ( orders.get(position).movil.equals("0"))
        {
            showMessage(0,"Tu pedido aún no fue cubierto","Aún no se le asignó un móvil a tu pedido. Cuando tenga un móvil asignado podrás iniciar un chat con el conductor.");
            return;
        }

        Intent i2=new Intent(Act_pedidos.this, Act_chat.class);
        i2.putExtra("vr", orders.get(position).pedidoId);
        i2.putExtra("movil", orders.get(position).movil);

        startActivity(i2);

    }
    /**
     * Row cancel button. It clears pendingMenuChoice so an older menu choice doesn't run on the
     * next tick, then asks the cancel question for this row.
     */
    public void delete(View v) {
        int pos=lv.getPositionForView((View) v.getParent());


        selectedCurId = orders.get(pos).pedidoId;
        mSelected = pos;
        pendingMenuChoice=0;

        pedir_cancelarpedido();
    }

    /**
     * Removes every pending timer post and unregisters the receiver. Nulling both lets
     * inicializa_servicio recreate them, and a second call does nothing.
     */
    void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        if (vuelveDelServicio != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vuelveDelServicio);
            vuelveDelServicio = null;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext=this;

        // An invalid session goes to Act_inicio and returns before the layout is set.
        // activityContext has already been assigned by then.
        if (!SessionChecker.isValid(this)) { Intent i1 = new Intent(this,Act_inicio.class); startActivity(i1); this.finish(); return; }

        // Orders from an earlier visit don't count, so loading shows until CliSrv marks a fresh
        // list.
        resetPedidosUpdated();
        setContentView(R.layout.act_pedidos);

        // Disables itself and then calls onBackPressed, which finishes the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true/* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false); // This will mark this OnBackPressedCallback as disabled, so the callback will not be invoked after this.
                Act_pedidos.this.onBackPressed();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        // PERMISOS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = getApplicationContext();
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // No tiene permisos, se solicitan
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        0);
            }
        }

        llConsultando = findViewById(R.id.ll_consultando_p);

        llLista = findViewById(R.id.layout_lista);
        llListaVacia = findViewById(R.id.layout_lista_vacia);

        txtSeleccion= findViewById(R.id.layout_lista_pedidos_txt);

        // The two-argument Html.fromHtml exists from API 24. Older devices use the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtSeleccion.setText(Html.fromHtml("Seleccioná el pedido que querés ver para consultar la ubicación del móvil asignado y sus datos.", 0)); // for 24 api and more
        } else {
            txtSeleccion.setText(Html.fromHtml("Seleccioná el pedido que querés ver para consultar la ubicación del móvil asignado y sus datos.")); // or for older api
        }

        txtChat= findViewById(R.id.layout_lista_pedidos_txt_extra_chat);
        // Stays empty when chat is disabled, so txtChat shows no text and no icon.
        String chatHint= "";

        if (CliSrv.chatEnabled) {
            txtChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatvr, 0, 0, 0);
            chatHint = "¿Necesitás escribirle al conductor? Pulsá sobre el icono de <b>chat</b> que se encuentra en el pedido.";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtChat.setText(Html.fromHtml(chatHint, 0)); // for 24 api and more
        } else {
            txtChat.setText(Html.fromHtml(chatHint)); // or for older api
        }

        txtCancelar= findViewById(R.id.layout_lista_pedidos_txt_extra_cancelar);
        txtCancelar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancelar, 0, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtCancelar.setText(Html.fromHtml("¿Tenés que cancelar un pedido? Buscá este icono sobre el pedido que querés cancelar.", 0)); // for 24 api and more
        } else {
            txtCancelar.setText(Html.fromHtml("¿Tenés que cancelar un pedido? Buscá este icono sobre el pedido que querés cancelar.")); // or for older api
        }

        txtPie= findViewById(R.id.layout_lista_pedidos_txt_extra_pie);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtPie.setText(Html.fromHtml("También podés <b>mantener pulsado</b> sobre el pedido para ver todas sus opciones.", 0)); // for 24 api and more
        } else {
            txtPie.setText(Html.fromHtml("También podés <b>mantener pulsado</b> sobre el pedido para ver todas sus opciones.")); // or for older api
        }


        gifCargando = findViewById(R.id.GifImageView_cargando);
        gifCargando.setGifImageResource(R.drawable.cargando1);
        useSoftwareLayer();

        // Initialize list
        initList();

        // pedidosUpdated was just cleared, so this normally shows the loading panel.
        v_mostrar_o_esperar();

        // Replaces the empty listener set in initList.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // If reading the row throws, movil stays "0" and the user sees the not-assigned
            // message. An estado starting with "0" means the vehicle has no current location, and
            // an empty estado defaults to "1" and passes.
            void abrirmapa(int position) {
                String estado="";
                String movil="0";
                try {
                    movil=orders.get(position).movil;
                    estado= orders.get(position).estado;
                } catch (Exception e) {

                }

                if ( movil.equals("0"))
                {
                    showMessage(0,"Tu pedido aún no fue cubierto","Aún no se le asignó un móvil a tu pedido. Cuando tenga un móvil asignado podrás verlo en el mapa.");
                    return;
                }

                if ( charAtOrDefault(estado,0,"1").equals("0"))
                {
                    showMessage(0,"No hay datos de ubicación actual del móvil","El móvil asignado no tiene datos de ubicación actuales, por lo tanto no es posible seguirlo en el mapa.\n\nEs posible que el móvil tenga problemas con su dispositivo de rastreo.");
                    return;
                }

                marcar_y_abrir_mapa(position);
            }

            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                abrirmapa(position);
            };
        });

        // A long press now opens onCreateContextMenu for the pressed row.
        registerForContextMenu(lv);

        // Asks CliSrv for a refresh at once instead of waiting for the first timer tick.
        CliSrv.requestPedidoRefresh();
        inicializa_servicio();
    }

    /**
     * Stores the chosen order's id and coordinates in the "CliSrv" EncryptedSharedPreferences and
     * clears the saved photo. It then asks CliSrv for the photo and a dp update and opens
     * Act_pedidos2.
     */
    void marcar_y_abrir_mapa(int position)
    {
        if ( orders.get(position).movil.equals("0"))
        {
            showMessage(0,"Tu pedido aún no fue cubierto","Aún no se le asignó un móvil a tu pedido. Cuando tenga un móvil asignado podrás verlo en el mapa.");
            return;
        }

        // Keeps the loading panel up while the map screen opens. onResume clears the flag when the
        // user returns.
        salir_por_mapa=true;
        v_mostrar_o_esperar();

        CliSrv.currentPedidoId=orders.get(position).pedidoId;
        CliSrv.mapLoadTime=1;

        EncryptedSharedPreferences settings = EncryptedSharedPreferences.open(Act_pedidos.this, "CliSrv", Context.MODE_PRIVATE);
        settings.edit().putString("_act_pedidos_curid", CliSrv.currentPedidoId).apply();
        settings.edit().putString("_act_pedidos_foto", "").apply();

        // CliSrv.findPedido must find currentPedidoId, since its result is dereferenced directly.
        // Each key is applied by a separate edit.
        settings.edit().putLong("_act_pedidos_aLat_Ped", CliSrv.findPedido(CliSrv.currentPedidoId).pedidoLat).apply();
        settings.edit().putLong("_act_pedidos_aLng_Ped", CliSrv.findPedido(CliSrv.currentPedidoId).pedidoLng).apply();
        CliSrv.sendFotoRequest();

        CliSrv.sendDpUpdate();
        Intent i1=new Intent(Act_pedidos.this, Act_pedidos2.class);
        startActivity(i1);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.lv_dir_pedidos) {
            pendingMenuChoice=0;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mSelected = info.position ;
            String orderAddress =""+orders.get(info.position).direccion;
            menu.setHeaderTitle("¿Qué querés hacer con "+orderAddress+"?");
            menu.setHeaderIcon(R.drawable.question);
            menu.add(0, 0, 0, "Ver en el mapa");
            menu.add(0, 1, 1, "Iniciar un chat");
            menu.add(0, 2, 2, "Cancelar pedido");

        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int i=item.getItemId();

        // The choice is only recorded here and is run by the next timer tick, within about 300 ms.
        // For example, "Cancelar pedido" (id 2) becomes 3, and runPendingMenuChoice then asks the
        // cancel question.
        if (info.position < orders.size()) {
            // 1: Ver en el mapa, 2: iniciar un chat, 3: Cancelar pedido
            pendingMenuChoice = i + 1;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdates();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetPedidosUpdated();
        salir_por_mapa=false;

        inicializa_servicio();
    }

    /**
     * Returns the character at pos as a string, or defaultvalue when s is too short. For example
     * ("01",0,"1") gives "0" and ("",0,"1") gives "1". s must not be null.
     */
    String charAtOrDefault(String s, int pos, String defaultvalue)
    {
        if (s.length()>pos)
        {
            return String.valueOf(s.charAt(pos));
        } else {
            return defaultvalue;
        }
    }
}
