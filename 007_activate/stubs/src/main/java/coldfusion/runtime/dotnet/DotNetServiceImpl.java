package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.server.DotNetService;

/**
 * Stand-in for the .NET integration service: the .NET side it drives can't be had here, so it only
 * records that it was stopped.
 */
public class DotNetServiceImpl implements DotNetService {

	private boolean stopped;

	public void stop() {
		stopped = true;
		CFLogs.SERVER_LOG.info(".NET service stopped");
	}

	public boolean isStopped() {
		return stopped;
	}
}
