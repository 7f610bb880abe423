/*
 * Drives the screen that waits for a phone line to be verified by an SMS code. A 300 ms poller on
 * the UI handler reads the shared state in CliSrv (verifState, verifResult, requestExpired and the
 * identifier) and turns each outcome into a local broadcast. A receiver registered in onCreate
 * maps each broadcast to a message dialog or to another screen. The code is sent either by the
 * poller when verifState reaches 2 or from the manual button, and both paths go through
 * submitCode. The first poll runs after onCreate returns, because it is posted to the same UI
 * thread, and onDestroy stops the poller and unregisters the receiver.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mdku.sis.llamenosapp.R;

/**
 * Implements MessageDialogListener so that dialogs opened by showMessage report back to
 * onDialogResult with the id they were given.
 */
public class Act_verif2 extends androidx.fragment.app.FragmentActivity implements MessageDialog.MessageDialogListener {
    GifImageView loadingGif;
    EditText codeInput;
    Button verifyNowButton,helpButton, verifyAgainButton;
    TextView titleText, detailsText,suffixText;
    int tickCount=0;
    LinearLayout codeLayout, verifyingLayout;
    BroadcastReceiver resultReceiver;
    /**
     * Filled with the six act.verif2 actions in onCreate, just before the receiver is registered
     * with it.
     */
    IntentFilter filter=new IntentFilter();
    /**
     * Created in onCreate and set back to null in onDestroy after its pending callbacks are
     * removed.
     */
    Handler handler=null;
    /**
     * Becomes true once the server-failure dialog is shown. The poller can send several failure
     * broadcasts before the first one is handled, so the receiver checks this flag again and shows
     * the dialog once.
     */
    boolean failureReported=false;

    /**
     * Sets the retry button's text and enabled state, and switches between the code-entry view and
     * the waiting view from CliSrv.verifState.
     */
    void updateButtons(){
        boolean canSend = CliSrv.canSendVerif(this);
        // Seconds since CliSrv last sent a verification, used below to keep retry disabled right
        // after a send.
        long secs= CliSrv.toSeconds(CliSrv.now()-CliSrv.verifSentTime);
        // Retry stays disabled for 4 seconds after the last send, even when CliSrv.canSendVerif allows
        // it.
        if (secs<=4)canSend=false;
        verifyAgainButton.setEnabled(canSend);
        if (!canSend){
            long secsSinceVerif=CliSrv.secondsSinceVerif(this);
            // The countdown assumes a 300-second wait. For example, secsSinceVerif=135 leaves 165 s,
            // shown as "2:45".
            long secsLeft=300-secsSinceVerif;
            long minsLeft=secsLeft/60;
            long secsPart=secsLeft%60;
            String s=String.format("%d:%02d",minsLeft,secsPart);
            s="Verificar línea otra vez\n(Esperá "+s+")";
            verifyAgainButton.setText(s);
        }
        else
        {
            verifyAgainButton.setText("Verificar línea otra vez");
        }

        // In state 2 the poller is about to send the code and in state 5 it has been sent, so the
        // waiting view replaces the entry controls. The gif's visibility marks which view is
        // showing, so each swap happens once instead of on every poll.
        if (CliSrv.verifState==2||CliSrv.verifState==5){
            if(loadingGif.getVisibility()==View.GONE) {
                verifyingLayout.setVisibility(View.VISIBLE);
                loadingGif.setVisibility(View.VISIBLE);
                codeLayout.setVisibility(View.GONE);
                verifyNowButton.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
                verifyAgainButton.setVisibility(View.GONE);
            }
        }
        else {
            if(loadingGif.getVisibility()==View.VISIBLE) {
                loadingGif.setVisibility(View.GONE);
                verifyingLayout.setVisibility(View.GONE);
                codeLayout.setVisibility(View.VISIBLE);
                verifyNowButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                verifyAgainButton.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Runs on the UI handler every 300 ms. Once the identifier is non-empty and registrationDone is
     * false, it posts "act.verif2.ok" and stops rescheduling itself.
     */
    private Runnable statusPoller=new Runnable() {
        @Override
        public void run() {
            tickCount++;
            if(!failureReported) {//Si el servidor informó un fallo enviamos mensaje
                // Any non-empty verifResult other than "OK" counts as a server failure. It is
                // broadcast again on every tick until the receiver sets failureReported.
                if (CliSrv.verifResult.length() > 0 && CliSrv.verifResult.equals("OK") == false) {
                    Intent i = new Intent("act.verif2.fallo.detalles");
                    broadcastLocally(i);
                }
            }
            // requestExpired is consumed here. State 0 means verification never started, so the
            // start error is sent; otherwise the "could not verify" error is sent. Clearing the
            // flag and resetting the state makes it fire once.
            if (CliSrv.requestExpired) {
                Intent i;
                if (CliSrv.verifState == 0) {
                    i = new Intent("act.verif2.error.inicio");
                } else {
                    i = new Intent("act.verif2.imposible.verificar");
                }
                broadcastLocally(i);
                CliSrv.verifState = 0;
                CliSrv.requestExpired = false;
            }
            // The code to send is in CliSrv.smsCode. submitCode moves the state to 5, so
            // the code is sent only once.
            if (CliSrv.verifState == 2) {
                submitCode(CliSrv.smsCode);
            }
            // States 3 and 4 are reset to 0 before broadcasting, so each code error is reported
            // once. The updateButtons call later in the same tick then brings back the entry view.
            if (CliSrv.verifState == 3) {
                CliSrv.verifState = 0;
                broadcastLocally(new Intent("act.verif2.error.codigo"));
            }
            if (CliSrv.verifState == 4) {
                CliSrv.verifState = 0;
                broadcastLocally(new Intent("act.verif2.error.codigo2"));
            }
            updateButtons();
            // Every tick that does not succeed reposts the poller. handler is still set here
            // because onDestroy removes pending callbacks before it nulls the handler.
            if (CliSrv.getIdentifier().length() > 0 && CliSrv.registrationDone== false) {
                broadcastLocally(new Intent("act.verif2.ok"));
            } else
                handler.postDelayed(this, 300);


        }
    };

    /**
     * Switches the loading gif's view to a software layer; onCreate calls it once, after the
     * layout is set.
     */
    void useSoftwareLayer(){
        View view=findViewById(R.id.GifImageView_cargando);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /**
     * The state is set to 5 before sending, so the poller, which only sends in state 2, does not
     * send again. updateButtons also keeps the waiting view on screen.
     */
    void submitCode(String code){
        CliSrv.verifState=5;
        CliSrv.sendVerifCode(code);

    }

    /**
     * Opens a non-cancelable dialog tagged "msg_id_" plus the id. Id 0 is used for plain notices
     * that onDialogResult ignores, 999 closes this screen and 1 returns to Act_verif1.
     */
    public void showMessage(int id,String title, String message){
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putBoolean("is_question",false);
        args.putString("title",title);
        args.putString("message",message);
        args.putInt("id", id);


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);//Quitar un diálogo previo con la misma etiqueta
        if (prev != null) {
            androidx.fragment.app.DialogFragment df = (androidx.fragment.app.DialogFragment) prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * LocalBroadcastManager delivers on the main thread after the current work ends, so the
     * receiver runs after the poll tick that sent the broadcast.
     */
    void broadcastLocally(Intent i) {
        // Enviar broadcast localmente
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    @Override
    public void onDialogResult(int id,int btn_pressed){
        if (id==1){
            Intent i = new Intent(this, Act_verif1.class);
            startActivity(i);
            finish();
        }

        if (id==999){
            finish();
        }



    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_verif2);

        // Without a valid session the user is sent to Act_inicio, and onCreate returns before the
        // handler or receiver exist. onDestroy handles this because it checks both for null.
        if (SessionChecker.isValid(this)==false){
            Intent i=new Intent(this, Act_inicio.class);
            startActivity(i);
            finish();
            return;
        }

        // When no number is recorded, secondsSinceVerif is called and its return value is not
        // used.
        if (CliSrv.lastNumber.length()==0)CliSrv.secondsSinceVerif((this));

        codeLayout=(LinearLayout)findViewById(R.id.ll_codigo);
        verifyingLayout=(LinearLayout)findViewById(R.id.ll_verificando);
        codeInput=findViewById(R.id.editCodigo);
        verifyNowButton=findViewById(R.id.btn_VerificarAhora);
        verifyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows notice 0. Otherwise the typed digits go through the same
                // submitCode path that the poller uses.
                if (codeInput.getText().toString().length()==0)
                    showMessage(0,"Debe especificar el código","Debe especificar los dígitos del código.");
                else
                    submitCode(codeInput.getText().toString());
            }
        });

        helpButton=findViewById(R.id.btn_AyudaCod);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showMessage(0,"¿No te ha llegado el código?","Es importante que verifiques que el número de teléfono esté bien ingresado. Asegurate que:\n\n1- El número de teléfono sea el correcto y tenga señal para recibir el SMS.\n2- Que corresponda a una línea celular (No se aceptan números de líneas fijas)"+
                        "\n3- Que tu número de teléfono no se encuentre en un registro NO LLAME, ya que nuestro proveedor no podrá enviarte el SMS.\n\n"+
                                    "Si persisten los problemas probá con otro número de teléfono válido, o comunicate con la empresa para obtener más asistencia.");


            }
        });


        loadingGif=(GifImageView)findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);

        loadingGif.setVisibility(View.GONE);
        titleText=(TextView)findViewById(R.id.txt_titVerif);
        detailsText=(TextView)findViewById(R.id.txt_DetallesVerif);
        suffixText=(TextView)findViewById(R.id.txt_Sufijo);
        verifyAgainButton=findViewById(R.id.btn_VerificarOtraVez);
        // Retry returns to Act_verif1 and closes this screen. The button can only be pressed when
        // updateButtons has enabled it.
        verifyAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Act_verif2.this, Act_verif1.class);
                startActivity(i);
                Act_verif2.this.finish();
            }
        });

        // Runs before the poller starts so the retry text and the view mode are already set on the
        // first frame.
        updateButtons();
        titleText.setText("Verificando línea \""+CliSrv.lastNumber+"\"");
        detailsText.setText("Estamos enviando un mensaje de texto (SMS) a la línea especificada ("+CliSrv.lastNumber+"). " +
                "Por favor, esperá mientras se recibe el mensaje. Si recibiste el mensaje y no" +
                " se completó automáticamente escribí los dígitos que figuran en el mensaje.");

        suffixText.setText("-Ejemplo");

        verifyingLayout.setVisibility(View.GONE);

        useSoftwareLayer();

        // An existing handler is reused. removeCallbacks ensures that only one poller chain is
        // ever queued.
        if (handler==null)handler=new Handler();

        handler.removeCallbacks(statusPoller);
        handler.postDelayed(statusPoller, 0);


        filter.addAction("act.verif2.ok");//Verificación correcta
        filter.addAction("act.verif2.error.inicio");//Error al iniciar
        filter.addAction("act.verif2.fallo.detalles");//Fallo informado por el servidor
        filter.addAction("act.verif2.imposible.verificar");//No se pudo enviar la solicitud
        filter.addAction("act.verif2.error.codigo");//Codigo incorrecto
        filter.addAction("act.verif2.error.codigo2");//Error al enviar el codigo
        // Each action arrives in its own intent, so only one of these independent ifs matches per
        // delivery.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String msg = "";
                if (action.equals("act.verif2.error.inicio")) {
                    msg="No se pudo iniciar el proceso de registración. Por favor, volvé a intentarlo en un instante.";
                    showMessage(0,"Imposible registrar",msg);
                }
                if (action.equals("act.verif2.fallo.detalles")) {
                    // Fills in a generic text when the server gave no detail; that text is stored
                    // back into CliSrv.verifFailDetails.
                    if (!failureReported) {//No repitas esto dos veces
                        failureReported=true;
                        if (CliSrv.verifFailDetails.length()==0)CliSrv.verifFailDetails="Es posible que el servicio se encuentre suspendido o limitado.\n\nPor favor, intentalo más tarde o comunicate con la empresa.";
                        showMessage(999, "No se pudo iniciar la registración", CliSrv.verifFailDetails);
                    }
                }

                if (action.equals("act.verif2.imposible.verificar")) {
                    msg="No se pudo realizar la verificación ahora. No fue posible enviar la solicitud al servicio. Por favor, verificá la conexión a Internet de tu equipo y volvé a intentarlo.";
                    showMessage(0,"Imposible verificar",msg);
                }

                if (action.equals("act.verif2.error.codigo")) {
                    msg = "El código que indicaste no es correcto.\n\nNota: Si recibiste varios códigos indicanos el último código que hayas recibido";
                    showMessage(0, "Código incorrecto", msg);
                }
                if (action.equals("act.verif2.error.codigo2")) {
                    msg = "Hubo un problema al enviar el código. Volvé a intentarlo en un momento, o comunicate con la empresa. ¡Muchas gracias!";
                    showMessage(0, "Error al enviar el código", msg);
                }
                if (action.equals("act.verif2.ok")) {
                    // Setting registrationDone stops the poller's success condition from firing again.
                    CliSrv.registrationDone=true;
                    // finish() comes before startActivity, and both still run, so this screen
                    // closes as Act_princ opens.
                    finish();
                    Intent i = new Intent(Act_verif2.this, Act_princ.class);
                    startActivity(i);
                }
            }
        };
        // Uses the same LocalBroadcastManager instance as broadcastLocally; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        if (handler!=null) {
            // Clearing every queued callback stops the poller from running against the destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        handler=null;
        if (resultReceiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

}
