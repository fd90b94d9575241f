package coldfusion.mail;

import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;

import java.io.File;

/**
*   This is a CLI version of MailSpooler.
*/

public class CLIMailSpooler extends MailSpooler{

    private File configfile = null;
    private String rootdir = null;

    // File watching is disabled for the CLI spooler.
    public CLIMailSpooler(File cif, String rootdir) {
    	super(cif, rootdir);
    	this.configfile = cif;
    	this.rootdir = rootdir;
        super.setEnableWatch(false);
    }

    public void start() throws ServiceException {
        super.start();
        PasswordUtils.getInstance().addObserver(this);
    }

}
