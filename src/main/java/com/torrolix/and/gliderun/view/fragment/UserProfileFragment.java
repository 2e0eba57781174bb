/*
 * Shows the personal profile read-only, substituting computed defaults where values are unset.
 * onCreateView binds the text views, sets their metric icons and picks default units. onResume
 * refreshes the units, loads the profile and its latest measurement on AppUtils.serialExecutor,
 * and formats each value into its view in onPostExecute. Stride lengths, maximum heart rate and
 * VO2max fall back to PersonalProfile defaults, while weight and BMI come from the measurement or
 * show an unknown string. onPause cancels a load that is still pending.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

public class UserProfileFragment extends Fragment {
  final private static String TAG = UserProfileEditFragment.class.getSimpleName();

  /**
   * Display units for height and strides, reset from the defaults in onCreateView and in each
   * onResume before the profile is formatted.
   */
  DistanceUnit heightUnit;
  DistanceUnit strideUnit;

  TextView genderView;
  TextView birthDateView;
  TextView heightView;
  TextView strideView;
  TextView strideRunView;

  TextView bmiView;
  TextView weightView;

  TextView heartRateMaxView;
  TextView heartRateRestView;
  TextView vo2MaxView;
  /**
   * Unit for VO2max, refreshed in onResume.
   */
  MeasureUnit oxygenUnit;

  /**
   * Pending load, cancelled in onPause; each onResume replaces it.
   */
  private AsyncTask<Void, Void, PersonalProfile> loadTask;
  /**
   * Medium-style locale format used only to display the birth date.
   */
  DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
    setHasOptionsMenu(true);

    genderView = (TextView) view.findViewById(R.id.personal_profile_gender);
    birthDateView = (TextView) view.findViewById(R.id.personal_profile_birthdate);
    heightView = (TextView) view.findViewById(R.id.personal_profile_height);
    strideView = (TextView) view.findViewById(R.id.personal_profile_stride);
    strideRunView = (TextView) view.findViewById(R.id.personal_profile_stride_run);
    bmiView = (TextView) view.findViewById(R.id.personal_profile_bmi);
    weightView = (TextView) view.findViewById(R.id.personal_profile_weight);

    heartRateMaxView = (TextView) view.findViewById(R.id.personal_profile_heart_rate_max);
    heartRateRestView = (TextView) view.findViewById(R.id.personal_profile_heart_rate_rest);

    vo2MaxView = (TextView) view.findViewById(R.id.personal_profile_volume_oxygen_max);

    ViewUtils.setDrawable(view.findViewById(R.id.personal_profile_gender_label), Metric.GENDER, false, true);
    ViewUtils.setDrawable(genderView, Metric.GENDER);
    ViewUtils.setDrawable(birthDateView, Metric.BIRTH_DATE);
    ViewUtils.setDrawable(heightView, Metric.HEIGHT);
    ViewUtils.setDrawable(strideView, Metric.STRIDE);
    ViewUtils.setDrawable(strideRunView, Metric.STRIDE_RUN);
    ViewUtils.setDrawable(weightView, Metric.WEIGHT);
    ViewUtils.setDrawable(bmiView, Metric.BMI);
    ViewUtils.setDrawable(heartRateMaxView, Metric.HEART_RATE_MAX);
    ViewUtils.setDrawable(heartRateRestView, Metric.HEART_RATE_REST);
    ViewUtils.setDrawable(vo2MaxView, Metric.VO2MAX);

    heightUnit = DistanceUnit.defaultShortUnit();
    strideUnit = DistanceUnit.defaultSmallUnit();

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (loadTask != null) {
      loadTask.cancel(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    heightUnit = DistanceUnit.defaultShortUnit();
    strideUnit = DistanceUnit.defaultSmallUnit();

    oxygenUnit = MeasureUnit.getMetric();

    // Skips the load when the fragment is not attached, since the views and strings it needs come
    // from the host.
    if (isAdded()) {
      loadTask = new AsyncTask<Void, Void, PersonalProfile>() {
        // Set in doInBackground and read in onPostExecute. It is null when there is no
        // measurement, and weight and BMI then show unknown.
        PersonalProfileMeasurement summary;

        @Override
        protected PersonalProfile doInBackground(@SuppressWarnings("unused") final Void... params) {
          PersonalProfile personalProfile = DataAccess.getInstance().getOrCreatePersonalProfile();

          summary = DataAccess.getInstance().getLatestMeasurement(personalProfile);

          return personalProfile;
        }

        @Override
        protected void onPostExecute(final PersonalProfile profile) {
          // The fragment may have detached while loading, and getString or getText would then
          // fail.
          if (isAdded()) {
            // A missing birth date is shown as the current date. getHeartRateMaxDefault below
            // still receives the stored null, not today.
            Date date = (profile.birthDate != null) ? profile.birthDate : new Date();

            ViewUtils.setFormattedText(birthDateView, Metric.BIRTH_DATE, dateFormat.format(date));
            // Gender 0 shows the male string and any other value shows female, the same mapping
            // the edit screen uses.
            ViewUtils.setFormattedText(genderView, Metric.GENDER, UserProfileFragment.this.getText((profile.gender == 0) ? R.string.general_gender_male : R.string.general_gender_female));

            double height;
            // Passed to each formatter as the text to show when a value cannot be given.
            String unknown = getString(R.string.general_unknown);

            height = profile.height;

            ViewUtils.setFormattedText(heightView, Metric.HEIGHT, DistanceUnit.formatWith(height, true, true, heightUnit, 0d, unknown));

            // A stored stride of 0 is replaced by the default computed from the stored height and
            // gender, so an unset stride still gets an estimate.
            ViewUtils.setFormattedText(strideView, Metric.STRIDE, DistanceUnit.formatWith((profile.strideLength != 0) ? profile.strideLength : PersonalProfile.getStrideLengthWalkDefault(height, profile.isMale()),
                true, true, strideUnit, 0d, unknown));

            ViewUtils.setFormattedText(strideRunView, Metric.STRIDE_RUN, DistanceUnit.formatWith((profile.strideLengthRun != 0) ? profile.strideLengthRun : PersonalProfile.getStrideLengthRunDefault(height, profile.isMale()),
                true, true, strideUnit, 0d, unknown));

            ViewUtils.setFormattedText(bmiView, Metric.BMI, (summary != null) && (summary.getBmi() > 0) ? ViewUtils.formatNumber(summary.getBmi()) : unknown);
            ViewUtils.setFormattedText(weightView, Metric.WEIGHT, (summary != null) && (summary.weight > 0) ? Html.fromHtml(WeightFormat.formatWithUnit(summary.weight, true, true, 0d)) : unknown);

            int heartRateDefault = PersonalProfile.getHeartRateMaxDefault(profile.birthDate);
            int heartRate;

            heartRate = profile.heartRateMax;

            // A stored maximum of 100 or less is replaced by the birth-date default. For example,
            // 0 or 90 shows heartRateDefault.
            if (heartRate <= 100) {
              heartRate = heartRateDefault;
            }

            // getHeartRateRest turns the stored resting rate into the value shown here and used in
            // the VO2max estimate below.
            int heartRateRest = PersonalProfile.getHeartRateRest(profile.heartRateRest);

            ViewUtils.setFormattedText(heartRateMaxView, Metric.HEART_RATE_MAX, HeartRateUnit.formatWithUnit(heartRate, true, true, 0));
            ViewUtils.setFormattedText(heartRateRestView, Metric.HEART_RATE_REST, HeartRateUnit.formatWithUnit(heartRateRest, true, true, 0));

            // An unset VO2max is estimated from the same resting and maximum rates displayed
            // above, so it follows their defaults too.
            double vo2Max = (profile.volumeOxygenMax != 0) ? profile.volumeOxygenMax : PersonalProfile.getVolumeOxygenMaxDefault(heartRateRest, heartRate);

            ViewUtils.setFormattedText(vo2MaxView, Metric.VO2MAX, MeasureUnit.formatWithUnitOrDefault(vo2Max, oxygenUnit, true, 0d, unknown));
          }
        }
      }.executeOnExecutor(AppUtils.serialExecutor);
    }
  }

  /**
   * No menu item is handled here, and every selection goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
