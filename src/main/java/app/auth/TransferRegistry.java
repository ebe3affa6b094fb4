/*
 * Routes transfer messages to registered Kit objects by name: addTransfer stores each Kit under
 * its kit name, and send looks up the message's receiver field and calls onReceived on the
 * matching Kit.
 */
package app.auth;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.kit.Kit;
import app.kit.Message2;
import zalvovan.session.Logger2;

public class TransferRegistry {

	private static final String LOG_TAG = "o3.o";

	private Map<String, Kit> transfers = new HashMap<>();

	private TransferRegistry() {}

	public static TransferRegistry getInstance() {
		return InstanceHolder.instance;
	}

	void addTransfer(Kit transfer) {
		Logger2.logVerbose(LOG_TAG, "addTransfer : " + transfer);
		// A later Kit with the same kit name replaces the earlier one.
		transfers.put(transfer.getKitName(), transfer);
	}

	/**
	 * TransferMessage 를 receiver 지정된 {@link Kit} 객체에게 전송한다.
	 *
	 * @param transferMessage 전송할 데이터
	 * @return 결과 코드
	 */
	public int send(Message2.TransferMessage transferMessage) {
		Logger2.logVerbose(LOG_TAG, "send : " + transferMessage);
		if (transferMessage == null) {
			Logger2.logError(LOG_TAG, "receiver is null or empty");
			// Result codes are 0 when delivered, 1 for a null message, 2 for an empty receiver,
			// and 3 when no Kit has that name.
			return 1;
		}
		String receiver = transferMessage.receiver;

		// Both a null and an empty receiver give code 2.
		if (TextUtils.isEmpty(receiver)) {
			Logger2.logError(LOG_TAG, "receiver is null or empty");
			return 2;
		}

		Kit transfer = transfers.get(receiver);
		if (transfer == null) {
			Logger2.logError(LOG_TAG, "receiver is null");
			return 3;
		}

		transfer.onReceived(transferMessage);
		return 0;
	}

	private static class InstanceHolder {
		static final TransferRegistry instance = new TransferRegistry();
	}
}
