/*
 * Immutable value holder for a classic transfer plan, with field-wise equality, hashing and a
 * readable toString.
 */
package app.bluetooth.printer;

import java.util.List;

/**
 * A classic Bluetooth transfer plan: the chunks to write, the native chunk size
 * and the delay between chunks.
 */
public final class ClassicPlan {
	public final List<byte[]> chunks;
	public final int nativeChunkSize;
	public final long interChunkDelayMs;

	/**
	 * Takes a raw List, though the field is typed List<byte[]>, so elements are expected to be
	 * byte arrays.
	 */
	public ClassicPlan(List chunks, int nativeChunkSize, long interChunkDelayMs) {
		this.chunks = chunks;
		this.nativeChunkSize = nativeChunkSize;
		this.interChunkDelayMs = interChunkDelayMs;
	}

	@Override
	public final String toString() {
		return "ClassicPlan(chunks=" + this.chunks + ", nativeChunkSize=" + this.nativeChunkSize + ", interChunkDelayMs=" + this.interChunkDelayMs + ")";
	}

	@Override
	public final int hashCode() {
		// Combines the three field hashes with the usual multiply-by-31 scheme; each chunk
		// contributes its array's identity hash, which matches equals.
		return (((this.chunks.hashCode() * 31) + Integer.hashCode(this.nativeChunkSize)) * 31) + Long.hashCode(this.interChunkDelayMs);
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof ClassicPlan)) {
			return false;
		} else {
			ClassicPlan that = (ClassicPlan) other;
			// List.equals compares byte arrays by reference, so two plans built from equal bytes
			// held in different arrays are not equal.
			return this.chunks.equals(that.chunks)
					&& this.nativeChunkSize == that.nativeChunkSize
					&& this.interChunkDelayMs == that.interChunkDelayMs;
		}
	}
}
