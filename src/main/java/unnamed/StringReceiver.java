package unnamed;

/**
 * Takes a text chosen from the stock texts.
 */
public interface StringReceiver {
	void receiveString(String text);
}
