/*
 * Date and time helpers that work on java.util.Date through Calendar, and on "yyyy-MM-dd" strings
 * that may carry a time part after a space. The methods that split date strings by hand act only
 * when the first '-' is at index 4; otherwise they return 0 or the input unchanged. Fields are
 * read through ArbConvert.StrToInt, so a non-numeric field becomes 0 rather than throwing. Other
 * caught exceptions are logged under ArbStandard005, and results are rebuilt with zero-padded
 * month and day.
 */
package arb.mhm.arbstandard;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ArbDateTime {

    //======== Date Time >>
    public static int TimeToInt(String pPara) {
        int iRet = 0;
        try {
            // Colons are stripped and the rest is read as a number: "12:30" gives 1230 and
            // "08:05:30" gives 80530. A null argument is caught and gives 0.
            pPara = pPara.replace(":", "");
            iRet = ArbConvert.StrToInt(pPara);
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return iRet;
    }

    public static Date addDay(Date addate, int countDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(addate);
        // Calendar.add carries across month and year ends, so the last day of a year plus one day
        // is the first day of the next year; negative counts go back.
        cal.add(Calendar.DAY_OF_YEAR, countDay);
        return cal.getTime();
    }

    public static Date addMonth(Date addate, int countMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(addate);
        // Calendar.add keeps the day within the target month, so day 31 plus one month lands on
        // the last day of February.
        cal.add(Calendar.MONTH, countMonth);
        return cal.getTime();
    }

    public static Date addYear(Date addate, int countYear) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(addate);
        cal.add(Calendar.YEAR, countYear);
        return cal.getTime();
    }

    public static String getDateNowMySQL() {
        String DateTime = "";
        try {
            Calendar cal = Calendar.getInstance();
            int Year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1 below.
            int Month = cal.get(Calendar.MONTH);
            int Day = cal.get(Calendar.DAY_OF_MONTH);

            DateTime = Integer.toString(Year);
            if (Integer.toString(Month + 1).length() == 1) {
                DateTime += "-0" + Integer.toString(Month + 1);
            }
            else {
                DateTime += "-" + Integer.toString(Month + 1);
            }

            if (Integer.toString(Day).length() == 1) {
                DateTime += "-0" + Integer.toString(Day);
            }
            else {
                DateTime += "-" + Integer.toString(Day);
            }
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        // Always appended, even after an exception, so the time portion is zero and the result has
        // the shape "yyyy-MM-dd 00:00:00.0".
        DateTime = DateTime + " 00:00:00.0";
        return DateTime;
    }

    public static String getDateTimeNowMySQL() {
        String DateTime = "";
        try {
            Calendar cal = Calendar.getInstance();
            int Year = cal.get(Calendar.YEAR);
            int Month = cal.get(Calendar.MONTH);
            int Day = cal.get(Calendar.DAY_OF_MONTH);

            DateTime = Integer.toString(Year);
            if (Integer.toString(Month + 1).length() == 1) {
                DateTime += "-0" + Integer.toString(Month + 1);
            }
            else {
                DateTime += "-" + Integer.toString(Month + 1);
            }

            if (Integer.toString(Day).length() == 1) {
                DateTime += "-0" + Integer.toString(Day);
            }
            else {
                DateTime += "-" + Integer.toString(Day);
            }

            // The date comes from Calendar and the time from a separate new Date(), formatted in
            // the default time zone; any exception returns an empty string.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date d = new Date();
            String time = df.format(d);
            DateTime = DateTime + " ";
            DateTime = DateTime + time;
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
            DateTime = "";
        }
        return DateTime;
    }

    public static int getDay(Date pPara) {
        int iRet = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(pPara);
        // Day of the year (1 to 366), not the day of the month.
        iRet = cal.get(Calendar.DAY_OF_YEAR);
        return iRet;
    }

    /**
     * Gives an approximate day count that treats every year as 365 days and every month as 30.
     * Year Y, month 3, day 15 gives Y*365 + 2*30 + 15. A missing second '-' makes substring throw,
     * which is logged, and 0 is returned.
     */
    public static int getDayOfDate(String pPara) {
        int iRet = 0;
        try {
            int iloc = pPara.indexOf("-");
            if (iloc == 4) {
                int iYear = ArbConvert.StrToInt(pPara.substring(0, iloc));
                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf("-");
                int iMonth = ArbConvert.StrToInt(pPara.substring(0, iloc));
                iMonth = iMonth - 1;

                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf(" ");
                int iDay = 0;
                // A space marks a trailing time part; only the text before it is read as the day.
                if (iloc > 0) {
                    iDay = ArbConvert.StrToInt(pPara.substring(0, iloc));
                    pPara = pPara.substring((iloc + 1) - 1, pPara.length());
                }
                else {
                    iDay = ArbConvert.StrToInt(pPara);
                }
                iRet = (iYear * 365) + (iMonth * 30) + iDay;
            }
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return iRet;
    }

    public static int getYear(Date pPara) {
        int iRet = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(pPara);
        iRet = cal.get(Calendar.YEAR);
        return iRet;
    }

    public static int getYear(String pPara) {
        int iRet = 0;
        try {
            int iloc = pPara.indexOf("-");
            if (iloc == 4) {
                iRet = ArbConvert.StrToInt(pPara.substring(0, iloc));
            }
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return iRet;
    }

    /**
     * Shifts the date by iPara days through Calendar, which carries across month and year ends,
     * and re-appends any time part unchanged.
     */
    public static String incDay(String pPara, int iPara) {
        String sRet = pPara;
        try {
            int iloc = pPara.indexOf("-");
            if (iloc == 4) {
                int iYear = ArbConvert.StrToInt(pPara.substring(0, iloc));
                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf("-");
                int iMonth = ArbConvert.StrToInt(pPara.substring(0, iloc));
                iMonth = iMonth - 1;

                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf(" ");
                int iDay = 0;
                String sTime = "";
                if (iloc > 0) {
                    iDay = ArbConvert.StrToInt(pPara.substring(0, iloc));
                    // (iloc + 1) - 1 equals iloc, so sTime keeps its leading space, such as "
                    // 10:00", and is glued back after the day.
                    sTime = pPara.substring((iloc + 1) - 1, pPara.length());
                }
                else {
                    iDay = ArbConvert.StrToInt(pPara);
                }

                Calendar cal = Calendar.getInstance();
                // Only the year, month and day are set, and only those are read back, so the
                // time-of-day fields from getInstance do not matter.
                cal.set(iYear, iMonth, iDay);
                cal.add(Calendar.DAY_OF_MONTH, iPara);
                iYear = cal.get(Calendar.YEAR);
                iMonth = cal.get(Calendar.MONTH);
                iDay = cal.get(Calendar.DAY_OF_MONTH);

                // Built from the end: day 5 with " 10:00" becomes "-05 10:00", month 3 makes it
                // "-03-05 10:00", then the year is prefixed.
                String rDay = Integer.toString(iDay) + sTime;
                if (iDay <= 9) {
                    rDay = "0" + rDay;
                }
                rDay = "-" + rDay;

                int rMonth = iMonth + 1;
                String sMonth = Integer.toString(rMonth) + rDay;
                if (rMonth <= 9) {
                    sMonth = "0" + sMonth;
                }
                sMonth = "-" + sMonth;

                sRet = Integer.toString(iYear) + sMonth;
            }
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return sRet;
    }

    /**
     * The day is copied unchanged, so day 31 moved into a 30-day month stays 31 in the text. Any
     * time part is re-appended as in incDay.
     */
    public static String incMonth(String pPara, int iPara) {
        String sRet = pPara;
        try {
            int iloc = pPara.indexOf("-");
            if (iloc == 4) {
                int iYear = ArbConvert.StrToInt(pPara.substring(0, iloc));
                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf("-");
                int iMonth = ArbConvert.StrToInt(pPara.substring(0, iloc));
                iMonth = iMonth - 1;

                pPara = pPara.substring(iloc + 1, pPara.length());
                iloc = pPara.indexOf(" ");
                int iDay = 0;
                String sTime = "";
                if (iloc > 0) {
                    iDay = ArbConvert.StrToInt(pPara.substring(0, iloc));
                    sTime = pPara.substring((iloc + 1) - 1, pPara.length());
                }
                else {
                    iDay = ArbConvert.StrToInt(pPara);
                }

                // the month only changes when the result stays within the same year
                int iNewMonth = iMonth + iPara;
                // iMonth is zero-based, so the eleventh month (index 10) plus 3 gives 13, which is
                // outside 0..11, and the original month is kept.
                if (iNewMonth <= 11 && iNewMonth >= 0) {
                    iMonth = iNewMonth;
                }

                String rDay = Integer.toString(iDay) + sTime;
                if (iDay <= 9) {
                    rDay = "0" + rDay;
                }
                rDay = "-" + rDay;

                int rMonth = iMonth + 1;
                String sMonth = Integer.toString(rMonth) + rDay;
                if (rMonth <= 9) {
                    sMonth = "0" + sMonth;
                }
                sMonth = "-" + sMonth;

                sRet = Integer.toString(iYear) + sMonth;
            }
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return sRet;
    }

    /**
     * Turns a count of seconds into "HH:MM:SS", dropping the hour part when under one hour: 3725
     * gives 1 h, 2 m and 5 s, so "01:02:05", while 125 gives "02:05". Hours are not capped, so 100
     * hours prints "100:00:00".
     */
    public static String intToTime(long s) {
        int h = 0, m = 0;
        while (s >= 3600) {
            h++;
            s -= 3600;
        }
        while (s >= 60) {
            m++;
            s -= 60;
        }

        int ms = (int) s;
        String rString = "";
        try {
            if (h > 0) {
                if (h < 10) { rString = "0"; }
                rString += Integer.toString(h);
                rString += ":";
            }

            if (m < 10) { rString += "0"; }
            rString += Integer.toString(m);
            rString += ":";

            if (ms < 10) { rString += "0"; }
            rString += Integer.toString(ms);
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return rString;
    }

    public static Date strToDate(String pPara) {
        Date dDate = new Date();
        try {
            // Locale.US keeps digit parsing independent of the device locale. Parsing reads a
            // leading "yyyy-MM-dd" and does not require trailing text such as a time to match. On
            // failure the current date and time from new Date() are returned.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dDate = dt.parse(pPara);
        } catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard005", txtError);
        }
        return dDate;
    }
}
