/*
 * Explains why a request could not be placed, using the address error details kept in CliSrv, and
 * offers dial buttons and a way back to the main screen. The back button finishes this screen and
 * returns to Act_princ.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mdku.sis.llamenosapp.R;

public class Act_problema_solicitar extends Activity
{
    Button backButton;
    TextView reasonText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_problema_solicitar);

        reasonText = findViewById(R.id.txt_Motivo);
        // A non-empty CliSrv.addrError replaces the layout text. Otherwise a non-empty badAddrCode is
        // appended to the layout text. If both are empty, the layout text stays as it is.
        if (CliSrv.addrError.length() > 0)
            reasonText.setText(CliSrv.addrError);
        else if (CliSrv.badAddrCode.length() > 0)
        {
            String oldText = reasonText.getText().toString();
            reasonText.setText(String.format("%s\n\nMotivo sin detalles: %s", oldText, CliSrv.badAddrCode));
        }

        backButton = findViewById(R.id.btn_regresar_principal);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // CLEAR_TOP removes any activities above an existing Act_princ in the task;
                // together with NEW_TASK this sends the user back to the main screen instead of to
                // the request form.
                finish();

                Intent intent = new Intent(Act_problema_solicitar.this, Act_princ.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The number comes from the tapped view's tag, so every view wired to this handler must carry
     * a tag; a missing tag throws a NullPointerException. If there is no dialer, nothing happens.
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
