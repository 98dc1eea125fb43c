/*
 * Fetches the current stream title from an Icy-capable HTTP stream and splits it into artist and
 * song. popIcyMeta opens one connection that asks for metadata, skips the audio up to the first
 * metadata block, reads that block and passes its text to parse, which builds the IcyMetaData.
 */
package ru.mirilia.radiowidget.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Читает StreamTitle из метаданных Icy потока
 */
public class IcyStreamMeta {
	private static final String TITLE = "StreamTitle='";
	private final URL url;

	public IcyStreamMeta(URL url) {
		this.url = url;
	}

	// Запрашивает поток с метаданными и разбирает первый их блок
	public IcyMetaData popIcyMeta() throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
			String metaInt = con.getHeaderField("icy-metaint");
			if (metaInt == null) {
				throw new IOException("No Icy metadata in " + url);
			}
			// icy-metaint is the number of audio bytes before each metadata block. They are read
			// and discarded so that the next byte is the block's length.
			in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
			// The length byte counts 16-byte units, so a byte of 2 means 32 bytes follow. A byte
			// of 0 gives an empty block and so an empty title.
			byte[] meta = new byte[in.readUnsignedByte() * 16];
			in.readFully(meta);
			return parse(new String(meta, "UTF-8"));
		} finally {
			con.disconnect();
		}
	}

	// StreamTitle='Исполнитель - Песня';
	private static IcyMetaData parse(String meta) {
		String title = "";
		int start = meta.indexOf(TITLE);
		if (start >= 0) {
			start += TITLE.length();
			int end = meta.indexOf("';", start);
			// Without a closing quote and semicolon the title runs to the end of the block. trim
			// also strips the zero padding.
			title = meta.substring(start, end < 0 ? meta.length() : end).trim();
		}
		int sep = title.indexOf(" - ");
		if (sep < 0) {
			return new IcyMetaData("", title);
		}
		// The title splits at the first " - ". A title without it becomes the song with an empty
		// artist.
		return new IcyMetaData(title.substring(0, sep).trim(), title.substring(sep + 3).trim());
	}
}
