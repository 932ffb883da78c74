package hardware;

/**
 * Component whose sensor sensitivity can be adjusted.
 */
public interface SensitivityControl {

	/**
	 * Applies a sensitivity level; the range is left to each implementation.
	 */
	void setSensitivity(int value);
}
