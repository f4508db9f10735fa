/*
 * Measures download speed by streaming a URL on an AsyncTask background thread and reporting
 * throughput on the main thread. startValorNetTest resets the reused ValorTestResult and starts
 * DownloadAsyncTask. Its loop reads 1 KB chunks, tracks them in SpeedInfo, and publishes raw byte
 * counts and nanosecond timestamps about once a second and when the byte target is reached.
 * onProgressUpdate turns these into current and average speeds in units of 1024 bytes per second
 * plus a percent, and hands the result to the listener. onPostExecute then calls onComplete, and
 * the volatile isStopped flag lets another thread end the loop early.
 */
package com.cv.media.c.speed_test.valor;

import android.os.AsyncTask;

import com.cv.media.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;

public class ValorSpeedTestManager {

    private final static String TAG = ValorSpeedTestManager.class.getSimpleName();
    /**
     * Caps the bytes read per test at 10,485,760; a larger file is cut off once that many bytes
     * have arrived.
     */
    private final static int MAX_DOWNLOAD_SIZE = 10 * 1024 * 1024;
    private final static String SPEED_TEST_URL_DEFAULT = "http://speedtest.fremont.linode.com/100MB-fremont.bin";
    /**
     * One object is reused across updates and runs, so the listener receives the same instance
     * each time with new values.
     */
    private ValorTestResult mValorTestResult;
    private ValorSpeedTestCallBackListener mValorSpeedTestCallBackListener;

    public void setCallBackListener(ValorSpeedTestCallBackListener listener) {
        mValorSpeedTestCallBackListener = listener;
    }

    /**
     * Volatile because it is written from the caller's thread and read by the background loop.
     * startValorNetTest does not clear it, so after stopValorSpeedTest the caller must call
     * setIsStopped(false) before a new test runs past its first chunk.
     */
    private volatile boolean isStopped = false;
    private String downloadFileUrl = SPEED_TEST_URL_DEFAULT;


    /**
     * setCallBackListener must be called first, because the task's progress and completion
     * callbacks call the listener with no null check.
     */
    public void startValorNetTest(String downloadFileUrl) {
        if (mValorTestResult == null) {
            mValorTestResult = new ValorTestResult();
        }
        // Zeroes all three values so that a reused result carries nothing from the previous run.
        mValorTestResult.init();
        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask();
        downloadAsyncTask.execute(downloadFileUrl);
    }

    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    public void stopValorSpeedTest() {
        this.isStopped = true;
    }

    private class DownloadAsyncTask extends AsyncTask<String, Long, String> {

        private static final long MILI_TO_NANO = 1000 * 1000;
        private SpeedInfo speedInfo = new SpeedInfo();

        @Override
        protected String doInBackground(String... strings) {
            String urlStr = strings[0];
            URL url = null;
            InputStream inStream = null;
            URLConnection connection = null;
            int bytesRead = 0;
            // 1000 ms expressed in nanoseconds (1,000,000,000), so progress is published about
            // once per second.
            long refreshInterval = 1000 * MILI_TO_NANO, newRefreshInterval = 0;
            int cacheBytes = 1024;
            byte[] recvBytes = new byte[cacheBytes];
            try {
                long startConTime = System.nanoTime();
                url = new URL(urlStr);
                connection = url.openConnection();
                connection.setUseCaches(false);
                // Times only URL parsing and openConnection, which does not contact the server;
                // the value is only logged.
                long latency = System.nanoTime() - startConTime;
                latency = latency / MILI_TO_NANO;
                Logger.d(TAG, "Connection latency = " + latency + "");
                // These must be set before getInputStream, which opens the connection. A connect
                // or read that stalls past 20 s throws IOException, which is logged and ends the
                // test.
                connection.setConnectTimeout(20 * 1000);
                connection.setReadTimeout(20 * 1000);
                inStream = connection.getInputStream();
                // The byte target is capped at 10 MB regardless of the file size. If the length is
                // unknown, getContentLength() gives -1 and the cap is the target.
                int contentLength = connection.getContentLength();
                speedInfo.totalBytes = contentLength < 0 ? MAX_DOWNLOAD_SIZE : Math.min(contentLength, MAX_DOWNLOAD_SIZE);
                speedInfo.startDldTime = System.nanoTime();
                speedInfo.lastDldTime = speedInfo.startDldTime;
                speedInfo.lastDldBytes = 0;
                // If the stream ends (-1) before the target is reached, the loop exits normally
                // without a final report.
                while ((bytesRead = inStream.read(recvBytes)) != -1) {
                    speedInfo.newDldTime = System.nanoTime();
                    speedInfo.finishedBytes += bytesRead;
                    speedInfo.lastDldBytes += bytesRead;

                    // report at most once per refresh interval, and once more when the download finishes
                    newRefreshInterval = speedInfo.newDldTime - speedInfo.lastDldTime;
                    if (newRefreshInterval >= refreshInterval || speedInfo.finishedBytes >= speedInfo.totalBytes) {
                        publishProgress(speedInfo.calc());
                        // Resetting the window makes the next current speed cover only the bytes
                        // read since this report.
                        speedInfo.lastDldBytes = 0;
                        speedInfo.lastDldTime = speedInfo.newDldTime;
                    }
                    Logger.d(TAG, "download test finished bytes:" + speedInfo.finishedBytes);
                    // Checked after the report so that the last chunk is still published. The stop
                    // flag is only seen between reads.
                    if (speedInfo.finishedBytes >= speedInfo.totalBytes || isStopped) {
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                Logger.e(TAG, "MalformedURLException,test download exception" + e.getMessage());
            } catch (IOException e) {
                Logger.e(TAG, "IOException,test download exception" + e.getMessage());
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Returned after success and after any caught exception alike, so onPostExecute, and
            // with it onComplete, runs in both cases.
            return "done";
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            Logger.i(TAG, "onProgressUpdate values:" + values[0] + " " + values[1] + " " + values[2] + " " + values[3] + " " + values[4] + " " + values[5]);
            // A zero-length window would divide by zero, so a fixed 1000.0 is reported instead.
            if (values[4] == 0) {
                mValorTestResult.setCurrentSpeed(1000.0d);
            } else {
                // Example: 512,000 bytes in a window of 1,000,000,000 ns gives 512000 / 1024 / 1e9
                // * 1e9 = 500.
                mValorTestResult.setCurrentSpeed(values[5] / 1024.0d / values[4] * (1000 * MILI_TO_NANO));
            }
            // Whole-run average: 5,242,880 bytes after 4 s gives 5120 / 4e9 * 1e9 = 1280.
            mValorTestResult.setAverageSpeed(values[1] / 1024.0d / (values[3] - values[2]) * (1000 * MILI_TO_NANO));
            // Example: 5,242,880 of 10,485,760 bytes gives 50; the clamp keeps the value at or
            // below 100.
            int total = (int) (1.0d * values[1] / values[0] * 100);
            mValorTestResult.setPercent(total > 100 ? 100 : total);

            mValorSpeedTestCallBackListener.onProgressUpdate(mValorTestResult);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the main thread once doInBackground returns, whether the download finished,
            // was stopped, or hit a caught exception.
            mValorSpeedTestCallBackListener.onComplete();
        }
    }


    public class ValorTestResult {

        private int percent;
        private double averageSpeed;
        private double currentSpeed;

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public double getAverageSpeed() {
            return averageSpeed;
        }

        public void setAverageSpeed(double averageSpeed) {
            this.averageSpeed = averageSpeed;
        }

        public double getCurrentSpeed() {
            return currentSpeed;
        }

        public void setCurrentSpeed(double currentSpeed) {
            this.currentSpeed = currentSpeed;
        }

        public void init() {
            this.percent = 0;
            this.averageSpeed = 0;
            this.currentSpeed = 0;
        }
    }

    private String format2Digits(double d) {
        NumberFormat ddf1 = NumberFormat.getNumberInstance();
        ddf1.setMaximumFractionDigits(2);
        return ddf1.format(d);
    }


    public interface ValorSpeedTestCallBackListener {
        void onProgressUpdate(ValorTestResult valorTestResult);

        void onComplete();
    }


    /**
     * Counters owned by one DownloadAsyncTask and updated only by its background loop. The initial
     * lastDldBytes of 1 is replaced by 0 before the first read.
     */
    private static class SpeedInfo {
        public int finishedBytes = 0;
        public int totalBytes = 0;
        public int finishedPercent = 0;

        public long startDldTime = 0;
        public long lastDldTime = 0;
        public long newDldTime = 0;

        public int lastDldBytes = 1;
        /**
         * calc fills only indices 0 to 5: target bytes, finished bytes, start time, latest chunk
         * time, nanoseconds since the last report, and bytes since the last report. Every call
         * returns this same array.
         */
        public Long result[] = new Long[10];

        public Long[] calc() {
            result[0] = (long) totalBytes;
            result[1] = (long) finishedBytes;
            result[2] = startDldTime;
            result[3] = newDldTime;
            result[4] = (newDldTime - lastDldTime);
            result[5] = (long) lastDldBytes;
            return result;
        }
    }
}
