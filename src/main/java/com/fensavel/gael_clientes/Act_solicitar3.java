/*
 * Confirmation screen shown after a request is placed. It requires a valid session, resets
 * CliSrv.datosStatus to 0 and shows a fixed high-demand notice. When CliSrv.datosMessage is
 * non-empty, it also shows that message as HTML. The orders button closes both this screen and the
 * request form, then opens Act_pedidos.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mdku.sis.llamenosapp.R;

public class Act_solicitar3 extends Activity
{
    Button pedidosButton;

    TextView atencionText;

    LinearLayout posVrLayout;
    TextView posVrText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (SessionChecker.isValid(this) == false)
        {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }

        setContentView(R.layout.act_solicitar3);

        // Reset each time this screen is created, after the layout is set and only when the
        // session is valid.
        CliSrv.datosStatus = 0;

        pedidosButton = (Button)findViewById(R.id.btn_pedidos);
        pedidosButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Act_solicitar.instance is a static reference to the request form. Finishing it
                // keeps Back from Act_pedidos from returning to a form that was already submitted;
                // when it is null, only this screen closes.
                if (Act_solicitar.instance != null)
                    Act_solicitar.instance.finish();
                finish();

                Intent intent = new Intent(Act_solicitar3.this, Act_pedidos.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        atencionText = findViewById(R.id.tv_Atencion);
        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // one-argument form. Both render the same text with a bold heading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            atencionText.setText(Html.fromHtml("<b>Ten\u00E9 en cuenta:</b> Cuando hay alta demanda (Ejemplo: Cuando llueve) el proceso de despacho y posterior arribo del m\u00F3vil puede demorarse m\u00E1s de lo habitual (Dependiendo de la zona de tu pedido). En todo caso, no te preocupes: Te avisaremos cuando hayamos asignado un m\u00F3vil a tu pedido y tambi\u00E9n cuando el m\u00F3vil est\u00E9 llegando.", Html.FROM_HTML_MODE_LEGACY));
        else
            atencionText.setText(Html.fromHtml("<b>Ten\u00E9 en cuenta:</b> Cuando hay alta demanda (Ejemplo: Cuando llueve) el proceso de despacho y posterior arribo del m\u00F3vil puede demorarse m\u00E1s de lo habitual (Dependiendo de la zona de tu pedido). En todo caso, no te preocupes: Te avisaremos cuando hayamos asignado un m\u00F3vil a tu pedido y tambi\u00E9n cuando el m\u00F3vil est\u00E9 llegando."));

        posVrLayout = (LinearLayout)findViewById(R.id.ll_textoPosVR);
        // Hidden by default and shown only when datosMessage is non-empty. Its text is parsed as
        // HTML.
        posVrLayout.setVisibility(View.GONE);
        if (CliSrv.datosMessage.length() > 0)
        {
            posVrLayout.setVisibility(View.VISIBLE);
            posVrText = (TextView)findViewById(R.id.tv_textoPosVR);
            posVrText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(CliSrv.datosMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(CliSrv.datosMessage));
        }
    }

    /**
     * The dial number comes from the tapped view's tag, which must be set. ACTION_DIAL only fills
     * in the dialer, and a missing dialer is ignored.
     */
    public void llamar_a(View v)
    {
        String number = v.getTag().toString();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        try
        {
            startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
        }
    }
}
