/*
 * Carries the filter values given to cfpop or cfimap as plain fields with getters and setters; it
 * does no checking of its own, and a field never set stays null.
 */
package coldfusion.tagext.net;

import java.util.Date;

/**
 * The filters given to cfpop or cfimap; unset ones are null.
 */
public class MailFilterInfo {

	/**
	 * The from and to identifiers, the subject and the flag, held just as the caller passed them.
	 */
	private String fromId;
	private String toId;
	private String subject;
	private String flag;
	/**
	 * Two date spans, one on the received time and one on the sent time; either bound of a span
	 * may be left null.
	 */
	private Date fromTimeReceived;
	private Date toTimeReceived;
	private Date fromTimeSent;
	private Date toTimeSent;

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public Date getFromTimeReceived() {
		return fromTimeReceived;
	}

	public void setFromTimeReceived(Date d) {
		fromTimeReceived = d;
	}

	public Date getToTimeReceived() {
		return toTimeReceived;
	}

	public void setToTimeReceived(Date d) {
		toTimeReceived = d;
	}

	public Date getFromTimeSent() {
		return fromTimeSent;
	}

	public void setFromTimeSent(Date d) {
		fromTimeSent = d;
	}

	public Date getToTimeSent() {
		return toTimeSent;
	}

	public void setToTimeSent(Date d) {
		toTimeSent = d;
	}
}
