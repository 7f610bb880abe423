package com.fensavel.gael_clientes;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.mdku.sis.llamenosapp.R;

/**
 * Startup screen. It polls every 500 ms until the service is connected, then routes to
 * verification or the main screen, or opens the store link.
 */
public class Act_inicio extends FragmentActivity implements MessageDialog.MessageDialogListener {
    static boolean paused = false; // set while the activity is paused, blocks dialogs
    int pollCount = 0;
    GifImageView loadingGif;
    BroadcastReceiver connectionReceiver;
    Context appContext;
    IntentFilter intentFilter = new IntentFilter();
    Handler handler = null;
    boolean startupDone = false;
    boolean storeOpened = false;
    @Override
    public void onDialogResult(int id, int result) {
        switch (id) {
            // Only id 1 with result 1 is handled, and it opens the store link.
            case 1:
                if (result == 1)
                openStoreLink();
                break;
        }//end switch
    }//end on dialog result

    /**
     * The receiver stays registered while paused, so the paused flag drops dialogs that would
     * otherwise be shown behind another screen.
     */
    public void showConnectionDialog(int id, String title, String message)
    {
        //do nothing if the activity is not showing to the user
        if (paused) return;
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
            DialogFragment df = (DialogFragment)prev;
            df.dismissAllowingStateLoss();
            t.remove(prev);
        }
        t.addToBackStack(null); //TODO: Proboblement hay que quitar esto, pero i dont know
        t.commitAllowingStateLoss();
        msgDialog.setArguments(args);
        msgDialog.setCancelable(false); //this means that the dialog cannot be cancelled. but is able to be destroyed
        msgDialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    public void openStoreLink(){

        // A value starting with "market" opens this package's store page, falling back to the web
        // page when no store app is installed. Any other value is opened as a URI as-is.
        if (CliSrv.updateInfo.startsWith("market"))
        {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CliSrv.updateInfo)));
    }//end open store link

    void broadcastIntent(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }//end broadcast intent

    void setSoftwareLayer()
    {
        // render the loading gif on a software layer
        findViewById(R.id.GifImageView_cargando).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }//end set software layer

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        paused = false;
        setContentView(R.layout.act_inicio);
        SessionChecker.init(this);
        loadingGif = (GifImageView) findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);
        // Stays hidden until tick 2, about 0.5 s after start, broadcasts the loading action.
        findViewById(R.id.GifImageView_cargando).setVisibility(View.INVISIBLE); //hidden by default
        setSoftwareLayer();
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        appContext = this;
        intentFilter.addAction("act.inicio.problema.conexion");
        intentFilter.addAction("act.inicio.animacion.carga");
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("act.inicio.problema.conexion")) {
                    showConnectionDialog(0,"¿Problema con la conexión?", "La aplicación aún no ha podido conectarse con nuestro servicio. De todas formas, continúa intentando conectarse en segundo plano.\n\nSi este mensaje o la pantalla de carga persiste verificá tu conexión a Internet. Si seguís con inconvenientes por favor comunicate con nosotros para avisarnos.");
                }
                if (action.equals("act.inicio.animacion.carga")) {
                    findViewById(R.id.GifImageView_cargando).setVisibility(View.VISIBLE);
                }
            }
        };
        // Register the local receiver (this must have been set in the intent filter)
        if (handler == null) handler = new Handler();
        // The first tick runs at once and each tick reposts after 500 ms. onDestroy clears the
        // handler and ends the loop.
        handler.removeCallbacks(pollRunnable); handler.postDelayed(pollRunnable, 0);
        // Registered here and removed only in onDestroy, so it also receives broadcasts while
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, intentFilter);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        if (connectionReceiver!=null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }
    @Override protected void onPause() {
        super.onPause();
        paused = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCount++;
            // Routing needs both at least 4 ticks (the 4th runs about 1.5 s in) and a service
            // connected to the server.
            if (pollCount>=4 && CliSrv.connected) { //suficiente tiempo para leer las variables remotas
                if (CliSrv.getIdentifier().length()==0) {
                    Intent appIntent;
                    // With no identifier yet, canSendVerif picks which verification screen comes next.
                    appIntent = CliSrv.canSendVerif(appContext)?(new Intent(Act_inicio.this, Act_verif1.class)):(new Intent(Act_inicio.this, Act_verif2.class));
                    startActivity(appIntent);
                    finish();
                    return;
                }
                if (CliSrv.loggedIn) {
                    Intent appIntent = new Intent(Act_inicio.this, Act_princ.class);
                    startActivity(appIntent);
                    finish();
                    return;
                }
                // Opens once per instance. There is no finish here, so polling continues
                // afterwards.
                if (!storeOpened && (CliSrv.updateInfo.length()>0))
                {
                    storeOpened = true; //oneshot
                    openStoreLink();
                }
            }
            if (pollCount==2)
            {
                Intent intent = new Intent("act.inicio.animacion.carga");
                broadcastIntent(intent);
            }
            // Tick 50 runs about 24.5 s after start. The connection-problem broadcast happens only
            // if no route has finished the activity by then.
            if (pollCount==50) broadcastIntent(new Intent("act.inicio.problema.conexion"));
            // Reached only when no route was taken, because every route returns after finish.
            handler.postDelayed(this, 500);
        }
    }; //Runnable()
}// end of final class
