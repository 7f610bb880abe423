package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mdku.sis.llamenosapp.R;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;

/**
 * Options screen. Back never closes it directly; it only closes through dialog id 1 being answered
 * with result 1, or through Save. Dialog id 0 is the TTS notice and is ignored on return.
 */
public class Act_opciones extends FragmentActivity implements MessageDialog.MessageDialogListener {

    Context context;

    MapView mapView;

    // Definir los objetos Button
    Button saveButton;
    Button ringtoneAssignedButton;
    Button ringtoneHomeButton;
    Button testTtsButton;
    Button clearCacheButton;

    // Definir los controles de la interfaz de usuario
    CheckBox ttsCheckBox;
    CheckBox notifyAssignedCheckBox;
    CheckBox notifyHomeCheckBox;
    EditText defaultMessageEdit;

    // Función estática para obtener el tamaño del archivo de caché
    public static long getCacheFileSize(Context context) {
        // Obtener las preferencias compartidas por defecto
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Cargar la configuración del mapa a partir de las preferencias
        Configuration.getInstance().load(context, prefs);

        // Obtener la ruta del archivo de caché
        File file = new File(Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + SqlTileWriter.DATABASE_FILENAME);

        // Devolver el tamaño del archivo si existe, de lo contrario, devolver 0
        return file.exists() ? file.length() : 0;
    }

    // Función para cargar la configuración almacenada y actualizar los controles de la interfaz de usuario
    void loadSettings() {
        // Enable_TTS is stored as the text TRUE or FALSE. A missing key reads as empty and leaves
        // TTS unchecked.
        EncryptedSharedPreferences sharedPref = EncryptedSharedPreferences.open(context, "CliSrv", MODE_PRIVATE);

        // Configurar el estado de las casillas de verificación basadas en las preferencias almacenadas
        ttsCheckBox.setChecked(sharedPref.getString("Enable_TTS", "").equals("TRUE"));
        defaultMessageEdit.setText(sharedPref.getString("Def_Msg_Pedidos", ""));
        // Both notify boxes come from the static CliSrv fields rather than from this store, so
        // they show the values held in memory.
        notifyAssignedCheckBox.setChecked(CliSrv.avisoAsignado);
        notifyHomeCheckBox.setChecked(CliSrv.avisoDomicilio);

        // Habilitar o deshabilitar el botón de TTS según el estado de la casilla de verificación
        testTtsButton.setEnabled(ttsCheckBox.isChecked());
    }

    // Implementación del método de la interfaz MessageDialog.MessageDialogListener
    @Override
    public void onDialogResult(int id, int result) {
        // Si se confirma la salida, cerrar la actividad
        if (id == 1 && result == 1) finish();
    }

    // Pedir confirmación antes de salir sin guardar
    @Override
    public void onBackPressed() {
        // Mostrar un diálogo para confirmar si se realmente se desea salir sin guardar cambios
        showQuestion(1, "¿Salir sin guardar cambios?", "¿Querés realmente salir de esta sección sin guardar los cambios realizados?");
    }

    // Liberar el proveedor de mosaicos del mapa, que nunca se agrega a la pantalla
    @Override
    protected void onDestroy() {
        if (mapView != null) mapView.onDetach();
        super.onDestroy();
    }

    // Método para mostrar un mensaje de advertencia en un diálogo personalizado
    public void showMessage(int id, String titulo, String mensaje) {
        // Crear un diálogo personalizado de mensaje
        MessageDialog dialog = new MessageDialog();

        // Crear un paquete de argumentos para el diálogo
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_question", false);
        arguments.putString("title", titulo);
        arguments.putString("message", mensaje);
        arguments.putInt("id", id);

        // Obtener la transacción de fragmento
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Verificar si ya existe un fragmento con el mismo ID
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        // The tag is built from the id, so a second call with the same id finds the dialog still
        // registered under that tag here.
        if (prev != null) {
            ((androidx.fragment.app.DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        // Establecer los argumentos y mostrar el diálogo
        dialog.setArguments(arguments);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    // Método para mostrar una pregunta en un diálogo personalizado
    public void showQuestion(int id, String titulo, String mensaje) {
        // Crear un diálogo personalizado de mensaje
        MessageDialog dialog = new MessageDialog();

        // Crear un paquete de argumentos para el diálogo
        Bundle arguments = new Bundle();
        // This flag is what makes the dialog ask a question and report a result; showMessage sets
        // it to false.
        arguments.putBoolean("is_question", true);
        arguments.putString("title", titulo);
        arguments.putString("message", mensaje);
        arguments.putInt("id", id);

        // Obtener la transacción de fragmento
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Verificar si ya existe un fragmento con el mismo ID
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            ((androidx.fragment.app.DialogFragment) prev).dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        // Establecer los argumentos y mostrar el diálogo
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    // Método para guardar los cambios en las preferencias compartidas y aplicar las configuraciones
    void saveSettings() {
        // Enable_TTS is written as the same TRUE or FALSE text that loadSettings compares against.
        EncryptedSharedPreferences sharedPref = EncryptedSharedPreferences.open(context, "CliSrv", MODE_PRIVATE);

        // Guardar el estado de TTS en las preferencias compartidas
        if (ttsCheckBox.isChecked()) sharedPref.edit().putString("Enable_TTS", "TRUE").apply();
        else sharedPref.edit().putString("Enable_TTS", "FALSE").apply();

        // Habilitar o deshabilitar TTS si es necesario
        if (ttsCheckBox.isChecked()) {
            CliSrv.sendStartTts(context);
        } else {
            CliSrv.sendStopTts(context);
        }

        // Guardar el mensaje predeterminado en las preferencias compartidas
        sharedPref.edit().putString("Def_Msg_Pedidos", defaultMessageEdit.getText().toString()).apply();

        // Guardar el estado de las casillas de verificación en las preferencias compartidas
        CliSrv.avisoAsignado = notifyAssignedCheckBox.isChecked();
        // The static fields are set before they are persisted, so the running session sees the
        // change without reloading preferences.
        CliSrv.avisoDomicilio = notifyHomeCheckBox.isChecked();
        sharedPref.edit().putBoolean("Aviso_Movil_Asignado", CliSrv.avisoAsignado).apply();
        sharedPref.edit().putBoolean("Aviso_Movil_En_Domicilio", CliSrv.avisoDomicilio).apply();
    }

    // Método para actualizar el tamaño del archivo de caché en la interfaz de usuario
    void updateCacheSizeLabel() {
        // Sizes below 300000 bytes are shown as zero. For example, 250000 bytes shows as 0, while
        // 1500000 bytes is formatted normally.
        long cacheSize = getCacheFileSize(this);
        String formattedSize;

        // Si el tamaño es menor a 300000 bytes, mostrar 0
        if (cacheSize < 300000) cacheSize = 0;

        // Formatear el tamaño del archivo en una cadena legible
        formattedSize = android.text.format.Formatter.formatFileSize(this, cacheSize);

        // Actualizar el TextView en la interfaz de usuario
        ((TextView) findViewById(R.id.txtOSMCacheSize)).setText("Tamaño actual del caché de mapas: " + formattedSize);
    }

    // Método para seleccionar un tono de llamada y gestionar las preferencias correspondientes
    void pickRingtone(int requestCode) {
        // The checkbox state is read, not the saved value, so an unsaved TTS toggle already blocks
        // the picker.
        EncryptedSharedPreferences sharedPref = EncryptedSharedPreferences.open(context, "CliSrv", MODE_PRIVATE);

        // Verificar si TTS está activado y mostrar un mensaje si es así
        if (ttsCheckBox.isChecked()) {
            showMessage(0, "TTS está activado", "El servicio de texto a voz (TTS) está activado y el sistema usará el servicio para hacer el aviso. Para utilizar un tono, por favor desactivá TTS.");
            return;
        }

        // Configurar la URI del tono existente y el título según el requestCode
        Uri curRingtone = null;
        String pickerTitle = "";
        if (requestCode == 1) {
            curRingtone = Uri.parse(sharedPref.getString("Tono_Asignado", ""));
            pickerTitle = "Tono para pedido asignado";
        }
        if (requestCode == 2) {
            curRingtone = Uri.parse(sharedPref.getString("Tono_Domicilio", ""));
            pickerTitle = "Tono para móvil en el domicilio";
        }

        // Crear y configurar el intent para seleccionar un tono
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, pickerTitle);
        // requestCode is passed on to startActivityForResult; onActivityResult only handles 1 and
        // 2, so any other requestCode opens a picker whose result is dropped.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, curRingtone);

        // Iniciar la actividad para seleccionar el tono
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker fails the RESULT_OK test, so the stored tone stays as it was.
        EncryptedSharedPreferences sharedPref = EncryptedSharedPreferences.open(context, "CliSrv", MODE_PRIVATE);

        // Manejar el resultado de la selección del tono para "Pedido asignado"
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // The picker returns a null URI when no tone is chosen. That is stored as an empty
            // string rather than left unchanged.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null)
                sharedPref.edit().putString("Tono_Asignado", uri.toString()).apply();
            else
                sharedPref.edit().putString("Tono_Asignado", "").apply();
        }

        // Manejar el resultado de la selección del tono para "En domicilio"
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null)
                sharedPref.edit().putString("Tono_Domicilio", uri.toString()).apply();
            else
                sharedPref.edit().putString("Tono_Domicilio", "").apply();
        }
    }

    // Método para limpiar el caché de mosaicos de mapas
    public void clearTileCache(Context context) {
        // This relies on mapView and its tile source having been set up in onCreate.
        SqlTileWriter tileCache = new SqlTileWriter();
        tileCache.purgeCache(mapView.getTileProvider().getTileSource().name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is checked before setContentView, so on failure the views and context stay
        // null; the early return keeps the rest of onCreate from running.
        if (!SessionChecker.isValid(this)) {
            Intent intent = new Intent(this, Act_inicio.class);
            startActivity(intent);
            finish();
            return;
        }

        context = this;

        setContentView(R.layout.act_opciones);

        // Obtener el contexto de la aplicación
        Context appContext = getApplicationContext();

        // Configurar la vista de mosaico para OSM
        mapView = new MapView(appContext);
        // This map view is never added to the layout. It exists so the clear-cache button and
        // clearTileCache can reach its tile provider.
        XYTileSource src = new XYTileSource("ghot", 1, 20, 256, ".png", CliSrv.getOsmList(appContext), "© OpenStreetMap contributors");
        mapView.setTileSource(src);

        // Actualizar el tamaño del caché en la interfaz de usuario
        updateCacheSizeLabel();

        // Vincular vistas de la interfaz de usuario
        saveButton = findViewById(R.id.btn_GuardarOpciones);
        ringtoneAssignedButton = findViewById(R.id.btn_TonoAsignar);
        ringtoneHomeButton = findViewById(R.id.btn_TonoDomicilio);
        testTtsButton = findViewById(R.id.btn_TestTTS);
        clearCacheButton = findViewById(R.id.btn_OSMCacheClear);
        ttsCheckBox = findViewById(R.id.ck_tts);
        // This keeps the test button in step with the checkbox before anything is saved.
        ttsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testTtsButton.setEnabled(ttsCheckBox.isChecked());
            }
        });
        notifyAssignedCheckBox = findViewById(R.id.ck_avisar_movil_asignado);
        notifyHomeCheckBox = findViewById(R.id.ck_avisar_movil_en_domicilio);
        defaultMessageEdit = findViewById(R.id.et_defMensaje);

        // Cargar configuración guardada
        loadSettings();

        // Configuración de los listeners para los botones
        testTtsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TTS is enabled here even if the checkbox is not yet saved, so the test works
                // before Save is pressed.
                CliSrv.sendStartTts(context);
                String msg = "Este es un ejemplo del servicio de texto a voz de tu teléfono.";
                CliSrv.sendTts(context, msg);
            }
        });

        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getTileProvider().clearTileCache();
                clearTileCache(appContext);
                // The label is refreshed after the clear so it shows the new size.
                updateCacheSizeLabel();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are saved before finishing, so leaving through Save skips the
                // unsaved-changes question that Back shows.
                saveSettings();
                finish();
            }
        });

        ringtoneAssignedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickRingtone(1);
            }
        });

        ringtoneHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickRingtone(2);
            }
        });
    }
}
