/*
 * Records microphone audio and encodes it to MP3 through native LAME functions, while keeping a
 * list that pairs question ids with elapsed milliseconds of recorded audio. One shared instance is
 * created by getAudioRecorder and detached by pushAudioRecorder, which stops recording and
 * computes the file's MD5. TestEncoder must find a working sample rate before run can record. run
 * starts the AudioRecord paused and spawns a writer thread that reads buffers, encodes the
 * unpaused ones and advances the clock. The timestamp list can be turned into a delimited string
 * and restored from one.
 */
package com.IxbeVex.SimpleForms.model;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AudioEncoder {

    public static final String TAG = "SF_AudioEncoder";
    public static final String AUDIO_MUTE = "AUDIO_MUTE";
    /**
     * These four values go unchanged to the native initEncoder, both in TestEncoder and in the
     * writer thread.
     */
    public static final int NUM_CHANNELS = 1;
    public static final int BITRATE = 32;
    public static final int MODE = 1;
    public static final int QUALITY = 2;

    /**
     * A buffer whose mean squared sample value falls below this counts as silent.
     */
    public static double MUTE_WARNING_AMPLITUDE_LEVEL = 40;
    /**
     * Stays -1 until TestEncoder finds a rate; run and fillAudioFileRandomVoice do nothing while
     * it is -1.
     */
    public static int SAMPLE_RATE = -1;
    private static AudioEncoder Instance = null ;
    /**
     * Lets later TestEncoder calls without logging skip the probe.
     */
    private static boolean isInitialized = false;
    /**
     * Tried in this order, and the first rate whose AudioRecord reaches STATE_INITIALIZED is kept.
     */
    public int[] lstSampleRates = new int[] {22050, 16000, 11025, 8000};

    static {
        // A load failure is rethrown only on the Dalvik VM; elsewhere it is ignored and the native
        // calls fail only when used.
        try {
            System.loadLibrary("mp3lame");
        } catch (UnsatisfiedLinkError e) {
            if ("Dalvik".equals(System.getProperty("java.vm.name"))){
                throw e;
            }
        }
    }

    /**
     * initEncoder must run before addToFile, and closeFile then destroyEncoder end a session, as
     * in the writer thread's finally block.
     */
    private native void initEncoder(int numChannels,
                                    int sampleRate,
                                    int bitrate,
                                    int mode, int quality);
    private native int encodeFile(String sourcePath, String targetPath);
    private native int addToFile(String targetPath, short[] buffer, int readSize);
    private native void closeFile();
    private native void destroyEncoder();

    private AudioRecord mRecorder;
    /**
     * Holds one short per two bytes of the minimum buffer size, since samples are 16-bit.
     */
    private short[] mBuffer;
    /**
     * These flags are volatile because the writer thread reads them while other threads change
     * them through pause, resume and releaseRecorder.
     */
    private volatile boolean mIsRecording = false;
    private volatile boolean mIsOnPause = false;
    /**
     * True while the writer thread has the MP3 open; calculateMd5 waits on it.
     */
    private volatile boolean fileOpenedForWrite = false;
    private File audiofile = null;
    /**
     * Milliseconds of unpaused audio encoded so far, used as the offset of each new question
     * stamp.
     */
    private int timeFromStart;
    private String audioFileMd5 = null;
    ArrayList<String> InterviewFiles = new ArrayList<String>();
    /**
     * Question id and millisecond offset pairs, in resume order.
     */
    public List<Map.Entry<String, Integer>> FieldTimeStamp = new ArrayList<Map.Entry<String, Integer>>();

    private AudioEncoder() {

    }





    /**
     * Lazily creates the shared instance, without locking.
     */
    public static AudioEncoder getAudioRecorder() {
            if (Instance == null)
                    Instance = new AudioEncoder();
            return Instance;
    }

    /**
     * Clears the shared reference first so the next getAudioRecorder builds a fresh instance. It
     * then stops encoding and recording, hashes the file and returns the detached recorder, or
     * null if none existed.
     */
    public static AudioEncoder pushAudioRecorder() {
        AudioEncoder recorder = Instance;
        if (recorder != null) {
            Instance = null;
            recorder.pause();
            recorder.releaseRecorder();
            recorder.calculateMd5();
        }
        return recorder;
    }


    public void TestEncoder(){
        TestEncoder(false);
    }

    public void TestEncoder(boolean withLog){
        // check permission
        boolean hasRecordPermission = ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!hasRecordPermission) {
            LogManager.writeLog("Audio init failed, permission denied");
            return;
        }

        if (withLog)
            LogManager.writeLog("Test audio recorder");

        // With withLog true the probe always runs again and logs; otherwise an earlier success
        // ends the call here.
        if (isInitialized && !withLog && SAMPLE_RATE > 0) {
            return;
        }

        for (int rate : lstSampleRates) {
            try {
                // Each rate gets a throwaway AudioRecord with the minimum buffer, released at
                // once; an exception just moves on to the next rate.
                int buffersize = AudioRecord.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffersize);

                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    continue;
                }

                audioRecord.release();
                SAMPLE_RATE = rate;

                if (withLog) {
                    LogManager.writeLog("Select " + SAMPLE_RATE + " as sample rate for mic recording");
                }
                LogManager.v(TAG, "Select " + SAMPLE_RATE + " as sample rate for mic recording");
                break;

            } catch (Exception e) {
                if (withLog) {
                    LogManager.logError(TAG, "Try start with: " + rate, e);
                }
            }
        }

        // Only -1 when no probe has ever succeeded; a rate kept from an earlier probe passes this
        // check.
        if (SAMPLE_RATE == -1) {
            LogManager.logError(TAG, "Can't record interview by mic", new Exception());
            return;
        }

        // Creating and destroying the native encoder once checks that the library works at the
        // chosen rate.
        initEncoder(NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);
        destroyEncoder();
        isInitialized = true;
    }

    public static File getAudioFile(String docName) {
        return new File(FileUtil.getAudioDir(), docName + ".mp3");
    }

    public void run(String docName) {
        // The file and stamps are reset even when recording cannot start, so getFileName still
        // reports the target path.
        audiofile = getAudioFile(docName);
        timeFromStart = 0;
        FieldTimeStamp.clear();

        if (SAMPLE_RATE == -1) {
            return;
        }

        initRecorder();
        if (mRecorder == null || mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            LogManager.writeLog("Audio recorder wasn't initialized for document: " + docName);
            if (mRecorder != null) {
                mRecorder.release();
            }
            return;
        }
        mRecorder.startRecording();
        mIsRecording = true;
        // Recording starts paused: buffers are read but discarded until resume is called with the
        // first question id.
        mIsOnPause = true;
        LogManager.v(TAG, "Audio recorder buffer reader initialized");

        // The writer thread uses the mRecorder and mBuffer that initRecorder just set.
        startBufferedWrite(audiofile);
    }

    public void pause() {
        // Only stops encoding; the recorder keeps running and timeFromStart stops advancing.
        mIsOnPause = true;
    }

    /**
     * Ignored unless the recorder is actively recording. A stamp is added only when the id differs
     * from the last entry: resuming q1, q1, q2 at 0, 500 and 900 ms stores q1→0 and q2→900.
     */
    public void resume(String currentQuestionReuseId) {
        if (mRecorder == null ||
                mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return;
        }
        mIsOnPause = false;

        int size = FieldTimeStamp.size() - 1;

        if (size < 0 || !FieldTimeStamp.get(size).getKey().equals(currentQuestionReuseId)) {
            FieldTimeStamp.add(new AbstractMap.SimpleEntry<>(currentQuestionReuseId, timeFromStart));
            LogManager.d(TAG, String.format("Add to time stamp: %s - %d",currentQuestionReuseId, timeFromStart));
        }
    }

    /**
     * Stops the recording and deletes its file and stamps; audiofile is set whenever mRecorder is,
     * because run assigns it before initRecorder.
     */
    public void abort() {
        LogManager.v(TAG, "abort Audio Encoder");
        if (mRecorder != null) {
            if (mIsRecording) {
                mRecorder.stop();
                mIsRecording = false;
                mIsOnPause = false;
                mRecorder.release();
            }
            audiofile.delete();
            FieldTimeStamp.clear();
        }
    }

    public void releaseRecorder() {
        LogManager.v(TAG, "start release recorder");
        // Clearing mIsRecording ends the writer loop after its current read, and that loop's
        // finally block then closes the MP3.
        if (mIsRecording) {
            LogManager.v(TAG, "stop recorder");
            mRecorder.stop();
            mIsRecording = false;
            mIsOnPause = false;
            LogManager.v(TAG, "sound duration " + timeFromStart + "ms, release recorder");
            mRecorder.release();
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean canRecordNow() {
        if (mRecorder == null) {
            return false;
        }

        // False once the writer thread has nulled the recorder after an error.
        return mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && mIsRecording;
    }

    public String getFileName() {
        if (audiofile != null) {
            return audiofile.getAbsolutePath();
        } else {
            return "";
        }
    }

    /**
     * A negative error code from getMinBufferSize makes the array allocation throw; it is caught
     * here, mRecorder keeps its previous value, and run checks it afterwards.
     */
    private void initRecorder() {
        int bufferSize = -1;
        try {
            bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mBuffer = new short[bufferSize / 2];
            LogManager.v(TAG, "Init AudioRecord, with buffer length: " + mBuffer.length);
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        } catch (Throwable t) {
            LogManager.logError(TAG, String.format("Audio recorder init " +
                    "failed(rate: %d, buffer: %d)", SAMPLE_RATE, bufferSize), t);
        }
    }

    private void startBufferedWrite(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Initializing on the writer thread and setting fileOpenedForWrite marks the
                // native session open until the finally block.
                initEncoder(NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);
                fileOpenedForWrite = true;
                String mainFile = file.getAbsolutePath();
                int readSize = 0;
                int timeFromLastStamp = 0;
                int silenceCount = 0;
                try {
                    while (mIsRecording) {
                        // Reads also happen while paused, and those samples are dropped.
                        readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        if (!mIsOnPause && readSize > 0) {
                            // Mean square of the buffer: samples 3, -4 and 5 give (9+16+25)/3 ≈
                            // 16.7, below the default 40, so the buffer counts as silent.
                            double sum = 0;
                            for (int i = 0; i < readSize; i++)
                                sum += mBuffer[i] * mBuffer[i];

                            sum /= readSize;

                            if (sum < MUTE_WARNING_AMPLITUDE_LEVEL)
                                ++silenceCount;
                            else
                                silenceCount = 0;

                            // Testing for equality logs the warning once per silent stretch, not
                            // on every later silent buffer.
                            if (silenceCount == 100) {
                                LogManager.writeLog("Audio record volume too low");
                            }

                            if (addToFile(mainFile, mBuffer, readSize) == -1) {
                                throw new Exception("Error writing to file by mp3lame");
                            }

                            // Converts samples to whole milliseconds and carries the remainder: at
                            // 22050 Hz, SAMPLE_RATE/1000 is 22, so 1000 samples add 45 ms and
                            // carry 10 samples.
                            timeFromLastStamp += readSize;
                            int delta_time = timeFromLastStamp/(SAMPLE_RATE/1000);

                            if (delta_time > 0){
                                timeFromLastStamp -= SAMPLE_RATE/1000 * delta_time;
                                timeFromStart += delta_time;
                            }

                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including a -1 from addToFile, stops, releases and nulls the
                    // recorder, so canRecordNow returns false and resume does nothing.
                    LogManager.logError(TAG, "Encode audio to mp3 throwable", t);
                    mIsRecording = false;
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                } finally {
                    // Runs on every exit, so the native file is closed and calculateMd5 can stop
                    // waiting.
                    LogManager.d(TAG, "Close audio file " + mainFile);
                    closeFile();
                    destroyEncoder();
                    fileOpenedForWrite = false;
                }
            }
        }).start();

    }

    public String getDocumentAudioTimeStamps() {
        StringBuilder audioTime = new StringBuilder();
        for (Map.Entry<String, Integer> audio : FieldTimeStamp) {
            // Each entry is the id, the character with code 1, then the milliseconds, and entries
            // are joined by NUL. The leading NUL is stripped, and an empty list gives an empty
            // string.
            audioTime.append('\0').append(audio.getKey()).append('\01').append(Integer.toString(audio.getValue()));
        }
        String ret = audioTime.toString();
        if (!TextUtils.isEmpty(ret))
            ret = ret.substring(1);
        return ret;
    }
    public void setDocumentAudioTimeStamps(String value) {
        int duration = 0;
        FieldTimeStamp.clear();
        if (value == null)
            value = "";

        String[] arr = value.split("\0");
        for (String el : arr){
            String[] entry = el.split("\01");
            // Parts without exactly one code-1 separator are skipped; a non-numeric value makes
            // parseInt throw out of this method.
            if (entry.length != 2)
                continue;

            Integer stamp = Integer.parseInt(entry[1]);
            FieldTimeStamp.add(new AbstractMap.SimpleEntry<>(entry[0], stamp));
            if (duration < stamp) {
                duration = stamp;
            }
        }

        try {
            // Uses audiofile, so run or fillAudioFileRandomVoice must have set it. A readable
            // file's real length then replaces the largest stored stamp.
            long fileDuration = getCurrentFileDuration();
            if (fileDuration > 0) {
                duration = Long.valueOf(fileDuration).intValue();
            }
        } catch (Exception e) {
            LogManager.logError(TAG, "Restore audio file duration exception: ", e);
        }

        // One past the restored duration, so new stamps follow the old ones: stamps 0 and 900 with
        // no readable file give 901.
        timeFromStart = duration + 1;
    }

    /**
     * Returns 0 when there is no file, so the caller keeps the stamp-based duration. A missing
     * duration entry makes parseLong throw, which the caller catches.
     */
    private long getCurrentFileDuration() {
        if (audiofile == null) {
            LogManager.writeLog("Can't get audio duration: audio encoder " +
                    "didn't properly initialized, audiofile is null");
            return 0;
        }

        if (!audiofile.exists() || !audiofile.canRead()) {
            LogManager.writeLog(String.format("Can't get audio duration: audio " +
                    "file not found [%s]", audiofile.getAbsolutePath()));
            return 0;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audiofile.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogManager.logError(TAG, "Release metadata retriever exception: ", e);
            }
        }
    }

    private void calculateMd5() {
        if (audiofile == null) {
            LogManager.writeLog("Can't calculate md5: audio encoder " +
                    "didn't properly initialized, audiofile is null");
            return;
        }

        if (!audiofile.exists() || !audiofile.canRead()) {
            LogManager.writeLog(String.format("Can't calculate md5: audio " +
                    "file not found [%s]", audiofile.getAbsolutePath()));
            audioFileMd5 = null;
            return;
        }

        // wait 30 ms to unlock audio file for reading
        Long timeToLock = System.nanoTime() + 30 * 1000000L;
        try {
            // Each sleep lasts one second against a 30 ms deadline, so at most one sleep happens
            // before the flag is checked below.
            while (fileOpenedForWrite && System.nanoTime() < timeToLock) {
                Thread.sleep(1000);
            }
        } catch (Throwable t) {
            LogManager.writeLog(App.getInstance().getApplicationContext(), App.getAuth(), t);
        }

        // If the writer still holds the file, audioFileMd5 keeps its previous value.
        if (!fileOpenedForWrite) {
            audioFileMd5 = FileUtil.fileToMD5(audiofile.getPath());
        } else {
            LogManager.writeLog(String.format("Can't calculate md5: audio " +
                    "file still opened [%s]", audiofile.getAbsolutePath()));
        }
    }

    public String getAudioFileMd5() {
        return audioFileMd5;
    }

    /**
     * Writes maxLength milliseconds of a sine tone as raw big-endian 16-bit samples to the .mp3
     * path for filename, and replaces audiofile. The tone starts at 440 Hz and jumps to a random
     * frequency at each given millisecond offset.
     */
    public void fillAudioFileRandomVoice(String filename, int maxLength,
            Collection<Integer> earfcnCriticalSensitivityAreas) {
        if (SAMPLE_RATE == -1) {
            return;
        }

        int samplesPerMillisecond = SAMPLE_RATE / 1000;
        // For example, 16000 Hz and maxLength 2000 give 16 samples per millisecond and 32000
        // samples.
        int numSamples = maxLength * samplesPerMillisecond;

        List<Integer> earfcnCriticalSensitivitySamples = new ArrayList<Integer>();
        for (Integer area : earfcnCriticalSensitivityAreas) {
            earfcnCriticalSensitivitySamples.add(area * samplesPerMillisecond);
        }
        // Sorting lets the change points be taken off the front in order; Integer.MAX_VALUE means
        // no more changes.
        Collections.sort(earfcnCriticalSensitivitySamples);

        int currentEarfcnCriticalSensitivityChange = earfcnCriticalSensitivitySamples.isEmpty() ? Integer.MAX_VALUE : earfcnCriticalSensitivitySamples.remove(0);
        double freq = 440d;

        audiofile = getAudioFile(filename);

        final Random rand = new Random();
        DataOutputStream output = null;

        try {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audiofile)));

            for (int i=0; i < numSamples; i++) {

                // if the next sample is over the next change time, shift the frequency slightly
                if (i >= currentEarfcnCriticalSensitivityChange) {

                    int wavelength = rand.nextInt(300) + 300;

                    // nextInt(300)+300 lies in 300–599, so the new frequency is 150–449 Hz.
                    freq = wavelength - 150;
                    currentEarfcnCriticalSensitivityChange = earfcnCriticalSensitivitySamples.isEmpty() ? Integer.MAX_VALUE : earfcnCriticalSensitivitySamples.remove(0);
                    // remove so we don't continually fetch it from the collection

                }
                // The angle is 2π·i·freq/SAMPLE_RATE; at 16000 Hz and 440 Hz one period is about
                // 36.4 samples.
                double angRad = 2 * Math.PI * i;
                double periodInSamples = (SAMPLE_RATE / (freq));
                angRad /= periodInSamples;
                double sin = Math.sin(angRad);

                // Full-scale amplitude: a sine of 1 gives 32767.
                short small = (short) (sin * Short.MAX_VALUE);
                output.writeShort(small);
            }

            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // swallow exception
                e.printStackTrace();
            }
        }
    }

    public long getOneQuestAudioSize() {
        // A fixed constant that does not depend on the recorder's state or settings.
        return 1200000;
    }

}
