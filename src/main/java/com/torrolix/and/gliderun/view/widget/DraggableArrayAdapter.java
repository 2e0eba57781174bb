package com.torrolix.and.gliderun.view.widget;

import android.content.Context;

import com.torrolix.and.gliderun.R;

import java.util.List;

/**
 * Playlist-entry adapter for a drag-and-drop list. getDragHandler() returns dragHandleId, the id of the handle
 * view inside each row.
 */
public abstract class DraggableArrayAdapter<T> extends SelectableArrayAdapter<T> implements com.terlici.dragndroplist.DragNDropAdapter {
	int dragHandleId = R.id.list_item_audio_media_play_list_draghandle;

	public DraggableArrayAdapter(Context context, List<T> list) {
		super(context, R.layout.list_item_audio_media_playlist_entry, list);

		list.size();
	}

	@Override
	public final int getDragHandler() {
		return dragHandleId;
	}
}
