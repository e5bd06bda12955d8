/*
 * Enumerates call outcomes, each tied to a fixed integer code. The codes come in groups with gaps:
 * 0-6, 11, 21-23 and 31-38. getId gives a constant's code, and getValue maps a code back to its
 * constant.
 */
package com.torbeto.ezuc.client.outboundfilter;

public enum CallResultType {
    ANSWERED(0),
    NO_ANSWERED(1),
    BUSY(2),
    DND(3),
    CANCELED_CALLER_HANGUP(4),
    CANCELED_ANSWERED_ELSEWHERE(5),
    TRANSFER(6),
    BLOCKED(11),
    FAILED_UNKNOWN(21),
    FAILED_ROUTIG_ERROR(22),
    FAILED_CONGESTION(23),
    NO_DIAL_RUN_OUT_TIME(31),
    NO_DIAL_TIME_QUOTA_EXHAUSTED(32),
    NO_DIAL_NO_PERMISSION(33),
    NO_DIAL_FORBIDDEN_TIME(34),
    NO_DIAL_WRONG_NO(35),
    NO_DIAL_IN_BLOCK_LIST(36),
    NO_DIAL_EMP_OFF_DUTY(37),
    NO_DIAL_TRUNK_LINE_NOT_READY(38);

    /**
     * The integer code assigned to the constant; it never changes after construction.
     */
    private int id;

    private CallResultType(int val) {
        id = val;
    }

    public int getId() {
        return id;
    }

    /**
     * Reverses getId through an explicit switch, not a loop over values(), so any new constant
     * needs its own case here as well. For example, getValue(22) returns FAILED_ROUTIG_ERROR,
     * while a code in a gap such as 7 or 24 falls to the default and returns null, so callers must
     * check for null.
     */
    public static CallResultType getValue(int val) {
        switch (val) {
            case 0:
                return ANSWERED;
            case 1:
                return NO_ANSWERED;
            case 2:
                return BUSY;
            case 3:
                return DND;
            case 4:
                return CANCELED_CALLER_HANGUP;
            case 5:
                return CANCELED_ANSWERED_ELSEWHERE;
            case 6:
                return TRANSFER;
            case 11:
                return BLOCKED;
            case 21:
                return FAILED_UNKNOWN;
            case 22:
                return FAILED_ROUTIG_ERROR;
            case 23:
                return FAILED_CONGESTION;
            case 31:
                return NO_DIAL_RUN_OUT_TIME;
            case 32:
                return NO_DIAL_TIME_QUOTA_EXHAUSTED;
            case 33:
                return NO_DIAL_NO_PERMISSION;
            case 34:
                return NO_DIAL_FORBIDDEN_TIME;
            case 35:
                return NO_DIAL_WRONG_NO;
            case 36:
                return NO_DIAL_IN_BLOCK_LIST;
            case 37:
                return NO_DIAL_EMP_OFF_DUTY;
            case 38:
                return NO_DIAL_TRUNK_LINE_NOT_READY;
            default:
                return null;
        }
    }
}
