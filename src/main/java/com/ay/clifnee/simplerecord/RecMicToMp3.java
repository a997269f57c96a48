/*
 * Records the microphone to an MP3 file through the jump3r LAME port. start() builds and checks
 * the encoder, the AudioRecord and the output file, then starts a single worker thread running
 * record(). That thread reads PCM buffers, encodes each one, writes the frames to the file and
 * posts the samples to the handler. pause() and resume() flip a flag under the same lock the
 * worker holds while it handles a buffer. stop() sets the volatile stop flag and joins the thread,
 * whose finally block closes the encoder and the file and releases the microphone.
 */
package com.ay.clifnee.simplerecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.ay.clifnee.utils.Glog;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone (mono, 16-bit) into a new MP3 file in the records folder, on a thread
 * of its own. Each buffer captured is posted to the handler for the visualiser.
 */
public class RecMicToMp3 {
    private static final String TAG = "RecMicToMp3";
    /**
     * The posted message carries this as what, the sample count as arg1 and a double[] of samples
     * scaled to -1..1 as obj.
     */
    private static final int MSG_ANIMATION = 111;
    /**
     * The same rate is used for microphone input and MP3 output, so the encoder does no
     * resampling; 64 is the bit rate in kbit/s and 5 is LAME's quality level.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64;
    private static final int QUALITY = 5;

    private final String mFolder;
    /**
     * Held by the worker for each buffer's encode, write and post, so pause() blocks until any
     * buffer in progress is finished.
     */
    private final Object mLock = new Object();
    private Handler mHandler;
    private Thread mThread;
    private volatile boolean mIsPaused = false;
    /**
     * Starts true, so isStop() reports true and isRecording() false before start() has been
     * called.
     */
    private volatile boolean mIsStop = true;

    public RecMicToMp3(String folder) {
        mFolder = folder;
    }

    public void setHandle(Handler handler) {
        mHandler = handler;
    }

    /**
     * The steps run in order: encoder, microphone, then file. Each failure throws
     * IllegalStateException after releasing the AudioRecord if one was made, and recording and the
     * thread start only after all three succeed.
     */
    public void start() {
        final Lame lame = new Lame();
        ID3Tag id3 = new ID3Tag();
        // The encoder's modules must be wired together before lame_init, which uses them.
        setModules(lame, id3);
        final LameGlobalFlags flags = lame.lame_init();
        id3.id3tag_init(flags);
        // Neither an ID3 tag nor a VBR header is written, so the file holds only the frames that
        // record() writes.
        flags.write_id3tag_automatic = false;
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.out_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = BIT_RATE;
        flags.quality = QUALITY;
        flags.bWriteVbrTag = false;
        // A negative result means LAME rejected the parameters.
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalStateException("mp3 encoder not initialized");
        }
        // The size is in bytes; a zero or negative value is an error code meaning this format is
        // not supported.
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            throw new IllegalStateException("microphone format not supported");
        }
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("microphone not available");
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(newFile());
        } catch (IOException e) {
            audioRecord.release();
            throw new IllegalStateException(e.toString());
        }

        audioRecord.startRecording();
        mIsPaused = false;
        mIsStop = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Converts bytes to 16-bit samples: for example, a minimum of 3584 bytes gives
                // reads of 1792 samples.
                record(audioRecord, lame, flags, out, minBufferSize / 2);
            }
        });
        mThread.start();
    }

    // Once it returns, nothing more is written or posted until resume().
    public void pause() {
        synchronized (mLock) {
            mIsPaused = true;
        }
    }

    public void resume() {
        synchronized (mLock) {
            mIsPaused = false;
        }
    }

    // Ends the capture, completes the file and releases the microphone before it returns.
    public void stop() {
        // Volatile, so the worker sees the flag at its next loop check. That can be up to one
        // blocking read later.
        mIsStop = true;
        if (mThread != null) {
            try {
                // Waits for record()'s finally block, so the file is complete and the microphone
                // released when stop() returns. An interrupt restores the thread's flag instead of
                // swallowing it.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared so a second stop() returns at once.
            mThread = null;
        }
    }

    public boolean isRecording() {
        // False both while paused and after a stop.
        return !mIsStop && !mIsPaused;
    }

    public boolean isStop() {
        return mIsStop;
    }

    private File newFile() {
        // The name comes from the local time to the second. If base.mp3 exists it tries
        // base_1.mp3, then base_2.mp3, and so on until it finds a free name.
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(mFolder, base + ".mp3");
        for (int i = 1; file.exists(); i++) {
            file = new File(mFolder, base + "_" + i + ".mp3");
        }
        return file;
    }

    private void record(AudioRecord audioRecord, Lame lame, LameGlobalFlags flags,
                        OutputStream out, int bufferSize) {
        short[] buffer = new short[bufferSize];
        int[] pcm = new int[bufferSize];
        // 1.25 bytes per sample plus 7200 is LAME's worst-case output size for one call. For 1792
        // samples that is 2240 + 7200 = 9440 bytes.
        byte[] mp3 = new byte[bufferSize * 5 / 4 + 7200];
        try {
            while (!mIsStop) {
                // The blocking read happens outside the lock, so pause() and resume() never wait
                // for the microphone.
                int read = audioRecord.read(buffer, 0, bufferSize);
                // Paused: what was read is dropped, and nothing is written or posted.
                synchronized (mLock) {
                    // A zero or negative read also covers AudioRecord's error codes. continue
                    // returns to the stop check, so a failing microphone loops until stop().
                    if (read <= 0 || mIsPaused) {
                        continue;
                    }
                    // A new array for each buffer, because it goes out in the message and the
                    // handler may read it after the next buffer arrives.
                    double[] samples = new double[read];
                    for (int i = 0; i < read; i++) {
                        // lame_encode_buffer_int takes 32-bit full-scale samples, so each 16-bit
                        // value is shifted up; the same array is passed as left and right for
                        // mono. For example, 16384 becomes 1073741824 here and 0.5 in samples.
                        pcm[i] = buffer[i] << 16;
                        samples[i] = buffer[i] / 32768.0;
                    }
                    int encoded = lame.lame_encode_buffer_int(flags, pcm, pcm, read, mp3, 0,
                            mp3.length);
                    out.write(mp3, 0, encoded);
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ANIMATION, read, 0,
                                samples));
                    }
                }
            }
            // Flushes the frames LAME still holds after the loop ends. This step is skipped if a
            // write has already failed.
            out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
        } catch (IOException e) {
            Glog.e(TAG, e.toString());
        } finally {
            // Runs on success and on error alike: encoder, file, then microphone, each freed once
            // by this thread.
            lame.lame_close(flags);
            try {
                out.close();
            } catch (IOException e) {
                Glog.e(TAG, e.toString());
            }
            audioRecord.stop();
            audioRecord.release();
        }
    }

    // Joins the encoder's modules to each other.
    private static void setModules(Lame lame, ID3Tag id3) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();

        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
    }
}
