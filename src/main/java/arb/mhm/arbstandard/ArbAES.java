/*
 * Wraps AES in CBC mode with PKCS5 padding for strings and raw text resources. A password string
 * becomes a 16-byte key through getKeyBytes, the byte-level encrypt and decrypt run the cipher,
 * and the public string methods add UTF-8 and Base64 on each side. decryptFile reads a resource
 * and decrypts it only when a password is given, and decryptArray splits that text into lines.
 * Exceptions are caught in every method, reported through ArbGlobal.addError, and turned into
 * null, empty results or a partly filled array.
 */
package arb.mhm.arbstandard;

import android.util.Base64;

import arb.mhm.arbactivity.ArbCompatActivity;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ArbAES {

	private final String characterEncoding = "UTF-8";
	private final String cipherTransformation = "AES/CBC/PKCS5Padding";
	private final String aesEncryptionAlgorithm = "AES";
	public final String keyPass = "KEY_PASS_PLACEHOLDER";

	/**
	 * Returns the plain bytes with padding removed, or null when the cipher cannot be set up or
	 * the final block fails the padding check, as happens with a wrong key; a key not 16, 24 or 32
	 * bytes long or an IV not 16 bytes long also fails here.
	 */
	private byte[] decrypt(byte[] cipherText, byte[] key, byte[] initialVector) {
		try {
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			SecretKeySpec secretKeySpecy = new SecretKeySpec(key, aesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpecy, ivParameterSpec);
			cipherText = cipher.doFinal(cipherText);
			return cipherText;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard019", e);
		}
		return null;
	}

	private byte[] encrypt(byte[] plainText, byte[] key, byte[] initialVector) {
		try {
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, aesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			plainText = cipher.doFinal(plainText);
			return plainText;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard060", e);
		}
		return null;
	}

	/**
	 * Pads or truncates the UTF-8 bytes of the password to exactly 16 bytes, which selects
	 * AES-128: "abc" gives its 3 bytes followed by 13 zero bytes, while a 20-byte password keeps
	 * only its first 16.
	 */
	private byte[] getKeyBytes(String key) {
		try {
			byte[] keyBytes = new byte[16];
			byte[] parameterKeyBytes = key.getBytes(characterEncoding);
			// Math.min keeps the copy inside both arrays, whichever is shorter.
			System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
			return keyBytes;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard061", e);
		}
		return null;
	}

	public String decrypt(String str, String password) {
		try {
			// Flag 0 is Base64.DEFAULT, which accepts the line breaks that encrypt puts into its
			// output.
			byte[] encryptedText = Base64.decode(str, 0);
			byte[] keyBytes = getKeyBytes(password);
			if (keyBytes == null || encryptedText == null)
				return "";
			// The key bytes double as the IV.
			byte[] decryptedText = decrypt(encryptedText, keyBytes, keyBytes);
			if (decryptedText == null)
				return "";
			String s = new String(decryptedText, characterEncoding);
			return s;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard078", e);
		}
		return "";
	}

	/**
	 * Fills array from index 0 with the trimmed non-empty lines of the decrypted resource and
	 * writes "" after the last one as an end marker; "a\n\n b \nc" fills {"a", "b", "c", ""}. The
	 * caller must size array for all lines plus that marker, since an overflow is caught and
	 * logged, leaving only the entries written so far.
	 */
	public void decryptArray(ArbCompatActivity activity, int resource_id, String password, String[] array) {
		try {
			int d = -1;
			String cellZ = decryptFile(activity, resource_id, password);
			while (cellZ.indexOf("\n") >= 0) {
				String cell = cellZ.substring(0, cellZ.indexOf("\n")).trim();
				cellZ = cellZ.substring(cellZ.indexOf("\n") + 1, cellZ.length());
				if (!cell.trim().equals("")) {
					d++;
					array[d] = cell;
				}
			}
			if (!cellZ.trim().equals("")) {
				d++;
				array[d] = cellZ.trim();
			}
			d++;
			array[d] = "";
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard065", e);
		}
	}

	public String decryptFile(ArbCompatActivity activity, int resource_id, String password) {
		try {
			String cell = ArbFile.getFileText(activity, resource_id);
			// An empty password returns the resource text unchanged, so plain and encrypted
			// resources go through the same call.
			if (!password.equals("")) {
				cell = decrypt(cell, password);
			}
			return cell;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard064", e);
		}
		return "";
	}

	/**
	 * Output is Base64 with line breaks from Base64.DEFAULT; on failure this returns null, whereas
	 * the string decrypt returns "".
	 */
	public String encrypt(String str, String password) {
		try {
			byte[] plainText = str.getBytes(characterEncoding);
			byte[] keyBytes = getKeyBytes(password);
			byte[] encryptedText = encrypt(plainText, keyBytes, keyBytes);
			String s = Base64.encodeToString(encryptedText, Base64.DEFAULT);
			return s;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard062", e);
		}
		return null;
	}
}
