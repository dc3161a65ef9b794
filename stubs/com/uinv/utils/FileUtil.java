package com.uinv.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.directwebremoting.io.FileTransfer;

/**
 * Stand-in for the platform library's FileUtil (com.uinv.utils, not served by any registry).
 */
public class FileUtil {

	/** A file's text, or null when it cannot be read; inClasspath reads a class-path resource. */
	public static String read2string(String path, String charset, boolean inClasspath) {
		try {
			if (inClasspath) {
				try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(path)) {
					return in == null ? null : new String(in.readAllBytes(), charset);
				}
			}
			return new String(Files.readAllBytes(new File(path).toPath()), charset);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean write(String path, String text, String charset, boolean append) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), text.getBytes(Charset.forName(charset)), StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Saves an uploaded file as dir/name. */
	public static Return save(FileTransfer file, String dir, String name) {
		Return ret = new Return();
		try (InputStream in = file.getInputStream()) {
			File target = new File(dir, name);
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ret.Success(target.getPath());
		} catch (Exception e) {
			ret.Error(e.getMessage());
		}
		return ret;
	}
}
