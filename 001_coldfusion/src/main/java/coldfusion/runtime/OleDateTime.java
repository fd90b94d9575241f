package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A CFML date-time value; shown as {ts 'yyyy-MM-dd HH:mm:ss'}.
 */
public class OleDateTime {

	private final Date date;

	public OleDateTime(Date date) {
		this.date = date;
	}

	/** The ts literal, or an empty string when there is no date (POP3 gives no received date). */
	public String toString() {
		if (date == null) {
			return "";
		}
		return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'}";
	}
}
