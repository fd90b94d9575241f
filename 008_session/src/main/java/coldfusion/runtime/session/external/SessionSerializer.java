/*
 * Converts an object to bytes with standard Java serialization and back; both static methods keep
 * no state.
 */
package coldfusion.runtime.session.external;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns sessions and their metadata into bytes for an outside store and back (Java serialization).
 */
public class SessionSerializer {

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		// The array is read only after the try block closes the object stream, which flushes its
		// buffered data into it.
		return bytes.toByteArray();
	}

	public static Object deSerialize(byte[] data) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as IOException, so callers handle one checked exception.
			throw new IOException(e);
		}
	}
}
