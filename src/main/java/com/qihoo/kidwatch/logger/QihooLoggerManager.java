/*
 * Keeps one process-wide logger that hands log lines and behavior events to a remote logging
 * service, and buffers them while that service is unreachable. setBinder asks a content provider
 * for a Binder wrapped in a Bundle, keeps the service interface in the static sService, then
 * drains both buffers on a background HandlerThread. generalLogMessage and recordQihooBehavior
 * call the service directly when sService is set. Otherwise, or after a RemoteException, they
 * queue the entry, try to rebind, and return -1. init must run before any rebind can happen,
 * because setBinder does nothing while mContext is null.
 */
package com.qihoo.kidwatch.logger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QihooLoggerManager {

	private static final String TAG = "QihooLoggerManager";
	private static final boolean DEBUG = true;
	
	private static final String SERVICE_NAME = "qihoologger-service";
	/**
	 * Shared by the callers and the drain task; null means not yet bound, or the last remote call
	 * failed.
	 */
	private static IQihooLoggerService sService;
	
	public static final String LOGTAG_MODULE_LOGGER = "Logger";
	public static final String LOGTAG_MODULE_PERSISTCONN = "PersistConn";
	public static final String LOGTAG_MODULE_TIMEPLAN = "TimePlan";
	public static final String LOGTAG_MODULE_WIFI = "Wifi";
	public static final String LOGTAG_MODULE_GPS = "GPS";
	public static final String LOGTAG_MODULE_OTA = "OTA";
	public static final String LOGTAG_MODULE_TELEPHONY = "Telephony";
	public static final String LOGTAG_MODULE_PHONE = "Phone"; 
	public static final String LOGTAG_MODULE_SMS = "SMS";
	public static final String LOGTAG_MODULE_BT = "BT";
	public static final String LOGTAG_MODULE_PEOPLE= "People";
	public static final String LOGTAG_MODULE_ALARM= "Alarm";
	public static final String LOGTAG_MODULE_STOPWATCH= "StopWatch";
	public static final String LOGTAG_MODULE_HEALTHSPORT = "HealthSport";
	public static final String LOGTAG_MODULE_COMMON_SERVICE = "CommonSrv";
	public static final String LOGTAG_MODULE_WHITELIST = "WhiteList";
	public static final String LOGTAG_MODULE_SETTING = "Setting";
	public static final String LOGTAG_MODULE_LUNCHER = "Luncher";
	public static final String LOGTAG_MODULE_POWER = "Power";
	public static final String LOGTAG_MODULE_WEATHER = "Weather";
	public static final String LOGTAG_MODULE_IM = "IM";
	public static final String LOGTAG_MODULE_CAMERA = "Camera";
	public static final String LOGTAG_MODULE_MIRROR = "Mirror";
	public static final String LOGTAG_MODULE_JOGGING = "Jogging";

	// 行为定义：屏幕点亮行为
	public static final int BEHAVIOR_SCREEN 			= 0;
	// 行为定义：电话行为
	public static final int BEHAVIOR_PHONE 			= 1;
	// 行为定义：短信行为
	public static final int BEHAVIOR_MESSAGE 			= 2;
	// 行为定义：宠物小人触发
	public static final int BEHAVIOR_PET 				= 3;
	// 行为定义：查看相册
	public static final int BEHAVIOR_GALLERY 			= 4;
	// 行为定义：查看相机
	public static final int BEHAVIOR_CAMERA 			= 5;
	// 行为定义：查看发现
	public static final int BEHAVIOR_LAUNCHER 			= 6;
	// 行为定义：进入设置
	public static final int BEHAVIOR_SETTINGS 			= 7;

    public static final String LOG_AUTHORITY = "com.qihoo.kidwatch.qihoolog";
    public static String LOG_PROVIDER_URL = "content://"+LOG_AUTHORITY;
    public static final String TAG_LOG_BINDER = "binder";
    public static final String TAG_LOG_BINDER_ALL = TAG_LOG_BINDER + "/#";
    public static final String TAG_PUT_BUNDLE = "TAG_PUT_BUNDLE";
    private static volatile QihooLoggerManager sInstance = null;
    /**
     * Capacity handed to both LinkedListCache buffers.
     */
    private final int MAX_LOG_CACHE = 200;
    public static final String LOG_SERVICE_NAME = "com.qihoo.kidwatch.logger.QihooLoggerService";
    public static String LOG_SERVICE_PACKAGENAME = "com.qihoo.kidwatch";
    public static final String TAG_BUFFER_LOG = "TAG_BUFFER_LOG";
	private Context mContext = null;
	private IBinder mBinder = null;
	/**
	 * Time of the last bind attempt; it starts at 0 so the first attempt is never throttled.
	 */
	private long lastSetBinderTime = 0;

	/**
	 * generalQueue holds formatted LogInfo entries and recordQueue holds behavior events encoded
	 * as "behavior&start".
	 */
	private LinkedListCache<LogInfo> generalQueue;
	private LinkedListCache<String> recordQueue;
	
	public static final class ServiceToken{
		public int hc;
		
		public ServiceToken(int hashCode){
			this.hc = hashCode;
		}
	}

	private QihooLoggerManager(){
		generalQueue = new LinkedListCache<LogInfo>(MAX_LOG_CACHE);
		recordQueue = new LinkedListCache<String>(MAX_LOG_CACHE);
		builder = new StringBuffer();
	}
	
	/**
	 * Double-checked locking on the volatile sInstance, so concurrent first callers share one
	 * instance.
	 */
	public static QihooLoggerManager getDefault() {
		if (sInstance == null) {
			synchronized (QihooLoggerManager.class) {
				if (sInstance == null) {
					sInstance = new QihooLoggerManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold an
	 * Activity.
	 */
	public ServiceToken init(Context context) {
		mContext = context.getApplicationContext();
	  	setBinder();
	    return null;
	}

	/**
	 * Synchronized so that concurrent failing callers run at most one provider call at a time. Any
	 * failure, including a null Bundle, is caught and leaves sService unchanged.
	 */
	private synchronized void setBinder(){
		try {
			// Throttles attempts to one per second; a call 400 ms after the previous attempt
			// returns without contacting the provider.
			if (mContext != null && !isInterrupt()) {
				lastSetBinderTime = System.currentTimeMillis();
				final ContentResolver contentResolver = mContext.getContentResolver();
				Uri uri = Uri.parse("content://" + LOG_AUTHORITY + File.separator + TAG_LOG_BINDER);
				Bundle bundle=contentResolver.call(uri,"getBinder",null,null);
				// Without the app's ClassLoader, unparceling BinderParcel from the Bundle could
				// not resolve that class.
				bundle.setClassLoader(getClass().getClassLoader());//设置序列化化加载的ClassLoader
				BinderParcel parcelable = bundle.getParcelable(TAG_PUT_BUNDLE);
				if (parcelable != null){
					sService = parcelable.getService();
					// The buffers are drained only after sService is set, because the drain task
					// sends through it.
					doGeneralQueue();
					doRecordQueue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Intent getServiceIntent() {
		return new Intent().setClassName(LOG_SERVICE_PACKAGENAME, LOG_SERVICE_NAME);
	}
	
	/**
	 * Resets everything, so the next getDefault builds a fresh instance with empty buffers and no
	 * service or context; init must be called again before binding can resume.
	 */
	public void release(Context context) {
		try {
            generalQueue.clear();
            recordQueue.clear();
            quitHandler();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally{
			sInstance = null;
			sService = null;
			mContext = null;
		}
	}
	

	/**
	 * Returns true within 1000 ms of the last bind attempt.
	 */
	private boolean isInterrupt(){
		return System.currentTimeMillis()-lastSetBinderTime<1000;
	}
	
	public boolean isServiceConnected(){
		return sService != null;
	}

	/**
	 * Gives a 12-digit local timestamp, two digits each for year, month, day, hour, minute and
	 * second.
	 */
	private String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		return sdf.format(new Date());
	}
	
	/**
	 * Captures the send time at queue time, because replay happens later.
	 */
	public final class LogInfo{
		/**
		 * Replayed entries all go out under TAG_BUFFER_LOG, while the caller's tag is kept inside
		 * info.
		 */
		public String tag = TAG_BUFFER_LOG;
		public String info;
		
		public LogInfo(String general_log_tag, String general_log_info){
			// Same lock as recordQihooBehavior, as both share the builder.
			synchronized (QihooLoggerManager.class) {
				// The shared builder is cleared first. A message "on" with tag "Wifi" then becomes
				// the timestamp followed by "[Wifi]on".
				builder.delete(0, builder.length());
				info = builder.append(getCurrentTime())
						.append("[")
						.append(general_log_tag)
						.append("]")
						.append(general_log_info).toString();				
			}
		}
	}
		

	private HandlerThread handlerThread;

	private Handler myHandler;
	
	
	private StringBuffer builder;
	/**
	 * Returns the service's result, or -1 when the message was queued instead.
	 */
	public int generalLogMessage(final String general_log_tag, final String general_log_info){
		// Read once, so a RemoteException handler on another thread clearing sService cannot
		// cause a NullPointerException between the check and the call.
		final IQihooLoggerService service = sService;
		try {
			if(service == null){
				if(generalQueue != null) generalQueue.offer(new LogInfo(general_log_tag, general_log_info));
				setBinder();
				return -1;
			}
			return service.generalLogMessage(general_log_tag, general_log_info);
		} catch (RemoteException ex) {
			ex.printStackTrace();
			// Clearing the field makes later callers queue as well until setBinder succeeds.
			sService = null;
			if(generalQueue != null) generalQueue.offer(new LogInfo(general_log_tag, general_log_info));
			setBinder();
			return -1;
		}		
	}

	/**
	 * @param behavior 维度
	 * @param start 如果是除了拍照 “1” 开始行为  “0” 结束行为
	 */
	public int recordQihooBehavior(int behavior, int start){
		// The local copy keeps the null check and the remote call on the same reference.
		final IQihooLoggerService service = sService;
		try {
			if(service == null){
				if(builder != null && recordQueue != null){
					// getClass() here is QihooLoggerManager.class, the same lock LogInfo uses, so
					// the shared builder is never written by two threads at once.
					synchronized (getClass()) {
						builder.delete(0, builder.length());
						// Behavior 1 with start 0 is stored as "1&0" and split back into two ints
						// when replayed.
						recordQueue.offer(builder.append(behavior).append("&").append(start).toString());
					}						
				}
				setBinder();
				return -1;
			}
			return service.recordQihooBehavior(behavior,start);
		} catch (RemoteException e) {
			e.printStackTrace();
			sService = null;
			if(builder != null && recordQueue != null){
				synchronized (getClass()) {
					builder.delete(0, builder.length());
					recordQueue.offer(builder.append(behavior).append("&").append(start).toString());
				}	
			}
			setBinder();
			return -1;
		}
	}
	
	/**
	 * Starts the background thread once; later calls reuse it until quitHandler clears myHandler.
	 */
	public void intHandler(){
		if(myHandler == null){
			handlerThread = new HandlerThread("QihooLoggerManagerThread");
			handlerThread.start();
			myHandler = new Handler(handlerThread.getLooper());
		}
	}
	
	private void quitHandler(){
		if(handlerThread != null) handlerThread.quit();
		handlerThread = null;
		myHandler = null;
	}
	
	/**
	 * Posts a single task that empties the whole queue rather than one task per entry.
	 */
	private void doGeneralQueue(){
		if(!generalQueue.isEmpty()){
			intHandler();
			myHandler.post(new TaskRunnable<LogInfo>(TaskRunnable.GENERAL_TYPE, generalQueue));
		}
	}
	
	private void doRecordQueue(){
		if(!recordQueue.isEmpty()){
			intHandler();
			myHandler.post(new TaskRunnable<String>(TaskRunnable.RECORD_TYPE, recordQueue));
		}
	}
	
	/**
	 * One runnable drains either buffer. mType selects how each polled item is cast and sent.
	 */
	private class TaskRunnable<T> implements Runnable{
		public static final int GENERAL_TYPE = 1;
		public static final int RECORD_TYPE = 2;
		private LinkedListCache<T> mQueue;
		private int mType = 0;
		
		public TaskRunnable(int type, LinkedListCache<T> queue){
			mType = type;
			mQueue = queue;
		}

		@Override
		public void run() {
			switch (mType) {
				case GENERAL_TYPE:
					try {
						// An exception ends the loop; entries not yet polled stay queued until the
						// next successful bind.
						while(!mQueue.isEmpty()){
							@SuppressWarnings("unchecked")
							LogInfo mInfo = (LogInfo) mQueue.poll();
							// An entry polled while sService is null is not sent and is not
							// requeued.
							if(sService != null){
								if(DEBUG) Log.d(TAG, "TaskRunnable general:"+mInfo.tag+"|"+mInfo.info);
								sService.generalLogMessage(mInfo.tag, mInfo.info);
							}
						}					
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case RECORD_TYPE:
					try {
						while(!mQueue.isEmpty()){
							@SuppressWarnings("unchecked")
							String mInfo = (String) mQueue.poll();
							// Splitting "1&0" on "&" gives ["1", "0"], parsed back to the behavior
							// and start ints.
							String[] split = mInfo.trim().split("&");
							if(sService != null){
								if(DEBUG) Log.d(TAG, "TaskRunnable record: "+split[0]+" : "+split[1]);
								sService.recordQihooBehavior(Integer.valueOf(split[0]),Integer.valueOf(split[1]));
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}
}
