/*
 * Stand-in for fndi64.dll, the device library that reads a disk's serial number and that
 * NativeDisk loads through JNA. This machine has no such library: the build compiles this file
 * into a shared object under that name in the war's WEB-INF/lib, and fndi() returns a number
 * read from this machine, its host id.
 */
#include <unistd.h>

int fndi(void)
{
	return (int) gethostid();
}
