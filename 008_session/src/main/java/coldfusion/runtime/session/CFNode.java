package coldfusion.runtime.session;

import java.util.UUID;

/**
 * A server node sharing the session store, known to the others by a unique name; the node with the
 * lowest name among the live ones is the master.
 */
public class CFNode {

	private final String name = UUID.randomUUID().toString();
	private volatile boolean master;

	public String getName() {
		return name;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isMaster() {
		return master;
	}
}
