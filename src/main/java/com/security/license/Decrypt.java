/*
 * Decrypts Base64 text encrypted with RSA, using a key read as a serialized Java object from a
 * file path, a stream, or the PrivateKey.dat resource beside this class. Every public overload
 * funnels into the private decrypt(Key, String), which decodes the text, decrypts it block by
 * block and joins the output as UTF-8; the overloads differ in where the key comes from and in
 * what they return on failure.
 */
package com.security.license;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;

import java.util.Base64;

/**
 * RSA解密公共类
 */
public class Decrypt {
	
	/**
	 * RSA解密
	 * 
	 * @param key
	 *            解码的密钥(公钥或者私钥)
	 * @param msg
	 *            要解密的Base64字符串
	 * 
	 * @return 解码后的结果(Ecnoding=UTF-8)
	 */
	private static String decrypt(Key key, String msg) throws Exception {
		
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, key);
		
		byte[] raw = Base64.getMimeDecoder().decode(msg);
		// Falls back to 128 bytes, the ciphertext size of a 1024-bit RSA key, when the cipher
		// reports a block size of 0.
		int blockSize = cipher.getBlockSize() == 0 ? 128 : cipher.getBlockSize();
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
		// Each block is decrypted on its own and the outputs are appended; a 256-byte input with
		// 128-byte blocks runs j = 0 and 1. The input length must be a multiple of the block size,
		// or the last call reaches past the array and throws.
		for (int j = 0; raw.length - j * blockSize > 0; j++) {
			bout.write(cipher.doFinal(raw, j * blockSize, blockSize));
		}
		
		return new String(bout.toByteArray(), "UTF-8"); // byte 强转string
	}

	/**
	 * 将文件读出来 转化为key(公钥或私钥)
	 * 
	 * @param keyPath
	 *            key存放地址
	 * @return key
	 * @throws Exception
	 */
	private static Key getKey(String keyPath) throws Exception {
		// The file must hold a serialized Key; any other object fails the cast.
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
				keyPath));
		return (Key) ois.readObject();
	}
	
	private static Key getKey(InputStream fis) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(fis);
		return (Key) ois.readObject();
	}

	/**
	 * @param keyPath
	 *            公钥或私钥存放地址
	 * @param msg
	 *            要解密的字符串
	 * 
	 * @return 解码后的结果(Ecnoding=UTF-8)，失败返回null
	 */
	public static String decrypt(String keyPath, String msg) {
		try {
			return decrypt(getKey(keyPath), msg);
		} catch (Exception e) {
			// Returns null on any failure.
			return null;
		}
	}
	

	public static String decrypt(FileInputStream keyPath, String msg){
		try {
			return decrypt(getKey(keyPath), msg);
		} catch (Exception e) {
			return null;
		}
	}

	/** RSA解密<br> 密钥是内置的
	 *
	 * @param msg
	 *            要解密的字符串
	 * 
	 * @return 解码后的结果(Ecnoding=UTF-8)，失败返回空字符串
	 */
	public static String decrypt( String msg) {
		// Resolved relative to this class's package; a missing resource gives null, reading the
		// key then throws, and the empty string is returned.
		InputStream is = Decrypt.class.getResourceAsStream("PrivateKey.dat"); 
		try {
			
			return decrypt(getKey(is), msg);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	

	/**
	 * Prints the decryption of a fixed sample using the built-in key.
	 */
	public static void main(String[] args) {
		
		String s = "Om21DGyeMkQ/0B+aPhpH//wRgiuropKux48wczaARXs5uZ53lwaTLqij/Cymih6EvBVpBZpoDJZolAP3MhnZnA0InYCn1S7OAt6t6Qb36hmDxJQaP9gOJlazKqtUbZV+EJf8CB4nsCf7n8vQq41tFuqG8t4TIvK/IrwZRBawea5Dk03fsr8ZzO3IXW+KPdYndqX3O2cNSpFbP8+zQWxY825aiiatLxGsGdc/jBpudBWHl6JeBVaxI0R8sO5tS+cuLJqANmD8IVEKqQD5pgUvDm9aGdvBw11v6+xuo6v4ThzQcmRb++r8vzQdXkgImtp3am8DXlN//0eTahIJDal56g=="; 
		System.out.println(decrypt(s)); 
	}
}
