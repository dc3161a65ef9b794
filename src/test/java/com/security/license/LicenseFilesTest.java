/*
 * Tests licence decryption and the local licence record against files in a JUnit temporary folder.
 * pair makes a fresh RSA key pair, and keyFile writes a key as a serialized Java object. encrypt
 * produces the Base64 text that Decrypt is given. The record test writes with one LocalLicense and
 * reads back with a second one on the same folder.
 */
package com.security.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Decrypt with keys that the test makes itself, and the local licence record. */
public class LicenseFilesTest {

	/**
	 * The rule gives each test a new folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static KeyPair pair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus makes every RSA block 128 bytes, the size encrypt relies on.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	File keyFile(Key key) throws Exception {
		File file = folder.newFile();
		// Java serialization is the form Decrypt is expected to read, from a path or from a
		// stream.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(key);
		}
		return file;
	}

	/** Encrypts in 100-byte pieces, each one 128-byte block, as license.tdk holds its text. */
	static String encrypt(Key key, String text) throws Exception {
		// The plain "RSA" transformation pads with PKCS#1 v1.5 in the standard providers, which
		// allows at most 117 bytes per 128-byte block, so 100-byte pieces fit.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[0];
		for (int i = 0; i < plain.length; i += 100) {
			// The 116-byte record in the first test splits into bytes 0 to 99 and 100 to 115,
			// giving two blocks and 256 bytes.
			byte[] block = cipher.doFinal(plain, i, Math.min(100, plain.length - i));
			out = Arrays.copyOf(out, out.length + block.length);
			System.arraycopy(block, 0, out, out.length - block.length, block.length);
		}
		// The MIME encoder breaks the Base64 text into lines of 76 characters.
		return Base64.getMimeEncoder().encodeToString(out);
	}

	@Test
	public void decryptsWithAKeyFileOrStreamAndFailsWithAnother() throws Exception {
		KeyPair pair = pair();
		String text = "{\"项目码\":\"security\",\"授权时间\":\"-1\",\"许可编号\":\"A-1\",\"授权数量\":\"10\",\"机器码\":\"0123456789ABCDEF\"}";
		String msg = encrypt(pair.getPublic(), text);
		File key = keyFile(pair.getPrivate());
		assertEquals(text, Decrypt.decrypt(key.getPath(), msg));
		assertEquals(text, Decrypt.decrypt(new FileInputStream(key), msg));
		// A different private key, or a key file that does not exist, yields null rather than an
		// exception.
		assertNull(Decrypt.decrypt(keyFile(pair().getPrivate()).getPath(), msg));
		assertNull(Decrypt.decrypt(new File(folder.getRoot(), "none").getPath(), msg));
	}

	@Test
	public void builtInKeyIsNotShipped() throws Exception {
		// The one-argument form takes no key file; for a message under a fresh key it must return
		// an empty string, not null.
		assertEquals("", Decrypt.decrypt(encrypt(pair().getPublic(), "x")));
	}

	@Test
	public void localRecordIsSavedAndReadBack() {
		String dir = folder.getRoot().getPath();
		LocalLicense local = new LocalLicense(dir);
		// A folder with no saved record reads as empty, with null for an unknown licence number.
		assertEquals(0, local.getKeys().size());
		assertNull(local.getValue("A-1"));
		local.put("A-1", 0L);
		// A value close to Long.MAX_VALUE checks that large longs survive saving and rereading
		// without loss.
		local.put("A-2", 9223372036854000000L);
		local.saveLocal();

		LocalLicense reread = new LocalLicense(dir);
		assertEquals(2, reread.getKeys().size());
		assertEquals(Long.valueOf(0L), reread.getValue("A-1"));
		assertEquals(Long.valueOf(9223372036854000000L), reread.getValue("A-2"));
	}
}
