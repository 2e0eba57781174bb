package com.torrolix.and.gliderun.view.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments: a support DialogFragment that each screen shows either as
 * a dialog or, when a page hosts it, embedded.
 */
public class GliderunDialogFragment extends DialogFragment {
}
