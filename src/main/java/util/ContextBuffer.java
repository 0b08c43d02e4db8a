/*
 * Holds a context's packets in an append-only list, stamping each packet with its position as it
 * is added and waking any thread blocked in waitForPacket. The two factory methods only build
 * packets; these reach the list only once they are passed to addPacket.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The packets of a context, in order. Each packet's "index" is its position here.
 */
public class ContextBuffer {
	private final ArrayList<HashMap<String, Object>> packets = new ArrayList<HashMap<String, Object>>();

	public HashMap<String, Object> newMessagePacket(String kind, String text) {
		HashMap<String, Object> packet = new HashMap<String, Object>();
		packet.put("kind", kind);
		packet.put("output", text);
		return packet;
	}

	public HashMap<String, Object> newStatusPacket(String name, Object value) {
		HashMap<String, Object> packet = new HashMap<String, Object>();
		packet.put("kind", "STATUS");
		packet.put(name, value);
		return packet;
	}

	public synchronized void addPacket(HashMap<String, Object> packet) {
		// The index is written into the caller's own map. For example, with 3 packets stored, the
		// next packet gets index 3.
		packet.put("index", packets.size());
		packets.add(packet);
		notifyAll();
	}

	public ArrayList<HashMap<String, Object>> toJSONArray() {
		return toJSONArray(0, -1);
	}

	public ArrayList<HashMap<String, Object>> toJSONArray(int begin) {
		return toJSONArray(begin, -1);
	}

	// At most num packets from begin (all of them when num is -1); a negative begin is out of bounds.
	public synchronized ArrayList<HashMap<String, Object>> toJSONArray(int begin, int num) {
		int end = packets.size();
		// With 5 packets, begin 3 and num 1 give end 4; a begin of 7 is pulled down to 5 and
		// yields an empty list.
		if (num >= 0 && begin + num < end) end = begin + num;
		if (begin > end) begin = end;
		// The list is copied, but the maps inside it are the stored packets themselves.
		return new ArrayList<HashMap<String, Object>>(packets.subList(begin, end));
	}

	// Blocks until the packet at this position exists.
	public synchronized void waitForPacket(int index) {
		// An interrupt ends the wait silently, so the packet may still be missing when this
		// returns.
		try {
			while (packets.size() <= index) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}
}
