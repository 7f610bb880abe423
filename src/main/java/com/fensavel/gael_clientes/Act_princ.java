/*
 * Runs the client app's main screen. onCreate, onStart and onResume each check SessionChecker. On
 * an invalid session they open Act_inicio and finish this activity. A valid creation loads the
 * osmdroid configuration, prepares CliSrv, shows the layout and wires buttons that open the
 * request, orders, rating, settings and info screens or share the app. Right after registration it
 * shows a one-time message, and closing that message triggers the notification permission request;
 * otherwise the request is made at once. When CliSrv allows it, a Play in-app review is requested
 * and ReviewFlowListener records its completion.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mdku.sis.llamenosapp.R;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Act_princ extends androidx.fragment.app.FragmentActivity
        implements MessageDialog.MessageDialogListener

{
    /**
     * Application context, used where a context must not hold the activity: shared preferences,
     * the osmdroid configuration and the permission check.
     */
    private Context appContext;

    private MapView mapView = null;
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationGestureOverlay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        // Runs before the session check below, so the review gate and saveLastPedidoCalif are
        // evaluated even when this activity then redirects to Act_inicio.
        requestReview(this);

        refresh();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The osmdroid configuration is read from the default shared preferences, then the user
        // agent is overridden; osmdroid sends it as the HTTP User-Agent when downloading map
        // tiles.
        Configuration.getInstance().load(appContext, prefs);
        Configuration.getInstance().setUserAgentValue("com.mdku.sis.llamenosapp");

        // The return stops onCreate here, so on an invalid session the layout and listeners are
        // never set up and no CliSrv counters change.
        if (SessionChecker.isValid(this) == false)
        {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }

        // Both CliSrv calls run on every onCreate that passes the session check, including when
        // the system recreates the activity.
        CliSrv.initRequestSlots();

        CliSrv.incrementAbiertos(this);

        setContentView(R.layout.act_princ);

        Button btn_share = (Button)findViewById(R.id.boton_compartir);
        Button btn_request = (Button)findViewById(R.id.btn_solicitar);
        Button btn_orders = (Button)findViewById(R.id.btn_pedidos);
        Button btn_rating = (Button)findViewById(R.id.btn_calificar);
        // The rating button's label comes from CliSrv.califButtonText as it stands when the screen
        // is created.
        btn_rating.setText(CliSrv.califButtonText);
        Button btn_settings = (Button)findViewById(R.id.btn_ajustes);
        Button btn_info = (Button)findViewById(R.id.btn_info);
        Button btn_call = (Button)findViewById(R.id.btn_llamar);

        // registrationDone marks the first pass after registration. It is cleared right away so the
        // thank-you message shows only once. The permission request is then made from
        // onDialogResult, so the system prompt comes after the user closes this message.
        if (CliSrv.registrationDone)
        {
            CliSrv.registrationDone = false;

            String msg = "La registraci\u00F3n ha terminado correctamente. La aplicaci\u00F3n est\u00E1 activada.";
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The warning
            // about the coming prompt is appended only when it is not yet granted, so older
            // devices get just the thank-you text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    msg += "\n\nEl sistema te va a pedir ahora tu permiso para mostrarte notificaciones. Te recomendamos aceptar el permiso as\u00ED te podemos enviar los avisos necesarios cuando hagas tus pedidos.";
            // Id 1 is what onDialogResult matches to request the permission once this
            // non-cancelable message is closed.
            showMessage(1, "Muchas gracias", msg);
        }
        else
        {
            requestNotificationPermission();
        }

        btn_share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareApp();
            }
        });

        btn_request.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Act_princ.this, Act_solicitar.class);
                startActivity(i);
            }
        });

        btn_orders.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Act_princ.this, Act_pedidos.class);
                startActivity(i);
            }
        });

        btn_rating.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Act_princ.this, Act_calif.class);
                startActivity(i);
            }
        });

        btn_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Act_princ.this, Act_opciones.class);
                startActivity(intent);
            }
        });

        btn_info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Act_princ.this, Act_info.class));
            }
        });
    }

    @Override
    public void onPause()
    {
        if (mapView != null)
            mapView.onPause();

        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same session check as onCreate and onStart, so a session that ends while the app is in
        // the background sends the user back to Act_inicio on return.
        if (SessionChecker.isValid(this) == false)
        {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }

        // On a fresh start onCreate and onResume both call requestReview; each call passes through
        // the CliSrv.shouldShowCalif gate on its own.
        requestReview(this);

        refresh();

        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (SessionChecker.isValid(this) == false)
        {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Asks Play for review information asynchronously and hands the result to launchReviewFlow.
     * saveLastPedidoCalif is saved before the request is made, so it is stored even if the request
     * fails or no dialog appears.
     */
    private void requestReview(final Context context)
    {
        if (CliSrv.shouldShowCalif(context) == false)
            return;

        CliSrv.saveLastPedidoCalif(context);

        final ReviewManager reviewManager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> launchReviewFlow(reviewManager, context, task));
    }

    /**
     * Shows a non-cancelable MessageDialog tagged "msg_id_" plus the id. A dialog already showing
     * under the same tag is dismissed first, so only one message per id is visible. Its close
     * event comes back through onDialogResult with the same id.
     */
    public void showMessage(int id, String title, String message)
    {
        MessageDialog msg = new MessageDialog();
        Bundle msgParams = new Bundle();
        msgParams.putBoolean("is_question", false);
        msgParams.putString("title", title);
        msgParams.putString("message", message);
        msgParams.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null)
        {
            androidx.fragment.app.DialogFragment prevMsg = (androidx.fragment.app.DialogFragment)prev;
            prevMsg.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        msg.setArguments(msgParams);
        msg.setCancelable(false);
        msg.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Only id 1 (the registration message) has an action. Id 0, used by shareApp's error message,
     * falls through with no effect.
     */
    @Override
    public void onDialogResult(int id, int result)
    {
        // Any dialog result clears registrationDone, not only the registration message.
        CliSrv.registrationDone = false;
        switch (id)
        {
            case 1:
            {
                requestNotificationPermission();
                break;
            }
        }
    }

    /**
     * A failed request task is dropped with no retry. On success the review dialog is launched,
     * and ReviewFlowListener runs when that flow completes.
     */
    private void launchReviewFlow(ReviewManager manager, Context context, Task<ReviewInfo> task)
    {
        if (task.isSuccessful())
        {
            ReviewInfo reviewInfo = task.getResult();

            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);

            flow.addOnCompleteListener(new ReviewFlowListener(this, context));
        }
    }

    void refresh()
    {
    }

    /**
     * Its public signature with a View argument matches the form used by a layout android:onClick
     * handler. ACTION_DIAL only opens the dialer with the number filled in and places no call. If
     * no dialer app exists, the exception is caught and nothing happens.
     */
    public void llamar(View v)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "5550100000"));
        try
        {
            startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
        }
    }

    /**
     * Sends a plain-text ACTION_SEND through a chooser. The app name is the subject, and the text
     * holds a Play Store link built from getPackageName. Any exception while building or starting
     * it shows message id 0 instead.
     */
    void shareApp()
    {
        try
        {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            String appName = getResources().getString(R.string.app_name);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Descarg\u00E1 la aplicaci\u00F3n oficial de " + appName + " desde esta direcci\u00F3n:\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
            String title = "Seleccion\u00E1 el destino para compartir la aplicaci\u00F3n";
            Intent chooser = Intent.createChooser(sendIntent, title);
            startActivity(chooser);
        }
        catch (Exception e)
        {
            String title = "\u00A1No se pudo compartir!";
            String message = "Ocurri\u00F3 un error mientras se intentaba mostrar las opciones.";
            showMessage(0, title, message);
        }
    }

    /**
     * Does nothing below API 33 or when the permission is already granted; otherwise the system
     * prompt is requested with request code 0.
     */
    void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
    }
}
