/*
 * Formats Date values into display text in the device's default time zone. getTimeString builds a
 * SimpleDateFormat on each call and turns any failure into an empty string. The short-form methods
 * compare a date with the current calendar day and choose among a time, a relative day word, a
 * weekday name, or a month/day or year/month/day pattern. Android Resources supply localized words
 * when available; otherwise str and the segment helpers fall back to built-in Chinese text. A
 * language check picks Chinese or slash-separated patterns.
 */
package com.selvanor.chat.http.logic.dto;

import android.content.res.Resources;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.util.StringUtils;

/**
 * 时间操作工具类。
 */
public class TimeToolKit {
	/**
	 * The argument is taken as milliseconds since the epoch.
	 */
	public static Date getDateTime(long millionSeconds) {
		return new Date(millionSeconds);
	}
	
	private static String getTimeHH24Human(Date date, boolean isRough) {
		return getTimeHH24Human(date, isRough, null);
	}

	/**
	 * 本方法返回指定时间的 HH:mm 文本（isRough 和 res 参数不影响结果）。
	 * 
	 * @param t
	 *            时间
	 * @param isRough
	 *            未使用
	 * @return 出错时返回空字符串
	 */
	private static String getTimeHH24Human(Date t, boolean isRough, Resources res) {
		String timeStr = "";
		try {
			timeStr = getTimeString(t, "HH:mm");
		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeHH24Human】计算出错：" + e.getMessage());
		}

		return timeStr;
	}

	/**
	 * 本方法根据指定的时间返回该时间段的文本描述，如果指定的时间不合法，则返回空字符串。
	 * 
	 * @param timeStr
	 *            时间必须是是00:00:00这种型如HH24:MI:SS的格式时间。
	 * @return 返回时间段的描述（如果指定的时间不合法，则返回空字符串）。
	 */
	private static String getTimeSegmentStr(String timeStr) {
		String timeSegmentStr = "";
		// Only the first two characters are parsed as the hour. "13:05:00" gives 13, which is 中午,
		// and "19" alone gives 晚上. Hours above 24, or text like "9:" that fails to parse, give
		// empty text.
		if (timeStr != null && timeStr.length() >= 2) {
			try {
				int hour = Integer.parseInt(timeStr.substring(0, 2));
				// Each range includes its upper bound: 0–6, 7–12, 13, 14–18, 19–24.
				if (hour >= 0 && hour <= 6) {
					timeSegmentStr = "凌晨";
				} else if (hour > 6 && hour <= 12) {
					timeSegmentStr = "上午";
				} else if (hour > 12 && hour <= 13) {
					timeSegmentStr = "中午";
				} else if (hour > 13 && hour <= 18) {
					timeSegmentStr = "下午";
				} else if (hour > 18 && hour <= 24) {
					timeSegmentStr = "晚上";
				}
			} catch (Exception e) {
				System.err.println("【DEBUG-getTimeSegmentStr】计算出错：" + e.getMessage() + " 【NO】");
			}
		}

		return timeSegmentStr;
	}

	/**
	 * 本方法将参数 t 转为按给定的格式parrern (设置TimeZone.getDefault()之后)的时间返回（见 getTimeString(Date
	 * t, String parrern, Locale locale)）。
	 * <p>
	 * <strong>注意：</strong> 它返回的时间是当前设置的时区时间。
	 * 
	 * @param t
	 *            时间
	 * @param parrern
	 *            格式化规则
	 * @return 返回转格式后的字符串。
	 */
	public static String getTimeString(Date t, String parrern) {
		return getTimeString(t, parrern, null);
	}

	/**
	 * 使用应用的Resources把时间转为简短的显示文本。
	 * 
	 * @param date
	 *            时间
	 * @param showTime
	 *            是否在日期后显示时间
	 * @param isTimeSegment
	 *            传给时间显示的参数
	 * @return 换算后的时间值
	 */
	public static String getTimeStringAutoShort2(Date date, boolean showTime, boolean isTimeSegment) {
		Resources res = null;
		try {
			// Any Throwable while reaching the application leaves res null. The four-argument
			// overload then uses its built-in Chinese words and default-locale patterns.
			res = MyApplication.getInstance().getApplicationContext().getResources();
		} catch (Throwable e) {
		}
		return getTimeStringAutoShort2(date, showTime, isTimeSegment, res);
	}

	public static Date getDateTime(String ts) {
		return getDateTime(StringUtils.toLong(ts));
	}

	/**
	 * 本方法根据指定的时间返回该时间段的文本描述，如果指定的时间不合法，则返回空字符串。
	 * 
	 * @param timeStr
	 *            时间必须是是00:00:00这种型如HH24:MI:SS的格式时间。
	 * @return 返回时间段的描述（如果指定的时间不合法，则返回空字符串）。
	 */
	private static String getTimeSegmentStr(String timeStr, Resources res) {
		// Without Resources the built-in Chinese words are returned. If a resource lookup throws,
		// the same Chinese fallback replaces the result.
		if (res == null) {
			return getTimeSegmentStr(timeStr);
		}

		String timeSegmentStr = "";
		if (timeStr != null && timeStr.length() >= 2) {
			try {
				int hour = Integer.parseInt(timeStr.substring(0, 2));
				if (hour >= 0 && hour <= 6) {
					timeSegmentStr = res.getString(R.string.time_early_morning);
				} else if (hour > 6 && hour <= 12) {
					timeSegmentStr = res.getString(R.string.time_morning);
				} else if (hour > 12 && hour <= 13) {
					timeSegmentStr = res.getString(R.string.time_noon);
				} else if (hour > 13 && hour <= 18) {
					timeSegmentStr = res.getString(R.string.time_afternoon);
				} else if (hour > 18 && hour <= 24) {
					timeSegmentStr = res.getString(R.string.time_evening);
				}
			} catch (Exception e) {
				timeSegmentStr = getTimeSegmentStr(timeStr);
			}
		}

		return timeSegmentStr;
	}

	/**
	 * 本方法将参数 t 转为按给定的格式parrern (设置TimeZone.getDefault()之后)的时间返回，locale 为 null
	 * 时使用默认的 Locale。
	 * <p>
	 * <strong>注意：</strong> 它返回的时间是当前设置的时区时间。
	 * 
	 * @param t
	 *            时间
	 * @param parrern
	 *            格式化规则
	 * @param locale
	 * @return 返回转格式后的字符串。
	 */
	private static String getTimeString(Date t, String parrern, Locale locale) {
		String ret = "";

		try {
			DateFormat format = null;
			// A new formatter is made on each call, so no SimpleDateFormat instance is shared
			// between callers.
			if (locale != null)
				format = new SimpleDateFormat(parrern, locale);
			else
				format = new SimpleDateFormat(parrern);
			format.setTimeZone(TimeZone.getDefault());

			// A null date or an invalid pattern throws inside the try and yields empty text.
			ret = format.format(t);
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * 把时间转为简短的显示文本：当天显示时间，其次为昨天、前天、一周内的星期几，同年内显示月日，否则显示年月日。
	 * 
	 * @param date
	 *            时间（注意：在计算内部会把它设为当前时区的值）。
	 * @param showTime
	 *            是否在日期后显示时间
	 * @param isTimeSegment
	 *            传给时间显示的参数
	 * @return 换算后的时间值
	 */
	public static String getTimeStringAutoShort2(Date date, boolean showTime, boolean isTimeSegment, Resources res) {
		boolean bNeedRes = (res != null);
		String ret = "";

		try {
			ret = "";
			// 语言判断： 取得当前所使用的语言
			boolean zhLocale = true;
			if (bNeedRes) {
				// With Resources, the language comes from their configuration, and is false when
				// that is unavailable. Without Resources, it comes from the default Locale, and is
				// true if that check fails.
				zhLocale = isZhLocale(res);
			} else {
				zhLocale = isChineseLanguage();
			}

			Locale locale = null;
			// locale stays null when there is no configuration, so getTimeString formats with the
			// default Locale.
			if (bNeedRes && res.getConfiguration() != null) {
				locale = res.getConfiguration().locale;
			}

			Calendar cal_now = new GregorianCalendar();
			cal_now.setTime(new Date());

			int now_year = cal_now.get(Calendar.YEAR);
			int now_month = cal_now.get(Calendar.MONTH) + 1;
			int now_day = cal_now.get(Calendar.DATE);

			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);

			// selTimeStr is a space plus HH:mm when showTime is set, else empty. Every branch
			// except the same-day one appends it.
			String selTimeStr = showTime ? " "
					+ getTimeHH24Human(date, isTimeSegment, bNeedRes ? res : null) : "";

			if (now_year == year) {
				String retString = "";
				long diff = cal_now.getTimeInMillis() - cal.getTimeInMillis();

				if(now_month == month && now_day == day) {
					// 当年且当天，只显示时间
					retString = getTimeHH24Human(date, true, bNeedRes ? res : null);
				}
				else {
					// 非同一天（此处也确保了不是今天的任何时间，因为前面的if可以判断得出）
					GregorianCalendar yesday = new GregorianCalendar();
					// Both calendars start at the current moment and step back one and two
					// calendar days. Only month and day are compared, since the year already
					// matched. On 1 January, yesterday falls in the previous year, so that date
					// takes the other-year branch.
					yesday.add(Calendar.DAY_OF_MONTH, -1);
					GregorianCalendar dayberyesday = new GregorianCalendar();
					dayberyesday.add(Calendar.DAY_OF_MONTH, -2);

					if (month == yesday.get(Calendar.MONTH) + 1 && day == yesday.get(Calendar.DAY_OF_MONTH)) {
						retString = str(res, R.string.time_yesterday, "昨天") + selTimeStr;
					}
					else if (month == dayberyesday.get(Calendar.MONTH) + 1
							&& day == dayberyesday.get(Calendar.DAY_OF_MONTH)) {
						retString = str(res, R.string.time_day_before_yesterday, "前天") + selTimeStr;
					}
					// 一星期内，本年内：肯定不是今天，也必须不是昨天/前天，剩下的就是 <= 本周内
					else if (diff / (1000 * 60 * 60) < 24 * 7) {
						// diff is truncated to whole hours, and any date under 168 hours old
						// reaches this branch. Example: now Thursday 10:00 and date Monday 09:00
						// of the same week give 73 hours. DAY_OF_WEEK 2 minus 1 gives index 1, the
						// Monday entry in both arrays, which run from 0 = Sunday to 6 = Saturday.
						int weekdayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
						final String[] weekdays = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
								"星期六" };
						final int[] weekdaysRes = new int[] { R.string.time_sunday, R.string.time_monday,
								R.string.time_tuesday, R.string.time_wednesday, R.string.time_thursday,
								R.string.time_friday, R.string.time_saturday };
						retString = str(res, weekdaysRes[weekdayIndex], weekdays[weekdayIndex]) + selTimeStr;
					} else {
						// 本年内更早的日期
						String pattern = zhLocale ? "M月d日" : "M/d";
						// Older dates in the same year show month and day, as 3月5日 in Chinese or
						// 3/5 otherwise, followed by selTimeStr.
						retString = (getTimeString(date, pattern, locale)) + selTimeStr;
					}
				}

				ret = retString;
			}
			else {
					// Dates in another year print a two-digit year first, as yy年M月d日 or yy/M/d,
					// followed by selTimeStr.
					String pattern = zhLocale ? "yy年M月d日" : "yy/M/d";
					ret = (getTimeString(date, pattern, locale)) + selTimeStr;
			}

		} catch (Exception e) {
			// ret is only assigned after every step succeeds, so any exception returns empty text.
			System.err.println("【DEBUG-getTimeStringAutoShort2】计算出错：" + e.getMessage());
		}

		return ret;
	}

	public static String convertTimstampToDefaultTimeZone(final String ts, String pattern) {
		String ret= "";
		if(ts != null) {
			// A null ts gives empty text. Otherwise ts is converted to milliseconds through
			// getDateTime(String) and formatted in the default zone.
			ret = getTimeString(getDateTime(ts), pattern);
		}
		return ret;
	}

	/**
	 * 把秒数转换成分钟和秒的形式文本：分钟数为除以60的商，秒数为除以60的余数。
	 * 
	 * @param ss
	 *            秒
	 * @return 型如 1:38 （1分38秒），负数时返回 00:00。
	 */
	public static String getMMSSFromSS(int ss) {
		// Negative input returns "00:00", while zero gives "0:00", because minutes are not padded
		// and seconds are padded to two digits.
		if (ss < 0) {
			return "00:00";
		}

		String retStr = "";

		int m = ss / 60;
		// Example: 98 gives 1:38, and 3725 gives 62:05, since minutes are never folded into hours.
		retStr = String.format("%d", m) + ":" + String.format("%02d", ss % 60);

		return retStr;
	}

	/**
	 * 本方法将参数 t 转为自动格式化后的时间文本。格式说明如下：
	 * <ul>
	 * <li>当天且一分钟内：〖刚刚〗
	 * <li>当天：格式为〖HH:mm〗
	 * <li>同年内相差24至48小时：〖昨天〗
	 * <li>同年内相差48至72小时：〖前天〗
	 * <li>同年内其它：格式为〖M/d〗
	 * <li>不同年：格式为〖yy/M/d HH:mm〗
	 * </ul>
	 * <strong>注意：</strong> 它返回的时间是当前设置的时区时间。
	 * 
	 * @param t
	 *            时间
	 * @return 格式化后的文本，出错时为空字符串
	 */
	public static String getTimeStringAutoShort(Date t) {
		String ret = "";

		try {
			Calendar cal_now = new GregorianCalendar();
			cal_now.setTime(new Date());

			int now_year = cal_now.get(Calendar.YEAR);
			// Months stay zero-based here because they are only compared with each other.
			int now_month = cal_now.get(Calendar.MONTH);
			int now_day = cal_now.get(Calendar.DATE);

			Calendar cal = new GregorianCalendar();
			cal.setTime(t);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);

			if (now_year == year) {
				long diff = cal_now.getTimeInMillis() - cal.getTimeInMillis();

				if (now_month == month && now_day == day) {
					// A same-day time less than 60000 ms before now shows 刚刚.
					if (diff < 60000)
						ret = "刚刚";
					else {
						ret = getTimeString(t, "HH:mm");
					}
				} else {
					String retString = "";

					// Hours are whole and both bounds are strict. 30 hours gives 昨天, but exactly
					// 24 or 48 whole hours falls to M/d. So does a previous day less than 24 hours
					// back, such as 23:00 yesterday seen at 08:00, which is 9 hours.
					if (diff / (1000 * 60 * 60) > 24 && diff / (1000 * 60 * 60) < 48) {
						retString = "昨天";
					} else if (diff / (1000 * 60 * 60) > 48 && diff / (1000 * 60 * 60) < 72) {
						retString = "前天";
					} else {
						retString = getTimeString(t, "M/d");
					}
					ret = retString;
				}
			} else {
				// Other years always include the time here, while getTimeStringAutoShort2 appends
				// it only when showTime is set.
				ret = getTimeString(t, "yy/M/d HH:mm");
			}

		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage() + " 【NO】");
			ret = "";
		}

		return ret;
	}

	/**
	 * 判断当前系统的语言是否为中文。
	 * 
	 * @return true表示中文（出错时也为true），否则为其它语言
	 */
	private static boolean isChineseLanguage() {
		boolean zhLocale = true;
		try {
			// Only the default Locale's language code is compared with that of new Locale("zh");
			// the country is ignored.
			zhLocale = Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());

		} catch (Exception e) {
			System.err.println("【DEBUG-isChineseLanguage】" + e.getMessage());
		}

		return zhLocale;
	}

	/**
	 * 判断给定的res的语言是否为中文。
	 * 
	 * @param res
	 * @return
	 */
	private static boolean isZhLocale(Resources res) {
		// 语言判断： 取得当前所使用的语言
		boolean zhLocale = false;
		try {
			// Returns false when res, its configuration or its locale is missing, or when reading
			// them throws.
			if (res != null && res.getConfiguration() != null && res.getConfiguration().locale != null) {
				return "zh".equals(res.getConfiguration().locale.getLanguage());
			}
		} catch (Exception e) {
		}
		return zhLocale;
	}

	/**
	 * 用于测试
	 */
	public static void main(String[] args) {
	}

	/**
	 * Returns the resource string for resId, or defValue when res is null or the lookup throws.
	 */
	private static String str(Resources res, int resId, String defValue) {
		if (res != null) {
			try {
				return res.getString(resId);
			} catch (Exception e) {
			}
		}
		return defValue;
	}
}
