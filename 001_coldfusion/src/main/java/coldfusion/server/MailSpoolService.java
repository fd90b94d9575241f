package coldfusion.server;

import coldfusion.mail.MailImpl;

/**
 * The service that checks and delivers the mail that cfmail builds.
 */
public interface MailSpoolService {

	void writeToLog(String msg, boolean error);

	void validate(MailImpl mail);

	void storeMail(MailImpl mail);
}
