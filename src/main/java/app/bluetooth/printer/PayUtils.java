/*
 * Searches byte arrays for patterns and pulls payment fields out of nested maps. unwrapPayParams
 * descends through wrapper keys, collectPayloads gathers the unwrapped payload maps, and
 * firstStringValue looks a field up in the root and then in those payloads.
 */
package app.bluetooth.printer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

/** Helpers for byte pattern search and payment payload maps. */
public abstract class PayUtils {
	/**
	 * Eight delays that double from 10 ms and are capped at 1000 ms for the last step.
	 */
	public static final long[] retryDelaysMs = new long[]{10L, 20L, 40L, 80L, 160L, 320L, 640L, 1000L};

	public static int indexOf(byte[] target, int[] pattern) {
		if (pattern.length != 0 && target.length >= pattern.length) {
			int start = 0;
			for (int lastStart = target.length - pattern.length; start <= lastStart; ++start) {
				boolean matched = true;
				int i = 0;
				for (int n = pattern.length; i < n; ++i) {
					// Bytes are masked to 0–255, so pattern values must be unsigned; for example,
					// pattern {27, 64} matches the bytes 0x1B 0x40.
					if ((target[start + i] & 255) != pattern[i]) {
						matched = false;
						break;
					}
				}
				if (matched) {
					return start;
				}
			}
		}
		// An empty pattern or a target shorter than the pattern returns -1.
		return -1;
	}

	public static final Map unwrapPayParams(Map root) {
		List<String> preferredKeys = (List<String>) CollectionsKt.listOf(new String[]{
				"appPayCostResp", "payCostResp", "payParams", "wxPayParams", "wechatPayParams", "wechat"
		});
		Iterator iterator = preferredKeys.iterator();

		while (iterator.hasNext()) {
			Object payParams = root.get((String) iterator.next());
			Map nested = payParams instanceof Map ? (Map) payParams : null;
			if (nested != null) {
				// The first preferred key that holds a map wins and is unwrapped again, so
				// {payParams: {wechat: {a: 1}}} yields {a: 1}. A map with none of these keys comes
				// back unchanged.
				root = unwrapPayParams(nested);
				break;
			}
		}

		return root;
	}

	public static final ArrayList collectPayloads(Map root) {
		Iterable keys = (Iterable) CollectionsKt.listOf(new String[]{
				"appPayload", "payload", "orderRaw"
		});
		ArrayList destination = new ArrayList();

		for (Object key : keys) {
			Object value = root.get((String) key);
			Map nested = value instanceof Map ? (Map) value : null;
			Map unwrapped = nested != null ? unwrapPayParams(nested) : null;
			if (unwrapped != null) {
				destination.add(unwrapped);
			}
		}

		return destination;
	}

	public static final String toNonBlankString(Object value) {
		if (value != null) {
			String text = value.toString();
			if (text != null) {
				String text2 = StringsKt.trim(text).toString();
				if (text2 != null && text2.length() > 0) {
					return text2;
				}
			}
		}

		return null;
	}

	public static final String firstStringValue(Map root, ArrayList payloads, String... keys) {
		for (String s : keys) {
			String text = toNonBlankString(root.get(s));
			if (text != null) {
				return text;
			}
		}

		// Every key is tried on the root before any payload, so a root value wins over a payload
		// value even when it comes from a later key.
		for (Map payload : (ArrayList<Map>) payloads) {
			for (String s : keys) {
				String text = toNonBlankString(payload.get(s));
				if (text != null) {
					return text;
				}
			}
		}

		return null;
	}
}
