/*
 * Holds a checked flag for a menu row; toggle() flips it and hands the new value to the consumer,
 * while the inherited action does nothing.
 */
package app;

import java.util.function.Consumer;

public class ToggleEntry extends MenuEntry {
	private boolean checked;
	private final Consumer<Boolean> onToggle;

	public ToggleEntry(String text, boolean initial, Consumer<Boolean> onToggle) {
		super(text, () -> {
		});
		this.checked = initial;
		this.onToggle = onToggle;
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		checked = !checked;
		onToggle.accept(checked);
	}
}
