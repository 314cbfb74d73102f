/*
 * Maps the integer codes returned by the native getPELDistributionSystem to enum constants, and
 * each constant to a display string resource. The codes run without gaps from 0 to 16, in
 * declaration order. from turns a native code into a constant, and getResourceId turns a constant
 * into text for the UI.
 */
package com.raldanex.pel.devices;

import com.raldanex.pel.R;

/**
 * The Distribution System that the instrument can measure.
 * 
 * From getPELDistributionSystem() function. It will return an int, which is the value of the corresponding element in
 * this enum.
 * 
 */
public enum DistributionSystem {

    SINGLE_PHASE(0),
    SPLIT_PHASE(1),
    THREE_PHASE_THREE_WIRE_I2_MISSING(2),
    THREE_PHASE_THREE_WIRE(3),
    THREE_PHASE_THREE_WIRE_OPEN_I2_MISSING(4),
    THREE_PHASE_THREE_WIRE_OPEN(5),
    THREE_PHASE_THREE_WIRE_Y_I2_MISSING(6),
    THREE_PHASE_THREE_WIRE_Y(7),
    THREE_PHASE_THREE_WIRE_BALANCED(8),
    THREE_PHASE_FOUR_WIRE_Y(9),
    THREE_PHASE_FOUR_WIRE_Y_BALANCED(10),
    THREE_PHASE_FOUR_WIRE_Y_TWO_AND_HALF(11),
    THREE_PHASE_FOUR_WIRE(12),
    THREE_PHASE_FOUR_WIRE_OPEN(13),
    DC_2_WIRE(14),
    DC_3_WIRE(15),
    DC_4_WIRE(16);

    /**
     * The native code for this system; it is the integer the native layer reports, not the
     * ordinal, though the two currently coincide.
     */
    private final int value;

    DistributionSystem(int value) {
        this.value = value;
    }

    /**
     * Scans values() linearly: from(9) returns THREE_PHASE_FOUR_WIRE_Y, while from(17) or from(-1)
     * throws IllegalArgumentException, so callers must handle an unknown native code.
     */
    public static DistributionSystem from(int value) {
        for (DistributionSystem item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        throw new IllegalArgumentException("No system with value " + value);
    }

    public int getResourceId() {
        // Switches on the native code, not on the constant itself. Every constant declared, 0
        // through 16, has a case, so the 0 from default appears only if a new constant is added
        // without a matching case here; 0 is not a valid resource id.
        switch (this.value) {
            case 0:
                return R.string.distribution_system_single_phase;
            case 1:
                return R.string.distribution_system_split_phase;
            case 2:
                return R.string.distribution_system_three_phase_three_wire_delta_i2_missing;
            case 3:
                return R.string.distribution_system_three_phase_three_wire_delta;
            case 4:
                return R.string.distribution_system_three_phase_three_wire_open_delta_i2_missing;
            case 5:
                return R.string.distribution_system_three_phase_three_wire_open_delta;
            case 6:
                return R.string.distribution_system_three_phase_three_wire_y_i2_missing;
            case 7:
                return R.string.distribution_system_three_phase_three_wire_y;
            case 8:
                return R.string.distribution_system_three_phase_three_wire_delta_balanced;
            case 9:
                return R.string.distribution_system_three_phase_four_wire_y;
            case 10:
                return R.string.distribution_system_three_phase_four_wire_y_balanced;
            case 11:
                return R.string.distribution_system_three_phase_four_wire_y_two_and_half;
            case 12:
                return R.string.distribution_system_three_phase_four_wire_delta;
            case 13:
                return R.string.distribution_system_three_phase_four_wire_open_delta;
            case 14:
                return R.string.distribution_system_dc_two_wire;
            case 15:
                return R.string.distribution_system_dc_three_wire;
            case 16:
                return R.string.distribution_system_dc_four_wire;
            default:
                return 0;
        }
    }

}
