/*
 * Records accelerometer movement during sleep into an AccelRecord saved through the database
 * helper, and feeds a rolling 100-point graph to a bound listener. onStartCommand opens a record,
 * registers AccelListener and reads the next pending alarm. The listener handles sensor events at
 * least 175 ms apart, adds scaled values to the record and, after each batch, pushes the batch
 * peak into circular graph arrays, autosaving at most every ten minutes. Strong movement shortly
 * before the next alarm reschedules it two seconds out. A broadcast receiver takes wake locks,
 * refreshes the sensor and opens SensorsActivity on screen changes, and onDestroy undoes this and
 * saves the last record.
 */
package com.quavoto.ghongcarpente0308.services;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.angrydoughnuts.android.alarmclock.AlarmClockServiceBinder;
import com.angrydoughnuts.android.alarmclock.AlarmInfo;
import com.angrydoughnuts.android.alarmclock.AlarmTime;
import com.angrydoughnuts.android.alarmclock.DbAccessor;
import com.angrydoughnuts.android.alarmclock.PendingAlarmList;
import com.jalnotra.android.utils.CrashUtils;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.SensorsActivity;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

public class RecordMovementService extends OrmLiteBaseService<DatabaseHelper> {
	private Sensor	accelerometerSensor;
	private boolean	accelerometerPresent	= false;

	private SensorEventListener	accelerometerListener;

	private SensorManager sensorManager;
	private boolean isStarted;
	private HashSet<PowerManager.WakeLock> screenLocks;

	/**
	 * Set by refreshAlarms and null when no alarm is pending; triggerAlarm needs both this and
	 * nextAlarmTime to be non-null.
	 */
	private Long nextAlarmId;
	private AlarmTime nextAlarmTime;
	private boolean triggerAlarm;
	private int interval; // Smart alarm interval in milliseconds (minutes * 1000 * 60)
	/**
	 * Counts saves made while Functions.isAwake reports true; on the fifth such save the service
	 * logs and stops itself.
	 */
	private int mMissed;
	private AlarmClockServiceBinder alarmService;
	private boolean screenOff;
	private PowerManager powerManager;

	/**
	 * Current record, swapped by the synchronized newRecord and saveRecord; the listener checks it
	 * for null because saveRecord clears it.
	 */
	private AccelRecord record;
	private long lastSave;
	/**
	 * The three values below come from the movement sensitivity s in onCreate: for s = 2, the
	 * index is 1.0, MOVEMENT_MAX is 100 and MOVEMENT_THRESHOLD is 50.0.
	 */
	private double SENSITIVITY_INDEX;
	private int MOVEMENT_MAX;
	private double MOVEMENT_THRESHOLD;
	private static final long AUTO_SAVE_INTERVAL = 1000 * 60 * 10l;	// 10 Minutes.

	public static final String ACTION_STARTED = "com.mysleepbot.alex.sensors.movement.STARTED";
	public static final String ACTION_STOPPED = "com.mysleepbot.alex.sensors.movement.STOPED";
	public static final String ACTION_UPDATE = "com.mysleepbot.alex.sensors.movement.UPDATE";
	public static final String EXTRA_VALUE = "com.mysleepbot.alex.sensors.movement.EXTRA_VALUE";
	public static final int TEMP_SIZE = 20;
	public static final int GRAPH_SIZE = 100;
	public static final int GRAPH_SIZE_MINUS_ONE = GRAPH_SIZE -1;
	/**
	 * Index of the newest graph point, starting at -1 so the first increment writes slot 0;
	 * hasOverFlow turns true after the first wrap, marking all 100 slots as valid.
	 */
	public int graph_i;
	public boolean hasOverFlow;
	public final int[] temp = new int[TEMP_SIZE];
	public final float[] graph_y = new float[GRAPH_SIZE];
	/**
	 * Each graph point gets a time label or an empty string, so labels appear only about every two
	 * minutes.
	 */
	public final String[] graph_x = new String[GRAPH_SIZE];
	/**
	 * Write position in temp; last_t is when graph_x last got a time label.
	 */
	private int temp_i;
	private long last_t;
	
	private SensorsActivity.OnValueUpdateListener listener;
	private final Handler handler = new Handler();
	private SimpleDateFormat format;
	/**
	 * Minimum milliseconds between two sensor events that are processed; closer events are
	 * ignored.
	 */
	public static final int MIN_DIFF = 175;
	private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;

	/**
	 * Field initializers run before this body, so serviceFilters already exists although declared
	 * below; onCreate registers the receiver with these three actions.
	 */
	public RecordMovementService()
	{
		serviceFilters.addAction(Intent.ACTION_SCREEN_ON);
		serviceFilters.addAction(Intent.ACTION_SCREEN_OFF);
		serviceFilters.addAction("com.angrydoughnuts.android.alarmclock.ALARM_CHANGED"); 
	}
	/**
	 * Clients call getService on this binder to reach the service instance directly.
	 */
	private final IBinder mBinder = new RecordMovementBinder();

	public class RecordMovementBinder extends Binder
	{
		public RecordMovementService getService()
		{
			return RecordMovementService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		SLog.d("onBind");
		return mBinder;
	}
	
	// Replacement helper, used once the original helper had to be reopened.
	private DatabaseHelper newHelper = null;

	/**
	 * Every database call goes through here, so once a replacement helper exists it is used
	 * instead of the one from the base class.
	 */
	@Override
	public DatabaseHelper getHelper() {
		return newHelper != null ? newHelper : super.getHelper();
	}

	/**
	 * Closes any earlier replacement first, so at most one extra helper is open; onDestroy closes
	 * the last one.
	 */
	public void reOpenDatabaseHelper()
	{
		if (newHelper != null)
		{
			newHelper.close();
			newHelper = null;
		}
		newHelper = new DatabaseHelper(this);
	}

	private final MovementServiceReceiver	serviceReceiver	= new MovementServiceReceiver();
	private final IntentFilter				serviceFilters	= new IntentFilter();

	private Random random = new Random();
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(serviceReceiver, serviceFilters);

		temp_i = 0;
		// Starts at -1 so the first graph step lands on index 0.
		graph_i = -1;
		hasOverFlow = false;
		last_t = 0;

		screenLocks = new HashSet<PowerManager.WakeLock>();
		// For example, a 30 minute setting gives 1,800,000 ms.
		interval = Preferences.getSmartAlarmInterval(getApplicationContext())*1000*60;
		triggerAlarm = Preferences.useSmartAlarm(getApplicationContext());
		format = new SimpleDateFormat(Preferences.getUse24(this) ? "HH:mm" : "hh:mm", Locale.US);
		// Created uninitialized, so no values are recorded and no alarm is triggered until a graph
		// step finds the record's start time in the past.
		accelerometerListener = new AccelListener(false);
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		alarmService = new AlarmClockServiceBinder(getApplicationContext());
		alarmService.bind();
		isStarted = false;
		// When true, acquireLock takes a partial wake lock instead of one that turns the screen
		// on.
		screenOff = Preferences.allowScreenOffTracking(this);
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);

		SENSITIVITY_INDEX = Preferences.getMovementSensitivity(getApplicationContext())/2d;
		MOVEMENT_MAX = (int)(Preferences.getMovementSensitivity(getApplicationContext()) * 50d);
		MOVEMENT_THRESHOLD = MOVEMENT_MAX * .5d;

		SLog.d("Movement Max: {}, Threshold: {}", MOVEMENT_MAX, MOVEMENT_THRESHOLD);
	}
	
	/**
	 * Guarded by accelerometerPresent, so repeated calls do nothing; clearing the flag lets
	 * registerSensor start over.
	 */
	private void unregisterSensor() {
		if (accelerometerPresent)
		{
			sensorManager.unregisterListener(accelerometerListener);
			accelerometerPresent = false;
			SLog.d("sensor unregistered");
		}
	}

	private synchronized void newRecord()
	{
		SLog.d("New movement entry.");
		record = new AccelRecord(this, getHelper().getAccelRecord(Preferences.getPunchToken(this)));
	}

	/**
	 * Persists and releases the current record, then optionally opens a fresh one for the next
	 * period.
	 */
	private synchronized void saveRecord(boolean createNew)
	{
		SLog.d("Save movement entry.");
		if (record != null)
		{
			getHelper().saveAccelRecord(record);
			record.release();
			record = null;
		}
		if (createNew)
			newRecord();
		if (Functions.isAwake(this))
		{
			mMissed ++;
			if (mMissed > 4)
			{
				CrashUtils.logException("Movement should not be running at this time", new TimeoutException("Missed " + mMissed));
				this.stopSelf();
			}
		}
	}

	/**
	 * The receiver is unregistered and handler callbacks removed before the sensor stops and the
	 * final save runs, so nothing reacquires locks or touches the record afterwards; the
	 * replacement helper is closed only after the save that uses it.
	 */
	@Override
	public void onDestroy()
	{
		if (alarmService != null)
			alarmService.unbindWait();
		if (serviceReceiver != null)
			unregisterReceiver(serviceReceiver);
		// mKeyLock exists only if the keyguard was disabled on a screen-on broadcast.
		if (serviceReceiver.mKeyLock != null)
			serviceReceiver.mKeyLock.reenableKeyguard();
		// No pending lock or sensor refresh may run on the destroyed service.
		handler.removeCallbacksAndMessages(null);

		unregisterSensor();
		
		try
		{
			saveRecord(false);
		}
		catch (IllegalStateException e)
		{
			// The record may already be closed.
		}
		releaseLocks();
		if (newHelper != null)
			newHelper.close();

		SLog.d("onDestroy: {}", new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
		isStarted = false;

		super.onDestroy();
	}
	
	/**
	 * Releases every held lock and empties the set; runs under the same monitor as acquireLock.
	 */
	private synchronized void releaseLocks()
	{
		for (PowerManager.WakeLock lock : screenLocks)
		{
			try
			{
				if (lock.isHeld())
				{
					SLog.d("Released a lock.");
					lock.release();
				}
			}
			catch (RuntimeException e)
			{
				// Ignore. This lock may have already been released.
			}
		}
		screenLocks.clear();
	}

	/**
	 * Releases earlier locks first so only the new one stays in the set; the default lock wakes a
	 * dimmed screen and keeps it on briefly after release.
	 */
	private synchronized void acquireLock()
	{
		try
		{
			releaseLocks();
			int lock = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
			if (screenOff)
				lock = PowerManager.PARTIAL_WAKE_LOCK;
			PowerManager.WakeLock mScreenLock = powerManager
					.newWakeLock(
							lock,
							RecordMovementService.class.getName() + random.nextInt(1000));
			// Added to the set before acquiring so releaseLocks can find it even if acquire
			// throws.
			screenLocks.add(mScreenLock);

			SLog.d("Lock acquired. Locks: screenLocks, Screen Off: " + screenOff); 
			mScreenLock.acquire();
		}
		catch (SecurityException e)
		{
			// Ignore. The lock could not be acquired.
		}
	}
	
	/**
	 * isStarted makes repeated start commands no-ops until onDestroy; START_STICKY asks the system
	 * to restart the service if killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SLog.d("onStartCommand");
		if (!isStarted)
		{
			isStarted = true;
			try
			{
				// May or may not be a problem to get here after the service was
				// paused.
				getHelper().getAccelRecord(0);
			}
			catch (IllegalStateException e)
			{
				// Should be open again if paused
				reOpenDatabaseHelper();
			}
			// Opened only after the probe above, so it uses a helper that can answer queries.
			newRecord();

			registerSensor();
			
			refreshAlarms();
			lastSave = System.currentTimeMillis();

			// The first wake lock is taken ten seconds after start.
			handler.postDelayed(mAcquireLockRunnable, 10000L);
		}
		return START_STICKY;
	}

	/**
	 * Uses the first accelerometer the sensor manager lists, and stops the service when none
	 * exists or registration fails.
	 */
	private void registerSensor() {
		// Register the accelerometer.
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensorList.size() > 0)
		{
			accelerometerPresent = true;
			accelerometerSensor = sensorList.get(0);
		}
		else
		{
			accelerometerPresent = false;
			SLog.d("Stopped because sensor is not present.");
			stopSelf();
		}

		if (accelerometerPresent)
		{
			if (!sensorManager.registerListener(accelerometerListener, accelerometerSensor, SENSOR_DELAY))
			{
				accelerometerPresent = false;
				SLog.d("Stopped because sensor failed to registered.");
				stopSelf();
			}
			else
				SLog.d("sensor registered");
		}
	}
	
	private void refreshAlarms()
	{
		// Gets the pending alarm list to find the next alarm.
		PendingAlarmList alarms = Functions.getPendingAlarms(this, getApplication());
		// The first element of the TreeSet is its smallest id.
		TreeSet<Long> nextAlarmIds = alarms.nextAlarmIds();
		// When no alarm is pending, nextAlarmId and nextAlarmTime are cleared.
		if (nextAlarmIds != null)
		{
			nextAlarmId = nextAlarmIds.first();
			nextAlarmTime = alarms.nextAlarmTime();
		}
		else
		{
			nextAlarmId = null;
			nextAlarmTime = null;
		}
	}
	
	/**
	 * One instance is shared across sensor refreshes, so its timing, last axes and the trigger
	 * flag persist; hasTriggered allows at most one early alarm per instance.
	 */
	public class AccelListener implements SensorEventListener
	{
		private long	lastTime;
		private long	curTime;
		private long	diffTime;
		private float	x, y, z;
		private float	lastX, lastY, lastZ;
		private boolean	hasInitialized		= false;
		private boolean	hasTriggered;

		private AccelListener(boolean hasInitialized)
		{
			this.hasInitialized = hasInitialized;
			this.hasTriggered = false;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
				// The first event only records a timestamp, since a rate needs two.
				if (lastTime == 0)
					lastTime = System.currentTimeMillis();
				else
				{
					curTime= System.currentTimeMillis();
					diffTime = curTime - lastTime;
					if (diffTime >= MIN_DIFF)
					{
						lastTime = curTime;
						x = event.values[0];
						y = event.values[1];
						z = event.values[2];

						// The change in the axis sum is divided by elapsed ms and scaled by 10000:
						// a change of 0.5 over 200 ms gives 25, recorded as 25 when
						// SENSITIVITY_INDEX is 1.0.
						int value = (int)(Math.
								abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000);

						lastX = x;
						lastY = y;
						lastZ = z;
						if(hasInitialized && record != null)
						{
							int record_val_adjusted = (int)(value * SENSITIVITY_INDEX);
							record.addValue(record_val_adjusted);
						}
						try
						{
							//Fill temp arrays and send 20 values to be graphed
							if (temp_i >= TEMP_SIZE-1)
							{
								temp_i = 0;

								// Takes the buffer maximum but stops at the first value at or over
								// MOVEMENT_MAX: with max 100, values 30, 120, 150 give 120.
								int new_value = Integer.MIN_VALUE;
								for(int i=0; i<TEMP_SIZE; i++)
								{
									// If we get an index over our max, break so the graphics can show it.
									if (temp[i] >= MOVEMENT_MAX)
									{
										new_value = temp[i];
										break;
									}
									if(temp[i] > new_value)
										new_value = temp[i];
								}
								// Circular write: after index 99 the next point overwrites index
								// 0.
								if(graph_i >= GRAPH_SIZE_MINUS_ONE)
								{
									// The graph knows the array is full, so once it was once full, it will stay as full.
									graph_i = 0;
									hasOverFlow = true;
								}
								else
									graph_i += 1;
								graph_y[graph_i] = new_value;
								// Autosave is only checked here, so it happens on a labelled point
								// at least ten minutes after the last save.
								if(System.currentTimeMillis() - last_t > 120*1000)
								{
									// Updates the time every 2 minutes to update the 2 minute segment between the steps in the graph.
									graph_x[graph_i] = format.format(Calendar.getInstance().getTime());

									last_t = System.currentTimeMillis();
									// Only save on a graph time update, once the auto save interval has passed.
									if (System.currentTimeMillis() - lastSave > AUTO_SAVE_INTERVAL)
									{
										// Save what you have, so if the phone crashes, you will still have this data.
										saveRecord(true);
										lastSave = System.currentTimeMillis();
									}
								}
								else
									graph_x[graph_i] = "";

								// Update activity which is open to update the Graph.
								if(getListener() != null)
									getListener().onValueUpdated(new_value);

								// If the movement is above the threshold and the alarm is near, then trigger it early.
								if(hasInitialized && triggerAlarm)
								{
									// Uses the raw batch peak, not the sensitivity-scaled value
									// sent to the record.
									if (new_value > MOVEMENT_THRESHOLD)
									{
										triggerAlarm();
									}
								}
								// Initialization is done once a record has started.
								if(!hasInitialized && record != null)
								{
									if (record.getStartTime() < System.currentTimeMillis())
									{
										hasInitialized = true;
									}
								}

							}
							else
							{
								temp[temp_i] = value;
								temp_i++;
							}


						} catch (Exception e) {
							SLog.e("Something has went wrong.", e);
						}
					}
				}
		}

		/**
		 * Reschedules the pending alarm to two seconds from now when it is under interval away,
		 * e.g. 20 minutes left with a 30 minute interval; the original alarm time is stored in
		 * preferences first, when it can be read.
		 */
		private synchronized void triggerAlarm()
		{
			SLog.d("Trying to trigger Alarm because of High Movements");
			if(nextAlarmId != null && nextAlarmTime != null && !hasTriggered)
			{
				if (nextAlarmTime.timeUntil() < interval)
				{
					// Set before the database read, so a failed read still prevents repeated
					// rescheduling.
					hasTriggered = true;
					AlarmInfo originalInfo = null;
					try
					{
						DbAccessor db = SleepBotApplication.getAlarmDb(getApplication());
						originalInfo = db.readAlarmInfo(nextAlarmId);
					} catch (Exception e)
					{
						CrashUtils.logException("Something went wrong", e);
					}
					if (originalInfo != null)
					{
						Preferences.setLastMovementAlarmInfo(getApplicationContext(), originalInfo.getTime().calendar().getTimeInMillis(),
								nextAlarmId, false, System.currentTimeMillis());
					}

					alarmService.scheduleAlarmSecondsFromNow(nextAlarmId, 2);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * Handles alarm changes by rereading the next alarm, screen off by keeping the device awake
	 * and restarting the sensor, and screen on by showing SensorsActivity.
	 */
	private final class MovementServiceReceiver extends BroadcastReceiver
	{
		private KeyguardManager	mKeyGuard;
		private KeyguardManager.KeyguardLock	mKeyLock;
		/**
		 * The keyguard manager is fetched lazily on first use.
		 */
		private KeyguardManager getKeyGuard() {
			if (mKeyGuard == null) mKeyGuard = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			return mKeyGuard;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.angrydoughnuts.android.alarmclock.ALARM_CHANGED".equals(action))
			{
				refreshAlarms();
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				SLog.d("Screen turned off");
				// Get a lock to keep tracking.
				acquireLock();
				// Acquires the lock again after a delay.
				handler.postDelayed(mAcquireLockRunnable, 20000L);

				// Restarts the Listener.
				handler.postDelayed(refreshListener, 1000L);
			}
			else if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				SLog.d("Screen turned on.");
				// Cancels the delayed lock from screen off so it cannot wake the device after the
				// user turned it on.
				handler.removeCallbacks(mAcquireLockRunnable);
				// Only acts when the service holds locks, i.e. the screen came on while tracking
				// had them.
				if (screenLocks.size() > 0)
				{
					if (Preferences.useKeyGuard(RecordMovementService.this))
					{
						if (mKeyLock == null)
							mKeyLock = getKeyGuard().newKeyguardLock(RecordMovementService.class.getName());
						mKeyLock.disableKeyguard();
					}

					// Opens SensorsActivity
					if (listener == null && !Preferences.isAlarmShowing(RecordMovementService.this))
					{
						SLog.d("Trying to open SensorsActivity");
						Intent activityIntent = new Intent(RecordMovementService.this, SensorsActivity.class);
						activityIntent.putExtra("com.mysleepbot.sensors.START_SENSOR_ACTIVITY", true);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(activityIntent);
					}
					else
					{
						SLog.d("SensorsActivity should have been opened already or is alarm showing.");
					}

					// Allow a little time before releasing the locks so the activity can finish opening up.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run()
						{
							releaseLocks();
						}
					}, 2000L);
				}
			}
		}
	}


	/**
	 * Unregisters and registers the same listener instance, keeping its state.
	 */
	public class SensorRefreshRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Refresh Listener.
			SLog.d("Refreshing sensor.");
			unregisterSensor();
			registerSensor();
		}
	}
	
	public class AcquireLockRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Acquire the wake lock.
			acquireLock();

			SLog.d("Acquire screenLock from RecordMovementService");
		}
	}

	private final Runnable	refreshListener	= new SensorRefreshRunnable();
	private final Runnable	mAcquireLockRunnable	= new AcquireLockRunnable();

	/**
	 * Set by a bound activity to receive graph values; cleared in onUnbind.
	 */
	public SensorsActivity.OnValueUpdateListener getListener() {
		return listener;
	}

	public void setListener(SensorsActivity.OnValueUpdateListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		SLog.d("Unbinded..");
		listener = null;
		// Returning false means onRebind is not called for later binds.
		return false;
	}

}
