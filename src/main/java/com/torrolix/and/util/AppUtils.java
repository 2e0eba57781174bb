/*
 * Static helpers for an Android app: shared background executors, package version lookup, a
 * signing-certificate check that ends the process on mismatch, screen-state and main-thread
 * checks, a filtered and label-sorted list of installed apps, and a hashed device identifier.
 * State lives in public static fields that every caller shares, such as the executors and the
 * cached app list. isDebuggable and verifySignature read ApplicationHolder.application, so until
 * that field is set the app counts as not debuggable. resetExecutors swaps in fresh ordered
 * executors.
 */
package com.torrolix.and.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtils {

	private static final String           TAG                    = AppUtils.class.getSimpleName();

	private final AtomicInteger           counter                = new AtomicInteger(1);

	private static final int              CPU_COUNT              = Runtime.getRuntime().availableProcessors();

	/**
	 * With 4 processors this gives 5 core threads and, below, a maximum of 9.
	 */
	private static final int              CORE_POOL_SIZE         = CPU_COUNT + 1;

	private static final int              MAX_POOL_SIZE          = CPU_COUNT * 2 + 1;

	public static       List <ApplicationInfo> appInfos;

	/**
	 * Extra threads beyond the core size start only once the 512-slot queue is full, and idle
	 * extra threads end after one second. When 9 threads are busy and 512 tasks are queued, the
	 * default ThreadPoolExecutor policy rejects further tasks with RejectedExecutionException.
	 */
	public static       Executor           threadPool             = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
	                                                                                       1, TimeUnit.SECONDS,
	                                                                                       new LinkedBlockingQueue <>(512), new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Names are numbered from 1 within this pool, and threads run at minimum priority so
			// they yield to UI work.
			Thread t = new Thread(r, "AsyncTask PEL #" + this.threadNumber.getAndIncrement());
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	});

	/**
	 * serialExecutor and serialExecutorC to F all point at the same serial executor, so tasks given
	 * to any of them share one queue and run one at a time.
	 */
	public static Executor             serialExecutor         = AsyncTask.SERIAL_EXECUTOR;

	public static Executor             serialExecutorC        = AsyncTask.SERIAL_EXECUTOR;

	public static Executor             serialExecutorD        = AsyncTask.SERIAL_EXECUTOR;

	public static Executor             serialExecutorE        = AsyncTask.SERIAL_EXECUTOR;

	public static Executor             serialExecutorF        = AsyncTask.SERIAL_EXECUTOR;

	/**
	 * Each SerialExecutor instance has its own queue, so tasks on orderedExecutor and
	 * orderedExecutorH keep order only within their own executor, never across the two.
	 */
	public static Executor             orderedExecutor        = new SerialExecutor();

	public static Executor             orderedExecutorH       = new SerialExecutor();

	/**
	 * Exact package names that getInstalledApps drops; it is filled by the static block below and
	 * checked with contains, so entries are not treated as prefixes.
	 */
	private static Set <String>        PACKAGE_BLACKLIST      = new HashSet <>();

	/**
	 * Each call creates a new executor with one thread, named threadName, that runs tasks in
	 * submission order. The thread stays alive until the returned executor is shut down.
	 */
	public static ExecutorService newNamedSingleThreadExecutor(final String threadName) {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, threadName);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
	}

	public static void trackIfOnMainThread() {
		if (isOnMainThread()) {
			Logs.logTrack();
		}
	}

	/**
	 * The serial fields are pointed back at the one shared executor. The ordered fields get new
	 * instances, so tasks still queued in the old instances keep running there, and new tasks do
	 * not wait for them.
	 */
	public static void resetExecutors() {
		serialExecutor = AsyncTask.SERIAL_EXECUTOR;
		serialExecutorC = AsyncTask.SERIAL_EXECUTOR;
		serialExecutorD = AsyncTask.SERIAL_EXECUTOR;
		serialExecutorE = AsyncTask.SERIAL_EXECUTOR;
		serialExecutorF = AsyncTask.SERIAL_EXECUTOR;
		orderedExecutor = new SerialExecutor();
		orderedExecutorH = new SerialExecutor();
	}

	/**
	 * Falls back to an empty string when the package cannot be looked up.
	 */
	public static String getVersionName(Context context) {
		String result;
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			result = "";
		}
		return result;
	}

	/**
	 * Falls back to 0 when the package cannot be looked up.
	 */
	public static int getVersionCode(Context context) {
		int result;
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			result = 0;
		}
		return result;
	}

	public final static boolean isDebuggable() {
		// Returns false while ApplicationHolder.application is null, so the signature check below
		// still runs if called before the holder is set.
		return (ApplicationHolder.application != null && (ApplicationHolder.application.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	// Kills the process when the app is not debuggable and its signing certificate is not the expected one
	public final static void verifySignature(Context context) {
		boolean debuggable = isDebuggable();
		if (debuggable) {
			return;
		}

		try {
			// Only the first signature is compared, so any further signers are not checked.
			// toCharsString gives the certificate's encoded bytes as hex text.
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			String s = signatures[0].toCharsString();

			String expected = "308202c5308201ada00302010202043417a03d300d06092a864886f70d01010b050030123110300e060355040a130754696e636f72653020170d3133303330323137333233305a180f33303131303730343137333233305a30123110300e060355040a130754696e636f726530820122300d06092a864886f70d01010105000382010f003082010a02820101008ea23dd0da907adeec82307aff61b7b54"
					+ "05ccda1ff1b65d2d6cc710c0d4bebe2f314cc07f89dc4173a4"
					+ "edad9a06f6dadf9e7ba84a3284d73907285a7011c3ed254bd20fc8a90b0b0f64e1028bd560dcc71f5ccf238ac726061c803fbb99ec53973da3b33c3f66dee655d1dfff2477f0b28eb3ac0b36f1c546ea3eae1720ffe7d459678f811a92d450f7c537a4a1a8f4850ddea47ed74e130b3578294ad399d52387ab06ae6f0b73a959d8b45b2e451f4a7b7a1f51376f7be34d9f74edd4978a2e530f3d3251fd0e4b2e4a99c75aacffdc41666594549cd81d981a7b1c1f3e52a6395a8cbf1722c2ae24a56fc213efc234816f44bd52444d19b74cbebb46cc0290203010001a321301f301d0603551d0e041604144baa321ae14fa7ec381bd881466a2de61059e972300d06092a864886f70d01010b0500038201010000d313bb7bea76c2935583ad127d8b8183a09188a1b309d70a53daf6610c5bc928e4c5aa848d56efd11ec785c37594f1a1e017e05649fbb9ce998b2fcb024670491d001c6416d6dbf1f4ff209cc1650e790bdf4b44a6ceff4e85ff28d9f52a93b230487bcab066446b0b5fb90a1b8e589f8ae92e34177ba639a0ae7f47cdf1cfc6519c543dfaacfade812faf7d5ae4246cc5644eaa1938023586922f2b821160a7d935f389aa1931c3ab26cc231ca1103119cbd03b8222005002d3d74f93714864790cb0b323e6b883987ac418faae18bf82be70ab83df17485813c31e969719525f4051c191d5764abaa107303b1ac0a68a6a60fbe1b86bfeb8f7ac5bd36ef5";
			// A mismatch takes the killProcess path of exitApp, which skips finalizers and
			// System.exit.
			if (!s.equals(expected)) {
				exitApp(false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find the app's own package is handled the same as a mismatch.
			exitApp(false);
		}
	}

	public static void exitApp(final boolean runExitFinalizers) {
		if (runExitFinalizers) {
			// System.runFinalizersOnExit is gone from Java 11 on: the pending finalizers run here instead
			System.runFinalization();
			System.exit(0);
		} else {
			// Kills this process at once by its own pid, with no shutdown steps.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * Sets only year, month and day in the default time zone and keeps the current time of day
	 * from getInstance, so the result can differ between calls on the same day.
	 */
	public static long getExpiryTime() {
		Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.YEAR, 2028);
		cal.set(java.util.Calendar.MONTH, java.util.Calendar.NOVEMBER);
		cal.set(java.util.Calendar.DAY_OF_MONTH, 25);

		Date expiryDate = cal.getTime();

		return expiryDate.getTime();
	}

	@TargetApi(20)
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context ctx) {
		boolean result;
		int sdk = android.os.Build.VERSION.SDK_INT;
		// From API 20 the screen counts as on when any display is in a state other than STATE_OFF,
		// so dozing or unknown states count as on. With no displays the result is false.
		if (sdk >= 20) {
			DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
			result = false;

			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					result = true;
					break;
				}
			}
		} else {
			// Before API 20 only PowerManager's single screen flag is available.
			PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			result = powerManager.isScreenOn();
		}

		return result;
	}

	static {
		// These are exact names only; the prefix rules for whole package families are applied
		// inside getInstalledApps.
		PACKAGE_BLACKLIST.add("com.svox.pico");
		PACKAGE_BLACKLIST.add("android");
		PACKAGE_BLACKLIST.add("cyanogenmod.platform");
		PACKAGE_BLACKLIST.add("com.mediatek.voiceunlock");
		PACKAGE_BLACKLIST.add("com.mediatek.nfc.dta");
		PACKAGE_BLACKLIST.add("com.mediatek.dataprotection");
		PACKAGE_BLACKLIST.add("com.mediatek.factorymode");
		PACKAGE_BLACKLIST.add("com.mediatek.filemanager");
		PACKAGE_BLACKLIST.add("com.mediatek.voicecommand");
		PACKAGE_BLACKLIST.add("com.mediatek.providers.drm");
		PACKAGE_BLACKLIST.add("com.mediatek.engineermode");
		PACKAGE_BLACKLIST.add("com.mediatek.ftprecheck");
		PACKAGE_BLACKLIST.add("com.mediatek.fwk.plugin");
		PACKAGE_BLACKLIST.add("com.mediatek.nlpservice");
		PACKAGE_BLACKLIST.add("com.mediatek.mtklogger");
		PACKAGE_BLACKLIST.add("com.mediatek.ppl");
		PACKAGE_BLACKLIST.add("com.mediatek.omacp");
		PACKAGE_BLACKLIST.add("com.mediatek.security");
		PACKAGE_BLACKLIST.add("com.mediatek.calendarimporter");
		PACKAGE_BLACKLIST.add("com.mediatek.voiceextension");
		PACKAGE_BLACKLIST.add("com.mediatek");
		PACKAGE_BLACKLIST.add("com.mediatek.schpwronoff");
		PACKAGE_BLACKLIST.add("org.simalliance.openmobileapi.service");
		PACKAGE_BLACKLIST.add("com.fw.upgrade");
		PACKAGE_BLACKLIST.add("com.fw.upgrade.sysoper");
		PACKAGE_BLACKLIST.add("com.adups.fota.sysoper");
		PACKAGE_BLACKLIST.add("com.mediatek.atci.service");
		PACKAGE_BLACKLIST.add("com.mtk.telephony");

		PACKAGE_BLACKLIST.add("com.google.android.setupwizard");
		PACKAGE_BLACKLIST.add("com.google.android.gsf");
		PACKAGE_BLACKLIST.add("com.google.android.gsf.login");
		PACKAGE_BLACKLIST.add("com.google.android.feedback");
		PACKAGE_BLACKLIST.add("com.google.android.partnersetup");
		PACKAGE_BLACKLIST.add("com.google.android.backuptransport");
		PACKAGE_BLACKLIST.add("com.google.android.onetimeinitializer");
		PACKAGE_BLACKLIST.add("com.google.android.googlequicksearchbox");
		PACKAGE_BLACKLIST.add("com.google.android.syncadapters.calendar");
		PACKAGE_BLACKLIST.add("com.google.android.syncadapters.contacts");

		PACKAGE_BLACKLIST.add("stericson.busybox");
	}

	/**
	 * The first call builds the list and stores it in appInfos, and later calls return that same
	 * list object whatever context is passed. Apps installed afterwards only appear once appInfos
	 * is set back to null.
	 */
	public static List <ApplicationInfo> getInstalledApps(Context context) {
		final PackageManager packageManager = context.getPackageManager();

		if (appInfos == null) {
			appInfos = new ArrayList <>();

			List <ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo info : installedApplications) {
				final String packageName = info.packageName;

				if (PACKAGE_BLACKLIST.contains(packageName)) {
					continue;
				}
				// Drops whole package families by prefix rather than one name at a time.
				if (packageName.startsWith("com.cyanogenmod") || packageName.startsWith("org.cyanogenmod")) {
					continue;
				}

				// Drops every package starting with com.android except the four names allowed
				// here.
				if (packageName.startsWith("com.android") && !packageName.equals("com.android.phone") && !packageName.equals("com.android.email") && !packageName.equals("com.android.deskclock") && !packageName.equals("com.android.mms")) {
					continue;
				}

				appInfos.add(info);
			}

			// Labels are loaded again in every comparison, about n log n times. String.compareTo
			// is case-sensitive, so "Zoo" sorts before "apps".
			Collections.sort(appInfos, new Comparator <ApplicationInfo>() {
				public int compare(final ApplicationInfo app1, final ApplicationInfo app2) {
					return getAppLabel(packageManager, app1).compareTo(getAppLabel(packageManager, app2));
				}
			});

		}

		return appInfos;

	}

	public static String getAppLabel(PackageManager packageManager, ApplicationInfo info) {

		String s = String.valueOf(info.loadLabel(packageManager));

		return s;
	}

	/**
	 * Returns at once; a background thread waits 4 seconds and then calls exitApp(true). An
	 * interrupt ends the wait early, but the exit still happens.
	 */
	public static void exitAfterDelay() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppUtils.exitApp(true);
			}
		});

		t.start();
	}

	/**
	 * Runs tasks one at a time in submission order, each on AsyncTask.THREAD_POOL_EXECUTOR. The
	 * next task is only handed to the pool when the previous one finishes.
	 */
	static final class SerialExecutor implements Executor {
		final ArrayDeque <Runnable> tasks = new ArrayDeque <>();

		/**
		 * The wrapper now handed to the pool, or null when the queue is idle; it is read and
		 * written only inside the synchronized methods.
		 */
		Runnable active;

		private SerialExecutor() {
		}

		@Override
		public final synchronized void execute(final Runnable r) {
			tasks.offer(new Runnable() {

				public void run() {
					try {
						r.run();
					} finally {
						// This runs in finally, so a task that throws still lets the queue advance
						// instead of stalling it.
						scheduleNext();
					}
				}
			});

			// If a task is already active, its wrapper will start this one when it finishes; only
			// an idle executor starts work here.
			if (active == null) {
				scheduleNext();
			}
		}

		protected final synchronized void scheduleNext() {
			// On an empty queue poll returns null, which leaves active null, so the next execute
			// call restarts the chain.
			if ((active = tasks.poll()) != null) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(active);

			}
		}
	}

	/**
	 * Hashes the input's bytes in the platform default charset. It returns null if MD5 is
	 * unavailable.
	 */
	private static String md5(String input) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(input.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gives the MD5 hex of the ANDROID_ID setting in upper case.
	 */
	public static String getAndroidId(final Context context) {
		return md5(Settings.Secure.getString(context.getContentResolver(),
		                                     Settings.Secure.ANDROID_ID)).toUpperCase();
	}

	/**
	 * Repeats the current millisecond count twice, so "123" becomes "123123". Two calls within the
	 * same millisecond return equal values.
	 */
	public static String uniqueId() {
		String time = String.valueOf(System.currentTimeMillis());
		return time + time;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(23)
	public static boolean isOnMainThread() {
		// From API 23 Looper can answer directly. Older versions compare the main looper with this
		// thread's looper, which is null on threads that have no looper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Looper.getMainLooper().isCurrentThread();
		} else {
			return Looper.getMainLooper().equals(Looper.myLooper());
		}
	}

	public static String getPublicKey() {
		String k = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgf+56AAFiQRlteSTxfNpkDOXd1ACjLQ1NcmvmutuXjj1NALkVRtrz1qeO3lnacwCYku"
				+ "uxJaCtQZJr+2O1EzfVZbnzcnMvIbsqj93aHJRjzPzrCbUxPkEZtDzvdugXhOBhsxw0DNv/HQv/z9Vxeu3oAw8yf2GrV8gax"
				+ "KyEXh+7Z90N9k074o3/lr3b0eif/xnoJ5CZB0yDlRReTAQx/7ZOVCxC3tXYCrUsAx7ZnvapsMxgbvZFv9e4kEYDHuVGubtG6gSUd5kNMgVcWBdXqJY23q3SeWj0UPosL/Pu1Vd"
				+ "//O7O82QZtuqCPwlJn2gCxzu/g7Xe/0yreFKKFbkw"
				+ "YQwYRCmEBH7V3wJwsiZ31X3rFIcpVYqasBLQ6yfmHPcPgDV3/Mry2VpQt/fzO7WcWyAeHP3YVb0Zfx6jTnPHsyW0ffc6QIDAQAB";

		String k2 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgS6Zi5bgXBhKxb/"
				+ "uxJaCtQZJr+2O1EzfVZbnzcnMvIbsqj93aHJRjzPzrCbUxPkEZtDzvdugXhOBhsxw0DNv/HQv/z9Vxeu3oAw8yf2GrV8gax"
				+ "+VHsHPTFx74ZPLMiYQEFe1gfpMgJ+qMETLtu9h/KwyN2knso2e99yQnhvjleBqySc3jwkpS/HQ70wWYhhvHdtUD1J+"
				+ "Yrq0eJ5o18slVS6pRJC4ppdSYjAsTmcSMXSKzbNd6xGkSez5V77SLzWyRyW/XZ3/MQ3D06jaKAa+IdfSTs"
				+ "LCf5ZQi8ec9bh7KmRBnM4nwt6+nt4gNnt+lTz4+ZGbadYfo9irtiuoH3Zo7wIDAQAB";

		return k2;
	}

	/**
	 * Has no body, but calling it loads the class, which runs the static initializers that create
	 * the thread pool and fill the package set.
	 */
	public static void init() {
	}
}
