/*
 * Stores the app's settings and small bits of saved state in the default SharedPreferences,
 * exposing each one as a static getter and setter that takes a Context. Keys come from two
 * sources: fixed string constants, and static fields that start null and are filled from string
 * resources the first time an accessor needs them, then reused. Readers of stored values call
 * getSharedPreferences first, which caches the store in sPrefs. Writers go through getEditor and
 * commit synchronously. List-style settings are stored as strings and parsed to numbers on each
 * read, and two private enums turn a sensitivity index into a multiplier.
 */
package com.quavoto.ghongcarpente0308.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.jalnotra.android.utils.BuildInfo;
import com.jalnotra.android.utils.CrashUtils;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.fragments.HomeFragment;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences Adapter and getter/setter class
 */
public class Preferences {

	/////////////////////////////[admin] prefs
	private final static String FORCE_EN = "69";
	/**
	 * Null until getInstallTime or setInstallTime resolves it from R.string.pref_install_time;
	 * every null-initialised key field below follows the same lazy pattern, so any new accessor
	 * must do the null check before using the key.
	 */
	private static String INSTALL_TIME = null;

	/////////////////////////////[personal setting] prefs
	public final static int MOVEMENT_SENSITIVITY_BASE = 50;
	/**
	 * Index into MovementEntryIndex, stored as a string; index 2 maps to NORMAL, a multiplier of
	 * 1.0.
	 */
	public final static int DEFAULT_MOVEMENT_SENSITIVITY = 2;
	/**
	 * Parsed with Float.parseFloat in getOptimalHour, so an unset value gives 8.0 hours.
	 */
	private final static String DEFAULT_HOUR = "8";
	/**
	 * Default for the calendar id; getCalID parses it to the int -1 when no calendar has been
	 * chosen.
	 */
	public static final String NOT_SELECTED = "-1";
	private final static long DEFAULT_RESET_TIME = 0;
	private final static int INVALID_ID = -1;
	/**
	 * Holds a long, written by setResetTime and read by getResetTime with a default of 0.
	 */
	private final static String RESET_TIME = "25";
	/**
	 * Lazy key for the usage counter, shared by getUsageCount and increaseUsageCount.
	 */
	private static String USAGE_COUNT = null;


	// setting
	private final static String OPTIMAL_HOUR = "1";
    /**
     * The stored value is an index string for SoundEntryIndex, not a volume.
     */
    private static final String VOICE_SENSITIVITY_INDEX = "74";
    /**
     * Returned by getQuizScore until setQuizScore has stored a score.
     */
    private static final int DEFAULT_QUIZ_SCORE = -1;

	private final static String DEFAULT_AUTORUN_APP = "";

	private final static String DEFAULT_PSW = "._.";
	private final static String DEFAULT_USERNAME = "local";

	/**
	 * Minutes as a string; getDelayInMS turns the default into 0 ms.
	 */
	private final static String DEFAULT_DELAY = "0";
	/**
	 * Seconds as a string; isValidRepunch reads its first three characters and scales by 1000, so
	 * the default gives a 1000 ms block.
	 */
	private final static String DEFAULT_BLOCK_TIME = "1.0";
	/**
	 * Parsed to int by getIdleLimit, so an unset limit reads as 120.
	 */
	private final static String DEFAULT_IDLE_LIMIT = "120";
	private final static String DEFAULT_DEBT_RANGE = "10";
	/**
	 * Index into the ringer mode array in getSoundMode; 0 selects AudioManager.RINGER_MODE_NORMAL.
	 */
	private static final String DEFAULT_SOUND_MODE = "0";
	private static final String DEFAULT_AUTO_PUNCH_MODE = "0";
	/**
	 * Parsed by getNotificationOn, so an unset value reads as 1, which matches neither
	 * NOTIFICATION_ON_ALL (0) nor NOTIFICATION_OFF (2).
	 */
	private static final String DEFAULT_NOTIFICATION_ON = "1";

	private static final String DEFAULT_NOTIFICATION_SLEEP = "Touch to punch out.";
	private static final String DEFAULT_NOTIFICATION_AWAKE = "Touch to punch in.";
	/**
	 * True on API level 16 and later; allowScreenOffTracking writes this into the store the first
	 * time it is read.
	 */
	public static final boolean DEFAULT_SCREEN_OFF = Build.VERSION.SDK_INT >= 16;

	private static final String USER_EMAIL = "52";

	public static final String DEFAULT_DURATION_GRAPH = "0";
	public static final String DEFAULT_DISTRIBUTION_GRAPH = "1";
	/**
	 * Equal to the value of AudioManager.RINGER_MODE_NORMAL; unlike SOUND_MODE, the old sound mode
	 * is stored as an int, not an index string.
	 */
	private final static int DEFAULT_OLD_SOUND_MODE = 2;

	public static final int NOTIFICATION_ON_ALL = 0;
	public static final int NOTIFICATION_OFF = 2;
	/**
	 * Holds an int as a string; getAutoPunchMode returns 0 (AUTO_PUNCH_NO) when it is unset.
	 */
	private final static String AUTO_PUNCH_MODE = "47";
	static final int AUTO_PUNCH_YES = 1;
	public static final int AUTO_PUNCH_NO = 0;

	////////////////////////////[alarm admin] prefs
	private static final String IDLE_LIMIT = "48";
	/**
	 * Holds a long timestamp; getLastIdle substitutes the current time when it is absent.
	 */
	private static final String LAST_IDLE = "last_idle";
	private static final String OPTIONS_ALARM = "63";
	private static final String AUTO_ALARM = "56";

    ////////////////////////////[not show] prefs
	private static String CALENDAR_ID = null;
	/**
	 * Lazy key whose stored string picks the main display mode in getDefaultMainDisplay.
	 */
	private static String DEFAULT_MAIN_DISPLAY = null;
	private static String LAST_UPDATE_VERSION = null;
	private static String LAST_SYNCH_TIME = null;
	private static String LAST_SMART_ALARM_TIME = null;
	private static String LAST_PUNCH_OUT = null;

	/**
	 * Set to true by setResetTime; read by needsSync and cleared only through setNeedsSync.
	 */
	private static final String NEEDS_SYNC = "needsSync";
	/**
	 * The stored string is cut to three characters before parsing in isValidRepunch.
	 */
	private static final String REPUNCH_BLOCK_TIME = "45";
	/**
	 * setSleepTime writes this key and a second key made by appending "_asToken", which
	 * getSleepTime and getPunchToken read separately.
	 */
	private final static String SLEEP_TIME = "8";

	/** Shared Pref */
	public static SharedPreferences sPrefs = null;

	/**
	 * Lazily caches the default preferences from the first Context seen, and the Context passed on
	 * later calls is ignored. Every accessor that touches sPrefs directly calls this first,
	 * because sPrefs stays null until it has run once. Synchronisation makes sure only one thread
	 * performs the first assignment.
	 */
	private static synchronized SharedPreferences getSharedPreferences(
			final Context context) {
		if (sPrefs == null) {
			sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sPrefs;
	}

	/**
	 * Initialises sPrefs if needed and returns a fresh Editor; nothing is stored until the caller
	 * commits it.
	 */
	public static SharedPreferences.Editor getEditor(final Context context) {
		getSharedPreferences(context);
		return sPrefs.edit();
	}

	// get default graph
	public static String getDefaultGraph(final Context context) {
		// Resolves the key from resources once; the stored value is a graph id string, and
		// DEFAULT_DURATION_GRAPH ("0") is returned when it is unset.
		if (DEFAULT_GRAPH == null) {
			DEFAULT_GRAPH = context.getResources().getString(
					R.string.pref_default_graph);
		}
		getSharedPreferences(context);
		return sPrefs.getString(DEFAULT_GRAPH, DEFAULT_DURATION_GRAPH);
	}

	/**
	 * In debug builds this always returns 0.05 hour (3 minutes) and ignores the stored value.
	 * Otherwise it parses the stored string as a float, for example "7.5" gives 7.5, and an unset
	 * value gives 8.0.
	 */
	public static float getOptimalHour(final Context context) {
		getSharedPreferences(context);
		float result = 1;
		if(BuildInfo.DEBUG) {
            SLog.d("Debug to be 0.05f hour.s");
			result = 0.05f;
		} else {
			result = Float.parseFloat(sPrefs.getString(OPTIMAL_HOUR,
                        DEFAULT_HOUR));
        }
		return result;
	}

	// get reset time
	public static long getResetTime(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(RESET_TIME, DEFAULT_RESET_TIME);
	}

	/**
	 * The key is the "hints-" prefix plus the tag, so the tag "intro" reads "hints-intro"; it is
	 * false until setHintConfirmed is called with the same tag.
	 */
	public static boolean isHintConfirmed(Context context, String tag) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(HINTS + tag, false);
	}

	/**
	 * A compile-time constant, so the accessors above that use it see its value even though it is
	 * declared later in the class.
	 */
	private static final String HINTS = "hints-";

	public static boolean isSleepReminderMuted(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER_MUTE, false);
	}

	public static boolean isSleepReminderOn(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER, false);
	}

	public static boolean is2ndSleepReminderOn(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER_2ND, false);
	}

	/**
	 * Key resolved from resources on first use; false when unset.
	 */
	public static boolean syncOnlyOnWifi(final Context context) {
		if (SYNC_ONLY_ON_WIFI == null) {
			SYNC_ONLY_ON_WIFI = context.getResources().getString(
					R.string.pref_sync_only_on_wifi);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(SYNC_ONLY_ON_WIFI, false);
	}

	/**
	 * Only ever writes true for the tag; no method here clears a confirmed hint.
	 */
	public static void setHintConfirmed(Context context, String tag) {
		getSharedPreferences(context);
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(HINTS + tag, true);
		e.commit();
	}

	/**
	 * Inverts the stored "no keyguard" flag, whose default is true, so an unset preference makes
	 * this return false.
	 */
	public static boolean useKeyGuard(final Context context) {
		if (NO_KEY_GUARD == null) {
			NO_KEY_GUARD = context.getResources().getString(
					R.string.pref_no_keyguard);
		}

		getSharedPreferences(context);
		return !sPrefs.getBoolean(NO_KEY_GUARD, true);
	}

	public static boolean isUploadPermitted(final Context context) {
		if (UPLOAD_PERMITTED == null) {
			UPLOAD_PERMITTED = context.getResources().getString(
					R.string.pref_voice_upload);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(UPLOAD_PERMITTED, false);
	}

	public static boolean getBlueToothSetting(final Context context) {
		if (BT == null) {
			BT = context.getResources().getString(R.string.pref_BlueToothOff);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(BT, false);
	}

	/**
	 * Only the exact string "today", or an unset value, gives TODAY; any other stored string gives
	 * DEBT.
	 */
	public static HomeFragment.BigDisplayMode getDefaultMainDisplay(
			final Context context) {
		if (DEFAULT_MAIN_DISPLAY == null) {
			DEFAULT_MAIN_DISPLAY = context.getResources().getString(
					R.string.pref_default_display);
		}

		getSharedPreferences(context);
		return sPrefs.getString(DEFAULT_MAIN_DISPLAY, "today").equals("today") ? HomeFragment.BigDisplayMode.TODAY
				: HomeFragment.BigDisplayMode.DEBT;
	}

	public static boolean doNotShowRemindLater(final Context context) {
		if (NO_SLEEP_REMIND_LATER == null) {
			NO_SLEEP_REMIND_LATER = context.getResources().getString(
					R.string.pref_no_remind_later);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(NO_SLEEP_REMIND_LATER, false);
	}

	public static boolean showAlternateNumber(final Context context) {
		if (SHOW_ALTERNATE_NUMBER == null) {
			SHOW_ALTERNATE_NUMBER = context.getResources().getString(
					R.string.pref_show_alternate_number);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(SHOW_ALTERNATE_NUMBER, true);
	}

	/**
	 * Writes the default into the store when the key is missing, so the key exists from then on
	 * and contains() holds on later calls.
	 */
	public static boolean allowScreenOffTracking(final Context context) {
		if (ALLOW_SCREEN_OFF == null) {
			ALLOW_SCREEN_OFF = context.getResources().getString(
					R.string.pref_allow_screen_off);
		}

		getSharedPreferences(context);
		if (!sPrefs.contains(ALLOW_SCREEN_OFF)) {
			sPrefs.edit().putBoolean(ALLOW_SCREEN_OFF, DEFAULT_SCREEN_OFF)
					.commit();
		}
		return sPrefs.getBoolean(ALLOW_SCREEN_OFF, DEFAULT_SCREEN_OFF);
	}

	public static boolean showDisconnectedLines(final Context context) {
		if (DISCONNECTED_LINES == null) {
			DISCONNECTED_LINES = context.getResources().getString(
					R.string.pref_show_disconnectedLines);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(DISCONNECTED_LINES, true);
	}

	/**
	 * Stored as a string and parsed to int; an unset value gives 3.
	 */
	public static int getCloudUpdateSettingMode(final Context context) {
		if (CLOUD_UPDATE_MODE == null) {
			CLOUD_UPDATE_MODE = context.getResources().getString(
					R.string.pref_cloud_update_setting_mode);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(CLOUD_UPDATE_MODE,
				String.valueOf(3)));
	}

	public static boolean isAlarmShowing(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(IS_ALARM_SHOWING, false);
	}

	/**
	 * True by default when the preference has never been set.
	 */
	public static boolean get3rdPartyIntegrationPermission(final Context context) {
		if (INT_PERM == null) {
			INT_PERM = context.getResources().getString(
					R.string.pref_adv_security_third_party);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(INT_PERM, true);
	}

	/**
	 * Uses a fixed key rather than a resource key; false when unset.
	 */
	public static boolean forceEn(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(FORCE_EN, false);
	}

	public static boolean getWiFiSetting(final Context context) {
		if (WIFI == null) {
			WIFI = context.getResources().getString(R.string.pref_WifiOff);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(WIFI, false);
	}

	/**
	 * Interval stored as a string, for example "30"; parsed to int on every call.
	 */
	public static int getSmartAlarmInterval(final Context context) {
		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(SMART_ALARM_INTERVAL, "30"));
	}

	/**
	 * Reads the stored index string, defaulting to "2", and maps it to a multiplier through
	 * MovementEntryIndex. For example, "0" gives 3.0, "4" gives 0.2, and any index outside 0 to 4
	 * falls back to 1.0.
	 */
	public static double getMovementSensitivity(final Context context) {
		if (MOVEMENT_SENSITIVITY_INDEX == null) {
			MOVEMENT_SENSITIVITY_INDEX = context.getResources().getString(
					R.string.pref_movement_sensitivity_index);
		}

		getSharedPreferences(context);
		int result = Integer.parseInt(sPrefs.getString(MOVEMENT_SENSITIVITY_INDEX,
                String.valueOf(DEFAULT_MOVEMENT_SENSITIVITY)));
		return MovementEntryIndex.ValueOfIndex(result);
	}

	/**
	 * Reads an index string, defaulting to "2", and maps it through SoundEntryIndex. "2" gives
	 * 0.12, "0" gives 0.6, and "4" gives about 0.024. The float result is widened to double.
	 */
	public static double getVoiceMinimumVolume(final Context context) {
		getSharedPreferences(context);
		int result = Integer.parseInt(sPrefs.getString(VOICE_SENSITIVITY_INDEX,
                "2"));
		return SoundEntryIndex.ValueOfIndex(result);
	}

	public static boolean noWarningInScreenOff(final Context context) {
		if (NO_WARNING_IN_SCREEN_OFF == null) {
			NO_WARNING_IN_SCREEN_OFF = context.getResources().getString(
					R.string.pref_no_warning_screen_off);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(NO_WARNING_IN_SCREEN_OFF, false);
	}

	/**
	 * True when the stored value is "decimal" or the key is unset; any other string means a
	 * non-decimal hour format.
	 */
	public static boolean useDecimalFormatForEntryListHour(
			final Context context) {
		if (ENTRY_LIST_HOUR_FORMAT == null) {
			ENTRY_LIST_HOUR_FORMAT = context.getResources().getString(
					R.string.pref_hourly_format_entry_list);
		}
		getSharedPreferences(context);
		return sPrefs.getString(ENTRY_LIST_HOUR_FORMAT, "decimal").equals(
				"decimal");

	}

	public static boolean useAutoAlarm(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTO_ALARM, false);
	}

	public static boolean useSmartAlarm(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_ALARM, false);
	}

	public static boolean useRecordVoice(final Context context) {
		if (OPTIONS_VOICE == null) {
			OPTIONS_VOICE = context.getResources().getString(R.string.pref_use_voice);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_VOICE, false);
	}

	public static boolean useRecordMovement(final Context context) {
		if (OPTIONS_MOVEMENT == null) {
			OPTIONS_MOVEMENT = context.getResources().getString(R.string.pref_use_movement);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_MOVEMENT, false);
	}

	public static boolean getAutoRunSleepSetting(final Context context) {
		if (AUTORUN_SLEEP == null) {
			AUTORUN_SLEEP = context.getResources().getString(
               R.string.pref_run_sleep);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTORUN_SLEEP, false);
	}

	public static boolean getAutoRunAwakeSetting(final Context context) {
		if (AUTORUN_AWAKE == null) {
			AUTORUN_AWAKE = context.getResources().getString(
					R.string.pref_run_awake);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTORUN_AWAKE, false);
	}

	public static boolean getGraphTimeRatingOn(final Context context) {
		if (RATING_ON == null) {
			RATING_ON = context.getResources().getString(
               R.string.pref_time_rating_on);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(RATING_ON, true);
	}

	public static boolean getGraphDefaultRatingOn(final Context context) {
		if (RATING_ON_DEFAULT == null) {
			RATING_ON_DEFAULT = context.getResources().getString(
               R.string.pref_time_default_rating_on);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(RATING_ON_DEFAULT, false);
	}

	/**
	 * The stored value is minutes as a string, converted to milliseconds. For example, "15" gives
	 * 15 × 60 × 1000 = 900000, and an unset value gives 0.
	 */
	public static long getSleepReminderOffset(final Context context) {
		if (SLEEP_REMINDER_OFFSET == null) {
			SLEEP_REMINDER_OFFSET = context.getResources().getString(
					R.string.pref_sleep_reminder_relative_time);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(SLEEP_REMINDER_OFFSET, "0")) * 60 * 1000L;
	}

	/**
	 * Same minute-to-millisecond conversion as getSleepReminderOffset, using the second reminder's
	 * key.
	 */
	public static long get2ndSleepReminderOffset(final Context context) {
		if (SLEEP_REMINDER_OFFSET_2ND == null) {
			SLEEP_REMINDER_OFFSET_2ND = context.getResources().getString(
					R.string.pref_sleep_reminder_relative_time_2nd);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(SLEEP_REMINDER_OFFSET_2ND, "0")) * 60 * 1000L;
	}

	// get old BT setting
	public static boolean getOldBlueToothSetting(final Context context) {
		if (OLD_BT == null) {
			OLD_BT = context.getResources().getString(R.string.pref_old_bt);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_BT, false);
	}

	/**
	 * Returns the stored int mode; callers compare it with NOTIFICATION_ON_ALL and
	 * NOTIFICATION_OFF.
	 */
	public static int getNotificationOn(final Context context) {
		if (NOTIFICATION_ON == null) {
			NOTIFICATION_ON = context.getResources().getString(
                R.string.pref_notification_on);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(NOTIFICATION_ON,
				DEFAULT_NOTIFICATION_ON));
	}

	public static int getAutoPunchMode(final Context context) {
		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(AUTO_PUNCH_MODE,
				DEFAULT_AUTO_PUNCH_MODE));
	}

	/**
	 * Returns -1 (NOT_SELECTED) when no calendar id is stored.
	 */
	public static int getCalID(final Context context) {
		if (CALENDAR_ID == null) {
			CALENDAR_ID = context.getResources().getString(
					R.string.pref_synch_cal);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(CALENDAR_ID, NOT_SELECTED));
	}

	public static int getIdleLimit(final Context context) {
		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(IDLE_LIMIT,
				DEFAULT_IDLE_LIMIT));
	}

	/**
	 * With no stored value, the current time is returned, so a caller sees an idle time of "now"
	 * rather than 0.
	 */
	public static long getLastIdle(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(LAST_IDLE, System.currentTimeMillis());
	}

	/**
	 * Stored as a string; an unset value gives 10.
	 */
	public static int getDebtRange(final Context context) {
		if (DEBT_RANGE == null) {
			DEBT_RANGE = context.getResources().getString(
					R.string.pref_adv_variable_length);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs
				.getString(DEBT_RANGE, DEFAULT_DEBT_RANGE));
	}

	/**
	 * Returns 0 when no version has been stored with setNeverUpdateVersion.
	 */
	public static int getNeverUpdateVersion(final Context context) {
		if (LAST_UPDATE_VERSION == null) {
			LAST_UPDATE_VERSION = context.getResources().getString(
					R.string.pref_update_never);
		}

		getSharedPreferences(context);
		return sPrefs.getInt(LAST_UPDATE_VERSION, 0);
	}

	/**
	 * True when the time elapsed since the stored sync time is at least the given value, compared
	 * in the same unit as the timestamps. For example, a stored time of 1,000,000, a current time
	 * of 1,030,000 and an argument of 20,000 leave 10,000 ≥ 0, so it returns true. With nothing
	 * stored, the last time is 0.
	 */
	public static boolean allowCloudSynch(final Context context, int second) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(
					R.string.pref_cloud_synch_time);
		}

		getSharedPreferences(context);
		final long last_synch = sPrefs.getLong(LAST_SYNCH_TIME, 0);
		return System.currentTimeMillis() - last_synch - second >= 0;
	}

	/**
	 * Returns 0 until setLastSynchTime has run.
	 */
	public static long getLastSyncTime(final Context context) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(
					R.string.pref_cloud_synch_time);
		}

		getSharedPreferences(context);
		return sPrefs.getLong(LAST_SYNCH_TIME, 0);
	}

	/**
	 * Parses the first three characters of the stored block time, for example "1.0", and
	 * multiplies by 1000 to get 1000 ms. It then compares that with the absolute gap between now
	 * and the last punch out. A gap of 5000 ms passes, and so does a stored time that is later
	 * than the current clock, because of the absolute value.
	 */
	public static boolean isValidRepunch(final Context context) {
		getSharedPreferences(context);
		final double block_time = Double.parseDouble(sPrefs.getString(
				REPUNCH_BLOCK_TIME, DEFAULT_BLOCK_TIME).substring(0, 3)) * 1000;
		return Math.abs(System.currentTimeMillis()
				- Preferences.getLastPunchOut(context)) >= block_time;
	}

	/**
	 * Returns 0 when no punch out has been recorded, which makes isValidRepunch pass for any
	 * realistic current time.
	 */
	public static long getLastPunchOut(final Context context) {
		if (LAST_PUNCH_OUT == null) {
			LAST_PUNCH_OUT = context.getResources().getString(
					R.string.pref_last_wake_up);
		}

		getSharedPreferences(context);
		return sPrefs.getLong(LAST_PUNCH_OUT, 0);
	}

	/**
	 * Returns false until setNeedsSync or setResetTime stores true.
	 */
	public static boolean needsSync(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(NEEDS_SYNC, false);
	}

	public static boolean useBuiltInTimePicker(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(USE_BUILT_IN_DATE_TIME_PICKER, false);
	}

	/**
	 * Writes the flag in its own commit; setResetTime relies on this to mark pending sync.
	 */
	public static void setNeedsSync(final Context context, boolean needsSync) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(NEEDS_SYNC, needsSync);
		e.commit();
	}

	/**
	 * Records the current wall-clock time, which isValidRepunch later measures against.
	 */
	public static void setLastPunchOut(final Context context) {
		if (LAST_PUNCH_OUT == null) {
			LAST_PUNCH_OUT = context.getResources().getString(
					R.string.pref_last_wake_up);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_PUNCH_OUT, System.currentTimeMillis());
		e.commit();
	}

	/**
	 * The value is a JSON array of ids, stored as text. An empty or missing value yields an empty
	 * set. If parsing fails, the error is logged and whatever ids were added before the failure
	 * are returned. Duplicate ids in the array collapse into one entry.
	 */
	public static Set<String> getLastAutoAlarms(final Context context) {
		getSharedPreferences(context);
		final Set<String> result = new HashSet<String>();
		final String pref = sPrefs.getString(LAST_AUTO_ALARMS, "");
		if (pref.length() > 0) {
			try {
				final JSONArray array = new JSONArray(pref);
				final int size = array.length();
				for (int i = 0; i < size; i++) {
					result.add(array.getString(i));
				}
			} catch (JSONException e) {
				CrashUtils.logException("Can't get last auto alarms.", e);
			}
		}

		return result;
	}

	/**
	 * Serialises the ids into a JSON array that getLastAutoAlarms can read back; the order follows
	 * the set's iteration order, and an empty set stores "[]".
	 */
	public static void setLastAutoAlarms(final Context context,
			final Set<String> alarmIds) {
		final SharedPreferences.Editor editor = getEditor(context);
		final JSONArray array = new JSONArray();
		for (final String id : alarmIds) {
			array.put(id);
		}
		editor.putString(LAST_AUTO_ALARMS, array.toString()).commit();
	}

	/**
	 * Resolves the key lazily, then stores the given timestamp; allowCloudSynch and
	 * getLastSyncTime read it.
	 */
	public static void setLastSynchTime(final Context context, long time) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(
					R.string.pref_cloud_synch_time);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_SYNCH_TIME, time);
		e.commit();
	}

	/**
	 * Convenience overload that stamps the current time.
	 */
	public static void setLastSynchTime(final Context context) {
		setLastSynchTime(context, System.currentTimeMillis());
	}

	/**
	 * Returns null if nothing was stored or the JSON fails to parse. The keys "id", "time" and
	 * "reset" are required, and "setTime" is read with optLong, so it becomes 0 when absent. The
	 * boolean "reset" is mapped to 1 or 0 so that every value fits the Long map.
	 */
	public static HashMap<String, Long> getLastMovementAlarmInfo(
			final Context context) {
		if (LAST_SMART_ALARM_TIME == null) {
			LAST_SMART_ALARM_TIME = context.getResources().getString(
					R.string.pref_last_smart_alarm_original_time);
		}

		getSharedPreferences(context);
		final String json = sPrefs.getString(LAST_SMART_ALARM_TIME, null);
		if (json != null) {
			final HashMap<String, Long> info = new HashMap<String, Long>();
			try {
				final JSONObject obj = new JSONObject(json);
				info.put("id", obj.getLong("id"));
				info.put("time", obj.getLong("time"));
				info.put("setTime", obj.optLong("setTime"));
				info.put("reset", obj.getBoolean("reset") ? 1l : 0l);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return info;
		} else {
			return null;
		}
	}

	/**
	 * Returns 0 before the first increase.
	 */
	public static int getUsageCount(final Context context) {
		if (USAGE_COUNT == null) {
			USAGE_COUNT = context.getResources().getString(
					R.string.pref_total_usage);
		}

		getSharedPreferences(context);
		return sPrefs.getInt(USAGE_COUNT, 0);
	}

	/**
	 * Reads, adds one, commits and returns the new value; a count of 4 is stored and returned as
	 * 5.
	 */
	public static int increaseUsageCount(final Context context) {
		final int current_count = getUsageCount(context);
		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(USAGE_COUNT, current_count + 1);
		e.commit();
		return current_count + 1;
	}

	public static String getNotificationSleep(final Context context) {
		if (NOTIFICATION_SLEEP == null) {
			NOTIFICATION_SLEEP = context.getResources().getString(
					R.string.pref_notification_sleep);
		}

		getSharedPreferences(context);
		return sPrefs.getString(NOTIFICATION_SLEEP,
				DEFAULT_NOTIFICATION_SLEEP);
	}

	public static String getNotificationAwake(final Context context) {
		if (NOTIFICATION_AWAKE == null) {
			NOTIFICATION_AWAKE = context.getResources().getString(
					R.string.pref_notification_awake);
		}

		getSharedPreferences(context);
		return sPrefs
				.getString(NOTIFICATION_AWAKE, DEFAULT_NOTIFICATION_AWAKE);
	}

	public static boolean getFlightMode(final Context context) {
		if (FLIGHT_MODE == null) {
			FLIGHT_MODE = context.getResources().getString(
					R.string.pref_flightmode);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(FLIGHT_MODE, false);
	}

	public static boolean getOldFlightMode(final Context context) {
		if (OLD_FLIGHT_MODE == null) {
			OLD_FLIGHT_MODE = context.getResources().getString(
					R.string.pref_old_flightmode);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_FLIGHT_MODE, false);
	}

	public static boolean getOldWiFiSetting(final Context context) {
		if (OLD_WIFI == null) {
			OLD_WIFI = context.getResources().getString(R.string.pref_old_wifi);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_WIFI, false);
	}

	public static boolean getCloudSetting(final Context context) {

		if (CLOUD == null) {
			CLOUD = context.getResources().getString(R.string.pref_useCloud);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(CLOUD, false);
	}

	/**
	 * Reads the system 12/24-hour setting rather than anything stored in preferences.
	 */
	public static boolean getUse24(final Context context) {
		return DateFormat.is24HourFormat(context);
	}

	/**
	 * Builds a fixed eight-character pattern from the first two entries of the system date order.
	 * For example, ['M','d','y'] gives "MM/dd/yy" and ['y','M','d'] gives "yy/MM/dd". Any first
	 * letter other than 'd' or 'M' is treated as the year.
	 */
	public static String getDateFormat(final Context context) {
		final char[] order = DateFormat.getDateFormatOrder(context);
		final String format;
		if (order[0] == 'd') {
			if (order[1] == 'M') {
				format = "dd/MM/yy";
			} else {
				format = "dd/yy/MM";
			}
		} else if (order[0] == 'M') {
			if (order[1] == 'y') {
				format = "MM/yy/dd";
			} else {
				format = "MM/dd/yy";
			}
		} else {
			if (order[1] == 'M') {
				format = "yy/MM/dd";
			} else {
				format = "yy/dd/MM";
			}
		}
		return format;
	}

	/**
	 * Chooses the sync pattern by the first letter of getDateFormat: "dd/MM/yy" gives "d-m-Y",
	 * "MM/dd/yy" gives "m-d-Y", and a year-first format gives "Y-m-d". Both day-first variants map
	 * to "d-m-Y".
	 */
	public static String getDateFormatForSync(final Context context) {
		final String first = getDateFormat(context).substring(0, 1);
		return first.equals("M") ? "m-d-Y" : first.equals("d") ? "d-m-Y" : "Y-m-d";
	}

	/**
	 * The stored index picks a ringer mode from the array: "0" is normal, "1" is vibrate and "2"
	 * is silent.
	 */
	public static int getSoundMode(final Context context) {
		if (SOUND_MODE == null) {
			SOUND_MODE = context.getResources().getString(R.string.pref_sound_mode);
		}

		getSharedPreferences(context);
        int pref = Integer.parseInt(sPrefs.getString(SOUND_MODE, DEFAULT_SOUND_MODE));
		final int[] modes = new int[] { AudioManager.RINGER_MODE_NORMAL,
				AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		return modes[pref];
	}

	/**
	 * Stored as an int, unlike the index string behind getSoundMode; the default equals the normal
	 * ringer mode.
	 */
	public static int getOldSoundMode(final Context context) {
		if (OLD_SOUND_MODE == null) {
			OLD_SOUND_MODE = context.getResources().getString(
					R.string.pref_old_sound_mode);
		}

		getSharedPreferences(context);
		return sPrefs.getInt(OLD_SOUND_MODE, DEFAULT_OLD_SOUND_MODE);
	}

	/**
	 * Converts minutes to milliseconds, so "5" gives 300000 and an unset value gives 0.
	 */
	public static long getDelayInMS(final Context context) {
		if (DELAY == null) {
			DELAY = context.getResources().getString(R.string.pref_delay_min);
		}

		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(DELAY, DEFAULT_DELAY)) * 60 * 1000L;
	}

	/**
	 * Falls back to "local" when no username has been stored.
	 */
	public static String getUsername(final Context context) {
		if (USERNAME == null) {
			USERNAME = context.getResources().getString(
					R.string.pref_cloud_username);
		}

		getSharedPreferences(context);
		return sPrefs.getString(USERNAME, DEFAULT_USERNAME);
	}

	/**
	 * Uses a fixed key written by setEmail; an unset value returns an empty string.
	 */
	public static String getUserEmail(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getString(USER_EMAIL, "");
	}

	public static String getSleepApp(final Context context) {
		if (AUTORUN_SLEEP_APP == null) {
			AUTORUN_SLEEP_APP = context.getResources().getString(
               R.string.pref_run_sleep_app);
		}

		getSharedPreferences(context);
		return sPrefs.getString(AUTORUN_SLEEP_APP, DEFAULT_AUTORUN_APP);
	}

	public static String getAwakeApp(final Context context) {
		if (AUTORUN_AWAKE_APP == null) {
			AUTORUN_AWAKE_APP = context.getResources().getString(
					R.string.pref_run_awake_app);
		}

		getSharedPreferences(context);
		return sPrefs.getString(AUTORUN_AWAKE_APP, DEFAULT_AUTORUN_APP);
	}

	public static String getPassword(final Context context) {
		if (PASSWORD == null) {
			PASSWORD = context.getResources().getString(
					R.string.pref_cloud_password);
		}

		getSharedPreferences(context);
		return sPrefs.getString(PASSWORD, DEFAULT_PSW);
	}

	public static int getQuizScore(final Context context) {
		if (QUIZ_SCORE == null) {
			QUIZ_SCORE = context.getResources().getString(R.string.pref_quiz_score);
		}

		getSharedPreferences(context);
		return sPrefs.getInt(QUIZ_SCORE, DEFAULT_QUIZ_SCORE);
	}

	/**
	 * Returns -1 when unset, the same sentinel that hasLastMovementId and clearLastMovementId use;
	 * the result is boxed to Long.
	 */
	public static Long getLastMovementId(final Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}

		getSharedPreferences(context);
		return sPrefs.getLong(LAST_MOVEMENT, -1);
	}

	/**
	 * -1 means no id, matching hasLastHourId and clearLastHourId.
	 */
	public static int getLastHourId(final Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(
					R.string.pref_last_hour_id);
		}

		getSharedPreferences(context);
		return sPrefs.getInt(LAST_HOUR_ID, -1);
	}

	/**
	 * Falls back to the current time until setInstallTime has stored a value.
	 */
	public static long getInstallTime(final Context context) {
		if (INSTALL_TIME == null) {
			INSTALL_TIME = context.getResources().getString(
                R.string.pref_install_time);
		}
		getSharedPreferences(context);
		return sPrefs.getLong(INSTALL_TIME, System.currentTimeMillis());
	}

	/**
	 * False until setDBIsUpdated(true) has been called.
	 */
	public static boolean getDBIsUpdated(final Context context) {
		if (REQUIRED_DB_UPDATE_IS_DONE == null) {
			REQUIRED_DB_UPDATE_IS_DONE = context.getResources().getString(
					R.string.pref_required_update);
		}

		getSharedPreferences(context);
		return sPrefs.getBoolean(REQUIRED_DB_UPDATE_IS_DONE, false);
	}

	public static void setDBIsUpdated(final Context context, boolean isDone) {
		if (REQUIRED_DB_UPDATE_IS_DONE == null) {
			REQUIRED_DB_UPDATE_IS_DONE = context.getResources().getString(
					R.string.pref_required_update);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(REQUIRED_DB_UPDATE_IS_DONE, isDone);
		e.commit();
	}

	public static void setInstallTime(final Context context, long time) {
		if (INSTALL_TIME == null) {
			INSTALL_TIME = context.getResources().getString(
					R.string.pref_install_time);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(INSTALL_TIME, time);
		e.commit();
	}

	public static void setQuizScore(final Context context, int score) {
		if (QUIZ_SCORE == null) {
			QUIZ_SCORE = context.getResources().getString(R.string.pref_quiz_score);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(QUIZ_SCORE, score);
		e.commit();
	}

	/**
	 * Writes the same timestamp under two keys in one commit, so both reads match until another
	 * setSleepTime call.
	 */
	public static void setSleepTime(final Context context, long time) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(SLEEP_TIME, time);
		e.putLong(SLEEP_TIME + "_asToken", time);
		e.commit();
	}

	/**
	 * Reads the "_asToken" copy written by setSleepTime; returns 0 when unset.
	 */
	public static long getPunchToken(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(SLEEP_TIME + "_asToken", 0);
	}

	public static long getSleepTime(final Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(SLEEP_TIME, 0);
	}

	/**
	 * Commits the reset time and then sets the sync flag in a second, separate commit.
	 */
	public static void setResetTime(final Context context, long time) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(RESET_TIME, time);
		e.commit();
		setNeedsSync(context, true);
	}

	public static void setLastIdle(final Context context, long time) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_IDLE, time);
		e.commit();
	}

	public static void setOldWifi(final Context context, boolean enable) {
		if (OLD_WIFI == null) {
			OLD_WIFI = context.getResources().getString(R.string.pref_old_wifi);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OLD_WIFI, enable);
		e.commit();
	}

	public static void setOldFlightMode(final Context context, boolean enable) {
		if (OLD_FLIGHT_MODE == null) {
			OLD_FLIGHT_MODE = context.getResources().getString(
					R.string.pref_old_flightmode);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OLD_FLIGHT_MODE, enable);
		e.commit();
	}

	public static void setNeverUpdateVersion(final Context context, int version) {
		if (LAST_UPDATE_VERSION == null) {
			LAST_UPDATE_VERSION = context.getResources().getString(
					R.string.pref_update_never);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(LAST_UPDATE_VERSION, version);
		e.commit();
	}

	public static void setOldSoundMode(final Context context, int mode) {
		if (OLD_SOUND_MODE == null) {
			OLD_SOUND_MODE = context.getResources().getString(
					R.string.pref_old_sound_mode);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(OLD_SOUND_MODE, mode);
		e.commit();
	}

	public static void setBT(final Context context, boolean enable) {
		if (OLD_BT == null) {
			OLD_BT = context.getResources().getString(R.string.pref_old_bt);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OLD_BT, enable);
		e.commit();
	}

	public static void setGraphTimeRatingOn(final Context context,
			boolean enable) {
		if (RATING_ON == null) {
			RATING_ON = context.getResources().getString(
					R.string.pref_time_rating_on);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(RATING_ON, enable);
		e.commit();
	}

	public static void setDefaultRatingOn(final Context context, boolean enable) {
		if (RATING_ON_DEFAULT == null) {
			RATING_ON_DEFAULT = context.getResources().getString(
					R.string.pref_time_default_rating_on);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(RATING_ON_DEFAULT, enable);
		e.commit();
	}

	public static void setEmail(final String email, final Context context) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putString(USER_EMAIL, email);
		e.commit();
	}

	public static void setAutoAlarm(final Context context, boolean enable) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(AUTO_ALARM, enable);
		e.commit();
	}

	public static void setSmartAlarm(final Context context, boolean enable) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_ALARM, enable);
		e.commit();
	}

	public static void setRecordVoice(final Context context, boolean useVoice) {
		if (OPTIONS_VOICE == null) {
			OPTIONS_VOICE = context.getResources().getString(R.string.pref_use_voice);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_VOICE, useVoice);
		e.commit();
	}

    public static void setIsAlarmShowing(final Context context, boolean isAlarmShowing) {
		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(IS_ALARM_SHOWING, isAlarmShowing);
		e.commit();
	}

	public static void setRecordMovement(final Context context, boolean enable) {
		if (OPTIONS_MOVEMENT == null) {
			OPTIONS_MOVEMENT = context.getResources().getString(R.string.pref_use_movement);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_MOVEMENT, enable);
		e.commit();
	}

	/**
	 * Reads the stored id and treats -1 as absent; an id of -1 saved through setLastMovementId
	 * therefore also reads as absent.
	 */
	public static boolean hasLastMovementId(final Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}

		getSharedPreferences(context);
		final long id = sPrefs.getLong(LAST_MOVEMENT, -1);
		return id != -1;
	}

	/**
	 * Writes the -1 sentinel rather than removing the key.
	 */
	public static void clearLastMovementId(final Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_MOVEMENT, -1);
		e.commit();
	}

	/**
	 * Returns the id it stored, so the call can be used inline.
	 */
	public static long setLastMovementId(final long id, final Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_MOVEMENT, id);
		e.commit();
		return id;
	}

	/**
	 * Delegates to getLastHourId, which resolves the key, and checks for the -1 sentinel.
	 */
	public static boolean hasLastHourId(final Context context) {
		return getLastHourId(context) != -1;
	}

	/**
	 * Writes -1 rather than removing the key, so hasLastHourId reports false afterwards.
	 */
	public static void clearLastHourId(final Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(
					R.string.pref_last_hour_id);
		}
		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(LAST_HOUR_ID, -1);
		e.commit();
	}

	/**
	 * Writes the same key that getLastHourId reads.
	 */
	public static int setLastSleepRecordId(final int id, final Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(
					R.string.pref_last_hour_id);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putInt(LAST_HOUR_ID, id);
		e.commit();
		return id;
	}

	/**
	 * When the format starts with "MM" or "dd", the first five characters are kept; otherwise the
	 * first three are dropped. For example, "dd/MM/yy" gives "dd/MM", "yy/MM/dd" gives "MM/dd" and
	 * "MM/yy/dd" gives "MM/yy".
	 */
	public static String getShortDateFormat(Context context) {
		final String result = getDateFormat(context).substring(0, 2);

		return result.equals("MM") || result.equals("dd") ? getDateFormat(
				context).substring(0, 5) : getDateFormat(context).substring(3);
	}

	/**
	 * Packs the four values into one JSON object under a single key, which
	 * getLastMovementAlarmInfo reads back. If a put fails, the exception is printed and the object
	 * is still written as it stands.
	 */
	public static void setLastMovementAlarmInfo(final Context context,
			long timeInMillis, long id, boolean reset, long setTime) {
		if (LAST_SMART_ALARM_TIME == null) {
			LAST_SMART_ALARM_TIME = context.getResources().getString(
					R.string.pref_last_smart_alarm_original_time);
		}

		final JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("time", timeInMillis);
			obj.put("reset", reset);
			obj.put("setTime", setTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putString(LAST_SMART_ALARM_TIME, obj.toString());
		e.commit();
	}

	/**
	 * The Boolean argument is unboxed by putBoolean, so passing null throws a
	 * NullPointerException.
	 */
	public static void setUploadPermitted(final Context context, Boolean isPermitted) {
		if (UPLOAD_PERMITTED == null) {
			UPLOAD_PERMITTED = context.getResources().getString(
					R.string.pref_voice_upload);
		}

		final SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(UPLOAD_PERMITTED, isPermitted);
		e.commit();
	}

	/**
	 * Lazy key for getDefaultGraph; like the other null-initialised fields, its position after the
	 * methods does not matter, because it is only read when a method runs.
	 */
	private static String DEFAULT_GRAPH = null;
	private static String REQUIRED_DB_UPDATE_IS_DONE = null;

	/**
	 * Fixed key written by setIsAlarmShowing and read by isAlarmShowing; false when unset.
	 */
	private static final String IS_ALARM_SHOWING = "80";

	private static String INT_PERM = null;
	private static final String SLEEP_REMINDER = "85";
	private static final String SLEEP_REMINDER_2ND = "86";
	private static final String SLEEP_REMINDER_MUTE = "89";
	private static String SLEEP_REMINDER_OFFSET = null;
	private static String SLEEP_REMINDER_OFFSET_2ND = null;
	private static String NO_SLEEP_REMIND_LATER = null;
	/**
	 * Not final, but nothing here reassigns it, so it acts as a fixed key.
	 */
	private static String USE_BUILT_IN_DATE_TIME_PICKER = "93";
	private static String DISCONNECTED_LINES = null;
	private static String UPLOAD_PERMITTED = null;
	private static String SHOW_ALTERNATE_NUMBER = null;
	private static String ALLOW_SCREEN_OFF = null;
	/**
	 * Holds the JSON array text written by setLastAutoAlarms.
	 */
	private static final String LAST_AUTO_ALARMS = "92_1";
	private static String NO_WARNING_IN_SCREEN_OFF = null;
	private static String ENTRY_LIST_HOUR_FORMAT = null;
	private static String NOTIFICATION_ON = null;
	private static String NOTIFICATION_SLEEP = null;
	private static String NOTIFICATION_AWAKE = null;
	private static String AUTORUN_SLEEP = null;
	private static String AUTORUN_AWAKE = null;
	private static String USERNAME = null;
	private static String PASSWORD = null;
	private static String AUTORUN_SLEEP_APP = null;
	private static String AUTORUN_AWAKE_APP = null;
	private static String BT = null;
	private static String OLD_BT = null;
	private static String SOUND_MODE = null;
	private static String OLD_SOUND_MODE = null;
	private static String DELAY = null;
	private static String WIFI = null;
	private static String OLD_WIFI = null;
	private static String NO_KEY_GUARD = null;
	private static String CLOUD = null;
	private static String FLIGHT_MODE = null;
	private static String OLD_FLIGHT_MODE = null;
	private static String DEBT_RANGE = null;
	private static String OPTIONS_VOICE = null;
    private static String OPTIONS_MOVEMENT = null;
	private static String QUIZ_SCORE = null;

	private static String LAST_HOUR_ID = null;
	private static String LAST_MOVEMENT = null;

	/**
	 * Holds the smart alarm interval as a string, parsed by getSmartAlarmInterval.
	 */
	private static final String SMART_ALARM_INTERVAL = "75";

	private static String MOVEMENT_SENSITIVITY_INDEX = null;

	private static String CLOUD_UPDATE_MODE = null;
	private static String RATING_ON_DEFAULT = null;
	private static String RATING_ON = null;
	private static String SYNC_ONLY_ON_WIFI = null;
	/**
	 * Each constant carries a multiplier. The setting's index 0 to 4 runs from VERY_LOW (3) to
	 * VERY_HIGH (0.2), so a higher sensitivity index gives a smaller multiplier.
	 */
	private enum MovementEntryIndex {
		VERY_LOW(3),
		LOW(2),
		NORMAL(1),
		HIGH(0.5),
		VERY_HIGH(0.2);

		private MovementEntryIndex(double value) {
			this.value = value;
		}

		private double value;

		private double getValue()
		{
			return value;
		}

		/**
		 * Maps by explicit cases rather than ordinal(). Within 0 to 4 the result matches the
		 * declaration order, and any other index, including negative ones, returns NORMAL's 1.0.
		 */
		public static double ValueOfIndex(int index)
		{
			switch (index)
			{
				case 0:
					return VERY_LOW.getValue();
				case 1:
					return LOW.getValue();
				case 2:
					return NORMAL.getValue();
				case 3:
					return HIGH.getValue();
				case 4:
					return VERY_HIGH.getValue();
				default:
					return NORMAL.getValue();
			}
		}
	}

	/**
	 * Same index layout as MovementEntryIndex, but VERY_LOW is 5, and every value is scaled by
	 * 0.12 when read.
	 */
	private enum SoundEntryIndex {
		VERY_LOW(5),
		LOW(2),
		NORMAL(1),
		HIGH(0.5),
		VERY_HIGH(0.2);

		private SoundEntryIndex(double value) {
			this.value = value;
		}

		private double value;

		/**
		 * Multiplies by 0.12 in double arithmetic, because value is a double, and then narrows to
		 * float. For example, HIGH gives 0.06 and VERY_LOW gives 0.6.
		 */
		private float getValue()
		{
			return (float) (0.12f * value);
		}

		/**
		 * Indexes 0 to 4 select the constants in declaration order, and any other index returns
		 * NORMAL, which is 0.12.
		 */
		public static float ValueOfIndex(int index)
		{
			switch (index)
			{
				case 0:
					return VERY_LOW.getValue();
				case 1:
					return LOW.getValue();
				case 2:
					return NORMAL.getValue();
				case 3:
					return HIGH.getValue();
				case 4:
					return VERY_HIGH.getValue();
				default:
					return NORMAL.getValue();
			}
		}
	}
}
