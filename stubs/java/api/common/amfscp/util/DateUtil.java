// Stand-in for the maker's common API module (not served by any registry): strict date parsing
// and formatting.
package api.common.amfscp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static Date parseDate(String text, String pattern) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);

		return format.parse(text);
	}

	public static String formatDate(Date date, String pattern, TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}

		return format.format(date);
	}
}
