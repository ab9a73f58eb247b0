/*
 * Stand-in for the maker's secure preferences library, which no registry serves: only the
 * members that this project calls. Values are kept AES-encrypted in the SharedPreferences file
 * of the given name, with a key made from the password; keys are stored as a keyed hash of
 * themselves when encryptKeys is true.
 */
package dratevan.device.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DratevanSecurePreferences {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;

	public DratevanSecurePreferences(Context context, String name,
			String password, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					password.getBytes("UTF-8"));
			this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, String value) {
		preferences.edit().putString(toKey(key), encrypt(value)).commit();
	}

	public void put(String key, Set<String> values) {
		Set<String> encrypted = new HashSet<String>();
		for (String value : values) {
			encrypted.add(encrypt(value));
		}
		preferences.edit().putStringSet(toKey(key), encrypted).commit();
	}

	/** Returns null when nothing is stored under the key. */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	/** Returns an empty set when nothing is stored under the key. */
	public Set<String> getStringSet(String key) {
		Set<String> values = new HashSet<String>();
		for (String stored : preferences.getStringSet(toKey(key),
				new HashSet<String>())) {
			values.add(decrypt(stored));
		}
		return values;
	}

	private String toKey(String plainKey) {
		if (!encryptKeys) {
			return plainKey;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return encode(mac.doFinal(plainKey.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return encode(stored);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String value) {
		try {
			byte[] stored = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored,
					0, IV_LENGTH));
			return new String(cipher.doFinal(stored, IV_LENGTH,
					stored.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
