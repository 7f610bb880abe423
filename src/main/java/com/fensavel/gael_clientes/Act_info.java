/*
 * Info screen: the contact button opens the Act_contactese screen, and acerca_de shows
 * CliSrv.aboutText in a dialog that cannot be cancelled. Any answer from a dialog comes back
 * through onDialogResult, which acts on none of them.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.mdku.sis.llamenosapp.R;

public class Act_info extends FragmentActivity implements MessageDialog.MessageDialogListener {

    Button contactButton;
    @Override
    public void onDialogResult(int id, int result) //dialog result callback
    {
        // The switch has no cases, so every id and result, including id 0 from acerca_de, is
        // ignored.
        switch (id)
        {
        }
    }


    public void showInfoDialog(int id, String title, String message)
    {
        MessageDialog msgDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        //now we remove message dialogs of the same NOTIFY ID to prevent them from cloning
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        // A dialog already holding the tag "msg_id_" + id is dismissed and removed first, so
        // repeated calls with one id leave only the newest dialog.
        if (prev != null)
        {
            DialogFragment df = (DialogFragment)prev;
            df.dismiss();
            t.remove(prev);
        }
        t.addToBackStack(null); //TODO: Proboblement hay que quitar esto, pero i dont know
        msgDialog.setArguments(args);
        msgDialog.setCancelable(false); //this means that the dialog cannot be cancelled. but is able to be destroyed
        msgDialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    public void acerca_de(View v) {
        // Id 0 gives the tag "msg_id_0", so a second tap replaces the open about dialog instead of
        // stacking another.
        showInfoDialog(0, "Acerca de esta aplicación", CliSrv.aboutText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_info);
        contactButton = (Button) findViewById(R.id.btn_contactese);

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Act_info.this is used because inside the anonymous listener, this refers to the
                // listener.
                Intent appIntent = new Intent(Act_info.this, Act_contactese.class);
                startActivity(appIntent);
            }
        });

    }
}
