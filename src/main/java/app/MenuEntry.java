/*
 * Pairs an editable label text with a fixed Runnable that menu screens run when the entry is
 * chosen.
 */
package app;

public class MenuEntry {
	public String text;
	public final Runnable action;

	public MenuEntry(String text, Runnable action) {
		this.text = text;
		this.action = action;
	}

	public String getText() {
		return text;
	}

	public Runnable getAction() {
		return action;
	}

	public void setText(String name) {
		this.text = name;
	}
}
