package app.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import app.kit.Receiver;

public class ReceiverRegistry {

	private class Entry {
		public int kind;
		public Receiver receiver;
	}

	/**
	 * Iteration follows ascending receiverId order.
	 */
	private NavigableMap<Integer, Entry> entries = new TreeMap<>();

	private ReceiverRegistry() {}

	public static ReceiverRegistry getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * 메시지를 수신할 receiver를 등록한다.
	 *
	 * @param receiverId   receiver id
	 * @param kind         메시지 종류
	 * @param receiverImpl receiver 객체
	 */
	void register(int receiverId, int kind, Receiver receiverImpl) {
		Entry entry = new Entry();
		entry.kind = kind;
		entry.receiver = receiverImpl;

		// Re-registering an id replaces its previous kind and receiver.
		entries.put(receiverId, entry);
	}

	/**
	 * The registered receivers in ascending receiverId order.
	 */
	List<Receiver> getReceivers() {
		List<Receiver> receivers = new ArrayList<>();
		for (Entry entry : entries.values()) {
			receivers.add(entry.receiver);
		}
		return receivers;
	}

	/**
	 * Delays creating the singleton until the first getInstance call.
	 */
	private static class InstanceHolder {
		static final ReceiverRegistry instance = new ReceiverRegistry();
	}
}
