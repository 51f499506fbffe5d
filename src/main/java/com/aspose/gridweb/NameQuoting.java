package com.aspose.gridweb;

// When sheet, book and external names need apostrophes in formula text.
class NameQuoting {
    // Old rule: anything but letters, digits, '_' and '.', or a leading digit.
    static boolean requiresQuotes(String name) {
        if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return true;
            }
        }
        return false;
    }

    // Also quoted: names that read as a cell reference in A1 or R1C1 style.
    static boolean sheetNeedsQuotes(String name, FormulaStringBuilder builder) {
        return requiresQuotes(name) || name.charAt(0) == '.' || isCellName(name.toUpperCase());
    }

    static boolean needsNameQuotes(String name, FormulaStringBuilder builder) {
        return requiresQuotes(name);
    }

    static boolean needsBookQuotes(String name, FormulaStringBuilder builder) {
        return requiresQuotes(name);
    }

    private static boolean isCellName(String s) {
        if (s.matches("R[0-9]*C?[0-9]*|C[0-9]*")) {
            return true;
        }
        if (!s.matches("[A-Z]{1,3}[0-9]{1,7}")) {
            return false;
        }
        int digits = 0;
        while (!Character.isDigit(s.charAt(digits))) {
            digits++;
        }
        return (digits < 3 || s.substring(0, 3).compareTo("XFD") <= 0)
                && Integer.parseInt(s.substring(digits)) <= 1048576;
    }
}
