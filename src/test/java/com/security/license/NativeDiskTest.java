package com.security.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class NativeDiskTest {

	@Test
	public void readsTheMachineCodeFromTheBuiltLibrary() throws Exception {
		Process hostid = new ProcessBuilder("hostid").start();
		long id = Long.parseLong(new String(hostid.getInputStream().readAllBytes()).trim(), 16);
		String dir = new File("target/native").getAbsolutePath();
		assertTrue(new File(dir, "fndi64.dll").isFile());
		// NativeDisk drops a leading "/" (the URL form "/C:/..." of a Windows folder), so a folder
		// of this machine is given in that form.
		assertEquals(String.valueOf((int) id), NativeDisk.getMachineCode("/" + dir));
	}
}
