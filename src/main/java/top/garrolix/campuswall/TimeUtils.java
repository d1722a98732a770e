package top.garrolix.campuswall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The server's timestamps (ISO 8601, or "yyyy-MM-dd HH:mm:ss") for reading. */
public final class TimeUtils {
    private TimeUtils() {}

    private static Date parse(String raw) {
        if (raw == null) return null;
        String value = raw.trim().replaceFirst("\\.\\d+", "");
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try { return format.parse(value); } catch (ParseException ignored) { }
        }
        return null;
    }

    /** 刚刚, N 分钟前, N 小时前, N 天前 within a week; the date and time after; raw text when unreadable. */
    public static String format(String raw) {
        Date date = parse(raw);
        if (date == null) return raw == null ? "" : raw;
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return (minutes / 60) + "小时前";
        if (minutes < 7 * 24 * 60) return (minutes / (24 * 60)) + "天前";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /** The date alone; raw text when unreadable. */
    public static String formatDate(String raw) {
        Date date = parse(raw);
        if (date == null) return raw == null ? "" : raw;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
