/*
 * Records 8 kHz mono 16-bit sound while runVoiceAmpThread is true. Another thread sets the flag
 * true before start and false to end the recording. Samples are written little-endian after a
 * 44-byte space, and the WAV header is written into that space at the end, once the data size is
 * known. Each read's peak goes to the record and, under LISTENER_LOCK, to the listener. After the
 * microphone is released, the record is saved through the application's DbHelper.
 */
package com.quavoto.ghongcarpente0308.services;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalnotra.android.utils.CrashUtils;
import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.SensorsActivity;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the microphone into a WAV file under dir. The loudest sample of each read (0 below the
 * minimum volume) goes to a SoundRecord of the current punch token, which keeps the loudest of
 * each SoundRecord.DefaultInterval; the record is saved with the file when the thread ends.
 */
public class RecordingThread extends Thread {
	private static final int RATE = 8000;
	/**
	 * The flag is volatile so the loop sees a change made on another thread. If it is false at
	 * start, no sound is read and only a header with zero data is written.
	 */
	public volatile boolean runVoiceAmpThread;
	/**
	 * Callers swap the listener under this lock so it is not changed mid-callback.
	 */
	public final Object LISTENER_LOCK = new Object();
	public SensorsActivity.OnValueUpdateListener listener;
	private final String dir;
	private final SleepBotApplication application;

	public RecordingThread(String dir, SleepBotApplication application)
	{
		super("RecordingThread");
		this.dir = dir;
		this.application = application;
	}

	@Override
	public void run()
	{
		SoundRecord record = new SoundRecord(Preferences.getPunchToken(application));
		File file = new File(dir, System.currentTimeMillis() + ".wav");
		// The minimum-volume preference is scaled to full 16-bit scale. For example, 0.1 gives a
		// floor of 3276.
		int floor = (int) (Preferences.getVoiceMinimumVolume(application) * Short.MAX_VALUE);
		// The buffer size is in bytes and at least RATE / 5 = 1600 bytes, i.e. 800 samples or 0.1
		// s.
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
		AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		// Two bytes per sample, so the buffer holds half as many shorts.
		short[] buffer = new short[size / 2];
		ByteBuffer bytes = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		int total = 0;
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Truncates any old content so the file holds only this recording.
			out.setLength(0);
			out.write(new byte[44]);
			audio.startRecording();
			while (runVoiceAmpThread)
			{
				int n = audio.read(buffer, 0, buffer.length);
				// A negative result is an error code and ends the recording, and the header is
				// still written below.
				if (n < 0)
					break;
				if (n == 0)
					continue;
				int peak = 0;
				bytes.clear();
				for (int i = 0; i < n; i++)
				{
					bytes.putShort(buffer[i]);
					// The abs is taken as an int, so a sample of -32768 gives 32768 without
					// overflow.
					peak = Math.max(peak, Math.abs(buffer[i]));
				}
				out.write(bytes.array(), 0, n * 2);
				total += n * 2;
				// The record keeps the largest value of each of its intervals.
				int value = peak < floor ? 0 : peak;
				record.addValue(value);
				synchronized (LISTENER_LOCK)
				{
					if (listener != null)
						listener.onValueUpdated(value);
				}
			}
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// The RIFF size is 36 + data bytes. The fmt chunk gives PCM, one channel, 8000 Hz,
			// 16000 bytes/s, 2-byte frames and 16 bits.
			h.put("RIFF".getBytes()).putInt(36 + total).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(total);
			out.seek(0);
			out.write(h.array());
		}
		catch (IOException | RuntimeException e)
		{
			// After a failure the record is still saved below, holding the values added so far.
			CrashUtils.logException("Voice recording failed", e);
		}
		finally
		{
			// Stopping is skipped when recording never started, for example when startRecording
			// failed.
			if (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				audio.stop();
			audio.release();
		}
		record.setFilePath(file.getPath());
		application.getDbHelper().saveSoundRecord(record);
		record.release();
		SLog.d("Voice recording saved: {} bytes in {}", total, file);
	}
}
