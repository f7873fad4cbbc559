package com.rallalor.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSourceProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the device's microphone: an AudioRecord reads the 16-bit mono PCM of the WAV
 * file named by -Dmic, at the recorder's sample rate and paced as a microphone delivers it,
 * with silence after the file's end. Each new recorder hears the file from its start.
 */
public class WavMicrophone implements AudioRecordSourceProvider, AudioRecordSource {
	AudioRecord recorder;
	ByteBuffer samples;
	long startNanos, position;

	@Override
	public AudioRecordSource get(AudioRecord recorder) {
		if (recorder == this.recorder)
			return this;
		this.recorder = recorder;
		startNanos = System.nanoTime();
		position = 0;
		try {
			ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("mic"))))
					.order(ByteOrder.LITTLE_ENDIAN);
			// Chunks follow the 12-byte RIFF header, each an id and a length; the samples are in "data".
			int chunk = 12;
			while (wav.getInt(chunk) != 0x61746164) // "data"
				chunk += 8 + wav.getInt(chunk + 4);
			wav.position(chunk + 8).limit(Math.min(wav.capacity(), chunk + 8 + wav.getInt(chunk + 4)));
			samples = wav.slice().order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return this;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		position += sizeInShorts;
		long due = startNanos + position * 1000000000L / recorder.getSampleRate();
		try {
			Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		for (int i = 0; i < sizeInShorts; ++i)
			audioData[offsetInShorts + i] = samples.remaining() >= 2 ? samples.getShort() : 0;
		return sizeInShorts;
	}
}
