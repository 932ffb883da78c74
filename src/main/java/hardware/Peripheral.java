package hardware;

/**
 * A cartridge peripheral fed from device hardware while its console is current.
 */
public interface Peripheral {

	/** Stops feeding the console and lets go of the emulator. */
	void detach();
}
