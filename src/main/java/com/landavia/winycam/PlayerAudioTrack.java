/*
 * Plays PCM audio pulled from native code. startAudioTrack opens a stereo 16-bit streaming
 * AudioTrack at the given rate and starts a background thread that keeps asking nativeAudioGetData
 * for the next chunk and writes it to the track. The caller's thread and the writer thread share
 * the track. stopAudioTrack ends and joins the thread before releasing the track, and audioDeInit
 * stops playback before tearing down the native side. flush only raises a request that the thread
 * acts on between writes.
 */
package com.landavia.winycam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlayerAudioTrack
{
    private AudioTrack mAudioTrack;
    private AudioThread mAudioThread;

    public void audioInit() {
        nativeAudioInit();
    }

    public void audioDeInit() {
        stopAudioTrack();
        nativeAudioDeInit();
    }

    public void startAudioTrack(int sampleRateInHz) {
        // A second start while a track exists is ignored, even with a different rate;
        // stopAudioTrack must run first.
        if (mAudioTrack == null) {
            // The smallest buffer the platform allows for this rate and format becomes the track's
            // buffer size.
            int maxJitter = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, maxJitter, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    public void stopAudioTrack()
    {
        // The thread is joined before the track is stopped and released, so it cannot write to a
        // released track.
        if (mAudioThread != null) {
            mAudioThread.abort();
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAudioThread = null;
        }

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public void flush()
    {
        if (mAudioThread != null) {
            mAudioThread.flush();
        }
    }

    private native void nativeAudioInit();
    private native void nativeAudioDeInit();
    private native byte[] nativeAudioGetData();

    protected class AudioThread extends Thread
    {
        /**
         * Volatile, so flags set by abort and flush from another thread are seen by the loop
         * without locking.
         */
        private volatile boolean mbAbort = false;
        private volatile boolean mbFlush = false;

        @Override
        public void run()
        {
            while (!mbAbort) {
                if (mAudioTrack != null) {
                    byte[] data = nativeAudioGetData();
                    // No data yet, so the thread waits 10 ms and polls again.
                    if (data == null) {
                        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
                        continue;
                    }
                    int written = 0;
                    // Loops because a write may take fewer bytes than offered. For a 4096-byte
                    // chunk whose first write takes 2048, the next pass writes from offset 2048
                    // with to_read 2048.
                    for (int to_read = data.length; to_read > 0 && mAudioTrack != null; to_read = data.length - written)
                    {
                        // A pending flush empties the track, drops the rest of the current chunk
                        // and clears the request.
                        if (mbFlush) {
                            mAudioTrack.flush();
                            mbFlush = false;
                            break;
                        }
                        int result = mAudioTrack.write(data, written, to_read);
                        // An error code drops the rest of the chunk.
                        if (result < 0) {
                            break;
                        }
                        written += result;
                    }
                }
            }
        }

        public void abort()
        {
            mbAbort = true;
        }

        public void flush()
        {
            mbFlush = true;
        }
    }

}
