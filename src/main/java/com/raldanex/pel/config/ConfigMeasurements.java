/*
 * Builds the measurement settings screen and keeps the stored measurement settings consistent with
 * each other. onCreate inflates the preference XML and adapts the current-sensor screens to the
 * connected instrument. It then sets each summary from the stored values and attaches change
 * listeners or dialog-dismiss callbacks. Those callbacks check new voltages and currents against
 * each other using products capped at 650000000. A rejected value raises an alert whose OK button
 * reopens the same preference. All state flows through the default SharedPreferences: a listener
 * registered at the end of onCreate refreshes the nominal voltage preference, and onDestroy
 * unregisters it.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;

/**
 * All wiring happens once in onCreate. The private helpers below only read stored values and
 * rewrite summaries or enabled flags; they never write settings.
 */
public class ConfigMeasurements extends ConfigActivity {

	/**
	 * Assigned in onCreate before any helper or validator runs. The summary helpers and validators
	 * read the committed values from here rather than from the preference widgets.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Held in a field so onDestroy can unregister the same instance, and so the listener stays
	 * strongly referenced, because SharedPreferences keeps its listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every findPreference call below depends on this inflation having happened first.
		addPreferencesFromResource(R.xml.preferences_measurements);
		
		updatePreferencesEnabled(null);

		PreferenceCategory measurements = (PreferenceCategory) findPreference(
			getString(R.string.config_measurements_key));
		// These screens are final because the alert click handlers below use them to reopen a
		// rejected preference.
		final PreferenceScreen screenMeasurements = (PreferenceScreen) findPreference(getString(R.string.preference_screen_key));
		final PreferenceScreen screenCurrentSensors = (PreferenceScreen) findPreference(
			getString(R.string.config_measurements_current_sensors_screen_key));
		final PreferenceScreen screenNeutralCurrentSensors = (PreferenceScreen)findPreference(
				getString(R.string.config_measurements_neutral_current_sensors_screen_key));

		// Instruments older than model 105 don't have the neutral current sensors option
		Device device = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice().get();
		// The communicator is chosen by the class of the connected device's address. Its model
		// check is made here and again before the neutral-sensor setup near the end of onCreate.
		Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), this.getApplicationContext());
		// On newer instruments the main sensor screen is retitled as the primary sensors, because
		// a separate neutral screen stays. On older ones the neutral screen is removed from the
		// category; the null check covers a layout where it is already absent.
		if(communicator.isInstrumentModel105OrLater()){
			screenCurrentSensors.setTitle(getString(R.string.config_measurements_primary_current_sensors));
			
		} else {
			if(screenNeutralCurrentSensors != null){
				measurements.removePreference(screenNeutralCurrentSensors);
			}
		}
		

		// Must be set before updateNominalVoltagesAndRatio and the other summary helpers are first
		// called below.
		mSharedPreferences = PreferenceManager
			.getDefaultSharedPreferences(this);

		final ConfigMeasurementsNominalVoltageAndRatio
			configMeasurementsNominalVoltagesAndRatioPreference =
				(ConfigMeasurementsNominalVoltageAndRatio) findPreference(
					getString(
						R.string.
						config_measurements_nominal_voltages_and_ratio_key));

		final Preference distributionSystemPreference =
			findPreference(getString(
				R.string.config_measurements_distribution_system_key));

		// Shows the label of the value already stored, before any change is made.
		updateListPreference(distributionSystemPreference);
		// onPreferenceChange runs before the new value is saved, so the summary is built from
		// newValue. The updateNominalVoltagesAndRatio call at the end still sees the previous
		// distribution system. The shared-preference listener registered at the end of onCreate
		// runs it again once the new value is stored.
		distributionSystemPreference.setOnPreferenceChangeListener(
			new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(
					Preference preference, Object newValue) {
					updateListPreference(
						preference, (String) newValue);
					configMeasurementsNominalVoltagesAndRatioPreference.
						setDistributionSystem((String) newValue);
					
					// Reset the stored phase types for the selected distribution system
					if(newValue.equals("0") || newValue.equals("2") 
							|| newValue.equals("3") || newValue.equals("4") 
							|| newValue.equals("5") || newValue.equals("8")){
						
						// Value "0" stores phase 1 for both primary and secondary, so both are
						// shown as phase-to-neutral. Values 2, 3, 4, 5 and 8 store phase 0 for the
						// secondary only, shown as phase-to-phase. Any other value leaves both
						// phases untouched.
						if(newValue.equals("0")){
							Editor editor = mSharedPreferences.edit();
							editor.putInt(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), 1);
							editor.putInt(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key),1);
							// commit() writes synchronously, so the summary refresh below already
							// reads the reset phases.
							editor.commit();
						} else if(newValue.equals("2") || newValue.equals("3") 
								|| newValue.equals("4") || newValue.equals("5") || newValue.equals("8")) {
							Editor editor = mSharedPreferences.edit();
							editor.putInt(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key),0);
							editor.commit();
						}
					}
					
					// At this point the summary uses the new phases but the old distribution
					// system; the second refresh through the shared-preference listener finishes
					// the update.
					updateNominalVoltagesAndRatio();
					return true;
				}
			}
		);

		Preference nominalFrequencyPreference = findPreference(
				getString(
					R.string.config_measurements_nominal_frequency_key));
		// The frequency list needs no validation; its listener only mirrors the chosen label and
		// accepts the change.
		updateListPreference(nominalFrequencyPreference);
		nominalFrequencyPreference
			.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(
						Preference preference, Object newValue) {
						updateListPreference(
							preference, (String) newValue);
						return true;
					}
				}
			);
		// Sets the initial enabled state and summary of the nominal voltage preference from the
		// stored values.
		updateNominalVoltagesAndRatio();
		
		// Records the stored voltages and phases as the last valid ones before the user opens the
		// dialog.
		configMeasurementsNominalVoltagesAndRatioPreference.setLastValidCurrent(
				configMeasurementsNominalVoltagesAndRatioPreference.getCurrentPrimaryVoltage(), 
				configMeasurementsNominalVoltagesAndRatioPreference.getCurrentPrimaryPhase(), 
				configMeasurementsNominalVoltagesAndRatioPreference.getCurrentSecondaryVoltage(), 
				configMeasurementsNominalVoltagesAndRatioPreference.getCurrentSecondaryPhase());
		// Passes the stored system, or "" if none is stored yet. The change listener above only
		// updates this on later selections.
		configMeasurementsNominalVoltagesAndRatioPreference.
			setDistributionSystem(mSharedPreferences.getString(
				getString(R.string.config_measurements_distribution_system_key), ""));

		final Preference ampFlexMiniFlexRangePreference = findPreference(
			getString(
				R.string.config_measurements_ampflex_miniflex_range_key));
		updateListPreference(ampFlexMiniFlexRangePreference);
		ampFlexMiniFlexRangePreference
			.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(
						final Preference preference, Object newValue) {

						// The new range is checked against the stored primary voltage; see
						// isValidAmpFlexGain for the limit.
						if (isValidAmpFlexGain((String) newValue)) {
							updateListPreference(
								preference, (String) newValue);
						} else {
							new AlertDialog.Builder(ConfigMeasurements.this)
								.setTitle(
									getString(R.string.validation_error_title))
								.setMessage(
									getString(R.string.validation_error_message))
								.setPositiveButton(
									getString(R.string.okay),
									new
										DialogInterface.OnClickListener() {
											public void onClick(
												DialogInterface
													dialog,
												int which) {
												// Reopens the rejected preference by finding its
												// position in the current sensors screen's root
												// adapter and simulating a click on it.
												ListAdapter adapter =
													screenCurrentSensors.
														getRootAdapter();
												int count =
													adapter.getCount();
												for (int i = 0;
													i < count; i++) {
													if (adapter.getItem(i).
														equals(preference)) {
														screenCurrentSensors.
															onItemClick(
																null,
																null, i,
																0);
														break;
													}
												}
											}
										}).show();
							// Returning false rejects the change: the previous range stays stored
							// and its summary is left as it was.
							return false;
						}
						return true;
					}
				}
			);

		final Preference ampFlexMiniFlexWrapsPreference =
			findPreference(
				getString(
					R.string.config_measurements_ampflex_miniflex_wraps_key));
		// The wraps count is accepted without any check.
		updateListPreference(ampFlexMiniFlexWrapsPreference);
		ampFlexMiniFlexWrapsPreference
			.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(
						Preference preference, Object newValue) {
						updateListPreference(preference, (String) newValue);
						return true;
					}
				}
		);

		final Preference mn93aClampPreference =
			findPreference(
				getString(R.string.config_measurements_mn93a_clamp_key));

		// Each custom current preference first gets its summary from the stored primary current.
		// The current and external-CT values it already holds are then recorded as the last valid
		// ones.
		updateMn93aClamp(mn93aClampPreference);
			
		((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).
			setLastValidCurrent(((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).getCurrentPreference());
		
		((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).
			setLastValidExternalCt(((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).getExternalCtPreference());
		

		final Preference adapterBoxPreference =
			findPreference(
				getString(R.string.config_measurements_5_a_adapter_box_key));
		// Same initialisation as the clamp above: summary from the stored value, then the
		// last-valid snapshot.
		update5aAdapterBox(adapterBoxPreference);
		((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).
			setLastValidCurrent(((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getCurrentPreference());
		
		((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).
			setLastValidExternalCt(((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getExternalCtPreference());
		

		final Preference bncAdapterPreference =
			findPreference(
				getString(
					R.string.config_measurements_current_sensor_with_bnc_adapter_key));
		// The BNC adapter preference records only a current value, with no external-CT value.
		updateCurrentSensorWithBncAdapter(bncAdapterPreference);
		((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).
			setLastValidCurrent(((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).getCurrentPreference());

		// Nominal Voltages and Ratios
		configMeasurementsNominalVoltagesAndRatioPreference.
			setOnDialogDismissed(
				new ConfigMeasurementsNominalVoltageAndRatio.
					OnDialogDismissed() {
					// Runs when the nominal voltage dialog closes. The values checked are the ones
					// the dialog currently holds, not the stored ones. If they pass, the summary
					// is refreshed and they become the new last-valid snapshot. If not, an alert
					// is shown and OK reopens this preference.
					@Override
					public void callback() {
						String key = getString(
							R.string.
								config_measurements_nominal_voltages_and_ratio_key);
						final Preference preference =
							findPreference(key);

						// Example: primary 400 and secondary 100 pass the range checks. With a
						// stored clamp current of 1000 the product is 400000, which is well under
						// the limit.
						if (isValidVoltage(
							configMeasurementsNominalVoltagesAndRatioPreference.
								getCurrentPrimaryVoltage(),
							configMeasurementsNominalVoltagesAndRatioPreference.
								getCurrentSecondaryVoltage())) {
							updateNominalVoltagesAndRatio();
							configMeasurementsNominalVoltagesAndRatioPreference.
							setLastValidCurrent(
									configMeasurementsNominalVoltagesAndRatioPreference.
										getCurrentPrimaryVoltage(),
									configMeasurementsNominalVoltagesAndRatioPreference.
										getCurrentPrimaryPhase(),
									configMeasurementsNominalVoltagesAndRatioPreference.
										getCurrentSecondaryVoltage(),
									configMeasurementsNominalVoltagesAndRatioPreference.
										getCurrentSecondaryPhase());
						} else {
							new AlertDialog.Builder(ConfigMeasurements.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(
									getString(R.string.validation_error_message))
								.setPositiveButton(
									getString(R.string.okay),
									new
										DialogInterface.OnClickListener() {
											public void onClick(
												DialogInterface dialog, int which) {
												// Finds this preference's position in the
												// measurements screen's root adapter and simulates a
												// click there to reopen the dialog.
												ListAdapter adapter =
													screenMeasurements.getRootAdapter();
												int count = adapter.getCount();
												for (int i = 0; i < count;
													i++) {
													if (adapter.getItem(i).equals(
														preference)) {
														screenMeasurements.onItemClick(
															null, null, i, 0);
														break;
													}
												}
											}
										}).show();
						}
					}
				}
			);

		// Mn93a Clamp
		((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).
			setOnDialogDismissed(
				new ConfigMeasurementsCurrentSensorsMn93aClamp5a.
					OnDialogDismissed() {
					// Runs when the clamp dialog closes. It validates the current held in the
					// dialog against the stored primary voltage, then refreshes the summary and
					// snapshots, or alerts.
					@Override
					public void callback() {
						String key = getString(
							R.string.config_measurements_mn93a_clamp_key);
						final Preference preference =
							findPreference(key);

						// Only the current string and the stored primary voltage decide validity
						// here; see isValidCurrent.
						if (isValidCurrent(
							((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).getExternalCtPreference(),
							((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).getCurrentPreference())) {
							updateMn93aClamp(preference);
							((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).
							setLastValidCurrent(((ConfigMeasurementsCurrentSensorsMn93aClamp5a)
								mn93aClampPreference).getCurrentPreference());
							
							((ConfigMeasurementsCurrentSensorsMn93aClamp5a)mn93aClampPreference).
							setLastValidExternalCt(((ConfigMeasurementsCurrentSensorsMn93aClamp5a)
								mn93aClampPreference).getExternalCtPreference());
						} else {
							new AlertDialog.Builder(ConfigMeasurements.this)
								.setTitle(
									getString(R.string.validation_error_title))
								.setMessage(
									getString(R.string.validation_error_message)
								)
								.setPositiveButton(
									getString(R.string.okay),
									new
										DialogInterface.OnClickListener() {
											public void onClick(
												DialogInterface dialog, int which) {
												// Unlike the list-preference handlers, this one
												// passes the preference's order directly as the item
												// position instead of searching the adapter.
												screenCurrentSensors.
													onItemClick(
														null, null,
														preference.getOrder(),
														0);
											}
										}
								).show();
						}
					}
				}
			);

		// 5A adapter box
		((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).
			setOnDialogDismissed(
				new ConfigMeasurementsCurrentSensors5aAdapterBox.
					OnDialogDismissed() {
					// Same flow as the clamp callback, applied to the 5 A adapter box keys and
					// casts.
					@Override
					public void callback() {
						String key = getString(
							R.string.
								config_measurements_5_a_adapter_box_key);
						final Preference preference =
							findPreference(key);

						if (isValidCurrent(((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getExternalCtPreference(),
								((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getCurrentPreference())) {
							update5aAdapterBox(preference);
							((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).
							setLastValidCurrent(((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getCurrentPreference());
							
							((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).
							setLastValidExternalCt(((ConfigMeasurementsCurrentSensors5aAdapterBox)adapterBoxPreference).getExternalCtPreference());
						} else {
							new AlertDialog.Builder(ConfigMeasurements.this)
								.setTitle(
									getString(R.string.validation_error_title))
								.setMessage(
									getString(R.string.validation_error_message)
								)
								.setPositiveButton(
									getString(R.string.okay),
								new
									DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											screenCurrentSensors.onItemClick(
												null, null,
												preference.getOrder(),
												0);
										}
									}
								).show();
						}
					}
				}
			);

		// Current sensor with BNC adapter
		((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).
			setOnDialogDismissed(
				new ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter.
					OnDialogDismissed() {
					// Same flow for the BNC adapter, using isValidCurrentWithBncAdapter and
					// snapshotting only the current.
					@Override
					public void callback() {
						String key = getString(
							R.string.
								config_measurements_current_sensor_with_bnc_adapter_key);
						final Preference preference =
							findPreference(key);

						// Here we validate the primary current range, which is 5A to 25000A
						if (isValidCurrentWithBncAdapter(((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).getCurrentPreference())) {
							updateCurrentSensorWithBncAdapter(preference);
							((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).
							setLastValidCurrent(((ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter)bncAdapterPreference).getCurrentPreference());
						} else {
							new AlertDialog.Builder(ConfigMeasurements.this)
								.setTitle(
									getString(R.string.validation_error_title))
								.setMessage(
									getString(R.string.validation_error_message))
								.setPositiveButton(
									getString(R.string.okay),
							new
								DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										screenCurrentSensors.onItemClick(
											null, null,
											preference.getOrder(), 0);
									}
								}).show();
						}
					}
				}
			);
		
		// The neutral preferences are wired only on newer models. On older ones their screen was
		// already removed, so these lookups are skipped.
		if(communicator.isInstrumentModel105OrLater()){
			//get ref to neutral ampflex/miniflex
			final PreferenceScreen screenNeutralAmpflexMiniflex = (PreferenceScreen) this.findPreference(
					getString(
						R.string.config_measurements_neutral_ampflex_miniflex_key));
			// Initialize ampflex/miniflex neutral current sensor summary text
			final ListPreference neutralAmpflexMiniflexRangePreference = (ListPreference)findPreference(
					getString(
						R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_range_key));
			final ListPreference neutralAmpflexMiniflexWrapsPreference =
					(ListPreference)findPreference(
						getString(
							R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_wraps_key));
			
			// Sets the range summary before the combined screen summary is built further down,
			// which reads it.
			updateListPreference(neutralAmpflexMiniflexRangePreference);
			neutralAmpflexMiniflexRangePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// The combined summary is built from newValue's entry, because the range
					// preference still holds the old value at this point. Example: a new range
					// label with wraps summary "1" gives that label followed by " / 1".
					if(isValidAmpFlexGain((String) newValue)){
						screenNeutralAmpflexMiniflex.setSummary((String)neutralAmpflexMiniflexRangePreference.getEntries()[neutralAmpflexMiniflexRangePreference.findIndexOfValue((String)newValue)] + " / " + neutralAmpflexMiniflexWrapsPreference.getSummary());
						((BaseAdapter)screenNeutralCurrentSensors.getRootAdapter()).notifyDataSetChanged();
						updateListPreference(preference, (String) newValue);
					} else {
						new AlertDialog.Builder(ConfigMeasurements.this)
						.setTitle(
							getString(R.string.validation_error_title))
						.setMessage(
							getString(R.string.validation_error_message))
						.setPositiveButton(
							getString(R.string.okay),
							new
								DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface
											dialog,
										int which) {
										ListAdapter adapter =
											screenNeutralAmpflexMiniflex.
												getRootAdapter();
										int count =
											adapter.getCount();
										for (int i = 0;
											i < count; i++) {
											if (adapter.getItem(i).
												equals(preference)) {
												screenNeutralAmpflexMiniflex.
													onItemClick(
														null,
														null, i,
														0);
												break;
											}
										}
									}
								}).show();
						// Rejects the change so the previous neutral range stays stored.
						return false;
					}
					
					return true;
				}
			});

			updateListPreference(neutralAmpflexMiniflexWrapsPreference);
			neutralAmpflexMiniflexWrapsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Mirrors the range listener: the existing range summary plus the label of the
					// new wraps value. Wraps are not validated.
					screenNeutralAmpflexMiniflex.setSummary(String.valueOf(neutralAmpflexMiniflexRangePreference.getSummary()) + " / " + neutralAmpflexMiniflexWrapsPreference.getEntries()[neutralAmpflexMiniflexWrapsPreference.findIndexOfValue((String)newValue)]);
					((BaseAdapter)screenNeutralCurrentSensors.getRootAdapter()).notifyDataSetChanged();
					updateListPreference(preference, (String)newValue);
					return true;
				}
			});
			// Builds the starting "range / wraps" summary from the two list summaries set just
			// above.
			screenNeutralAmpflexMiniflex.setSummary(neutralAmpflexMiniflexRangePreference.getSummary() + " / " + neutralAmpflexMiniflexWrapsPreference.getSummary());
			

			final Preference neutralBncAdapterPreference =
					findPreference(
						getString(
							R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key));
			// The neutral BNC preference is initialised like the main one: summary from the stored
			// value, then a last-valid current snapshot.
			updateNeutralCurrentSensorWithBncAdapter(neutralBncAdapterPreference);
			((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).
				setLastValidCurrent(((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).getCurrentPreference());

			// Neutral current sensor with BNC adapter
			((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).
				setOnDialogDismissed(
					new ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter.
						OnDialogDismissed() {
						@Override
						public void callback() {
							String key = getString(
								R.string.
									config_measurements_neutral_current_sensor_with_bnc_adapter_key);
							final Preference preference =
								findPreference(key);

							// Here we validate the primary current range, which is 5A to 25000A
							if (isValidCurrentWithBncAdapter(((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).getCurrentPreference())) {
								updateNeutralCurrentSensorWithBncAdapter(preference);
								((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).
								setLastValidCurrent(((ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter)neutralBncAdapterPreference).getCurrentPreference());
							} else {
								new AlertDialog.Builder(ConfigMeasurements.this)
									.setTitle(
										getString(R.string.validation_error_title))
									.setMessage(
										getString(R.string.validation_error_message))
									.setPositiveButton(
										getString(R.string.okay),
								new
									DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// The reopen click is routed through the neutral
											// screen, which holds this preference, using its order
											// as the position.
											screenNeutralCurrentSensors.onItemClick(
												null, null,
												preference.getOrder(), 0);
										}
									}).show();
							}
						}
					}
				);
		}
		

		// Reacts only to the distribution-system and voltage-ratio keys, and only after the new
		// value is stored. Any other key, including the phase keys committed above, is ignored.
		onSharedPreferenceChangeListener =
			new OnSharedPreferenceChangeListener() {
				public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
					String distributionSystemKey = getString(
						R.string.config_measurements_distribution_system_key
					);
					String voltageRatioKey =
						getString(R.string.config_measurements_voltage_ratio_key);

					if (key.equals(distributionSystemKey) ||
						key.equals(voltageRatioKey)) {
						updateNominalVoltagesAndRatio();
					}
				}
			};

		mSharedPreferences.registerOnSharedPreferenceChangeListener(
			onSharedPreferenceChangeListener
		);
	}

	/**
	 * Derives the nominal voltage preference's enabled state and summary from stored values, with
	 * the ratio flag defaulting to false. While recording, the enabled states are left as they are
	 * but the summary is still rewritten.
	 */
	private void updateNominalVoltagesAndRatio() {
		Preference nominalVoltagesPreference =
			findPreference(getString(
				R.string.config_measurements_nominal_voltages_and_ratio_key));
		String distributionSystem =
			mSharedPreferences.getString(getString(
				R.string.config_measurements_distribution_system_key), "");
		
		String voltageRatioKey =
			getString(R.string.config_measurements_voltage_ratio_key);
		Preference voltageRatioPreference = findPreference(voltageRatioKey);
		boolean voltageRatioEnabled =
			mSharedPreferences.getBoolean(voltageRatioKey, false);

		// Don't allow user to change enabled if recording
		if (!State.getInstance().isRecording()) {
			// Systems 14, 15 and 16 disable both preferences. They also force only the local flag
			// to false, so the summary shows the no-ratio text even if the stored flag is true.
			if (distributionSystem.equals("14")
				|| distributionSystem.equals("15")
				|| distributionSystem.equals("16")) {
				nominalVoltagesPreference.setEnabled(false);
				voltageRatioPreference.setEnabled(false);
				voltageRatioEnabled = false;
			} else {
				voltageRatioPreference.setEnabled(true);

				if (voltageRatioEnabled) {
					nominalVoltagesPreference.setEnabled(true);
				} else {
					nominalVoltagesPreference.setEnabled(false);
				}
			}
		}

		// Fills four placeholders: primary voltage, primary phase label, secondary voltage and
		// secondary phase label. A phase int of 0, or a missing phase, gives phase-to-phase; any
		// other value gives phase-to-neutral. A missing voltage appears as "".
		if (voltageRatioEnabled) {
			nominalVoltagesPreference.setSummary(
				getString(
					R.string.config_measurements_nominal_voltages_and_ratio_summary,
					mSharedPreferences.getString(getResources().
						getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key), ""),
					mSharedPreferences.getInt(getResources().
						getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), 0) == 0?
						getString(R.string.config_measurements_nominal_voltages_and_ratio_phase_to_phase) :
						getString(R.string.config_measurements_nominal_voltages_and_ratio_phase_to_neutral),
					mSharedPreferences.getString(getResources().
						getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key), ""),
					mSharedPreferences.getInt(getResources().
						getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), 0) == 0?
						getString(R.string.config_measurements_nominal_voltages_and_ratio_phase_to_phase) :
						getString(R.string.config_measurements_nominal_voltages_and_ratio_phase_to_neutral)));
		} else {
			nominalVoltagesPreference.setSummary(
				getString(R.string.config_measurements_no_voltage_ratio));
		}
	}

	/**
	 * Each of these four helpers fills the same primary-current summary with the value stored
	 * under its own key, or "" if nothing is stored yet.
	 */
	private void updateMn93aClamp(Preference preference) {
		preference.setSummary(getString(R.string.config_measurements_primary_current_summary, mSharedPreferences.getString(getResources().getString(R.string.config_measurements_mn93a_clamp_key), "")));
	}

	private void update5aAdapterBox(Preference preference) {
		preference.setSummary(getString(R.string.config_measurements_primary_current_summary, mSharedPreferences.getString(getResources().getString(R.string.config_measurements_5_a_adapter_box_key), "")));
	}

	private void updateCurrentSensorWithBncAdapter(Preference preference) {
		preference.setSummary(getString(R.string.config_measurements_primary_current_summary, mSharedPreferences.getString(getResources().getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), "")));
	}
	
	private void updateNeutralCurrentSensorWithBncAdapter(Preference preference) {
		preference.setSummary(getString(R.string.config_measurements_primary_current_summary, mSharedPreferences.getString(getResources().getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), "")));
	}

	@Override
	protected void onDestroy() {
		// Removes the listener registered at the end of onCreate, so that no refresh runs against
		// this activity's preferences after it is destroyed.
		super.onDestroy();
		mSharedPreferences.
			unregisterOnSharedPreferenceChangeListener(
				onSharedPreferenceChangeListener);
	}

	/**
	 * Uses the entry of the value already held, so it only suits initial setup. The boolean result
	 * is always true and no caller reads it.
	 */
	private boolean updateListPreference(Preference preference) {
		ListPreference listPreference = (ListPreference)preference;
		preference.setSummary(listPreference.getEntry()); 
		return true;
	}

	/**
	 * Used inside change listeners, where the new value is not yet stored. It therefore looks up
	 * the label for the given value explicitly.
	 */
	private void updateListPreference(Preference preference, String value) {
		ListPreference listPreference = (ListPreference)preference;

		preference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(value)]); 
	}

	/**
	 * Accepts a primary voltage of 50 to 650000 and a secondary of 50 to 1000, with primary at
	 * least secondary. Each stored sensor current, and the AmpFlex range, times the primary
	 * voltage must stay at or under 650000000. Any unparsable number, including a missing stored
	 * current read as "", gives false.
	 */
	private boolean isValidVoltage(
		String newPvStr, String newSvStr) {
		try {
			int newPv = Integer.parseInt(newPvStr);
			int newSv = Integer.parseInt(newSvStr);

			if (newPv >= 50 && newPv <= 650000 && newSv >=50
				&& newSv <= 1000 && newPv >= newSv) {

				// The products are done in long because an int would overflow. For example, 650000
				// × 25000 = 16250000000.
				long mn93aPrimaryCurr = (long)(Integer.parseInt(
					mSharedPreferences.
						getString(getResources().
							getString(R.string.
								config_measurements_mn93a_clamp_key),"")));
				long adapter5aBoxPrimaryCurr = (long)(Integer.parseInt(
					mSharedPreferences.
						getString(getResources().
							getString(R.string.
								config_measurements_5_a_adapter_box_key),"")));
				long bncAdapterPrimaryCurr = (long)(Integer.parseInt(
					mSharedPreferences.
						getString(getResources().
							getString(R.string.
								config_measurements_current_sensor_with_bnc_adapter_key),"")));

				// Example: primary 650000 with a clamp current of 1000 gives exactly 650000000 and
				// passes; a current of 1001 fails.
				if (mn93aPrimaryCurr * newPv <= 650000000
					&& adapter5aBoxPrimaryCurr * newPv <= 650000000
					&& bncAdapterPrimaryCurr * newPv <= 650000000) {

					ListPreference ampFlexMiniFlexRangePreference = (ListPreference)
						findPreference(
							getString(R.string.config_measurements_ampflex_miniflex_range_key));
					String ampFlexMiniFlexRangeValue = ampFlexMiniFlexRangePreference.getValue();
					int ampFlexMiniFlexRange = 0;

					// A range value outside "0" to "3" leaves the range at 0, so the final product
					// check passes.
					if (ampFlexMiniFlexRangeValue.equals("0")) {
						//AmpFlex 100
						ampFlexMiniFlexRange = 100;
					} else if (ampFlexMiniFlexRangeValue.equals("1")) {
						//AmpFlex 400
						ampFlexMiniFlexRange = 400;
					} else if (ampFlexMiniFlexRangeValue.equals("2")) {
						//AmpFlex 2000
						ampFlexMiniFlexRange = 2000;
					} else if (ampFlexMiniFlexRangeValue.equals("3")) {
						//AmpFlex 10,000
						ampFlexMiniFlexRange = 10000;
					}

					if (newPv * (long)ampFlexMiniFlexRange <= 650000000) {
						return true;
					}
				}
			}
		} catch (NumberFormatException nfe) {
		}
		return false;
	}


	/**
	 * Only newCurrStr and the stored primary voltage affect the result. The current must be 5 to
	 * 25000, and current × voltage, computed in long, must be at most 650000000. Example: voltage
	 * 26000 with 25000 A gives 650000000 and passes; 26001 V fails.
	 */
	private boolean isValidCurrent(boolean secondCurrent, String newCurrStr) {
		
		boolean valid = false;
		
		try{
			// An empty or non-numeric stored primary voltage makes the current invalid.
			long PV = (long)(Integer.parseInt(mSharedPreferences.
					getString(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),"")));
			int newCurr = Integer.parseInt(newCurrStr);
			
			if(newCurr >= 5 && newCurr <= 25000 && newCurr * PV <= 650000000){
				valid = true;
			}else{
				valid = false;
			}
		}
		catch(NumberFormatException nfe){
			
		}
		return valid;
	}
	
	/**
	 * Same rule as isValidCurrent, returning directly. Example: voltage 130000 allows at most 5000
	 * A.
	 */
	private boolean isValidCurrentWithBncAdapter(String newCurrStr) {
		
		try{
			// As in isValidCurrent, a non-numeric stored primary voltage returns false.
			long PV = (long)(Integer.parseInt(mSharedPreferences.
					getString(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),"")));
			int newCurr = Integer.parseInt(newCurrStr);
			
			if(newCurr >= 5 && newCurr <= 25000 && newCurr * PV <= 650000000){
				return true;
			} else {
				return false;
			}
		}
		catch(NumberFormatException nfe){
			
		}
		return false;
	}

	/**
	 * Maps range codes "0" to "3" to 100, 400, 2000 and 10000. Example: a stored voltage of 65000
	 * with code "3" gives 650000000, which passes; 65001 fails. An unknown code maps to 0 and
	 * passes whenever the voltage parses.
	 */
	private boolean isValidAmpFlexGain(String newAmpFlexGainValue) {
		
		// An empty or non-numeric stored primary voltage makes the range invalid.
		long PV;
		try {
			PV = (long)(Integer.parseInt(mSharedPreferences.
					getString(getApplicationContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),"")));
		} catch (NumberFormatException nfe) {
			return false;
		}
		
		long AFGain = 0;
		
		if(newAmpFlexGainValue.equals("0"))
			AFGain = 100;
		else if(newAmpFlexGainValue.equals("1"))
			AFGain = 400;
		else if(newAmpFlexGainValue.equals("2"))
			AFGain = 2000;
		else if(newAmpFlexGainValue.equals("3"))
			AFGain = 10000;
		
		if(PV * AFGain <= 650000000)
			return true;
		else
			return false;
	}
}
