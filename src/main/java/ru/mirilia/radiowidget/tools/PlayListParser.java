/*
 * Reads a playlist line by line from a content Uri and returns the first stream address. After a
 * [playlist] header only the File1= entry counts; otherwise the first line that is neither blank
 * nor a # comment is taken.
 */
package ru.mirilia.radiowidget.tools;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Находит адрес потока в плейлисте .pls или .m3u
 */
public class PlayListParser {
	public static String parse(Uri uri) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				Helper.getContext().getContentResolver().openInputStream(uri), "UTF-8"));
		try {
			boolean pls = false;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equalsIgnoreCase("[playlist]")) {
					pls = true;
				} else if (pls && line.startsWith("File1=")) {
					return line.substring("File1=".length()).trim();
				} else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
					return line;
				}
			}
		} finally {
			reader.close();
		}
		// Reached when no line matched, for example a .pls file that has no File1 entry.
		throw new IOException("No stream URL in " + uri.getLastPathSegment());
	}
}
