/*
 * Turns one snapshot of realtime readings, whose fields are display strings, into pages ("frames")
 * of label, value and extra rows laid out for the active distribution system. FrameValues.from
 * picks the page set in a switch on the system, splits each display string with PATTERN through
 * parseValue and parseExtra, and relabels the Load/Source tag of reactive-power rows through
 * transformQ. For AC systems it may append a motor page, whose values CalculateMotorValues derives
 * from total active power, nameplate settings in shared preferences and a MotorsList entry, with
 * GetEfficiencyFromIterative solving the efficiency. The connected device's model decides whether
 * a neutral-voltage row is added, and HasMotorView tells callers whether the system is one of
 * those that can carry the motor page.
 */
package com.raldanex.pel.devices;

import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.raldanex.pel.ApplicationPel;
import com.raldanex.pel.R;
import com.raldanex.pel.menu.RealTimeMotorOptionsFragment;
import com.raldanex.pel.peljni.PELRealtimeValues;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Result of one from() call: the ordered page list plus the system it was built for. The
 * constructor is private and from() is its only caller, so every instance has passed through the
 * switch below.
 */
public class FrameValues {

	/* splits value as
	 * <value>
	 * or
	 * <value> <extra>
	 * where <extra> is Load, Source or Quadrant <n>
	 * group 1 is the value and group 5 is the extra
	 */
	private final static Pattern PATTERN = Pattern.compile(
			"(-?\\d+(\\.\\d+)?(\\s\\S+)??)"
			+ "(\\s(Load|Source|Quadrant\\s\\d))?"
	);

    /**
     * Public √3 constant; inside this class it only enters the rated three-phase input power V × I
     * × PF × √3 / 1000 in CalculateMotorValues.
     */
    public final static double fSQRT3 = StrictMath.sqrt(3);
    /**
     * Equals 60000 / 2π, so kW × this / rpm gives Nm: a 4 kW motor rated at 1440 rpm has rated
     * torque 9549.3 × 4 / 1440 ≈ 26.53 Nm, the figure CalculateMotorValues uses to anchor its
     * torque–speed line.
     */
    private static final double fTORQUE_MULTIPLIER = 9549.29658551372;// calculate torque in Nm


	/**
	 * One displayed line: a label from the string resources, the numeric part of a display string,
	 * and an extra column holding the Load/Source/Quadrant tag, its relabelled form, an empty
	 * string or null (see parseExtra and transformQ).
	 */
	public static class Row {
		private final String label;
		private final String formattedValue;
		private final String extraData;

		/**
		 * Private, so rows are created only by Frame.Builder.addRow; the three strings are stored
		 * exactly as given, null included.
		 */
		private Row(
				final String label,
				final String formattedValue,
				final String extraData
		) {
			this.label = label;
			this.formattedValue = formattedValue;
			this.extraData = extraData;
		}

		public String getLabel() {
			return label;
		}

		public String getFormattedValue() {
			return formattedValue;
		}

		public String getExtraData() {
			return extraData;
		}
	}


	/**
	 * One page of rows kept in insertion order; a page may have no rows at all, as the blank pages
	 * that from() adds before the motor page show.
	 */
	public static class Frame {
		/**
		 * Collects rows for a single page; build() hands over its own list without copying, so
		 * rows added after build() would appear in the built Frame. from() always calls build()
		 * last and then drops the builder.
		 */
		private static class Builder {
			private List<Row> rows = new ArrayList<>();

			/**
			 * Returns the builder itself so calls can be chained; duplicate rows are kept, which
			 * the three all-empty rows of the four-wire blank page rely on.
			 */
			private Builder addRow(String label, String formattedValue, String extraData) {
				rows.add(new Row(label, formattedValue, extraData));
				return this;
			}

			private Frame build() {
				return new Frame(rows);
			}
		}

		private final List<Row> rows;

		/**
		 * Only entry point for building a Frame, since both the Builder class and the Frame
		 * constructor are private.
		 */
		private static Builder create() {
			return new Builder();
		}

		/**
		 * Stores the builder's list itself, so the frame and its builder share one list.
		 */
		private Frame(List<Row> rows) {
			this.rows = rows;
		}

		/**
		 * Returns the internal list, not a copy; a caller that changes it changes this frame.
		 */
		public List<Row> getRows() {
			return rows;
		}

	}

	/**
	 * Pages in display order exactly as from() added them; getFrames returns this same list.
	 */
	private final List<Frame> frames;

	/**
	 * The system passed to from(); kept so callers and HasMotorView can tell which layout the
	 * pages follow.
	 */
	private final DistributionSystem system;
	/**
	 * Takes the list and system as given; no copy or check is made.
	 */
	private FrameValues(
			final List<Frame> frames,
			final DistributionSystem system
	) {
		this.frames = frames;
		this.system = system;
	}

	public List<Frame> getFrames() {
		return frames;
	}

	/**
	 * False for the three DC systems and true for every other constant; this matches from(), which
	 * calls AddFrameForMotorIfShown only in the non-DC cases, so both places must change together
	 * when a system is added or moved. Comparing ordinal() values gives the same result as
	 * comparing the constants.
	 */
	public boolean HasMotorView(){
		if(system.ordinal() == DistributionSystem.DC_2_WIRE.ordinal() ||
		   system.ordinal() == DistributionSystem.DC_3_WIRE.ordinal() ||
		   system.ordinal() == DistributionSystem.DC_4_WIRE.ordinal()){
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Same constant that from() switched on to build the pages.
	 */
	public DistributionSystem getSystem() {
		return system;
	}


	/**
	 * Returns capture group 5, the tag after the value. For "12.5 kW Load" the lazy unit group
	 * first matches nothing, the remainder " kW Load" fails the tag group, so the unit takes " kW"
	 * and group 5 is "Load"; "0.98 Quadrant 2" gives "Quadrant 2". Text that matches without a
	 * tag, such as "230.1 V", returns null because group 5 did not take part, while text that does
	 * not match at all, such as "- - -" or "12,5 kW", returns an empty string.
	 */
	private static String parseExtra(String text) {
		// matches() needs the whole string to fit the pattern, so leading or trailing blanks are
		// removed first or a padded value would not match.
		text = text.trim();
		Matcher matcher = PATTERN.matcher(text);

		if (matcher.matches()) {
			return matcher.group(5);
		} else {
			return "";
		}
	}


	/**
	 * Returns group 1, the number with its optional unit but without the tag: "12.5 kW Load" gives
	 * "12.5 kW" and "-3.2" gives "-3.2". The lazy ?? on the unit stops a tag word from being taken
	 * as the unit when no unit is present, so "0.95 Load" gives "0.95" rather than "0.95 Load".
	 * Non-matching text gives an empty string, so such a row shows a blank value rather than the
	 * raw text.
	 */
	private static String parseValue(String text) {
		// Same trimming as in parseExtra; both methods must see the same text for value and tag to
		// come from one match.
		text = text.trim();
		Matcher matcher = PATTERN.matcher(text);

		if (matcher.matches()) {
			return matcher.group(1);
		} else {
			return "";
		}
	}

	/**
	 * Relabels the sign tag of reactive power: Source becomes the capacitive resource string and
	 * Load the inductive one. Anything else, including "Quadrant n", an empty string or the null
	 * that parseExtra returns for an untagged match, passes through unchanged, because equals is
	 * called on the literals and not on the argument.
	 */
	private static String transformQ(String value){
		if ("Source".equals(value)) {
			return ApplicationPel.getContext().getResources().getString(R.string.capacitive);
		} else if ("Load".equals(value)) {
			return ApplicationPel.getContext().getResources().getString(R.string.inductive);
		} else {
			return value;
		}
	}

	/**
	 * Builds the page list for one system from one snapshot. It first decides whether
	 * neutral-voltage rows are shown, reads the default shared preferences once, then adds each
	 * case's pages in display order. AC cases end with a blank page followed by the optional motor
	 * page; DC cases never add a motor page. Any system constant not listed in the switch throws
	 * IllegalArgumentException.
	 */
	public static FrameValues from(
			final DistributionSystem distributionSystem,
			final PELRealtimeValues values
	) {

		// Starts false, so with no connected device the VN rows are left out of every layout.
		boolean bShowNeutralVoltage = false;
		// PEL105 and PEL106 also display VN
		Optional<Device<? extends Address>> deviceOptional = Factory.getFactory(ConnectedDeviceRepositoryFactory.class)
				.create()
				.getConnectedDevice();
		// Only when a device is present is a communicator created for its address class and asked
		// for the model string; an exact match on either model name turns the VN rows on.
		if(deviceOptional.isPresent()){
			Device<? extends Address> currentDevice = deviceOptional.get();
			Communicator communicator = Factory.getFactory(CommunicatorFactory.class)
					.createFor(currentDevice.getAddress().getClass(), ApplicationPel.getContext());
			String strDeviceModel = communicator.getInstrumentModel();
			communicator.isInstrumentModel105OrLater();
			if(strDeviceModel.equals("PEL105") || strDeviceModel.equals("PEL106")){
				bShowNeutralVoltage = true;
			}
		}


		// Read once here and passed to every AddFrameForMotorIfShown call below.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationPel.getContext());

		List<Frame> frames = new ArrayList<>();
		// Resulting page counts: single phase 7, split phase 13, DC 2-wire 2, DC 3-wire 4,
		// three-phase four-wire 17, DC 4-wire 3, three-phase three-wire 15; each AC count grows by
		// one when the motor page is shown.
		switch (distributionSystem) {
			case SINGLE_PHASE: {
				// Current, voltage and frequency; none of these display strings carries a tag, so
				// every extra column is empty.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.RMS_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1),
										parseValue(values.RMS_V1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.freq),
										parseValue(values.RMS_F_Display),
										""
								)
								.build()
				);
				// The phase-1 labels here are fed from the total PT, QT and ST fields. Active
				// power keeps its raw Load/Source tag, reactive power gets it relabelled by
				// transformQ, and apparent power has no extra.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p1),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q1),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s1),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				// Four energy counters: the "+" rows read the Load totals and the "−" rows the
				// Source totals, with the numeric part only.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_plus),
										parseValue(values.Power_Total_PLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_minus),
										parseValue(values.Power_Total_PSource_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_plus),
										parseValue(values.Power_Total_SLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_minus),
										parseValue(values.Power_Total_SSource_Display),
										""
								)
								.build()
				);
				// Total cos φ without extra and total power factor with its raw tag from
				// parseExtra.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				// One energy value per quadrant, 1 to 4 in order.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q1),
										parseValue(values.Power_PartialQ1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q2),
										parseValue(values.Power_PartialQ2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q3),
										parseValue(values.Power_PartialQ3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q4),
										parseValue(values.Power_PartialQ4_Display),
										""
								)
								.build()
				);
				// Crest factor and THD for the single current and the single voltage.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_cf),
										parseValue(values.RMS_CFI1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_thd),
										parseValue(values.RMS_I1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1_cf),
										parseValue(values.RMS_CFV1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1_thd),
										parseValue(values.RMS_V1_THD_Display),
										""
								)
								.build()
				);
				// Adds a page with an empty row list just before the optional motor page, so the
				// single-phase list holds 7 pages without motor data.
				frames.add(
						Frame.create()
								.build()
				);
				// Appends an eighth page only when both motor preferences are set.
				AddFrameForMotorIfShown(prefs, frames, values);
				break;
			}
			// Split phase shows two phase currents plus the neutral current, then frequency.
			case SPLIT_PHASE: {
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.RMS_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2),
										parseValue(values.RMS_I2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.in),
										parseValue(values.RMS_IN_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.freq),
										parseValue(values.RMS_F_Display),
										""
								)
								.build()
				);
				// Two phase voltages plus the phase-to-phase voltage U12.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1),
										parseValue(values.RMS_V1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v2),
										parseValue(values.RMS_V2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12),
										parseValue(values.RMS_U12_Display),
										""
								)
								.build()
				);
				// Same totals page as single phase, but with the PT, QT and ST labels.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.qt),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.st),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_plus),
										parseValue(values.Power_Total_PLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_minus),
										parseValue(values.Power_Total_PSource_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_plus),
										parseValue(values.Power_Total_SLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_minus),
										parseValue(values.Power_Total_SSource_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q1),
										parseValue(values.Power_PartialQ1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q2),
										parseValue(values.Power_PartialQ2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q3),
										parseValue(values.Power_PartialQ3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q4),
										parseValue(values.Power_PartialQ4_Display),
										""
								)
								.build()
				);
				// Crest factors for both currents and both voltages; there is no neutral crest
				// factor row.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_cf),
										parseValue(values.RMS_CFI1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_cf),
										parseValue(values.RMS_CFI2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1_cf),
										parseValue(values.RMS_CFV1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v2_cf),
										parseValue(values.RMS_CFV2_Display),
										""
								)
								.build()
				);
				// Current THD includes the neutral, unlike the crest factor page.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_thd),
										parseValue(values.RMS_I1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_thd),
										parseValue(values.RMS_I2_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.in_thd),
										parseValue(values.RMS_IN_THD_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1_thd),
										parseValue(values.RMS_V1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v2_thd),
										parseValue(values.RMS_V2_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12_thd),
										parseValue(values.RMS_U12_THD_Display),
										""
								)
								.build()
				);
				// Per-phase active power keeps its raw tag, per-phase reactive power is relabelled
				// through transformQ.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p1),
										parseValue(values.Power_P1_Display),
										parseExtra(values.Power_P1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p2),
										parseValue(values.Power_P2_Display),
										parseExtra(values.Power_P2_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q1),
										parseValue(values.Power_Q1_Display),
										transformQ(parseExtra(values.Power_Q1_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q2),
										parseValue(values.Power_Q2_Display),
										transformQ(parseExtra(values.Power_Q2_Display))
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s1),
										parseValue(values.Power_S1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s2),
										parseValue(values.Power_S2_Display),
										""
								)
								.build()
				);
				// Per-phase cos φ without extra, followed by per-phase power factor with its tag.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_1),
										parseValue(values.Power_CosPhi1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_2),
										parseValue(values.Power_CosPhi2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf1),
										parseValue(values.Power_PF1_Display),
										parseExtra(values.Power_PF1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf2),
										parseValue(values.Power_PF2_Display),
										parseExtra(values.Power_PF2_Display)
								)
								.build()
				);
				// Blank page with no rows before the optional motor page, giving 13 pages without
				// motor data.
				frames.add(
						Frame.create()
								.build()
				);
				AddFrameForMotorIfShown(prefs, frames, values);

				break;
			}
			// DC 2-wire uses the generic I, V and P labels rather than numbered ones, and reads
			// the DC_* display fields, none of which is given an extra.
			case DC_2_WIRE: {
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i_label),
										parseValue(values.DC_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v_label),
										parseValue(values.DC_V1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p),
										parseValue(values.DC_P1_Display),
										""
								)
								.build()
				);
				// Partial and total P fields share one page; the return right after leaves the
				// page list at two.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.partial_p),
										parseValue(values.DC_Partial_P_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.total_p),
										parseValue(values.DC_Total_P_Display),
										""
								)
								.build()
				);
				// Motor is not displayed for DC distribution systems.
				// Simply stop execution here.
				return new FrameValues(frames, distributionSystem);
			}
			// DC 3-wire: two currents; the voltage page below may grow by a VN row.
			case DC_3_WIRE: {
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.DC_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2),
										parseValue(values.DC_I2_Display),
										""
								)
								.build()
				);
				// Kept in a local builder so the VN row can be appended conditionally before
				// build(); when added, VN is the last row of the page.
				final Frame.Builder frameBuilder = Frame.create()
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v1),
								parseValue(values.DC_V1_Display),
								""
						)
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v2),
								parseValue(values.DC_V2_Display),
								""
						);

				// DC layouts read DC_VN_Display, while the four-wire AC layout reads
				// RMS_VN_Display.
				if (bShowNeutralVoltage) {
					frameBuilder
							.addRow( ApplicationPel.getContext().getResources().getString(R.string.vn),
									parseValue(values.DC_VN_Display),
									""
							);
				}

				frames.add(frameBuilder.build());

				// Total power alone on its own page, with no tag.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.DC_PT_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.partial_p),
										parseValue(values.DC_Partial_P_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.total_p),
										parseValue(values.DC_Total_P_Display),
										""
								)
								.build()
				);
				// Falls to the final return with four pages and no motor page.
				break;
			}
			// All five four-wire variants share one layout; only the value strings from the
			// instrument differ.
			case THREE_PHASE_FOUR_WIRE_Y_BALANCED:
			case THREE_PHASE_FOUR_WIRE_Y_TWO_AND_HALF:
			case THREE_PHASE_FOUR_WIRE_OPEN:
			case THREE_PHASE_FOUR_WIRE_Y:
			case THREE_PHASE_FOUR_WIRE: {
				// Three phase currents plus neutral current.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.RMS_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2),
										parseValue(values.RMS_I2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3),
										parseValue(values.RMS_I3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.in),
										parseValue(values.RMS_IN_Display),
										""
								)
								.build()
				);
				// Three phase voltages; the VN row is added only for the two model names detected
				// above.
				final Frame.Builder frameBuilder = Frame.create()
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v1),
								parseValue(values.RMS_V1_Display),
								""
						)
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v2),
								parseValue(values.RMS_V2_Display),
								""
						)
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v3),
								parseValue(values.RMS_V3_Display),
								""
						);

				if (bShowNeutralVoltage) {
					frameBuilder
							.addRow( ApplicationPel.getContext().getResources().getString(R.string.vn),
									parseValue(values.RMS_VN_Display),
									""
							);
				}

				frames.add(frameBuilder.build());

				// Line voltages U12, U23 and U31 with frequency at the end of the page.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12),
										parseValue(values.RMS_U12_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u23),
										parseValue(values.RMS_U23_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u31),
										parseValue(values.RMS_U31_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.freq),
										parseValue(values.RMS_F_Display),
										""
								)
								.build()
				);
				// Totals page: active power keeps its tag, reactive power is relabelled.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.qt),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.st),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_plus),
										parseValue(values.Power_Total_PLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_minus),
										parseValue(values.Power_Total_PSource_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_plus),
										parseValue(values.Power_Total_SLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_minus),
										parseValue(values.Power_Total_SSource_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q1),
										parseValue(values.Power_PartialQ1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q2),
										parseValue(values.Power_PartialQ2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q3),
										parseValue(values.Power_PartialQ3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q4),
										parseValue(values.Power_PartialQ4_Display),
										""
								)
								.build()
				);
				// Crest factors for the three currents only; no voltage crest factors are shown in
				// this layout.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_cf),
										parseValue(values.RMS_CFI1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_cf),
										parseValue(values.RMS_CFI2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3_cf),
										parseValue(values.RMS_CFI3_Display),
										""
								)
								.build()
				);
				// Current THD including the neutral current.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_thd),
										parseValue(values.RMS_I1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_thd),
										parseValue(values.RMS_I2_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3_thd),
										parseValue(values.RMS_I3_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.in_thd),
										parseValue(values.RMS_IN_THD_Display),
										""
								)
								.build()
				);
				// Phase-voltage THD, followed on the next page by line-voltage THD.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v1_thd),
										parseValue(values.RMS_V1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v2_thd),
										parseValue(values.RMS_V2_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.v3_thd),
										parseValue(values.RMS_V3_THD_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12_thd),
										parseValue(values.RMS_U12_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u23_thd),
										parseValue(values.RMS_U23_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u31_thd),
										parseValue(values.RMS_U31_THD_Display),
										""
								)
								.build()
				);
				// Per-phase active power with the total as the fourth row, each with its raw tag.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p1),
										parseValue(values.Power_P1_Display),
										parseExtra(values.Power_P1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p2),
										parseValue(values.Power_P2_Display),
										parseExtra(values.Power_P2_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p3),
										parseValue(values.Power_P3_Display),
										parseExtra(values.Power_P3_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.build()
				);
				// Per-phase reactive power with the total as the fourth row, each tag passed
				// through transformQ.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q1),
										parseValue(values.Power_Q1_Display),
										transformQ(parseExtra(values.Power_Q1_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q2),
										parseValue(values.Power_Q2_Display),
										transformQ(parseExtra(values.Power_Q2_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q3),
										parseValue(values.Power_Q3_Display),
										transformQ(parseExtra(values.Power_Q3_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.qt),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.build()
				);
				// Apparent power has no tag, so every extra column here is empty.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s1),
										parseValue(values.Power_S1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s2),
										parseValue(values.Power_S2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s3),
										parseValue(values.Power_S3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.st),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_1),
										parseValue(values.Power_CosPhi1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_2),
										parseValue(values.Power_CosPhi2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_3),
										parseValue(values.Power_CosPhi3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.build()
				);
				// Every power-factor row keeps its raw tag from parseExtra.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf1),
										parseValue(values.Power_PF1_Display),
										parseExtra(values.Power_PF1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf2),
										parseValue(values.Power_PF2_Display),
										parseExtra(values.Power_PF2_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf3),
										parseValue(values.Power_PF3_Display),
										parseExtra(values.Power_PF3_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				// Unlike the row-less blank page of the other AC cases, this page holds three rows
				// whose label, value and extra are all empty strings; it brings the list to 17
				// pages.
				frames.add(
						Frame.create()
								.addRow("", "", "")
								.addRow("", "", "")
								.addRow("", "", "")
								.build()
				);
				// May append the eighteenth page.
				AddFrameForMotorIfShown(prefs, frames, values);
				break;
			}
			// DC 4-wire: three currents, and no neutral current row.
			case DC_4_WIRE: {
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.DC_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2),
										parseValue(values.DC_I2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3),
										parseValue(values.DC_I3_Display),
										""
								)
								.build()
				);
				// Three voltages plus the optional VN row read from DC_VN_Display.
				final Frame.Builder frameBuilder = Frame.create()
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v1),
								parseValue(values.DC_V1_Display),
								""
						)
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v2),
								parseValue(values.DC_V2_Display),
								""
						)
						.addRow(
								ApplicationPel.getContext().getResources().getString(R.string.v3),
								parseValue(values.DC_V3_Display),
								""
						);

				if (bShowNeutralVoltage) {
					frameBuilder
							.addRow( ApplicationPel.getContext().getResources().getString(R.string.vn),
									parseValue(values.DC_VN_Display),
									""
							);
				}

				frames.add(frameBuilder.build());

				// Total, partial and total-counter values share one page, leaving this layout at
				// three pages.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.DC_PT_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.partial_p),
										parseValue(values.DC_Partial_P_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.total_p),
										parseValue(values.DC_Total_P_Display),
										""
								)
								.build()
				);
				break;
			}
			// All seven three-wire variants share one layout: no neutral current, no phase
			// voltages and no VN row, whatever the device model.
			case THREE_PHASE_THREE_WIRE:
			case THREE_PHASE_THREE_WIRE_I2_MISSING:
			case THREE_PHASE_THREE_WIRE_OPEN:
			case THREE_PHASE_THREE_WIRE_OPEN_I2_MISSING:
			case THREE_PHASE_THREE_WIRE_Y:
			case THREE_PHASE_THREE_WIRE_Y_I2_MISSING:
			case THREE_PHASE_THREE_WIRE_BALANCED: {
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1),
										parseValue(values.RMS_I1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2),
										parseValue(values.RMS_I2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3),
										parseValue(values.RMS_I3_Display),
										""
								)
								.build()
				);
				// Only line voltages are listed, followed by frequency.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12),
										parseValue(values.RMS_U12_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u23),
										parseValue(values.RMS_U23_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u31),
										parseValue(values.RMS_U31_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.freq),
										parseValue(values.RMS_F_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.qt),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.st),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_plus),
										parseValue(values.Power_Total_PLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.ep_minus),
										parseValue(values.Power_Total_PSource_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_plus),
										parseValue(values.Power_Total_SLoad_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.es_minus),
										parseValue(values.Power_Total_SSource_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q1),
										parseValue(values.Power_PartialQ1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q2),
										parseValue(values.Power_PartialQ2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q3),
										parseValue(values.Power_PartialQ3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.eq_q4),
										parseValue(values.Power_PartialQ4_Display),
										""
								)
								.build()
				);
				// Current crest factors only, as in the four-wire layout.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_cf),
										parseValue(values.RMS_CFI1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_cf),
										parseValue(values.RMS_CFI2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3_cf),
										parseValue(values.RMS_CFI3_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i1_thd),
										parseValue(values.RMS_I1_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i2_thd),
										parseValue(values.RMS_I2_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.i3_thd),
										parseValue(values.RMS_I3_THD_Display),
										""
								)
								.build()
				);
				// Voltage THD is shown for line voltages only.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u12_thd),
										parseValue(values.RMS_U12_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u23_thd),
										parseValue(values.RMS_U23_THD_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.u31_thd),
										parseValue(values.RMS_U31_THD_Display),
										""
								)
								.build()
				);
				// Per-phase and total active power, each with its raw tag.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p1),
										parseValue(values.Power_P1_Display),
										parseExtra(values.Power_P1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p2),
										parseValue(values.Power_P2_Display),
										parseExtra(values.Power_P2_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.p3),
										parseValue(values.Power_P3_Display),
										parseExtra(values.Power_P3_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pt),
										parseValue(values.Power_PT_Display),
										parseExtra(values.Power_PT_Display)
								)
								.build()
				);
				// Per-phase and total reactive power, tags relabelled by transformQ.
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q1),
										parseValue(values.Power_Q1_Display),
										transformQ(parseExtra(values.Power_Q1_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q2),
										parseValue(values.Power_Q2_Display),
										transformQ(parseExtra(values.Power_Q2_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.q3),
										parseValue(values.Power_Q3_Display),
										transformQ(parseExtra(values.Power_Q3_Display))
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.qt),
										parseValue(values.Power_QT_Display),
										transformQ(parseExtra(values.Power_QT_Display))
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s1),
										parseValue(values.Power_S1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s2),
										parseValue(values.Power_S2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.s3),
										parseValue(values.Power_S3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.st),
										parseValue(values.Power_ST_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_1),
										parseValue(values.Power_CosPhi1_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_2),
										parseValue(values.Power_CosPhi2_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_3),
										parseValue(values.Power_CosPhi3_Display),
										""
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.cos_t),
										parseValue(values.Power_CosPhiT_Display),
										""
								)
								.build()
				);
				frames.add(
						Frame.create()
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf1),
										parseValue(values.Power_PF1_Display),
										parseExtra(values.Power_PF1_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf2),
										parseValue(values.Power_PF2_Display),
										parseExtra(values.Power_PF2_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pf3),
										parseValue(values.Power_PF3_Display),
										parseExtra(values.Power_PF3_Display)
								)
								.addRow(
										ApplicationPel.getContext().getResources().getString(R.string.pft),
										parseValue(values.Power_PFT_Display),
										parseExtra(values.Power_PFT_Display)
								)
								.build()
				);
				// Row-less blank page that brings the three-wire list to 15 before the optional
				// motor page.
				frames.add(
						Frame.create()
								.build()
				);
				AddFrameForMotorIfShown(prefs, frames, values);
				break;
			}
			// Reached by any constant not named above; no partial FrameValues is returned in that
			// case.
			default:
				throw new IllegalArgumentException(
						"Unknown distribution system " + distributionSystem
				);
		}
		// Reached by the three AC families and the two DC layouts that break out of the switch.
		return new FrameValues(frames, distributionSystem);
	}

	/**
	 * Appends the motor page only when both the enable and the motor-found preferences are true; a
	 * missing key counts as false. Each of the four values prints as "- - -" when it is exactly
	 * 0.0, which is what CalculateMotorValues returns for zero input or zero rated input, and what
	 * mechanical power, speed and torque hold when efficiency is clamped to 0.
	 */
	private static void AddFrameForMotorIfShown(SharedPreferences prefs, List<Frame> frames, PELRealtimeValues values) {
		boolean bMotorEnabled = prefs.getBoolean(
				ApplicationPel.getContext().getString(
						R.string.menu_motor_enable_key
				),
				// Default value is 'false'
				false
		);

		boolean bMotorFound = prefs.getBoolean(
				ApplicationPel.getContext().getString(
						R.string.motor_found_key
				),
				// Default value is 'false'
				false
		);

		if(bMotorEnabled && bMotorFound) {
			// Power_PT_Value is divided by 1000 before it is passed on as kilowatts: 5000 becomes
			// 5.0. The sign is dropped later by abs, so negative total power gives the same motor
			// figures as positive.
			MotorDisplayValues motorValues = CalculateMotorValues(prefs, (values.Power_PT_Value / 1000.0));
			// Mechanical power goes through FormatPowerValue, efficiency prints with two decimals
			// and a percent sign, torque with two decimals and its unit string, speed with no
			// decimals and the RPM string; the default locale sets the decimal separator.
			frames.add(
					Frame.create()
							.addRow(
									ApplicationPel.getContext().getResources().getString(R.string.MotorMechPower),
									(motorValues.fMechPower == 0.0 ? "- - -" : FormatPowerValue(motorValues.fMechPower)),
									""
							)
							.addRow(
									ApplicationPel.getContext().getResources().getString(R.string.MotorEfficiency),
									(motorValues.fEfficiencyPercent == 0.0 ? "- - -" : String.format(Locale.getDefault(), "%.02f %%", motorValues.fEfficiencyPercent)),
									""
							)
							.addRow(
									ApplicationPel.getContext().getResources().getString(R.string.MotorTorque),
									(motorValues.fTorque == 0.0 ? "- - -" : String.format(Locale.getDefault(), "%.02f %s", motorValues.fTorque,ApplicationPel.getContext().getResources().getString(R.string.TorqueUnits))),
									""
							)
							.addRow(
									ApplicationPel.getContext().getResources().getString(R.string.MotorSpeed),
									((motorValues.fSpeed != 0.0) ? String.format(Locale.getDefault(),"%.0f %s", (motorValues.fSpeed), ApplicationPel.getContext().getResources().getString(R.string.RPM)) : "- - -"),
									""
							)
							.build()
			);
		}
	}

	/**
	 * Result holder: mechanical power in kW, efficiency in percent (0 to 100 after clamping),
	 * torque in Nm and speed in rpm; all four are 0.0 when nothing could be computed.
	 */
	static class MotorDisplayValues{
		final double fMechPower;
		final double fEfficiencyPercent;
		final double fTorque;
		final double fSpeed;

		MotorDisplayValues(double fMechPower,double fEfficiencyPercent, double fTorque, double fSpeed){
	    	this.fMechPower = fMechPower;
			this.fEfficiencyPercent = fEfficiencyPercent;
	    	this.fTorque = fTorque;
			this.fSpeed = fSpeed;
		}

	}

	/**
	 * Derives the motor page values from absolute input power and the stored nameplate data. It
	 * scales the MotorsList rating for 60 Hz if asked, computes the rated three-phase input,
	 * solves efficiency iteratively, and then places the resulting mechanical power on a straight
	 * torque–speed line to get speed and torque.
	 */
	private static MotorDisplayValues CalculateMotorValues(final SharedPreferences prefs, final double fPowerTotal_kW)
	{
		// Get index into MotorsList[] array for the motor nameplate parameters we will use
		int nMotorIndex =  prefs.getInt(
				ApplicationPel.getContext().getString(
						R.string.menu_in_motor_list_key
				),
				// Default value is 'first in the list'
				0
		);

		// Every nameplate setting defaults to 0 when not stored; a zero voltage, current or PF
		// makes the rated input 0 and the method returns all zeros further down.
		int nRPM_rated = prefs.getInt(ApplicationPel.getContext().getString(R.string.menu_RPM_rated_key), 0);
		int nVoltage_rated = prefs.getInt(ApplicationPel.getContext().getString(R.string.menu_voltage_rated_key), 0);
		double fCurrent_rated = prefs.getFloat(ApplicationPel.getContext().getString(R.string.menu_current_rated_float_key), 0.0f);
		double fPF_rated = prefs.getFloat(ApplicationPel.getContext().getString(R.string.menu_PF_rated_float_key), 0.0f);
		boolean bFreq60Hz = prefs.getBoolean(ApplicationPel.getContext().getString(R.string.motor_freq_is_60_key), false);


		// The stored index selects the MotorsList entry and must be a valid position in that
		// array; the same index is passed to GetEfficiencyFromIterative for the coefficients.
		double fMotorKW = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].fKW;
		int nRPM = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].nRPM;

		// Rating and synchronous speed both scale by 6/5 when the 60 Hz flag is set; the rated
		// speed read from preferences is left as stored.
		if (bFreq60Hz) {
			// if motor nameplate is for 50Hz, adjust for 60Hz
			fMotorKW *= 1.2;
			// Integer arithmetic: adding 2 before dividing by 5 rounds up when the fraction is at
			// least 0.6. Example: 1500 gives 9002 / 5 = 1800, 1450 gives 8702 / 5 = 1740, and 3
			// gives 20 / 5 = 4.
			nRPM = (nRPM * 6 + 2) / 5;
		}


		// These zeros are what the motor page shows as dashes when the speed branch below is
		// skipped.
		double fMechPower = 0.0;
		double fTorque = 0.0;
		double fSpeed = 0.0;
		double fEfficiencyPercent = 0.0;
		// Exact zero input power returns all zeros before any division is reached.
		if(fPowerTotal_kW == 0){
			return new MotorDisplayValues(0.0, 0.0,0.0, 0.0);
		}

		// Only the magnitude is used, so power flowing in either direction gives the same figures.
		double fInputPower = StrictMath.abs(fPowerTotal_kW);
		// Example: 400 V × 10 A × 0.85 × 1.732 / 1000 ≈ 5.889 kW; abs keeps a negative stored PF
		// from giving a negative rating.
		double fRatedApparentPower = StrictMath.abs(nVoltage_rated * fCurrent_rated * fPF_rated * fSQRT3 / 1000);// script title: P_rated_3ph_in_kW

		// A zero rating would make x = P_in / P_rated a division by zero in
		// GetEfficiencyFromIterative, so zeros are returned here instead.
		if (fRatedApparentPower == 0.0) {
			return new MotorDisplayValues(0.0, 0.0,0.0, 0.0);
		}

		// Returned as a fraction clamped to 0..1, so the percentage below lies in 0..100.
		double fRatedEfficiencyPercent = GetEfficiencyFromIterative(fInputPower,fMotorKW, fRatedApparentPower, nMotorIndex);

		fEfficiencyPercent  = fRatedEfficiencyPercent * 100.0;
		// Example: efficiency 0.9 with 5.0 kW input gives 4.5 kW of mechanical power.
		fMechPower = fRatedEfficiencyPercent * fInputPower;

		// Speed and torque are computed only when efficiency is positive; a clamped efficiency of
		// 0 leaves both at 0.
		if (fEfficiencyPercent > 0.0)
		{
			// Get synchronous speed in rps
			double f_Nsync_rps = nRPM;
			// Synchronous speed in revolutions per second: 1500 rpm gives 25.
			f_Nsync_rps /= 60.0;

			// Calculate motor properties at this load
			// Linear load model: torque in Nm against speed
			double fSpeedSlope = fTORQUE_MULTIPLIER * fMotorKW / nRPM_rated / (nRPM_rated/60.0 - f_Nsync_rps);
			// Puts zero torque at synchronous speed: with the example slope, 26.53 × 25 ≈ 663.1
			// Nm.
			double fTorqueIntercept = -(fSpeedSlope) * f_Nsync_rps;
			// Mechanical power P kW = T × 2πn / 1000 with T = slope × n + intercept gives slope·n²
			// + intercept·n − 1000P/2π = 0; this is the square root of that quadratic's
			// discriminant divided by slope².
			double fRadical = StrictMath.sqrt(fTorqueIntercept*fTorqueIntercept + 2000.0 * fSpeedSlope * fMechPower / Math.PI);
			// The two roots converted from rps to rpm (the 60 / 2 folds in the 2·slope of the
			// quadratic formula). For the example at 4 kW the radical is about 610.1 and this
			// candidate is about 1440 rpm.
			double fSpeedCandidate1 = (-(fTorqueIntercept) - fRadical) * 30.0 / fSpeedSlope;
			// The other root is about 60 rpm in the example; the one nearer the synchronous speed
			// nRPM, here 1440, is kept.
			double fSpeedCandidate2 = (-(fTorqueIntercept) + fRadical) * 30.0 / fSpeedSlope;

			// take the speed closest to the synchronous speed
			fSpeed = (StrictMath.abs(fSpeedCandidate2 - nRPM) < StrictMath.abs(fSpeedCandidate1 - nRPM) ? fSpeedCandidate2 : fSpeedCandidate1);

			// Torque read off the line at the chosen speed: −26.53 × 24 + 663.1 ≈ 26.5 Nm for the
			// example, the rated torque at rated power.
			fTorque = (fSpeedSlope * (fSpeed/60.0) + fTorqueIntercept);
		}

		// When the speed branch was skipped this carries the computed efficiency and power with
		// zero torque and speed.
		return new MotorDisplayValues(fMechPower, fEfficiencyPercent, fTorque, fSpeed);
	}

	/**
	 * Iteratively calculates the motor efficiency (0..1) from the input power,
	 * using the motor's fitted a0..a3 coefficients.
	 */
	private static double GetEfficiencyFromIterative(double P_input_kW, double P_nameplate_kW, double P_rated_3ph_in_kW, int nMotorIndex)
	{
		// Coefficients of the same MotorsList entry that supplied the kW and rpm ratings.
		double Coef_a0 = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].fCoefA0;
		double Coef_a1 = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].fCoefA1;
		double Coef_a2 = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].fCoefA2;
		double Coef_a3 = RealTimeMotorOptionsFragment.MotorsList[nMotorIndex].fCoefA3;


		if(android.os.Debug.isDebuggerConnected()) {
			// some debugger is connected
			Coef_a0 = 0.07225254 ;
			Coef_a1 =  0.01296929 ;
			Coef_a2 = 0.13619626 ;
			Coef_a3 = -0.0144524 ;
		}


		// parm meanings:
		//   P_input_kW         - average value in kW of motor input from power analyzer
		//   P_nameplate_kW     - motor's rated KW from nameplate
		//   P_rated_3ph_in_kW  - 3 ph Pinput_kW at rated load based upon measured data (V, I, and PF) from nameplate
		final int numIterations = 400;//put a lid on our search


		// Starting guess; the loop below converges from it to the fixed point of the update.
		double Efficiency_curr = 0.30;//initial guess
		double Efficiency_prev;
		int testNo;


		// Input as a fraction of the rated input: 2.9445 kW against 5.889 kW gives 0.5.
		double x = P_input_kW / P_rated_3ph_in_kW;
		// Together y = x × η × z reduces to P_in × η / P_nameplate, the estimated output as a
		// fraction of nameplate power.
		double z = P_rated_3ph_in_kW / P_nameplate_kW;
		// If the change never drops below 0.0001 within 400 passes, the last estimate is used as
		// it stands.
		for (testNo = 0; testNo < numIterations; testNo++)
		{
			double y = x * Efficiency_curr * z;
			double y2 = y*y;
			Efficiency_prev = Efficiency_curr;
			// The update has the form output / (output + a cubic in y). Example with x = z = 1 and
			// only a0 = 0.05 non-zero: 0.30 → 0.857 → 0.945 → 0.950, settling at 0.95 where η = η
			// / (η + 0.05).
			double curr_val = (y + (Coef_a0) + (Coef_a1  * y) + (Coef_a2  * y2) + (Coef_a3 * y2 * y));
			if(curr_val != 0){//division protect
				Efficiency_curr = y  / curr_val;
			} else {
				// curr_val is 0 here, so the estimate becomes 0 and is compared with the previous
				// guess like any other step.
				Efficiency_curr = curr_val;
			}

			// Stops once two successive estimates differ by less than 0.0001.
			if(StrictMath.abs(Efficiency_curr - Efficiency_prev) < 0.0001){
				break;
			}
		}

		// Checked in this order: NaN fails both comparisons, so it reaches the isNaN branch; the
		// result always ends within 0..1.
		if(Efficiency_curr < 0){
			Log.w("FrameValues", "CalculateMotorValue Efficiency_curr:" + Efficiency_curr);
			Efficiency_curr = 0.0;
		}
		else
		if(Double.isNaN(Efficiency_curr)){
			Efficiency_curr = 0.0;
			Log.w("FrameValues", "CalculateMotorValue Efficiency_curr: not available");
		}
		else
		if(Efficiency_curr > 1){
			// Values above 1 are capped at 1, so the motor page never shows more than 100 %
			// efficiency.
			Log.w("FrameValues", "CalculateMotorValue Efficiency_curr:" + Efficiency_curr);
			Efficiency_curr = 1.0;
		}
		return Efficiency_curr;
	}

	/**
	 * Chooses decimals by magnitude: below 10 three, below 100 two, otherwise one, using the
	 * absolute value so negatives fall in the same band. Examples: 7.5 gives "7.500 kW", 42.123
	 * gives "42.12 kW", 150.06 gives "150.1 kW" and −12.3 gives "-12.30 kW"; the default locale
	 * may print a comma as the decimal separator.
	 */
	static public String FormatPowerValue(double fValue){
		String strText;
		if (StrictMath.abs(fValue) < 10) {
			strText = String.format(Locale.getDefault(),"%.03f %s", fValue, "kW");
		} else if (StrictMath.abs(fValue) < 100) {
			strText = String.format(Locale.getDefault(),"%.02f %s", fValue, "kW");
		} else {
			strText = String.format(Locale.getDefault(),"%.01f %s", fValue, "kW");
		}
		return strText;
	}

}
