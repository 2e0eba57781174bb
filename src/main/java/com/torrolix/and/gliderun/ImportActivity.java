/*
 * Imports a track file that was handed to the activity as the intent's data URI, working through
 * SessionService once it is bound. The file's name comes from the content provider's display-name
 * column or the URI's last path segment. That name is used as both the provider URL and the hash
 * of a new TrackActivity marked as an external import. If an activity with that hash already
 * exists, the user must confirm before the import runs. The import reads, parses and saves on the
 * shared thread pool, reports through toasts and finishes the activity.
 */
package com.torrolix.and.gliderun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ImportActivity extends Activity {

	static final String TAG = ImportActivity.class.getSimpleName();

	/**
	 * Rebuilt on every resume and unbound on every pause; onServiceBound reads the service from
	 * this binder's service field and stops if it is null.
	 */
	ServiceBinder<SessionService> sessionServiceBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		sessionServiceBinder.unbind(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The entire import flow lives in this binder's onServiceBound callback;
		// onServiceConnected only defers to the base class.
		sessionServiceBinder = new ServiceBinder<SessionService>(SessionService.class, this) {
			@Override
			public void onServiceConnected(SessionService service) {
				super.onServiceConnected(service);
			}

			@Override
			public void onServiceBound(SessionService service) {

				final ImportActivity activity = ImportActivity.this;

				Intent intent = activity.getIntent();

				// Without a launching intent or a bound service, the flow returns quietly and
				// leaves the activity open.
				if (intent == null) {
					return;
				}

				final SessionService sessionService = activity.sessionServiceBinder.service;
				if (sessionService == null) {
					return;
				}

				try {
					final Uri data = intent.getData();
					// If there is no data URI, nothing is imported and the activity stays open.
					if (data != null) {
						String n = null;
						// For content URIs the name comes from the provider's display-name column;
						// for other schemes it is the last path segment, e.g. a path ending in
						// /tracks/run.txt gives run.txt.
						if (data.getScheme().equals("content")) {
							Cursor cursor = activity.getContentResolver().query(data, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
							try {
								cursor.moveToFirst();
								int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
								// If the provider has no display-name column, n stays null and the
								// import goes ahead with a null name.
								if (nameIndex >= 0) {
									n = cursor.getString(nameIndex);
								}
							}
							finally {
								cursor.close();
							}
						}
						else {
							final List<String> segments = data.getPathSegments();
							if (segments.size() > 0) {
								n = segments.get(segments.size() - 1);
							}
						}

						// Kept in a final variable so the task and the dialog listeners can
						// capture it; it also serves as the key for the duplicate lookup below.
						final String name = n;
						final Callable<Void> task = new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								// The whole file is read into one string before anything is
								// parsed.
								String s = StorageUtils.readStream(activity.getContentResolver().openInputStream(data));

								// The new session starts and ends at the same instant, and its
								// provider hash is set to the file name, the same field the
								// duplicate check searches.
								TrackActivity t = new TrackActivity();
								Date now = new Date();
								t.dateStart = now;
								t.dateEnd = now;
								t.dataCreator = "import";
								t.dataProviderUrl = name;
								t.dataProviderHash = name;
								t.dataProvider = TrackDataProvider.external_import;

								Toaster.postToast(activity.getResources().getString(R.string.track_route_import_start, name));
								// If importSessionText fails, only the failure toast is shown; on
								// success a session with no name gets "Import " plus the medium
								// date and is passed to saveSession.
								if (sessionService.importSessionText(t, s)) {
									if (StringUtils.isNullOrEmpty(t.name)) {
										t.name = "Import " + TimeFormat.formatDateMedium(now);
										sessionService.saveSession(t, false);
									}
									Toaster.postToast(activity.getResources().getString(R.string.track_route_import_success, name));
								}
								else {
									Toaster.postToast(activity.getResources().getString(R.string.track_route_import_failed, name));
								}
								// The activity finishes once the import has been tried; in the
								// confirmation path, this is the only place the activity is closed
								// after the user agrees.
								activity.finish();

								return null;
							}
						};
						// Reading, parsing and saving a large file takes long, so the import runs
						// off the main thread. Its failures are caught here, because the outer
						// try has already finished by then.
						final Runnable importTask = new Runnable() {
							@Override
							public void run() {
								try {
									task.call();
								}
								catch (Exception e) {
									Logs.logFormattedError(TAG, "Import failed", e);
									Toaster.postToast("TKM File import failed");
								}
							}
						};
						// An earlier activity whose provider hash equals this name counts as a
						// duplicate, so importing a file with the same name again asks the user
						// first.
						TrackActivity originalActivity = DataAccess.getInstance().getActivityByDataProviderHash(name, false);
						if (originalActivity != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.track_route_import_duplicate_confirm);
							// Cancel only dismisses the dialog and leaves the activity open.
							builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The activity is not finished here; the task closes it when
									// the import ends.
									AppUtils.threadPool.execute(importTask);
								}
							});
							builder.setCancelable(true);
							AlertDialog a = builder.create();
							a.show();
						}
						else {
							// With no duplicate, the activity closes at once while the import
							// continues in the background and posts its outcome as toasts.
							AppUtils.threadPool.execute(importTask);
							activity.finish();
						}
					}
				}
				catch (Exception e) {
					// Catches failures before the task is queued, such as the name query or the
					// duplicate lookup; failures inside the task are caught by importTask.
					Logs.logFormattedError(TAG, "Import failed", e);
					Toaster.postToast("TKM File import failed");
				}
			}
		};
	}

}
