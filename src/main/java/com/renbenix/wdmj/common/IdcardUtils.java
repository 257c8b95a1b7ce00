/*
 * Derives a birth date from an ID number by strict yyyyMMdd parsing of a fixed slice. It then
 * counts whole years of age from that date against the current local calendar.
 */
package com.renbenix.wdmj.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 身份证号码工具: 出生日期及年龄。
 */
public class IdcardUtils {

    /**
     * 18 位号码第 7-14 位, 15 位号码第 7-12 位(年份前补 19)为出生日期; 号码为空、位数不对或日期无效时为 null。
     */
    public static Date getBirthByIdCard(String idNo) {
        if (idNo == null) {
            return null;
        }
        // Surrounding spaces are trimmed before the length check, so a padded number still
        // matches.
        String id = idNo.trim();
        String birth;
        if (id.length() == 18) {
            birth = id.substring(6, 14);
        } else if (id.length() == 15) {
            birth = "19" + id.substring(6, 12);
        } else {
            return null;
        }
        // Locale.US pins the parsing to ASCII digits. A new formatter for each call means no
        // SimpleDateFormat is shared between threads, since it is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects impossible days, such as 30 in February, instead of rolling them
        // into the next month.
        format.setLenient(false);
        try {
            return format.parse(birth);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 到今天的周岁; 出生日期为 null 或在今天之后时为 0。
     */
    public static int getAgeByBirthDay(Date birthDay) {
        if (birthDay == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDay);
        if (birth.after(now)) {
            return 0;
        }
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts one until the birthday has been reached this year, so someone born on 29
        // February turns a year older on 1 March in non-leap years.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
