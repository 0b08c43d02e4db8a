/*
 * Receives each new packet that a context pushes after registration; a write may fail with
 * IOException.
 */
package util;

import java.io.IOException;
import java.util.HashMap;

/**
 * A connection that a context pushes each new packet to, once it is connected.
 */
public interface IConnection {
	public void send(HashMap<String, Object> packet) throws IOException;
}
