/*
 * Swipe game modes, with their server strings, detector ids and per-mode rules. Training is local
 * only: it has no server string or detector id, shouldSendToServer returns false for it, and
 * parseServerString never produces it. Every switch covers each constant, so the trailing throws
 * are reached only by a constant that a switch does not list.
 */
package io.prover.common.v1.transport.model.game;

public enum GameMode {
    Training, FixLengthSwype, InfiniteLengthSwype, InfiniteLengthIncreasingDifficulty;

    /**
     * Lowercases first, so "FIX_LENGTH_SWYPE" parses too; an unknown string throws
     * IllegalArgumentException instead of returning null, unlike Currency.parse.
     */
    public static GameMode parseServerString(String gameTypeString) {
        String lowerCaseString = gameTypeString.toLowerCase();
        switch (lowerCaseString) {
            case "fix_length_swype":
                return FixLengthSwype;
            case "infinite_length_swype":
                return InfiniteLengthSwype;
            case "infinite_length_swype_increasing_difficulty":
                return InfiniteLengthIncreasingDifficulty;
            default:
                throw new IllegalArgumentException("Can't parse game type: " + lowerCaseString);
        }
    }

    /**
     * Inverse of parseServerString for the three server modes; Training throws, so callers check
     * shouldSendToServer first.
     */
    public String toServerString() {
        switch (this) {
            case FixLengthSwype:
                return "fix_length_swype";
            case InfiniteLengthSwype:
                return "infinite_length_swype";
            case InfiniteLengthIncreasingDifficulty:
                return "infinite_length_swype_increasing_difficulty";
        }
        throw new IllegalArgumentException("Not implemented for: " + this);
    }

    public boolean shouldSendToServer() {
        switch (this) {
            case Training:
                return false;
            case FixLengthSwype:
            case InfiniteLengthSwype:
            case InfiniteLengthIncreasingDifficulty:
                return true;
        }
        throw new IllegalArgumentException("Not implemented for: " + this);
    }

    /**
     * Ids 1 to 3 for the server modes; Training throws.
     */
    public int toDetectorGameTypeId() {
        switch (this) {
            case FixLengthSwype:
                return 1;
            case InfiniteLengthSwype:
                return 2;
            case InfiniteLengthIncreasingDifficulty:
                return 3;
        }
        throw new IllegalArgumentException("Not implemented for: " + this);
    }

    /**
     * The fixed-length and training modes return true; the two infinite modes, which GameData
     * ranks by count, return false.
     */
    public boolean isSwypeCodeFailMeansGameFail() {
        switch (this) {
            case FixLengthSwype:
            case Training:
                return true;
            case InfiniteLengthSwype:
            case InfiniteLengthIncreasingDifficulty:
                return false;
        }
        throw new IllegalArgumentException("Not implemented for: " + this);
    }
}
