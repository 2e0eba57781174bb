/*
 * Builds the about screen by showing the version name and code, then a text block. In debuggable
 * builds that block starts with device and settings diagnostics, and it ends with the changelog
 * text or a failure note. The contact and purchase buttons share one click handler. The contact
 * button opens a prefilled email that includes the version. The purchase button is styled by
 * whether a purchase is active and hands off to the host activity's purchase flow. The fragment
 * keeps no state, so everything is read again each time the view is created.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.GliderunNotificationListenerService;
import com.torrolix.and.gliderun.view.PurchaseActivity;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.Share;
import com.torrolix.and.view.util.ViewUtils;

import java.io.InputStream;

public class AboutFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "AboutFragment";

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
        TextView versionView = (TextView) view.findViewById(R.id.about_app_version);
        TextView dataView = (TextView) view.findViewById(R.id.about_data);

        // Renders text such as "v1.2 (12)", enlarged by the HTML big tag.
        versionView.setText(Html.fromHtml(
                "<big>v" + AppUtils.getVersionName(getActivity()) + " (" + AppUtils.getVersionCode(getActivity()) + ")" +

                        "</big>"));


        StringBuilder sb = new StringBuilder();
        // Release builds skip this block, so their text holds only the changelog.
        if (AppUtils.isDebuggable()) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            sb.append("\n");
            sb.append("Sdk: " + android.os.Build.VERSION.SDK_INT);
            sb.append("\n");
            sb.append("UD: " + AppUtils.uniqueId());
            sb.append("\n");
            // NotificationListenerService exists only from API 18, so the listener status is shown
            // only there.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                sb.append("notification: ").append(GliderunNotificationListenerService.running);
                sb.append("\n");
            }

            sb.append("keep_screen_on: ").append(AppSettings.getPreferences().getBoolean("keep_screen_on", false));
            sb.append("\n");


            // Shows the raw pixel width followed by the ViewUtils.pxToDp value in parentheses; the
            // height line below does the same.
            sb.append("width: ").append(displayMetrics.widthPixels).append(" (").append(ViewUtils.pxToDp(displayMetrics.widthPixels, getActivity())).append(")");
            sb.append("\n");

            sb.append("height: ").append(displayMetrics.heightPixels).append(" (").append(ViewUtils.pxToDp(displayMetrics.heightPixels, getActivity())).append(")");
            sb.append("\n");
        }


        InputStream is = null;
        try {
            is = getActivity().getResources().openRawResource(R.raw.changelog);
            // The buffer is sized from available() and filled by a single read call, and new
            // String decodes it with the platform default charset.
            byte[] b = new byte[is.available()];
            is.read(b);
            sb.append(new String(b));
        } catch (Exception e) {
            Logs.logFormattedError(LOG_TAG, "", e);
            sb.append("Changelog load failed...");
        } finally {
            // Close failures are ignored, since the text has already been appended or replaced.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }

        dataView.setText(sb.toString());
        Button buttonSendMail = (Button) view.findViewById(R.id.about_mail_contact);
        buttonSendMail.setOnClickListener(this);

        final Button purchaseButton = (Button) view.findViewById(R.id.purchase_do);
        // An active purchase gets the lime "active" label and any other state gets the yellow buy
        // prompt; the click listener is attached in both cases.
        if (AppSettings.isPurchaseActive()) {
            purchaseButton.setText(R.string.purchase_active);
            purchaseButton.setBackgroundColor(getResources().getColor(R.color.lime_accent_700));
        } else {
            purchaseButton.setText(R.string.purchase_do);
            purchaseButton.setBackgroundColor(getResources().getColor(R.color.yellow_700));
        }

        purchaseButton.setOnClickListener(this);

        return view;
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.about_mail_contact:
				CharSequence text = "Thanks for taking the time of contacting me. I'll do my best to help you. \nPlease explain any requests. I will contact you back asap.";
				// The subject looks like "Gliderun v1.2(12) Contact ".
				Share.sendEmail("contact@mail.example", "Gliderun v" + AppUtils.getVersionName(getActivity()) + "(" + AppUtils.getVersionCode(getActivity()) + ") Contact ", text + "", getActivity());
				break;

			case R.id.purchase_do:
				((PurchaseActivity) getActivity()).startPurchase();
				break;
			default:
				break;
		}
	}
}
