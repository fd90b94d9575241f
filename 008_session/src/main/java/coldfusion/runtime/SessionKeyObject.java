package coldfusion.runtime;

/**
 * The key of a session held in the server's memory (a store outside it has none).
 */
public class SessionKeyObject {
}
