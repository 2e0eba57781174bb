/*
 * Shows and edits one equipment record. On each resume it reads the equipment id from the hosting
 * activity, when that activity is a PropertyStore. It then loads the record and its total distance
 * on the shared serial executor and fills the name, wheel perimeter, weight and read-only distance
 * fields. The save menu item parses the fields back with the unit formatters chosen in onResume
 * and stores the record. The discard item asks for confirmation, clears the active-equipment
 * setting if it points here, deletes the record and closes the activity.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.Labeled;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

public class EquipmentDetailFragment
        extends Fragment
{
    private static final String TAG = EquipmentDetailFragment.class.getSimpleName();
    EditText     distanceEditText;
    /**
     * Record being shown; null until the first load finishes, then kept so that a resume with the
     * same id does not load it again.
     */
    Equipment    equipment;
    /**
     * Null means a new record is being created; otherwise it is the id of the stored record to
     * edit.
     */
    Integer      equipmentId;
    /**
     * Set in onResume and used both to label the wheel perimeter field and to parse its text on
     * save.
     */
    DistanceUnit lengthFormatter;
    EditText     nameEditText;
    WeightFormat weightFormatter;
    EditText     weightEditText;
    private TextInputLayout weightLayout;
    private TextInputLayout wheelPerimeterLayout;
    EditText                wheelPerimeterEditText;
    private AsyncTask<String, Void, Equipment> loadTask;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_equipment, container, false);

        nameEditText = (EditText) view.findViewById(R.id.equipment_name);
        distanceEditText = (EditText) view.findViewById(R.id.equipment_distance);
        // Touch cannot focus this field, so the total distance is only displayed here, never
        // edited.
        distanceEditText.setFocusableInTouchMode(false);
        ViewUtils.setDrawable(distanceEditText, Metric.DISTANCE);
        // No unit formatter is passed for distance; the other two fields get their unit labels in
        // onResume, once the formatters are known.
        ViewUtils.setLabel(distanceEditText, Metric.DISTANCE, (Labeled) null);

        wheelPerimeterEditText = (EditText) view.findViewById(R.id.equipment_wheel_perimeter);
        wheelPerimeterLayout = (TextInputLayout) view.findViewById(R.id.equipment_wheel_perimeter_layout);
        ViewUtils.setDrawable(wheelPerimeterEditText, Metric.WHEEL_PERIMETER);

        weightEditText = (EditText) view.findViewById(R.id.equipment_weight);
        weightLayout = (TextInputLayout) view.findViewById(R.id.equipment_weight_layout);
        ViewUtils.setDrawable(weightEditText, Metric.WEIGHT);

        return view;
    }

    @Override public void onPause()
    {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so a load that finishes after the pause does
        // not write into the fields.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_discard:
                // Discard works only for a stored record; for a new one the item does nothing and
                // the method returns true.
                if (equipmentId != null)
                {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.general_remove_confirm_title)
                            .setMessage(R.string.general_remove_confirm_message)
                            .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {
                                    // Unassign from active
                                    int activeId = AppSettings.readInt("equipment_active", -1);
                                    // The Integer is unboxed and compared by value against the
                                    // setting, where -1 means none. This stops the setting from
                                    // naming a deleted id.
                                    if (equipmentId == activeId)
                                        AppSettings.remove("equipment_active");

                                    DataAccess.getInstance().deleteEquipmentById(equipmentId);
                                    getActivity().finish();
                                }
                            }).setNegativeButton(R.string.general_cancel, null)
                            .setCancelable(true).show();
                }
                break;
            case R.id.action_save:
                // If the load has not finished yet, nothing is saved, but the activity is still
                // closed.
                if (equipment != null)
                {
                    if (getActivity() instanceof PropertyStore)
                    {
                        Integer currentEquipmentId = (Integer) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.equipment_id");
                        // Saves a new record (id 0), or a stored one only when the activity's id
                        // still matches it. For example, activity id 5 with equipment.id 5 saves,
                        // while activity id 7 with equipment.id 5 is skipped.
                        if (equipment.id == 0 || (currentEquipmentId != null && currentEquipmentId.equals(equipment.id)))
                        {
                            equipment.userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
                            String name = nameEditText.getText().toString().trim();
                            equipment.name = name;
                            // Text is read back in the same units used to display it; 0.0 is
                            // passed as the fallback value.
                            equipment.wheelPerimeter = DistanceUnit.parseValue(wheelPerimeterEditText.getText().toString(), lengthFormatter, 0.0);
                            equipment.weight = WeightFormat.parseValue(weightEditText.getText().toString(), weightFormatter, 0.0);
                            DataAccess.getInstance().saveEquipment(equipment, true);
                        }
                    }
                }
                getActivity().finish();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public void onResume()
    {
        super.onResume();

        // The id is cleared and read again on every resume, so a host that no longer supplies an
        // id falls back to a new record.
        this.equipmentId = null;
        if (getActivity() instanceof PropertyStore)
            this.equipmentId = (Integer) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.equipment_id");

        weightFormatter = WeightFormat.getDefault();
        lengthFormatter = DistanceUnit.defaultSmallUnit();

        ViewUtils.setLabel(wheelPerimeterEditText, Metric.WHEEL_PERIMETER, lengthFormatter);
        ViewUtils.setLabel(weightEditText, Metric.WEIGHT, weightFormatter);

        // Decides whether the shown record still fits the current id. For example, a null id with
        // equipment.id 0 means no reload, while id 5 with equipment.id 3 means a reload.
        boolean loaded = equipment != null && (equipmentId == null ? equipment.id == 0 : equipmentId.equals(equipment.id));
        if (isAdded() && !loaded)
        {
            loadTask = new AsyncTask<String, Void, Equipment>()
            {
                // Written in doInBackground and read in onPostExecute; it stays 0 for a new
                // record.
                private double distance;

                @Override protected void onPostExecute(Equipment result)
                {
                    // The views are touched only while the fragment is still attached.
                    if (isAdded())
                    {
                        equipment = result;
                        nameEditText.setText(result.name);
                        wheelPerimeterEditText.setText(DistanceUnit.formatOrBlank(result.wheelPerimeter, lengthFormatter, 0.0));
                        weightEditText.setText(WeightFormat.formatOrBlank(result.weight, weightFormatter, 0.0));
                        distanceEditText.setText(Html.fromHtml(DistanceUnit.formatDistanceAuto(distance, true, true)));
                    }
                }

                @Override protected Equipment doInBackground(String... params)
                {
                    if (equipmentId != null)
                    {
                        distance = DataAccess.getInstance().getTotalDistanceByEquipment(equipmentId);
                        return DataAccess.getInstance().getEquipmentById(equipmentId);
                    }
                    else
                    {
                        Equipment result = new Equipment();
                        // A new record starts with the default wheel perimeter, and every other
                        // field keeps the Equipment defaults.
                        result.wheelPerimeter = Equipment.WHEEL_PERIMETER_DEFAULT;
                        return result;
                    }
                }
            }.executeOnExecutor(AppUtils.serialExecutorF);
        }
    }
}
