package de.belsara.common_libs.util;

import java.util.HashMap;
import java.util.Map;

/** Plain-text meanings of the ADAC codes sent in the assignment remarks. */
public final class PortaUtil {
    private static final Map<String, String> TUER_ART = new HashMap<>();
    private static final Map<String, String> SCHWIERIGKEITSGRAD = new HashMap<>();
    private static final Map<String, String> MA_LP = new HashMap<>();

    static {
        TUER_ART.put("2", "2-türig");
        TUER_ART.put("3", "3-türig");
        TUER_ART.put("4", "4-türig");
        TUER_ART.put("5", "5-türig");
        TUER_ART.put("S", "Schiebetür");
        TUER_ART.put("F", "Flügeltür");
        TUER_ART.put("H", "Heckklappe");
        SCHWIERIGKEITSGRAD.put("0", "keine Angabe");
        SCHWIERIGKEITSGRAD.put("1", "leicht");
        SCHWIERIGKEITSGRAD.put("2", "mittel");
        SCHWIERIGKEITSGRAD.put("3", "schwer");
        SCHWIERIGKEITSGRAD.put("4", "sehr schwer");
        MA_LP.put("M", "Mitglied");
        MA_LP.put("NM", "Nichtmitglied");
        MA_LP.put("PM", "Plus-Mitglied");
        MA_LP.put("PR", "Premium-Mitglied");
        MA_LP.put("LP", "Leistungspaket");
        MA_LP.put("KLP", "kein Leistungspaket");
    }

    private PortaUtil() {
    }

    /** Door kind for the code; an unknown code is returned as it is, null stays null. */
    public static String getTuerArt(String code) {
        return lookup(TUER_ART, code, code);
    }

    /** Difficulty level for the code; an unknown code is returned as it is, null stays null. */
    public static String getSchwierigkeitsgrad(String code) {
        return lookup(SCHWIERIGKEITSGRAD, code, code);
    }

    /**
     * Member / service-package info for the code, or null when there is none (the callers append
     * it in parentheses only when found).
     */
    public static String getMaLpInfos(String code) {
        return lookup(MA_LP, code, null);
    }

    private static String lookup(Map<String, String> table, String code, String fallback) {
        if (code == null) {
            return null;
        }
        String value = table.get(code.trim().toUpperCase());
        return value != null ? value : fallback;
    }
}
