/*
 * Wraps a SharedPreferences so that every key and every value is stored as a PBE-encrypted, Base64
 * string. The password and salt both come from the device's ANDROID_ID and are set in the
 * constructor into static fields shared by all instances. Reads encrypt the requested key to find
 * the stored entry, then decrypt and parse the value. Writes go through the inner editor, which
 * encrypts both key and value before passing them to the delegate's editor. Lookup by key works
 * only because, with a fixed password, salt and iteration count, the same key always encrypts to
 * the same text.
 */
package com.fensavel.gael_clientes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Used to encrypt any data that is stored inside preferences.
 */
public class EncryptedSharedPreferences implements SharedPreferences
{
	/**
	 * The algorithm to use.
	 */
	protected static final String  ALGORITHM = "PBEWithMD5AndDES";

	/**
	 * The number of iterations for key generation.
	 */
	protected static final int     COUNT = 20;
	/**
	 * The wrapped store; it only holds encrypted key names, and every value written through
	 * EncryptedEditor is an encrypted string.
	 */
	protected SharedPreferences delegate;
	protected Context context;
	/**
	 * The password/key for this algorithm.
	 */
	private static char[] password;
	/**
	 * The salt to use within encryption.
	 */
	private static byte[]  salt;

	/**
	 * Overwrites the static password for all instances; encrypt and decrypt read it on every call,
	 * so values written under one password cannot be read back after it changes.
	 */
	public static void setPassword(String pwd) {
		password = pwd.toCharArray( );
	}

	/**
	 * The salt is the UTF-8 bytes of the given text; UTF-8 is always supported, so the catch only
	 * satisfies the checked exception.
	 */
	public static void setSalt(String saltStr) {
		try {
			salt = saltStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Both the wrapper and the underlying preferences use the application context, so the returned
	 * object does not keep the caller's context.
	 */
	public static synchronized EncryptedSharedPreferences open( Context context, String name, int mode )
	{
		return( new EncryptedSharedPreferences(
				context.getApplicationContext( ),
				context.getApplicationContext( )
						.getSharedPreferences( name, mode)
		) );
	}

	/**
	 * Constructor
	 *
	 * @param c Contexto Celular
	 * @param prefs Conjunto de configuraciones compartidas
	 */
	public EncryptedSharedPreferences(Context c, SharedPreferences prefs )
	{
		delegate = prefs;
		context = c;

		// Any failure or empty result while reading ANDROID_ID falls back to one fixed string, so
		// encryption always gets a non-empty password and salt.
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver( ), Settings.Secure.ANDROID_ID);
			if(androidId == null || androidId.length( ) == 0){
				androidId = Integer.toString(1234567890);
			}
		} catch (Exception e) {
			androidId = Integer.toString(1234567890);
		}


		// Static state: constructing any instance resets the key for every instance, so all
		// wrappers in the process share one password and salt.
		EncryptedSharedPreferences.setPassword( androidId ); //Encryption pwd
		EncryptedSharedPreferences.setSalt( androidId ); //Salt
	}

	/**
	 * Checks whether the value is a Boolean literal.
	 */
	private boolean isBooleanLiteral( String value )
	{
		// Case-insensitive, so "TRUE" counts; null gives false.
		return
				"true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value );
	}

	/**
	 * Almacenar nuevas propiedades tipo clave/valor.
	 *
	 * @return Obtener una propiedad.
	 */
	@Override
	public EncryptedEditor edit( )
	{
		// Each call builds a new editor with its own delegate editor, so changes from separate
		// edit() calls are committed separately.
		return( new EncryptedEditor( ) );
	}

	@Override
	public boolean contains( String key )
	{
		// Works because encryption is deterministic here: the same key always yields the same
		// stored name.
		return( delegate.contains( encrypt( key ) ) );
	}

	/**
	 * Funcion que desencripta informacion.
	 *
	 * @param text String conteniendo el texto cifrado.
	 * @return Texto desencriptado.
	 */
	protected String decrypt( String text )
	{
		// Returns "" for null input, empty input and any failure (bad Base64, wrong key, padding
		// error); callers treat "" as unreadable. SessionChecker.exit runs in finally, so it pairs
		// with enter even on the early returns.
		try {
			SessionChecker.enter();
			if(text == null){
				return "";
			}

			if( text.length( ) == 0 ){
				return( "" );
			}

			// Decode base64 to get bytes
			byte[] dec = Base64.decode( text, Base64.DEFAULT );

			// Create the key
			KeySpec keySpec = new PBEKeySpec( password);
			// The key is derived again on every call from the current static password, so a
			// changed password takes effect immediately.
			SecretKey key = SecretKeyFactory.getInstance( ALGORITHM)
										.generateSecret( keySpec );

			Cipher pbeCipher = Cipher.getInstance( ALGORITHM );

			// Prepare the parameter to the ciphers
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec( salt, COUNT );

			// Decrypt the message
			pbeCipher.init( Cipher.DECRYPT_MODE, key, paramSpec );

			// Decrypted bytes are read as UTF-8, matching encrypt.
			return( new String( pbeCipher.doFinal( dec ), "UTF-8" ) );

		} catch( Exception e ) {
		} finally {
			SessionChecker.exit();
		}

		return "";
	}

	/**
	 * Asignar un valor nuevo.
	 *
	 * @param text Texto plano a encriptar. Valor a asignar.
	 * @return Texto encriptado.
	 */
	protected String encrypt( String text )
	{
		// Null and empty input both give "", so an empty key or a null value is stored as an empty
		// string rather than as ciphertext.
		try {
			SessionChecker.enter();
			if(text == null)
				return "";
			if( text.length( ) == 0 ){
				return( "" );
			}

			byte[]
					utf8 = text.getBytes( "UTF-8" )
			,enc;

			// Create the key
			KeySpec keySpec = new PBEKeySpec( password );
			SecretKey key = SecretKeyFactory.getInstance( ALGORITHM)
										.generateSecret( keySpec );

			Cipher pbeCipher = Cipher.getInstance( ALGORITHM );

			// Prepare the parameter to the ciphers
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec( salt, COUNT );

			// Encrypt the message
			pbeCipher.init( Cipher.ENCRYPT_MODE, key, paramSpec );

			enc = pbeCipher.doFinal( utf8 );

			// NO_WRAP keeps the result on one line so it can serve as a preference key; decrypt's
			// DEFAULT decoding accepts it.
			return new String( Base64.encode( enc, Base64.NO_WRAP ), "UTF-8" );

		} catch( Exception e ) {
		} finally {
			SessionChecker.exit();
		}

		return "";
	}

	@Override
	public Map<String, ?> getAll( )
	{
		// Not supported: stored keys are encrypted and no decrypted view is built.
		throw( new UnsupportedOperationException( ) );
	}

	/**
	 * Obtener propiedad Booleana.
	 *
	 * @param key Nombre de la propiedad a buscar.
	 * @param defval Valor por defecto.
	 * @return Valor del parametro.
	 */
	public static boolean decryptFailed = false;
	/**
	 * Values are normally encrypted strings; a ClassCastException means the entry holds a
	 * non-string value, which is read unencrypted. If a stored string does not decrypt to "true"
	 * or "false", the static decryptFailed flag is set and defval returned; nothing in this class
	 * clears the flag. Example: stored ciphertext of "true" decrypts to "true" and returns true.
	 */
	@Override
	public boolean getBoolean(String key, boolean defval) {
		String s;
		boolean ret;
		try {
			s = delegate.getString(this.encrypt(key), null);
		} catch (ClassCastException ex) {
			return delegate.getBoolean(this.encrypt(key), defval);
		}

		String value = decrypt(s);
		if (s != null && !isBooleanLiteral(value)) {
			decryptFailed = true;
		}

		if (s != null && isBooleanLiteral(value)) {
			ret = Boolean.parseBoolean(value);
		} else {
			ret = defval;
		}
		return ret;
	}

	/**
	 * Obtener propiedad Flotante.
	 *
	 * @param key Nombre de la propiedad a buscar.
	 * @param defval valor flotante por defecto.
	 * @return Valor del parametro.
	 */
	@Override
	public float getFloat(String key, float defval) {
		// A missing entry gives s == null, decrypt returns "", parseFloat throws, and defval comes
		// back without setting decryptFailed; only a stored but unparsable value sets the flag.
		String s;
		try {
			s = delegate.getString(this.encrypt(key), null);
		} catch (ClassCastException ex) {
			return delegate.getFloat(this.encrypt(key), defval);
		}
		try {
			return Float.parseFloat(decrypt(s));
		} catch (NumberFormatException ex) {
			if (s != null) decryptFailed = true;
			return defval;
		}
	}

	/**
	 * Obtener propiedad Integer.
	 *
	 * @param key Nombre de la propiedad a buscar.
	 * @param defval valor entero por defecto.
	 * @return Valor del parametro.
	 */
	@Override
	public int getInt(String key, int defval) {
		// Same flow as getFloat: the "" from a missing or undecryptable entry makes parseInt
		// throw, giving defval. Example: stored encrypted "42" returns 42.
		String s;
		try {
			s = delegate.getString(this.encrypt(key), null);
		} catch (ClassCastException ex) {
			return delegate.getInt(this.encrypt(key), defval);
		}
		try {
			return Integer.parseInt(decrypt(s));
		} catch (NumberFormatException ex) {
			if (s != null) decryptFailed = true;
			return defval;
		}
	}

	/**
	 * Obtener propiedad Long.
	 *
	 * @param key Nombre de la propiedad a buscar.
	 * @param defval valor largo por defecto.
	 * @return Valor del parametro.
	 */
	@Override
	public long getLong(String key, long defval) {
		// Same pattern; a value written by putInt also reads here, since both store decimal text.
		String s;
		try {
			s = delegate.getString( this.encrypt(key), null );
		} catch (ClassCastException ex) {
			return delegate.getLong(this.encrypt(key), defval);
		}
		try {
			return Long.parseLong(decrypt(s));
		} catch (NumberFormatException ex) {
			if (s != null) decryptFailed = true;
			return defval;
		}
	}

	/**
	 * Obtener propiedad String.
	 *
	 * @param key Nombre de la propiedad a buscar.
	 * @param defval Texto por defecto.
	 * @return Valor de la propiedad.
	 */
	@Override
	public String getString(String key, String defval)
	{
		// An entry stored as "" (putString with "" or null) has length 0, so it returns "" rather
		// than defval.
		String encryptedValue = delegate.getString(this.encrypt(key), null);
		if (encryptedValue == null) return defval;
		String value = this.decrypt(encryptedValue);
		// A stored value that fails to decrypt reads as empty: the default is given instead.
		return encryptedValue.length() > 0 && value.length() == 0 ? defval : value;
	}

	@Override
	public Set<String> getStringSet( String key, Set<String> defValues )
	{
		// Not supported; the editor's putStringSet throws as well.
		throw new RuntimeException("Falta!!!");
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener
			)
	{
		// The listener is attached to the wrapped store, so it is notified with encrypted key
		// names.
		delegate.registerOnSharedPreferenceChangeListener( listener );
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener
			)
	{
		delegate.unregisterOnSharedPreferenceChangeListener( listener );
	}

	/**
	 * Inner class: it uses the outer instance's delegate and its encrypt.
	 */
	public class EncryptedEditor implements SharedPreferences.Editor
	{
		/**
		 * Obtained once when this editor is built; all puts accumulate here until commit or apply.
		 */
		protected SharedPreferences.Editor editor = delegate.edit( );

		/**
		 * Constructor
		 */
		@SuppressLint("CommitPrefEdits")
		public EncryptedEditor( ){
		}

		/**
		 * Limpiar o eliminar ciertas keys
		 */
		@Override
		public EncryptedEditor clear( )
		{
			editor.clear( );

			return( this );
		}

		/**
		 * Aplicar los cambios (de forma sincrona con commit)
		 */
		@Override
		public void apply( )
		{
			// Calls commit, so the write is synchronous and its result is dropped.
			editor.commit( );
		}

		/**
		 * Settea un valor Boolean.
		 *
		 * @param key Nombre de la propiedad a buscar.
		 * @param value Valor a poner.
		 */
		@Override
		public EncryptedEditor putBoolean( String key, boolean value )
		{
			// Stored as the encrypted text "true" or "false", which getBoolean reads back through
			// its string path.
			editor.putString( encrypt( key ), encrypt( Boolean.toString( value ) ) );

			return( this );
		}

		/**
		 * Settea un valor Float.
		 *
		 * @param key Nombre de la propiedad a buscar.
		 * @param value Valor a poner.
		 */
		@Override
		public EncryptedEditor putFloat( String key, float value )
		{
			// Float.toString text, e.g. 1.5f becomes "1.5", which getFloat parses back.
			editor.putString(
						encrypt( key )
					, encrypt( Float.toString( value ) )
					);

			return( this );
		}

		/**
		 * Guardar cambios inmediatamente
		 */
		@Override
		public boolean commit( )
		{
			return( editor.commit( ) );
		}

		/**
		 * Settea un valor Integer
		 *
		 * @param key Nombre de la propiedad a buscar.
		 * @param value Valor a poner.
		 */
		@Override
		public EncryptedEditor putInt( String key, int value )
		{
			editor.putString(
						encrypt( key )
					, encrypt( Integer.toString( value ) )
					);

			return( this );
		}

		/**
		 * Settea un valor Long
		 *
		 * @param key Nombre de la propiedad a buscar.
		 * @param value Valor a poner.
		 */
		@Override
		public EncryptedEditor putLong( String key, long value )
		{
			editor.putString(
						encrypt( key )
					, encrypt( Long.toString( value ) )
					);

			return( this );
		}

		/**
		 * Settea un valor String
		 *
		 * @param key Nombre de la propiedad a buscar.
		 * @param value Valor a poner.
		 */
		@Override
		public EncryptedEditor putString( String key, String value )
		{
			// A null or empty value encrypts to "", which getString returns as "" rather than the
			// default.
			editor.putString(
						encrypt( key )
					, encrypt( value )
					);

			return( this );
		}

		/**
		 * Eliminar un parametro
		 *
		 * @param key Nombre de la propiedad a borrar
		 */
		@Override
		public EncryptedEditor remove( String key )
		{
			// The key is encrypted the same way as when written, so it matches the stored name.
			editor.remove( encrypt( key ) );

			return( this );
		}

		/**
		 *
		 * @param key
		 * @param values
		 * @return
		 */
		@Override
		public Editor putStringSet( String key, Set<String> values )
		{
			// Not supported.
			throw new RuntimeException("Falta!!!");
		}
	}
}
