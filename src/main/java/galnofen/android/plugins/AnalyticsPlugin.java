/*
 * Records analytics events in a local SQLite table and uploads them in batches through the Api
 * "logEvents" method. Every database and session action is posted to one background HandlerThread,
 * so they run one at a time in posting order and need no extra locking. init posts the creation of
 * the data provider, session and uploader first, so it must be called before logEvent, the session
 * calls or upload, whose runnables would otherwise meet null fields. Activity start and stop open
 * or continue a session and record its end, and a fixed-rate task calls upload. Rows are deleted
 * only after the server confirms a batch, so a failed upload leaves them to be sent again.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Analytics Plugin
 * 
 */
@Plugin(preload = true, version = "1.0")
public class AnalyticsPlugin extends BasePlugin implements
		galnofen.android.core.plugin.interfaces.AnalyticsPlugin, galnofen.android.core.plugin.interfaces.Plugin {

	private static final Logger log = new Logger(AnalyticsPlugin.class);

	private static final String KEY_PARAMS = "params";

	private static final String KEY_EVENETNAME = "ev";
	private static final String KEY_SESSIONID = "sid";
	private static final String KEY_TIMESTAMP = "ts";

	private static final String KEY_CONTINUESECS = "continueSessionSecs";
	private static final String KEY_UPLOADSCHEDULE = "uploadIntervalSecs";
	private static final String KEY_LOGSIZE = "logSize";

	/**
	 * The order here fixes the cursor column indexes that LogData(Cursor) reads: 0 id, 1 session
	 * id, 2 event name, 3 params blob, 4 timestamp.
	 */
	private static final String[] COLUMNS = { "id", KEY_SESSIONID, KEY_EVENETNAME, KEY_PARAMS, KEY_TIMESTAMP };

	private LogSession session;
	private AnalyticsDataProvider provider;
	private LogUploader uploader;

	/**
	 * An exception escaping a posted task is logged through this handler instead of being left
	 * unhandled.
	 */
	private final HandlerThread handlerThread = new HandlerThread("galnofen_analytics") {
		{
			this.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					log.e(new GalnofenException(throwable));
				}
			});
			// The thread starts in its own initializer so its looper exists before the handler
			// below is built from it.
			this.start();
		}
	};

	private final Handler handler = new Handler(handlerThread.getLooper());

	@Override
	public void init() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				provider = new AnalyticsDataProvider(getGalnofenContext());
				// continueSessionSecs from envars, 60 when absent, sets how long after a stop a
				// new start still counts as the same session.
				session = new LogSession(getEnvars().optInt(KEY_CONTINUESECS, getEnvars().optInt(KEY_CONTINUESECS, 60)),
						provider);
				uploader = new LogUploader(provider);
			}
		});

		// Schedules upload with the uploadIntervalSecs value from envars, 60 when absent.
		getTaskScheduler().scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				upload();
			}
		}, getEnvars().optInt(KEY_UPLOADSCHEDULE, 60 ), true);
	}

	/**
	 * The event is saved with the current session id; if no session exists yet, getSessionId
	 * starts one first.
	 */
	public void logEvent(final String eventName, final Map<String, String> parameter) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				provider.save(new LogData(eventName, parameter, session.getSessionId()));
			}
		});
	}

	@Override
	public void onCreate(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onStart(Activity activity) {
		logStartSession(activity);
	}

	@Override
	public void onStop(Activity activity) {
		logEndSession(activity);
	}

	public void logStartSession(Context context) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				session.start();
			}
		});
	}

	public void logEndSession(Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				session.stop();
			}
		});
	}

	@Override
	public void onRestart(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	/**
	 * Uploads are posted to the same thread as saves, so a batch never reads the table while a
	 * save is running.
	 */
	public void upload() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// logSize from envars, 10 when absent, caps how many rows go into one batch.
					uploader.upload(getEnvars().optInt(KEY_LOGSIZE, 10));
				} catch (Exception e) {
					log.d(e);
				}
			}
		});
	}

	/**
	 * Tracks the current session id and when the last session stopped, writing sess.start and
	 * sess.end rows through the provider.
	 */
	public class LogSession {

		private int continueMillis = 3000;
		private final AtomicReference<String> sessionId = new AtomicReference<String>();
		/**
		 * Starts at 0, so the first start() sees a very large gap and always opens a new session.
		 */
		private final AtomicLong lastSessionStopTime = new AtomicLong();

		private final AnalyticsDataProvider provider;

		public LogSession(int continueSecs, AnalyticsDataProvider provider) {
			// Example: 60 seconds gives 60000 ms.
			this.continueMillis = continueSecs * 1000;
			this.provider = provider;
		}

		public String getSessionId() {
			if (sessionId.get() == null) {
				forceNewSession();
			}
			return sessionId.get();
		}

		public void start() {
			// With continueMillis 60000, a start 45 seconds after the last stop keeps the session,
			// while one 90 seconds after creates a new id.
			long diff = System.currentTimeMillis() - lastSessionStopTime.get();
			if (diff > continueMillis) {
				forceNewSession();
			}
		}

		public void stop() {
			lastSessionStopTime.set(System.currentTimeMillis());
			if (provider != null) {
				// A session keeps a single sess.end row: a later stop only moves its timestamp
				// forward instead of adding another row.
				if (provider.hasEvent(getSessionId(), "sess.end") > 0) {
					provider.updateEventTs(getSessionId(), "sess.end", System.currentTimeMillis());
				} else {
					provider.save(new LogData("sess.end", null, getSessionId()));
				}
			}
		}

		private void forceNewSession() {
			sessionId.set(UUID.randomUUID().toString());
			// A new session also resets the stop time, so an immediate start() does not open
			// another one.
			lastSessionStopTime.set(System.currentTimeMillis());
			if (provider != null) {
				provider.save(new LogData("sess.start", null, getSessionId()));
			}
		}

	}

	private class LogUploader implements ApiListener {

		private AnalyticsDataProvider provider;
		/**
		 * Holds the batch being sent; while it is non-null a new upload call does nothing, so at
		 * most one batch is in flight.
		 */
		private AtomicReference<LinkedList<LogData>> uploadData = new AtomicReference<LinkedList<LogData>>();

		private LogUploader(AnalyticsDataProvider provider) {
			this.provider = provider;
		}

		public void upload(int limit) {
			if (uploadData.get() == null) {
				// Rows come back in the table's default order, at most limit of them.
				Cursor cur = provider.find(COLUMNS, limit);
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
					LinkedList<LogData> dataList = new LinkedList<LogData>();
					try {
						while (!cur.isAfterLast()) {
							LogData data = new LogData(cur);
							dataList.add(data);
							list.add(data.toMap());
							cur.moveToNext();
						}
					} catch (Exception e) {
						log.d(e);
					}
					if (list.size() > 0) {
						try {
							// The batch is stored before execute so the success callback can find
							// the ids to delete.
							uploadData.set(dataList);
							Api().withMethod("logEvents").withParams("events", list).withListeners(this).execute();
						} catch (Exception e) {
							// Clearing on a failed send lets the next scheduled upload try the
							// same rows again.
							uploadData.set(null);
							log.d(e);
						}
					}
				}
				cur.close();
			}
		}

		@Override
		public void apiSuccess(Api api) {
			List<LogData> dataList = uploadData.get();
			String[] ids = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				ids[i] = dataList.get(i).id;
			}
			// Only the rows of the confirmed batch are deleted; events saved since then stay for
			// the next batch.
			provider.batchRemove(ids);
			uploadData.set(null);
		}

		@Override
		public void apiFailed(Api api, List<GalnofenException> e) {
			// Failure removes nothing, so the same rows are picked up by the next upload.
			uploadData.set(null);
		}
	}

	public class LogData implements Serializable {

		private String id = "";
		private final String eventName;
		private Map<String, String> parameter;
		private final String sessionId;
		/**
		 * New events take the creation time; rows read back take the stored timestamp instead.
		 */
		private long ts = System.currentTimeMillis();

		public LogData(String eventName, Map<String, String> parameter, String sessionId) {
			this.eventName = eventName;
			this.sessionId = sessionId;
			this.parameter = parameter;
		}

		public LogData(Cursor cur) {
			this.id = cur.getString(0);
			this.sessionId = cur.getString(1);
			this.eventName = cur.getString(2);
			// A null blob leaves parameter null; a blob that fails to deserialize is logged and
			// leaves it null too.
			setParameter(cur.getBlob(3));
			this.ts = cur.getLong(4);
		}

		@SuppressWarnings("unchecked")
		public void setParameter(byte[] bytes) {
			if (bytes != null) {
				ByteArrayInputStream in = null;
				ObjectInputStream objIn = null;
				try {
					in = new ByteArrayInputStream(bytes);
					objIn = new ObjectInputStream(in);
					Map<String, String> params = (Map<String, String>) objIn.readObject();
					parameter = new HashMap<String, String>();
					parameter.putAll(params);
				} catch (Exception e) {
					log.d(e);
				} finally {
					if (objIn != null) {
						try {
							objIn.close();
						} catch (IOException e) {
							log.d(e);
						}
					}

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							log.d(e);
						}
					}
				}
			}
		}

		/**
		 * id is not written, so the database assigns it through the autoincrement key; a null
		 * event name throws and the event is not saved.
		 */
		private ContentValues toContentValues() throws IOException, GalnofenException {
			ContentValues contentValue = new ContentValues();
			if (eventName == null) {
				throw new GalnofenException("event name null");
			} else {
				contentValue.put(KEY_EVENETNAME, eventName);
			}
			if (parameter != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				// The map is copied into a HashMap before serializing, so the blob always holds
				// that type, which setParameter reads back.
				objOut.writeObject(new HashMap<String, String>(parameter));
				objOut.close();
				out.close();
				contentValue.put(KEY_PARAMS, out.toByteArray());
			}
			contentValue.put(KEY_SESSIONID, sessionId);
			contentValue.put(KEY_TIMESTAMP, ts);

			return contentValue;
		}

		@SuppressWarnings("unused")
		private JSONObject toJson() {
			try {
				JSONObject json = new JSONObject();
				if (eventName == null) {
					throw new GalnofenException("eventNameCannotBeNull");
				} else {
					json.put(KEY_EVENETNAME, eventName);
				}
				if (parameter != null) {
					json.put(KEY_PARAMS, new JSONObject(parameter));
				}
				json.put(KEY_SESSIONID, sessionId);
				json.put(KEY_TIMESTAMP, ts);

				return json;
			} catch (Exception e) {
				log.d(e);
				return null;
			}
		}

		/**
		 * For web service
		 * 
		 * @return
		 */
		private HashMap<String, Object> toMap() {
			// The map sent to the web service uses the same short keys as the table columns; a
			// null event name returns null instead of throwing.
			try {
				HashMap<String, Object> json = new HashMap<String, Object>();
				if (eventName == null) {
					throw new GalnofenException("eventNameCannotBeNull");
				} else {
					json.put(KEY_EVENETNAME, eventName);
				}
				if (parameter != null) {
					json.put(KEY_PARAMS, parameter);
				}
				json.put(KEY_SESSIONID, sessionId);
				json.put(KEY_TIMESTAMP, ts);

				return json;
			} catch (Exception e) {
				log.d(e);
				return null;
			}
		}
	}

	public class AnalyticsDataProvider {

		private SQLiteDatabase db;

		public AnalyticsDataProvider(GalnofenContext context) {
			db = new AnalyticsSQLiteOpenHelper(context).getWritableDatabase();
		}

		public void save(LogData data) {
			try {
				db.insertOrThrow(AnalyticsSQLiteOpenHelper.TABLE, "", data.toContentValues());
			} catch (IOException e) {
				log.e(e);
			} catch (GalnofenException e) {
				log.e(e);
			}
		}

		public Cursor find(String[] columns, int limit) {
			return db.query(AnalyticsSQLiteOpenHelper.TABLE, columns, null, null, null, null, null,
					Integer.toString(limit));
		}

		public int hasEvent(String sessionId, String eventName) {
			// Counts rows matching both the session id and event name; the session code treats any
			// count above 0 as present.
			Cursor cur = db.query(AnalyticsSQLiteOpenHelper.TABLE, new String[0], KEY_SESSIONID + " = ? AND "
					+ KEY_EVENETNAME + " = ?", new String[] { sessionId, eventName }, null, null, null);

			int count = cur.getCount();
			cur.close();
			return count;
		}

		public void updateEventTs(String sessionId, String eventName, long ts) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_TIMESTAMP, ts);
			db.update(AnalyticsSQLiteOpenHelper.TABLE, contentValues, KEY_SESSIONID + " = ? AND " + KEY_EVENETNAME
					+ " = ?", new String[] { sessionId, eventName });
		}

		public void batchRemove(String[] ids) {
			// All deletes run in one transaction, so if any delete throws, endTransaction runs
			// without success being set and none of them are kept.
			db.beginTransaction();
			try {
				for (int i = 0; i < ids.length; i++) {
					db.delete(AnalyticsSQLiteOpenHelper.TABLE, AnalyticsSQLiteOpenHelper.PRIMARY_KEY + " = ?",
							new String[] { ids[i] });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private class AnalyticsSQLiteOpenHelper extends SQLiteOpenHelper {
		public static final String TABLE = "analytics";
		public static final String PRIMARY_KEY = "id";

		private static final String DATABASE_CREATE = "create table  %s (  %s integer primary key autoincrement,  %s text not null,  %s text not null, %s blob, %s long not null );";

		protected AnalyticsSQLiteOpenHelper(GalnofenContext context) {
			// The database file name includes the app's package name, so each app gets its own
			// file; the schema version is 3.
			super(context.getContext(), "Galnofen" + "Analytics-" + context.getPackageName() + ".db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			// Fills the create statement in the order id, sid, ev, params, ts, matching COLUMNS.
			sqLiteDatabase.execSQL(String.format(DATABASE_CREATE, TABLE, PRIMARY_KEY, KEY_SESSIONID, KEY_EVENETNAME,
					KEY_PARAMS, KEY_TIMESTAMP));
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// An upgrade only logs the versions and leaves the existing table as it is.
			log.d("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
		}
	}
}
