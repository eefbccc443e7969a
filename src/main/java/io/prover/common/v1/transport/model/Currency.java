/*
 * Maps currencies between the enum, lowercase server names and java.util.Currency. parse matches
 * case-insensitively and returns null for unknown names; toServerName gives the lowercase name,
 * Proof included through the fallback, so parse accepts every output.
 */
package io.prover.common.v1.transport.model;

public enum Currency {
    Proof, Usd, Eur, Rub, Vnd;

    public static Currency parse(String name) {
        switch (name.toLowerCase()) {
            case "proof":
                return Proof;
            case "eur":
                return Eur;
            case "usd":
                return Usd;
            case "rub":
                return Rub;
            case "vnd":
                return Vnd;
        }
        return null;
    }

    public String toServerName() {
        switch (this) {
            case Usd:
                return "usd";
            case Eur:
                return "eur";
            case Rub:
                return "rub";
            case Vnd:
                return "vnd";
        }
        return name().toLowerCase();
    }

    /**
     * Uses the uppercased name as the ISO code; getInstance throws IllegalArgumentException for a
     * code it does not know.
     */
    public java.util.Currency getSystemCurrency() {
        return java.util.Currency.getInstance(name().toUpperCase());
    }
}
