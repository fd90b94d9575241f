package coldfusion.server;

/**
 * The service that drives the .NET side.
 */
public interface DotNetService {

	void stop() throws Exception;
}
