package utils;

public class Validation {

    // 1 to 16 Latin letters or digits
    public static boolean isDevicePass(String s) {
        return s != null && s.matches("[A-Za-z0-9]{1,16}");
    }

    // empty, or digits with ':' '-' ';'
    public static boolean isTimetable(String s) {
        return s != null && s.matches("[0-9:;-]*");
    }

    // a decimal number, sign allowed: balances and hardware versions
    public static boolean isBalance(String s) {
        return s != null && s.matches("[+-]?[0-9]+(\\.[0-9]+)?");
    }

    // an unsigned decimal number
    public static boolean isEncapsVer(String s) {
        return s != null && s.matches("[0-9]+(\\.[0-9]+)?");
    }
}
