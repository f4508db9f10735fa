/*
 * Runs an Android speed test through a lazily created singleton that holds the app context, an
 * optional config and test point, and one result object. startTest checks storage permission,
 * resets the result and records the files directory in Constant. page_init then fills in missing
 * defaults, aborts any earlier Speedtest, wires up a new one and reaches page_test through
 * getServerFromJsonDone. Speedtest handler callbacks update the shared result and forward that
 * same object to the registered listener. stopTest aborts the current run, and the server-list
 * save time is kept in the "speedtest" preferences under "time".
 */
package com.dorvobex.crane.speedtest.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorvobex.crane.speedtest.core.config.SpeedtestConfig;
import com.dorvobex.crane.speedtest.core.getIP.Server;
import com.dorvobex.crane.speedtest.core.log.LogUtil;
import com.dorvobex.crane.speedtest.core.serverSelector.TestPoint;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

public class SpeedtestManager {
	
	public static final String TAG = "SpeedtestManager";
	
	/**
	 * Whichever getSpeedtestManager overload runs first creates this. Later calls return the same
	 * instance and ignore their config or test point arguments.
	 */
	private static SpeedtestManager speedtestManager;
	/**
	 * This is static, so the running test is held outside any one manager reference; page_init and
	 * stopTest abort it before replacing or stopping it.
	 */
	private static Speedtest st = null;

	private Context mContext;
	
	/**
	 * One object is reused for every callback of a run, so listeners get the same instance each
	 * time and see it change; startTest replaces it.
	 */
	private TestResult testResult;
	
	private SpeedtestConfig speedtestConfig;
	
	private TestPoint testPoint;
	
	private SpeedtestCallBackListener mSpeedtestCallBackListener;

	/**
	 * These methods are driven by the Speedtest handler in page_test. onGetTestServerDone has no
	 * event of its own and fires right after onPingJitterUpdate.
	 */
	public interface SpeedtestCallBackListener {
		void onGetTestServerDone(TestResult testResult);

		void onDownloadUpdate(TestResult testResult);

		void onUploadUpdate(TestResult testResult);

		void onPingJitterUpdate(TestResult testResult);

		void onIPInfoUpdate(TestResult testResult);

		void onCriticalFailure(TestResult testResult);

		void onDone(TestResult testResult);
	}
	
	public static SpeedtestManager getSpeedtestManager(Context context){
		if(speedtestManager == null){
			speedtestManager = new SpeedtestManager(context);
		}
		
		return speedtestManager;
	}
	
	public static SpeedtestManager getSpeedtestManager(Context context,TestPoint testPoint){
		if(speedtestManager == null){
			speedtestManager = new SpeedtestManager(context,testPoint);
		}
		
		return speedtestManager;
	}
	
	public static SpeedtestManager getSpeedtestManager(Context context,SpeedtestConfig speedtestConfig){
		if(speedtestManager == null){
			speedtestManager = new SpeedtestManager(context,speedtestConfig);
		}
		
		return speedtestManager;
	}
	
	public static SpeedtestManager getSpeedtestManager(Context context,SpeedtestConfig speedtestConfig,TestPoint testPoint){
		if(speedtestManager == null){
			speedtestManager = new SpeedtestManager(context,speedtestConfig,testPoint);
		}
		
		return speedtestManager;
	}
	
	/**
	 * Keeping the application context instead of the caller's means the long-lived singleton holds
	 * no reference to the component that was passed in.
	 */
	private SpeedtestManager(Context context) {
		mContext = context.getApplicationContext();
		testResult = new TestResult();
	}
	
	private SpeedtestManager(Context context,TestPoint testPoint) {
		mContext = context.getApplicationContext();
		testResult = new TestResult();
		
		this.testPoint = testPoint;
	}
	
	private SpeedtestManager(Context context,SpeedtestConfig speedtestConfig) {
		mContext = context.getApplicationContext();
		testResult = new TestResult();
		
		this.speedtestConfig = speedtestConfig;
	}
	
	private SpeedtestManager(Context context,SpeedtestConfig speedtestConfig,TestPoint testPoint){
		mContext = context.getApplicationContext();
		testResult = new TestResult();
		
		this.testPoint = testPoint;
		this.speedtestConfig = speedtestConfig;
	}
	
	public void setCallBackListener(SpeedtestCallBackListener listener){
		mSpeedtestCallBackListener = listener;
	}

	public void startTest() {
		// On API 23 and above without storage permission, the method only logs and returns; the
		// listener is never called.
		if (!checkPermission()) {
			LogUtil.i(TAG, " request permission WRITE_EXTERNAL_STORAGE ");
			return;
		}
		
		// A fresh result for each run keeps values from an earlier test out of this one.
		testResult = new TestResult();
		Constant.getInstance().setFileDir(mContext.getFilesDir()
				.getAbsolutePath());
		page_init();
	}

	/**
	 * Does nothing when no test has been set up, and swallows any Throwable that abort throws.
	 */
	public void stopTest() {
		if (st != null) {
			try {
				st.abort();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * A missing config falls back to SpeedtestConfig defaults, and a missing test point is read
	 * from the ServerList.json asset. These defaults stay in the fields for later runs.
	 */
	private void page_init()  {
		try{
			
			if(speedtestConfig == null){
				speedtestConfig = new SpeedtestConfig();
			}
			
			if(testPoint == null){
				testPoint = new TestPoint(new JSONObject(readFileFromAssets("ServerList.json")));
			}

			
			// Any earlier run is asked to stop before the only reference to it is replaced.
			if (st != null) {
				try {
					st.abort();
				} catch (Throwable e) {
				}
			}
			st = new Speedtest();
			
			st.setSpeedtestConfig(speedtestConfig);
			st.setSelectedTestPoint(testPoint);
			
		} catch (Throwable e) {
			e.printStackTrace();
			st = null;
			return;
		}

				getServerFromJsonDone();
	}
	
	/**
	 * Relies on page_init having just assigned st.
	 */
	private void page_test(TestPoint selectedServer ) {
		st.setSelectedServer(selectedServer);

		LogUtil.d(TAG, "startTest Dlurl = " + selectedServer.getDlURL() + " IpURL = "+selectedServer.getGetIpURL()+" PingURL = "+selectedServer.getPingURL()+" Server = "+selectedServer.getServer());
        LogUtil.i(TAG,"test order " +speedtestConfig.getTestOrder());
		// Loads the saved server-list time, or 0 if none was ever saved, into Constant before the
		// run starts.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(Constant.speedtestSp, Context.MODE_PRIVATE);
		Constant.getInstance().setServerListSavedTime( sharedPreferences. getLong("time", 0));

		st.start(new Speedtest.SpeedtestHandler() {
			
			@Override
			public void onDownloadUpdate(double dl, double averageDl,double progress) {
				testResult.setDlSpeed(format(dl));
				testResult.setDlAverageSpeed(format(averageDl));
				testResult.setDlProgress(progress);
				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onDownloadUpdate(testResult);
				}
			}
			
			@Override
			public void onUploadUpdate(double ul, double averageUl, double progress) {
				testResult.setUlSpeed(format(ul));
				testResult.setUlAverageSpeed(format(averageUl));
				testResult.setUlProgress(progress);
				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onUploadUpdate(testResult);
				}
			}
			
			@Override
			public void onPingJitterUpdate(double ping, double jitter,Server benchMarkServer) {
				testResult.setPing(ping);
				testResult.setJitter(jitter);
				
				testResult.setServer(benchMarkServer);

				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onPingJitterUpdate(testResult);
					mSpeedtestCallBackListener.onGetTestServerDone(testResult);
				}
			}
			
			@Override
			public void onIPInfoUpdate(String clientIp) {
				testResult.setClientIp(clientIp);
				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onIPInfoUpdate(testResult);
				}
			}
			
			@Override
			public void onTestIDReceived(String resultID, String resultURL) {
				// the result ID and share URL are not used
				if(resultURL != null && !resultURL.isEmpty() && resultID != null && !resultID.isEmpty()){
			    	return;
				}
			}

			@Override
			public void onDone() {
				LogUtil.d(TAG, "onDone");
				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onDone(testResult);
				}
			}
			
			@Override
			public void onCriticalFailure(String err ,int errorCode) {
				LogUtil.d(TAG, "onCriticalFailure");
				testResult.setError(err);
				testResult.setErrorCode(errorCode);
				if (mSpeedtestCallBackListener != null) {
					mSpeedtestCallBackListener.onCriticalFailure(testResult);
				}
			}

			@Override
			public void onSaveDate() {
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(Constant.speedtestSp, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong("time", System.currentTimeMillis());
				editor.commit();
			}
		});

	}
	
	/**
	 * Precision shrinks as the value grows: 3.14159 gives "3.14", 45.67 gives "45.7" and 123.6
	 * gives "124". Only the first two cases use the device locale's decimal separator.
	 */
	private String format(double number) {
		Locale locale = null;
		// getLocales exists only from API 24 on; older versions read the single locale field.
		if(Build.VERSION.SDK_INT >= 24) {
			locale = mContext.getResources().getConfiguration().getLocales().get(0);
		}else{
			locale = mContext.getResources().getConfiguration().locale;
		}


		if (number < 10)
			return String.format(locale, "%.2f", number);
		else if (number < 100)
			return String.format(locale, "%.1f", number);
		else
			return "" + Math.round(number);
	}

	/**
	 * Maps Mbps onto a 0 to 1000 scale. 0 Mbps gives 0, and 100 Mbps gives 1000*(1-1/1.3^10),
	 * which is 1000*(1-0.0725), truncated to 927.
	 */
	private int mbpsToGauge(double speedMbps) {
		return (int) (1000 * (1 - (1 / (Math.pow(1.3, Math.sqrt(speedMbps))))));
	}
	
	//读取assets下json文件
    private String readFileFromAssets(String file_name) throws Exception{
        // Joins lines with their breaks dropped. The reader closes in finally, and errors other
        // than EOFException reach page_init's catch.
        BufferedReader r = new BufferedReader(new InputStreamReader(mContext.getAssets().open(file_name)));

        String line = "",ret = "";
        try {
            while((line = r.readLine()) != null){
                ret += line;
            }
        } catch(EOFException e0){
            e0.printStackTrace();
        } finally {
            r.close();
        }

        return ret;
    }

	private void getServerFromJsonDone(){

		page_test(testPoint);
	}


	/**
	 * Before API 23 permissions are granted at install time, so only newer versions are checked at
	 * run time.
	 */
	private boolean checkPermission() {

		boolean permission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int res = mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (res != PackageManager.PERMISSION_GRANTED) {

				permission = false;
			}
		}

		return permission;
	}
	
	public SpeedtestConfig getSpeedtestConfig() {
		return speedtestConfig;
	}

	/**
	 * Takes effect on the next startTest, because page_init reads this field then.
	 */
	public void setSpeedtestConfig(SpeedtestConfig speedtestConfig) {
		this.speedtestConfig = speedtestConfig;
	}

	public TestPoint getTestPoint() {
		return testPoint;
	}

	public void setTestPoint(TestPoint testPoint) {
		this.testPoint = testPoint;
	}

}
