/*
 * Lets the user edit their personal profile (birth date, gender, height, walking and running
 * stride, maximum and resting heart rate, and VO2max), while weight and BMI are shown read-only
 * and open BodyMetricEditActivity when tapped. onCreateView binds the inputs, attaches the height
 * and date pickers and wires their change callbacks. onResume refreshes the units, then loads the
 * profile and its latest measurement on AppUtils.serialExecutor and fills the fields. Changes to
 * birth date, gender or height run updateDefaults, which puts suggested default values into the
 * field labels. The save menu action parses every field on the UI thread and persists the profile
 * only if some value differs from the stored one.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.torrolix.and.gliderun.BodyMetricEditActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.Labeled;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ChangeListener;
import com.torrolix.and.view.util.DatePickerFragment;
import com.torrolix.and.view.util.NumberPickerFragment;
import com.torrolix.and.view.util.NumberPickerSpec;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

public class UserProfileEditFragment extends Fragment implements View.OnClickListener,
    RadioGroup.OnCheckedChangeListener {
  static final String TAG = UserProfileFragment.class.getSimpleName();

  /**
   * Units used to format the loaded height and strides and to parse them back on save. They are
   * set from the app defaults here and again in each onResume.
   */
  DistanceUnit heightUnit;
  DistanceUnit strideUnit;

  /**
   * Used only to label the weight field; the weight text itself is formatted through
   * WeightFormat.formatWithUnit.
   */
  private WeightFormat weightUnit;

  EditText birthDateInput;
  RadioGroup genderGroup;
  EditText heightInput;
  EditText strideInput;
  EditText strideRunInput;
  EditText bmiInput;
  EditText weightInput;
  EditText heartRateMaxInput;
  EditText heartRateRestInput;
  EditText vo2MaxInput;
  /**
   * Unit for VO2max, set in onResume. The loaded value is formatted in it, updateDefaults labels
   * with it, and save parses the field in it.
   */
  MeasureUnit oxygenUnit;
  
  /**
   * Pending profile load. onPause cancels it; the save task is not kept here and so is never
   * cancelled.
   */
  private AsyncTask<Void, Void, PersonalProfile> loadTask;
  /**
   * Medium-style locale date format. It writes the birth date into the field and is the same
   * format ViewUtils.parseDate reads back in updateDefaults and on save, so the two must match.
   */
  DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

  public UserProfileEditFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View view = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
    setHasOptionsMenu(true);

    birthDateInput = (EditText) view.findViewById(R.id.personal_profile_birthdate);

    genderGroup = (RadioGroup) view.findViewById(R.id.personal_profile_gender);
    genderGroup.setOnCheckedChangeListener(this);

    heightInput = (EditText) view.findViewById(R.id.personal_profile_height);
    strideInput = (EditText) view.findViewById(R.id.personal_profile_stride);
    strideRunInput = (EditText) view.findViewById(R.id.personal_profile_stride_run);
    bmiInput = (EditText) view.findViewById(R.id.personal_profile_bmi);
    weightInput = (EditText) view.findViewById(R.id.personal_profile_weight);

    heartRateMaxInput = (EditText) view.findViewById(R.id.personal_profile_heart_rate_max);
    heartRateRestInput = (EditText) view.findViewById(R.id.personal_profile_heart_rate_rest);
    vo2MaxInput = (EditText) view.findViewById(R.id.personal_profile_volume_oxygen_max);

    ViewUtils.setDrawable(view.findViewById(R.id.personal_profile_gender_label), Metric.GENDER, false, true);

    ViewUtils.setDrawable(birthDateInput, Metric.BIRTH_DATE);
    ViewUtils.setDrawable(heightInput, Metric.HEIGHT);
    ViewUtils.setDrawable(strideInput, Metric.STRIDE);
    ViewUtils.setDrawable(strideRunInput, Metric.STRIDE_RUN);
    ViewUtils.setDrawable(weightInput, Metric.WEIGHT);
    ViewUtils.setDrawable(bmiInput, Metric.BMI);

    ViewUtils.setDrawable(heartRateMaxInput, Metric.HEART_RATE_MAX);
    ViewUtils.setDrawable(heartRateRestInput, Metric.HEART_RATE_REST);

    ViewUtils.setDrawable(vo2MaxInput, Metric.VO2MAX);

    // Weight and BMI are not typed here. With touch focus off, a tap reaches onClick, which opens
    // the body metric editor instead of a keyboard.
    weightInput.setFocusableInTouchMode(false);
    weightInput.setOnClickListener(this);
    bmiInput.setFocusableInTouchMode(false);
    bmiInput.setOnClickListener(this);

    (((View) weightInput.getParent())).setOnClickListener(this);
    (((View) bmiInput.getParent())).setOnClickListener(this);

    // The picker spec below reads heightUnit on every call, so the unit must be set before the
    // picker can be opened.
    heightUnit = DistanceUnit.defaultShortUnit();
    strideUnit = DistanceUnit.defaultSmallUnit();

    // primaryMax converts 2.4 through DistanceUnit.toUnit into heightUnit and truncates it to an
    // int.
    NumberPickerFragment.attach(heightInput, new NumberPickerSpec() {
      @Override
      public final int primaryMax() {
        return (int) DistanceUnit.toUnit(2.4, heightUnit);
      }

      @Override
      public final String primarySuffix() {
        return " " + heightUnit.symbol;
      }

      @Override
      public final String secondarySuffix() {
        DistanceUnit smallerUnit = DistanceUnit.smallerUnit(heightUnit);

        if (smallerUnit != null) {
          return " " + smallerUnit.symbol;
        }

        return "";
      }

      // Returns the smaller unit's factor divided by heightUnit's factor. When DistanceUnit has no
      // smaller unit, 100 is returned and secondarySuffix returns an empty string.
      @Override
      public final double scale() {
        DistanceUnit smallerUnit = DistanceUnit.smallerUnit(heightUnit);

        if (smallerUnit != null) {
          return smallerUnit.factor / heightUnit.factor;
        }

        return 100;
      }

      @Override
      public final int decimals() {
        return heightUnit.digits;
      }
    }, true, getActivity(), new ChangeListener() {
      @Override
    public final void onChange() {
        updateDefaults();
      }
    });

    // A picked birth date changes the value getHeartRateMaxDefault returns, and that feeds both
    // the max heart rate label and the VO2max estimate.
    DatePickerFragment.attach(birthDateInput, dateFormat, getActivity(), new ChangeListener() {
      @Override
    public final void onChange() {
        updateDefaults();
      }
    });

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();

    // cancel keeps onPostExecute from filling views after the pause. The next onResume creates a
    // fresh task.
    if (loadTask != null) {
      loadTask.cancel(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    super.onSaveInstanceState(instanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reset on every resume so a unit setting changed elsewhere applies to both the labels and the
    // values about to be loaded.
    heightUnit = DistanceUnit.defaultShortUnit();
    strideUnit = DistanceUnit.defaultSmallUnit();

    weightUnit = WeightFormat.getInstance();
    oxygenUnit = MeasureUnit.getMetric();

    ViewUtils.setLabel(heightInput, Metric.HEIGHT, heightUnit);
    ViewUtils.setLabel(weightInput, Metric.WEIGHT, weightUnit);
    // These labels start without a unit. updateDefaults later relabels the heart rate fields with
    // bpm and a default value.
    ViewUtils.setLabel(bmiInput, Metric.BMI, (Labeled) null);
    ViewUtils.setLabel(strideInput, Metric.STRIDE, strideUnit);
    ViewUtils.setLabel(strideRunInput, Metric.STRIDE_RUN, strideUnit);

    ViewUtils.setLabel(heartRateMaxInput, Metric.HEART_RATE_MAX, (Labeled) null);
    ViewUtils.setLabel(heartRateRestInput, Metric.HEART_RATE_REST, (Labeled) null);

    ViewUtils.setLabel(vo2MaxInput, Metric.VO2MAX, oxygenUnit);

    // The load is queued on AppUtils.serialExecutor, the same executor the save task below uses.
    if (isAdded()) {
      loadTask = new AsyncTask<Void, Void, PersonalProfile>() {
        // Set in doInBackground and read in onPostExecute. When it is null, weight and BMI show
        // placeholder strings.
        PersonalProfileMeasurement summary;

        @Override
        protected PersonalProfile doInBackground(@SuppressWarnings("unused") final Void... params) {
          PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();

          summary = DataAccess.getInstance().getLatestMeasurement(profile);

          return profile;
        }

        @Override
        protected void onPostExecute(final PersonalProfile profile) {
          // The fragment may have detached during the load, and getString or view access would
          // then fail.
          if (isAdded()) {
            // A missing birth date leaves the field empty, so saving without editing keeps it
            // unset.
            Date date = profile.birthDate;

            birthDateInput.setText((date != null) ? dateFormat.format(date) : "");

            // Gender 0 checks the male button and any other value checks female. Save writes 0 or
            // 1 back the same way.
            genderGroup.check((profile.gender == 0) ? R.id.personal_profile_gender_male
                : R.id.personal_profile_gender_female);

            double h = profile.height;

            // 0d is passed here and to parseValue on save, so a stored zero and a blank field map
            // onto each other.
            heightInput.setText(DistanceUnit.formatOrBlank(h, heightUnit, 0d));
            strideInput.setText(DistanceUnit.formatOrBlank(profile.strideLength, strideUnit, 0d));
            strideRunInput.setText(DistanceUnit.formatOrBlank(profile.strideLengthRun, strideUnit, 0d));
            // BMI and weight come from the latest measurement, not the profile, and this screen
            // never saves them. Values of 0 or less show a placeholder string.
            bmiInput.setText ((summary != null) && (summary.getBmi() > 0) ? ViewUtils.formatNumber(summary.getBmi()) : getString(R.string.general_unknown_calculate));
            weightInput.setText ((summary != null) && (summary.weight > 0) ? Html.fromHtml(WeightFormat.formatWithUnit(summary.weight, true, true, 0d)) : getString(R.string.general_unknown));

            // Stored rates of 0 or less leave the field empty.
            heartRateMaxInput.setText((profile.heartRateMax > 0) ? ViewUtils.formatNumber(profile.heartRateMax) : "");
            heartRateRestInput.setText((profile.heartRateRest > 0) ? ViewUtils.formatNumber(profile.heartRateRest) : "");
            vo2MaxInput.setText(MeasureUnit.formatValue(profile.volumeOxygenMax, oxygenUnit, 0d));

            // Runs after filling so the label defaults reflect the loaded birth date, gender and
            // height.
            updateDefaults();
          }
        }
      }.executeOnExecutor(AppUtils.serialExecutor);
    }
  }

  /**
   * Recomputes the suggested defaults from the text currently in the fields, not from the stored
   * profile, and writes each one into its field's label. Height is parsed in heightUnit, and the
   * stride defaults are formatted in strideUnit. The resting rate passes through getHeartRateRest,
   * the maximum falls back to the birth-date default, and the two together give the VO2max
   * estimate.
   */
  final void updateDefaults() {
    Date date = ViewUtils.parseDate(birthDateInput, dateFormat);
    int heartRateDefault = PersonalProfile.getHeartRateMaxDefault(date);

    ViewUtils.setLabel(heartRateMaxInput, Metric.HEART_RATE_MAX, HeartRateUnit.bpm, HeartRateUnit.formatValue(heartRateDefault, 0));
    ViewUtils.setLabel(heartRateRestInput, Metric.HEART_RATE_REST, HeartRateUnit.bpm, HeartRateUnit.formatValue(PersonalProfile.getHeartRateRestDefault(), 0));

    // Any checked id other than the male button counts as female, including -1 when nothing is
    // checked.
    boolean male = (genderGroup.getCheckedRadioButtonId() == R.id.personal_profile_gender_male);

    double height = DistanceUnit.parseValue(heightInput.getText().toString(), heightUnit, 0d);
    double strideWalkDefault = PersonalProfile.getStrideLengthWalkDefault(height, male);

    ViewUtils.setLabel(strideInput, Metric.STRIDE, strideUnit, DistanceUnit.formatValue(strideWalkDefault, strideUnit));

    double strideRunDefault = PersonalProfile.getStrideLengthRunDefault(height, male);

    ViewUtils.setLabel(strideRunInput, Metric.STRIDE_RUN, strideUnit, DistanceUnit.formatValue(strideRunDefault, strideUnit));
    ViewUtils.setLabel(strideRunInput, Metric.STRIDE_RUN, strideUnit, DistanceUnit.formatValue(strideRunDefault, strideUnit));

    int heartRateRest = PersonalProfile.getHeartRateRest((int) ViewUtils.parseNumber(heartRateRestInput.getText().toString()));
    int heartRate = (int) ViewUtils.parseNumber(heartRateMaxInput.getText().toString());

    // A typed maximum of 100 or less is treated as unset. For example, 95 is replaced by
    // heartRateDefault before the VO2max estimate.
    if (heartRate <= 100) {
      heartRate = heartRateDefault;
    }

    double vo2Max = PersonalProfile.getVolumeOxygenMaxDefault(heartRateRest, heartRate);

    ViewUtils.setLabel(vo2MaxInput, Metric.VO2MAX, oxygenUnit, MeasureUnit.formatValue(vo2Max, oxygenUnit, 0d));
  }

  @Override
  public void onClick(final View v) {
    // Matches the read-only inputs by id and also their parent rows by reference, so a tap near a
    // field opens the editor too. Nothing happens unless the host activity implements
    // NavigationHost.
    int id = v.getId();

    if (((id == R.id.personal_profile_bmi) || (id == R.id.personal_profile_weight) || (v == bmiInput.getParent())
        || (v == weightInput.getParent())) && (getActivity() instanceof NavigationHost)) {
      Intent intent = new Intent();

      intent.setClass(getActivity(), BodyMetricEditActivity.class);

      startActivity(intent);
    }
  }

  /**
   * Gender feeds the stride defaults. The checked id is ignored because updateDefaults reads the
   * group itself.
   */
  @Override
  public void onCheckedChanged(final RadioGroup group, @SuppressWarnings("unused") final int checkedId) {
    updateDefaults();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    // All fields are parsed here on the UI thread. The background task captures only these final
    // values, so later edits do not affect a save already queued.
    if (id == R.id.action_save) {
      final int gender = (genderGroup.getCheckedRadioButtonId() == R.id.personal_profile_gender_male) ? 0 : 1;
      final double height = DistanceUnit.parseValue(heightInput.getText().toString(), heightUnit, 0d);
      final double strideWalk = DistanceUnit.parseValue(strideInput.getText().toString(), strideUnit, 0d);
      final double strideRun = DistanceUnit.parseValue(strideRunInput.getText().toString(), strideUnit, 0d);

      final int heartRateRest = (int) ViewUtils.parseNumber(heartRateRestInput.getText().toString());
      final int heartRateMax = (int) ViewUtils.parseNumber(heartRateMaxInput.getText().toString());
      final double vo2Max = MeasureUnit.parseValue(vo2MaxInput.getText().toString(), oxygenUnit, 0d);
      final Date date = ViewUtils.parseDate(birthDateInput, dateFormat);

      // Fetches the profile again and compares each parsed value with its stored field, setting
      // modified on any difference. Doubles are compared with !=, so a value that parses to
      // exactly the stored number counts as unchanged. The profile is saved only when modified is
      // true.
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(@SuppressWarnings("unused") final Void... params) {
          PersonalProfile personalProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
          boolean modified = false;

          if ((date == null) || !date.equals(personalProfile.birthDate)) {
            personalProfile.birthDate = date;
            modified = true;
          }

          if (gender != personalProfile.gender) {
            personalProfile.gender = gender;
            modified = true;
          }

          if (height != personalProfile.height) {
            personalProfile.height = height;
            modified = true;
          }

          if (strideWalk != personalProfile.strideLength) {
            personalProfile.strideLength = strideWalk;
            modified = true;
          }

          if (strideRun != personalProfile.strideLengthRun) {
            personalProfile.strideLengthRun = strideRun;

            modified = true;
          }

          if (heartRateRest != personalProfile.heartRateRest) {
            personalProfile.heartRateRest = heartRateRest;

            modified = true;
          }

          if (heartRateMax != personalProfile.heartRateMax) {
            personalProfile.heartRateMax = heartRateMax;

            modified = true;
          }

          if (vo2Max != personalProfile.volumeOxygenMax) {
            personalProfile.volumeOxygenMax = vo2Max;

            modified = true;
          }

          if (modified) {
            DataAccess.getInstance().savePersonalProfile(personalProfile, true);
          }

          return null;
        }
      }.
          executeOnExecutor(AppUtils.serialExecutor);
    }

    // The superclass still supplies the return value, including after a save has been queued.
    return super.onOptionsItemSelected(item);
  }
}
