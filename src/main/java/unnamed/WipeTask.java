/*
 * Holds two byte arrays and zeroes them in place when run. The constructor stores the references
 * rather than copies, so every other holder of the same arrays sees zeros afterward.
 */
package unnamed;

public final class WipeTask implements Runnable {

	public final int variant;

	public final byte[]
	first;

	public final byte[]
	second;

	public WipeTask(byte[] first, byte[] second, int variant) {
		this.variant = variant;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {

		// Every variant zeroes both arrays. wipe skips a null array.
		switch (variant) {

			case 0:
				CryptoUtil.wipe(first);
				CryptoUtil.wipe(second);
				return;

			default:
				CryptoUtil.wipe(first);
				CryptoUtil.wipe(second);
				return;
		}
	}
}
