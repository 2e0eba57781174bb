/*
 * Answers widget update requests by starting WidgetService with the ids of every widget this
 * provider owns.
 */
package com.torrolix.and.gliderun;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torrolix.and.gliderun.domain.service.WidgetService;

public class GliderunWidgetProvider extends AppWidgetProvider {
	private static final String TAG = GliderunWidgetProvider.class.getSimpleName();

	public GliderunWidgetProvider() {

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// The ids are queried again instead of using appWidgetIds, so the service gets every
		// placed instance of this provider, not only those named in this update.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, GliderunWidgetProvider.class));

		Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		// Start the widget service with all widget ids of this provider
		context.startService(intent);
	}
}
