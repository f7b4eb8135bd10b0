package unnamed;

/**
 * A chat screen with one partner: the partner, the title showing its name, and text handed in
 * from the stock texts.
 */
public interface StringSetter {
	ContactEntry getContact();

	TitleBar getTarget();

	/** Adds the text to the message being written. */
	void setString(String text);
}
