/*
 * Reads text aloud through the platform TextToSpeech engine and picks a Spanish voice when one is
 * available. The engine starts asynchronously, and until onInit reports success, speak only
 * appends text to pendingText. onInit then sets the language, sends the local broadcast
 * "act.tts.iniciado" and speaks all the queued text in one call. The first failed speak queues its
 * text, releases the engine and builds a new one, whose onInit speaks the text again. If the
 * Spanish voice data is missing, onInit sends "act.tts.datos.faltantes" and the object stays not
 * ready.
 */
package app.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SpeechSynthesizer implements TextToSpeech.OnInitListener
{
   private String utteranceTag = "com.fensavel.gael_clientes.TTS";
   private String pendingText = "";

   private TextToSpeech tts;
   private Context context;

   private boolean ready = false;
   /**
    * Counts failed speak calls in a row and is reset to 0 by the next successful one.
    */
   private int retryCount = 0;
   private boolean retried = false;

   public SpeechSynthesizer(Context context) {
      this.tts = new TextToSpeech(context, this);
      this.context = context;
   }

   /**
    * Any of the three available results counts. Missing data, an unsupported language or an
    * exception from the engine all give false.
    */
   private boolean isLocaleAvailable(Locale locale) {
      try {
         int result = this.tts.isLanguageAvailable(locale);
         if (result == TextToSpeech.LANG_AVAILABLE
                 || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                 || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            return true;
      } catch (Exception e) {
      }
      return false;
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private boolean speakWithId(String text, HashMap<String, String> params) {
      // The id comes from this object's hash, so every request from this instance uses the same
      // utterance id.
      String utteranceId = String.valueOf(this.hashCode());
      Bundle bundle = new Bundle();
      // params holds the stream as a string, so it is parsed back to the int that the Bundle form
      // of speak expects.
      bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(params.get(TextToSpeech.Engine.KEY_PARAM_STREAM)));
      return tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId) ==
             TextToSpeech.SUCCESS;
   }

   private boolean speakLegacy(String text, HashMap<String, String> params) {
      // QUEUE_FLUSH means each new request cuts off anything still being spoken.
      return tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) ==
             TextToSpeech.SUCCESS;
   }

   // <summary> Libera la instancia del objeto, que gestiona el texto en voz alta
   // </summary>
   public void release() {
      this.tts.stop();
      this.tts.shutdown();
   }

   /**
    * Lee en voz alta el mensaje de texto, que le haya sido asignado.
    *
    * ------
    *
    * Reads aloud the text message that you assigned.
    */
   public boolean speak(String text) {
      if (this.ready) {
         HashMap<String, String> params = new HashMap();

         // Speech plays on the notification stream, so its volume follows the notification volume
         // setting.
         params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
            String.valueOf(AudioManager.STREAM_NOTIFICATION)
         );

         if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
               ? this.speakWithId(text, params) : this.speakLegacy(text, params))) {
            // Trace: on the first failure, retryCount is 0, so the text is queued, the engine is
            // rebuilt and the call returns true with a count of 1. If onInit's replay of that text
            // also fails, the count becomes 2, nothing is queued or rebuilt, and the call returns
            // false.
            if (retryCount == 0) {
               this.pendingText += text + "\n";

               release ( );
               // Calls made while the new engine starts up go to pendingText instead of to the
               // released engine.
               this.ready = false;
               this.tts = new TextToSpeech(
                  this.context, this
               );
            }
            this.retryCount++;
            return this.retryCount <= 1;
         }
         else
            this.retryCount = 0;
      }
      else
         this.pendingText += text + "\n";
      return true;
   }

   @Override
   public void onInit(int status) {
      if (status == TextToSpeech.SUCCESS) {
         // A null engine ends initialisation here without marking the object ready.
         if (this.tts == null)
            return;

         Locale locSpanish = null;

         try {

            // The preference order is es-US, then es-AR, then es-MX, then plain es.
            if (this.isLocaleAvailable(new Locale("ES", "US"))) {
               // Español de Estados Unidos / Spanish from the United States
               locSpanish = new Locale("ES", "US");
            }
            else
            if (this.isLocaleAvailable(new Locale("ES", "AR"))) {
               // Español de Argentina / Spanish from Argentina
               locSpanish = new Locale("ES", "AR");
            }
            else
            if (this.isLocaleAvailable(new Locale("ES", "MX"))) {
               // Español de México / Spanish from Mexico
               locSpanish = new Locale("ES", "MX");
            }
            else
            if (this.isLocaleAvailable(new Locale("ES"))) {
               // Español genérico / Generic Spanish
               locSpanish = new Locale("ES");
            }
            else {
               // Requerimos los datos de voz del teléfono.
               // Required phone voice data.
               locSpanish = new Locale("spa");
               // The three-letter code only checks for missing voice data. Returning before ready
               // is set keeps every later speak call queueing into pendingText.
               if (this.tts.isLanguageAvailable(locSpanish) == TextToSpeech.LANG_MISSING_DATA) {
                  Intent missingData = new Intent("act.tts.datos.faltantes");
                  LocalBroadcastManager.getInstance(
                     this.context
                  ).sendBroadcast(missingData);
                  return;
               }
            }

         }
         catch (Exception e) {
         }

         // A locale that isLocaleAvailable does not accept switches to the device default.
         if (locSpanish == null || !this.isLocaleAvailable(locSpanish)) {
            this.tts.setLanguage(Locale.getDefault());
         }
         else {
            try {
               this.tts.setLanguage(locSpanish);
            }
            catch (Exception e) {
               try {
                  this.tts.setLanguage(Locale.getDefault());
               }
               catch (Exception e2) {
               }
            }
         }

         // ready is set before the pending text is spoken, so the speak call below reaches the
         // engine instead of being queued again.
         this.ready = true;
         Intent startTTS = new Intent("act.tts.iniciado");
         LocalBroadcastManager.getInstance(
            this.context
         ).sendBroadcast(startTTS);

         if (this.pendingText.length() > 0) {
            String textToRead = this.pendingText;
            // pendingText is cleared first, so a failing replay re-queues only this text, through
            // the retry path in speak.
            this.pendingText = "";
            this.speak(textToRead);
         }
      }
      else {
         // A failed start leaves ready false, so text queued so far stays pending.
         this.ready = false;
      }
   }
}
