/*
 * Date and time helpers: formatting of durations and timestamps, a time-of-day bucket from the
 * current hour, and a check-digit rewrite of a number. formatTimestamp uses the shared static
 * dateTimeFormat and locks on it, because SimpleDateFormat is not thread-safe.
 */
package app.util3;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间相关工具方法
 */
public abstract class DateTimeUtils {
    
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.getDefault()
    );
    
    /**
     * 将毫秒数转换为分秒格式字符串
     * @param time 毫秒数
     * @return 格式化后的字符串，如：2分0秒
     */
    public static String formatDuration(long time) {
        // Whole hours are dropped. For example, 3,725,000 ms is 3725 s, which gives 62 % 60 = 2
        // minutes and 5 seconds, formatted as "2分5秒".
        return String.format("%d分%d秒",
                time / 1000 / 60 % 60,  // 分钟（不含小时部分）
                time / 1000 % 60);      // 剩余秒数
    }
    
    /**
     * 时间部分枚举
     */
    public enum TimeOfDay {
        MORNING,    // 上午
        AFTERNOON,  // 下午
        EVENING     // 晚上
    }
    
    /**
     * 获取字符串校验位
     * @param number 原始字符串
     * @return 添加校验位后的字符串
     */
    public static String appendCheckDigit(long number) {
        String digits = String.valueOf(number);
        if(digits.length() < 2) {
            return digits;
        }
        
        StringBuilder numberStr = new StringBuilder(digits);
        // The check digit replaces the second-to-last digit. For 12345, deleting it leaves 1235,
        // the sum 1+2+3+5 = 11 gives 11 % 10 = 1, and inserting 1 at index 3 gives 12315. Numbers
        // with fewer than two digits come back unchanged.
        numberStr.deleteCharAt(digits.length() - 2);
        
        // 计算校验和
        int checkDigit = 0;
        char[] chars = numberStr.toString().toCharArray();
        for (char ch : chars) {
            int digit = Character.getNumericValue(ch);
            checkDigit += digit;
        }
        checkDigit = checkDigit % 10;
        // 使用StringBuilder在指定位置插入校验位
        numberStr.insert(digits.length() - 2, checkDigit);
        
        return numberStr.toString();
    }
    
    /**
     * 根据当前时间判断时间段
     */
    public static TimeOfDay getTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 6 to 11 map to MORNING and 12 to 17 to AFTERNOON. Every other hour, including 0 to
        // 5, maps to EVENING.
        if (currentHour >= 6 && currentHour < 12) {
            return TimeOfDay.MORNING;
        } else if (currentHour >= 12 && currentHour < 18) {
            return TimeOfDay.AFTERNOON;
        } else {
            return TimeOfDay.EVENING;
        }
    }
    
    /**
     * 格式化时间戳
     * @param timestamp 秒时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatTimestamp(long timestamp) {
        synchronized (dateTimeFormat) {
            // The input is in seconds and is multiplied by 1000 for Date. For example, 60 becomes
            // 60000 ms, which is formatted in the default time zone.
            return dateTimeFormat.format(new Date(timestamp * 1000));
        }
    }
}
