/*
 * Collects the phone number to verify. Two paths lead to Act_verif2. In the first, onCreate
 * launches the system phone-number hint picker with request code 9999, and a picked number goes
 * straight to verification. In the second, the user types either a local number (prefix plus
 * number, ten characters in total) or a foreign one (country code plus number), confirms it in
 * question dialog id 1, and onDialogResult continues. Both paths end in goToVerification, which
 * saves the number through CliSrv.saveVerif.
 */
package com.fensavel.gael_clientes;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hbb20.CountryCodePicker;
import com.mdku.sis.llamenosapp.R;

public class Act_verif1 extends androidx.fragment.app.FragmentActivity implements MessageDialog.MessageDialogListener
{
    /**
     * This activity itself, set at construction; it is passed on to CliSrv.saveVerif.
     */
    Context context = this;

    CountryCodePicker countryPicker;
    LinearLayout localPhoneLayout;
    LinearLayout foreignPhoneLayout;
    CheckBox foreignCheckBox;
    Button nextButton;

    /**
     * Built by the Siguiente handler before the confirmation question is shown, and read later by
     * onDialogResult. The question therefore confirms exactly the value stored here.
     */
    String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_verif1);

        if (SessionChecker.isValid(this) == false)
        {
            startActivity(new Intent(this, Act_inicio.class));
            finish();
            return;
        }

        // Launched on every onCreate that passes the session check, so the picker appears over the
        // form and shows again if the activity is recreated.
        requestPhoneHint();

        countryPicker = (CountryCodePicker)findViewById(R.id.ccp);

        localPhoneLayout = (LinearLayout)findViewById(R.id.ll_telefono);
        foreignPhoneLayout = (LinearLayout)findViewById(R.id.ll_telefono_extranjero);

        // The local-number layout is the default. The checkbox handler swaps which of the two
        // layouts is visible.
        localPhoneLayout.setVisibility(View.VISIBLE);
        foreignPhoneLayout.setVisibility(View.GONE);

        foreignCheckBox = (CheckBox)findViewById(R.id.ck_extranjero);
        foreignCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (foreignCheckBox.isChecked())
                {
                    localPhoneLayout.setVisibility(View.GONE);
                    foreignPhoneLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    localPhoneLayout.setVisibility(View.VISIBLE);
                    foreignPhoneLayout.setVisibility(View.GONE);
                }
            }
        });

        nextButton = (Button)findViewById(R.id.btn_Siguiente);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String title, message;

                if (foreignCheckBox.isChecked())
                {
                    EditText phoneNumberEdit = (EditText)findViewById(R.id.editNumeroEnPais);
                    if (phoneNumberEdit.getText().toString().length() == 0)
                    {
                        title = "Te falt\u00F3 el n\u00FAmero";
                        message = "Especificanos el n\u00FAmero de tu l\u00EDnea en tu pa\u00EDs.";
                        showMessage(0, title, message);
                        return;
                    }

                    // Foreign format is the country code with its plus sign, a space, then the
                    // digits as typed, for example "+34" and "612345678" give "+34 612345678".
                    // Only emptiness is checked on this path.
                    phoneNumber = countryPicker.getSelectedCountryCodeWithPlus() + " " + phoneNumberEdit.getText().toString();
                    message = "Vamos a verificar el siguiente n\u00FAmero: \n\n" + phoneNumber + "\n\nAsegurate que est\u00E9 completo y bien escrito. \u00BFContinuamos entonces con la verificaci\u00F3n?";
                    showQuestion(1, "\u00BFVerificamos ahora tu n\u00FAmero?", message);
                }
                else
                {
                    EditText prefixEdit = (EditText)findViewById(R.id.editPrefijo);
                    EditText numberEdit = (EditText)findViewById(R.id.editNumero);

                    if (prefixEdit.getText().toString().length() == 0)
                    {
                        title = "Especific\u00E1 el prefijo";
                        message = "Especificanos el prefijo de tu l\u00EDnea.";
                        showMessage(0, title, message);
                        return;
                    }

                    if (numberEdit.getText().toString().length() == 0)
                    {
                        title = "Te falt\u00F3 el n\u00FAmero";
                        message = "Especificanos el n\u00FAmero de tu l\u00EDnea.";
                        showMessage(0, title, message);
                        return;
                    }

                    // Lengths count characters as typed. For example, prefix "11" (2) plus number
                    // "12345678" (8) makes 10 and passes, while "11" plus "1234567" makes 9 and is
                    // rejected. The stored value joins them with no separator, "1112345678".
                    if (prefixEdit.getText().toString().length() + numberEdit.getText().toString().length() != 10)
                    {
                        title = "Se necesitan diez d\u00EDgitos";
                        message = "Entre el prefijo y el n\u00FAmero de tel\u00E9fono se necesitan 10 d\u00EDgitos en total.";
                        showMessage(0, title, message);
                        return;
                    }

                    Act_verif1.this.phoneNumber = prefixEdit.getText().toString() + numberEdit.getText().toString();
                    message = "Vamos a verificar el siguiente n\u00FAmero: \n\n" + Act_verif1.this.phoneNumber + "\n\n\u00BFQuer\u00E9s continuar con la verificaci\u00F3n?";
                    showQuestion(1, "\u00BFVerificamos ahora?", message);
                }
            }
        });
    }

    /**
     * useSms is false for a typed number and true for one picked from the hint; it is passed to
     * CliSrv.saveVerif as the SMS flag. Finishing here keeps Back from returning to this form.
     */
    void goToVerification(Context context, String phoneNumber, boolean useSms)
    {
        CliSrv.saveVerif(context, phoneNumber, useSms);
        startActivity(new Intent(this, Act_verif2.class));
        finish();
    }

    /**
     * Validation messages use id 0, which onDialogResult ignores; they are non-cancelable, and a
     * message with the same tag is dismissed before the new one shows.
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
     * Same tag scheme as showMessage, but flagged as a question. The removal of any previous
     * dialog is committed, and the old one is dismissed with dismissAllowingStateLoss so it does
     * not throw after state is saved. The dialog is left cancelable.
     */
    public void showQuestion(int id, String title, String message)
    {
        MessageDialog msg = new MessageDialog();
        Bundle msgParams = new Bundle();
        msgParams.putBoolean("is_question", true);
        msgParams.putString("title", title);
        msgParams.putString("message", message);
        msgParams.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null)
        {
            androidx.fragment.app.DialogFragment prevMsg = (androidx.fragment.app.DialogFragment)prev;
            prevMsg.dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        msg.setArguments(msgParams);

        msg.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    void requestPhoneHint()
    {
        // The Credentials API hint request asks the system to offer the device's phone numbers;
        // the picker's result arrives in onActivityResult under request code 9999.
        GoogleApiClient apiClient = new GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build();

        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
        try
        {
            startIntentSenderForResult(
                intent.getIntentSender(),
                9999, null, 0, 0, 67108864);
        }
        catch (android.content.IntentSender.SendIntentException e)
        {
            // When the picker cannot be launched, the error is only printed and the user fills in
            // the form by hand.
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogResult(int id, int result)
    {
        switch (id)
        {
            case 1:
            {
                // Only result 1 from the confirmation continues. Any other answer leaves the user
                // on the form to correct the number.
                if (result == 1)
                    goToVerification(context, phoneNumber, false);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9999)
        {
            // A dismissed picker gives no data or no credential, and then nothing happens.
            // Otherwise the credential id holds the picked number and is sent on with the SMS flag
            // set to true.
            if (data != null)
            {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (credential != null)
                {
                    goToVerification(context, credential.getId(), true);
                }
            }
        }
    }
}
