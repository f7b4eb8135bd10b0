package unnamed;

/**
 * Takes a text chosen from the stock texts.
 */
public interface TextReceiver {
	void receiveText(String text);
}
