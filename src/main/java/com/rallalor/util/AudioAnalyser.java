package com.rallalor.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Measures the microphone's sound level. Between measureStart and measureStop it sends the
 * handler one message for each tenth of a second: arg1 15 and, as obj, the level in decibels
 * below full scale as a string (0 is full scale, quieter sounds are negative).
 */
public class AudioAnalyser implements Runnable {
	static final int SAMPLE_RATE = 8000;
	public static final int MEASURE_MESSAGE = 15;

	final Handler handler;
	AudioRecord recorder;
	Thread thread;
	volatile boolean measuring = false;

	public AudioAnalyser(Handler handler) {
		this.handler = handler;
	}

	public void measureStart() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.startRecording();
		measuring = true;
		thread = new Thread(this, "AudioAnalyser");
		thread.start();
	}

	public void measureStop() {
		if (thread == null)
			return;
		measuring = false;
		try {
			thread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		recorder.stop();
		recorder.release();
		thread = null;
	}

	public void run() {
		short[] samples = new short[SAMPLE_RATE / 10];
		while (measuring) {
			int count = recorder.read(samples, 0, samples.length);
			if (count <= 0) {
				Log.e("AudioAnalyser", "Error reading the microphone: " + count);
				return;
			}
			double sum = 0;
			for (int i = 0; i < count; ++i)
				sum += (double) samples[i] * samples[i];
			// The quietest level is that of an amplitude of 1, about -90 dB.
			double rms = Math.max(Math.sqrt(sum / count), 1);
			Message msg = handler.obtainMessage();
			msg.arg1 = MEASURE_MESSAGE;
			msg.obj = Double.toString(20 * Math.log10(rms / 32768));
			handler.sendMessage(msg);
		}
	}
}
