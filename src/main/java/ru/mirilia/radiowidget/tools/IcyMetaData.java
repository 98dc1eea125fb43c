package ru.mirilia.radiowidget.tools;

/**
 * Исполнитель и песня из метаданных Icy (пустая строка, если их нет)
 */
public class IcyMetaData {
	private final String artist;
	private final String song;

	public IcyMetaData(String artist, String song) {
		this.artist = artist;
		this.song = song;
	}

	public String getArtist() {
		return artist;
	}

	public String getSong() {
		return song;
	}
}
