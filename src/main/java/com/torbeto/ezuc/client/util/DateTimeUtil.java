/*
 * Formats epoch-millisecond timestamps into display strings for bulletins, voicemails, birthdays,
 * message lists and day keys, choosing between 12- and 24-hour clocks. The clock style is detected
 * once when the class loads and kept in a shared static flag that the bulletin, voicemail and
 * message-time formatters read. The relative-time formatters classify a timestamp by testing
 * today, then yesterday, then the same week, then the same year, in that order, and take localized
 * labels from I18NUtil for the first match. Each call builds its own SimpleDateFormat, so no
 * formatter instance is shared between calls.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@MigratedFromMobileApp
public class DateTimeUtil {
	
	/**
	 * False selects a 12-hour pattern with an AM/PM marker. The field is public and writable, so
	 * changing it later affects every call after the change.
	 */
	public static boolean is24HoursTime=false;
	
	static{
		// Runs once at class load. If detection throws anything, including an error from launching
		// a process, the flag falls back to 12-hour.
		try{
			is24HoursTime=is24HoursStyle();
		}catch(Throwable t){
			t.printStackTrace();
			is24HoursTime=false;
		}
		
	}
	public static String getDateTimeStr(long time){
		// Produces a compact stamp with an underscore between the date and a 24-hour time, using
		// the app locale; for example, 14:05:09 gives the suffix _140509.
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss", I18NUtil.getAppLocale());
		return formater.format(new Date(time));
	}
	
    /**
     * 取得 bulletin 的時間字串
     */
    public static String getBulletinTimeStr(long time) {
        
    	// This 24-hour pattern is the default and is replaced only when the detected style is
    	// 12-hour.
    	String dateFormat = "yyyy/MM/dd HH:mm";    	
    	
    	Locale locale =I18NUtil.getAppLocale();
    	
    	if(!is24HoursTime){
    		
    		// Chinese locales put the AM/PM marker before the hour and all others put it after;
    		// for 14:05 in Locale.US the time part reads 02:05 PM.
    		if(!locale.equals(Locale.TAIWAN)
    				&& !locale.equals(Locale.CHINA)
    				&& !locale.equals(Locale.CHINESE)){
    			dateFormat = "yyyy/MM/dd hh:mm a";    
    		}else{
    			dateFormat = "yyyy/MM/dd a hh:mm";  
    		}
    	}    	
    	
    	SimpleDateFormat formater = new SimpleDateFormat(dateFormat, locale);

        return formater.format(new Date(time));
    }
    
    /**
     * 取得 voicemail 的時間字串
     */
    public static String getVoicemailTimeStr(long time) {    	
    	
    	// The pattern is chosen exactly as in getBulletinTimeStr, so both produce the same text
    	// for the same timestamp.
    	String dateFormat = "yyyy/MM/dd HH:mm";    	
    	
    	Locale locale =I18NUtil.getAppLocale();
    	
    	if(!is24HoursTime){
    		if(! locale.equals(Locale.TAIWAN)
    				&& !locale.equals(Locale.CHINA)
    				&& !locale.equals(Locale.CHINESE)){
    			dateFormat = "yyyy/MM/dd hh:mm a";    
    		}else{
    			dateFormat = "yyyy/MM/dd a hh:mm";  
    		}
    		
    	}    	
    	
    	SimpleDateFormat formater = new SimpleDateFormat(dateFormat, locale);

        return formater.format(new Date(time));
    }

    /**
     * 取得 birthday 的字串
     */
    public static String getBirthdayTimeStr(Long time){
        // A null boxed value returns null before it is unboxed for new Date, which would otherwise
        // throw NullPointerException.
        if(time == null)
            return null;

        // Uses the JVM default locale, not the app locale.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");

        return formater.format(new Date(time));
    }

    /**
     * 取得 birthday 的字串
     */
    public static String getBirthdayTimeStr(Date date){
        if(date == null)
            return null;

        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");

        return formater.format(date);
    }
    
	public static String getTimeKey(long msgTime) {
		// Locale.US keeps the digits fixed, so every timestamp on the same local calendar day maps
		// to the same eight-character key whatever the app locale is.
		SimpleDateFormat formater2 = new SimpleDateFormat("yyyyMMdd", Locale.US);

		return formater2.format(new Date(msgTime));
	}

	public static String getTimeStr(long msgTime) {
		// Today has to be tested before yesterday, because isYesterday also accepts every time
		// after yesterday's midnight, including today.
		if (isToday(msgTime)) {
			return I18NUtil.getString("time_today_no_time");
		} else if (isYesterday(msgTime)) {
			return I18NUtil.getString("time_yesterday_no_time");
		} else if (isThisYear(msgTime)) {
			// Dates in the current year drop the year. Within the current week, this MM/dd text is
			// inserted into the weekday label template.
			SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd", Locale.US);

			String date = dateFormater.format(new Date(msgTime));

			if (isWeek(msgTime)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(msgTime);

				int day = cal.get(Calendar.DAY_OF_WEEK);
				if (day == Calendar.MONDAY) {
					return String.format(I18NUtil.getString("time_mon_no_time"), date);
				} else if (day == Calendar.TUESDAY) {
					return String.format(I18NUtil.getString("time_tue_no_time"), date);
				} else if (day == Calendar.WEDNESDAY) {
					return String.format(I18NUtil.getString("time_wed_no_time"), date);
				} else if (day == Calendar.THURSDAY) {
					return String.format(I18NUtil.getString("time_thu_no_time"), date);
				} else if (day == Calendar.FRIDAY) {
					return String.format(I18NUtil.getString("time_fri_no_time"), date);
				} else if (day == Calendar.SATURDAY) {
					return String.format(I18NUtil.getString("time_sat_no_time"), date);
				} else if (day == Calendar.SUNDAY) {
					return String.format(I18NUtil.getString("time_sun_no_time"), date);
				}
			}
			return date;
		} else {
			// Dates from other years keep the full yyyy/MM/dd date.
			SimpleDateFormat formater2 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

			return formater2.format(new Date(msgTime));
		}
	}

    /**
     * 取得 formatedTime 的字串
     */
    public static String getTimeStr(long msgTime, boolean fullTime){
        // True maps to type 1, date with time, and false maps to type 0, date only.
        return getTimeStr(msgTime, fullTime ? 1 : 0);
    }

    /**
     * 取得 msg time 的字串
     * timeType: 0 = date without time, 1 = full time, 2 = time only
     */
    public static String getTimeStr(long msgTime, int timeType) {
    	
    	// The time-of-day text is built first because the today, yesterday, weekday and dated
    	// branches may all use it.
    	String dateFormat = "HH:mm";    	
    	
    	Locale locale =I18NUtil.getAppLocale();
    	
    	if(!is24HoursTime){
    		if(! locale.equals(Locale.TAIWAN)
    				&& !locale.equals(Locale.CHINA)
    				&& !locale.equals(Locale.CHINESE)){
    			dateFormat = "hh:mm a";    
    		}else{
    			dateFormat = "a hh:mm";  
    		}
    		
    	}    	
    	
    	SimpleDateFormat formater = new SimpleDateFormat(dateFormat, locale);

        String timeInDay = formater.format(new Date(msgTime));

        // Type 2 returns only the time. Any type other than 1 or 2 takes the same branches as 0.
        if (timeType == 2) {
            return timeInDay;
        }
        // A timestamp from today shows only the time, whatever the type.
        if (isToday(msgTime)) {
            return timeInDay;
        }
        else if(isYesterday(msgTime)){
            if (timeType == 1) {
                return String.format(I18NUtil.getString("time_yesterday_with_time"), timeInDay);
            } else {
                return I18NUtil.getString("time_yesterday_no_time");
            }
        }

        // The week test runs before the year test, so a timestamp from the current week, but not
        // today or yesterday, gets a weekday label instead of MM/dd.
        if (isWeek(msgTime)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(msgTime);

            int day = cal.get(Calendar.DAY_OF_WEEK);
            if(day == Calendar.MONDAY){
                if(timeType == 1){
                   return String.format(I18NUtil.getString("time_mon_with_time"), timeInDay);
                }
                else{
                    // Without a time, the same with_time template is filled with an empty string
                    // and trimmed, which removes leading or trailing whitespace left around the
                    // empty placeholder.
                    return String.format(I18NUtil.getString("time_mon_with_time"), "").trim();
                }
            }
            else if(day == Calendar.TUESDAY){
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_tue_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_tue_with_time"), "").trim();
                }
            }
            else if(day == Calendar.WEDNESDAY){
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_wed_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_wed_with_time"), "").trim();
                }
            }
            else if(day == Calendar.THURSDAY){
            	
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_thu_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_thu_with_time"), "").trim();
                }
            }
            else if(day == Calendar.FRIDAY){
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_fri_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_fri_with_time"), "").trim();
                }
            }
            else if(day == Calendar.SATURDAY){
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_sat_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_sat_with_time"), "").trim();
                }
            }
            else if(day == Calendar.SUNDAY){
                if(timeType == 1){
                    return String.format(I18NUtil.getString("time_sun_with_time"), timeInDay);
                }
                else{
                    return String.format(I18NUtil.getString("time_sun_with_time"), "").trim();
                }
            }
        }
        else if(isThisYear(msgTime)){
            if (timeType == 1) {
            	SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd", Locale.US);

                return dateFormater.format(new Date(msgTime)) + " " + timeInDay;
            } else {
            	SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd", Locale.US);

                return dateFormater.format(new Date(msgTime));
            }
        }
        else{
            if (timeType == 1) {
            	// Unlike the current-year branch, this formatter uses the JVM default locale.
            	SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd");

                return dateFormater.format(new Date(msgTime)) + " " + timeInDay;
            } else {
            	SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd");

                return dateFormater.format(new Date(msgTime));
            }
        }
        
        // Reached only if the week branch matches none of the weekday constants.
        return "";
    }

    /**
     * Compares against today's local midnight in the default time zone. Any later time, including
     * a future one, counts as today.
     */
    private static boolean isToday(long msgTime) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return (msgTime >= cal.getTimeInMillis());
    }

    private static boolean isYesterday(long msgTime) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Stepping back one day from today's midnight gives yesterday's start, so this test alone
        // is also true for today and depends on callers checking isToday first.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        return (msgTime >= cal.getTimeInMillis());
    }

    private static boolean isThisYear(long msgTime) {
        Calendar today = Calendar.getInstance();
        Calendar msgCal = Calendar.getInstance();

        msgCal.setTimeInMillis(msgTime);

        // Only the calendar year is compared, in the default time zone.
        return (today.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR));
    }

    private static boolean isWeek(long msgTime) {
        Calendar current = Calendar.getInstance();
        int year = current.get(Calendar.YEAR);

        // WEEK_OF_YEAR and the first day of the week follow the default locale's Calendar rules;
        // matching both the year and the week number counts as the same week.
        int week = current.get(Calendar.WEEK_OF_YEAR);

        Calendar msgCal = Calendar.getInstance();
        msgCal.setTimeInMillis(msgTime);

        int msgYear =msgCal.get(Calendar.YEAR);
        int msgWeek =msgCal.get(Calendar.WEEK_OF_YEAR);

        if(year ==msgYear&& week ==msgWeek){
            return true;
        }
        else{
            return false;
        }

    }
    
    /**
     * On Windows, reads the output of the time /t command. On macOS or Unix-like systems, decides
     * from the app locale alone. Any other OS returns false.
     */
    public static boolean is24HoursStyle()throws Exception{

		String os =System.getProperty("os.name").toLowerCase();
		
		Locale locale =I18NUtil.getAppLocale();
		
		boolean is24Hours=false;
		
		if (os.contains("win")) {	
			
			 // A 12-hour reading has a space before the AM/PM marker, so a line with no space
			 // marks the clock as 24-hour.
			 Process uptimeProc = Runtime.getRuntime().exec("cmd /c time /t");
			 
			 BufferedReader in = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));

	         String line;
	         while ((line = in.readLine()) != null) {
	        	// Splitting 14:05 gives one token (24-hour) and 02:05 PM gives two. Any
	        	// single-token line sets true, and nothing sets it back to false.
	        	String[] xx = line.split(" ");
	            if (xx.length == 1){   	
	            	is24Hours=true;
	            }
	         }
	         
		}else if ((os.contains("mac")
						|| os.contains("nix") 
						|| os.contains("nux") 
						|| os.contains("aix"))
						&& !locale.equals(Locale.TAIWAN)
						&&(locale.equals(Locale.CHINA) 
								|| locale.equals(Locale.CHINESE))) {

			// True only when the locale is CHINA or CHINESE; TAIWAN and every other locale stay
			// 12-hour.
			is24Hours=true;
		
		} 
		
		return is24Hours;
				
    }
	
}
