/*
 * Renames a file to the first unused name in its folder, with _0, _1 and so on put before its last
 * dot, so out.flv becomes out_0.flv; a name without a dot takes the suffix at its end.
 */
package com.lanteza.util;

import java.io.File;

public class FileUtils
{
	// moves the file aside to the first free name_N.ext beside it
	public static void versionFile(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			dot = name.length();
		File version;
		for (int i = 0; (version = new File(file.getParentFile(), name.substring(0, dot) + "_" + i + name.substring(dot))).exists(); i++)
			;
		file.renameTo(version);
	}
}
