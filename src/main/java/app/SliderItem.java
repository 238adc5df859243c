/*
 * Holds the settings for one slider entry in a menu: a title, the range and step, a supplier that
 * reads the current value, a consumer that writes a new one, and a callback for release. It only
 * stores these and returns them through getters; no method here calls them or checks the range.
 */
package app;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SliderItem extends MenuEntry {
    private final String title;
    private final float minValue;
    private final float maxValue;
    private final float step;

    // Current value provider and consumer
    private final Supplier<Float> valueSupplier;
    private final Consumer<Float> valueConsumer;

    /**
     * Fully qualified java.lang.Runnable, the same type as plain Runnable.
     */
    private final java.lang.Runnable onRelease;

    public SliderItem(String title,
                      float minValue,
                      float maxValue,
                      float step,
                      Supplier<Float> valueSupplier,
                      Consumer<Float> valueConsumer,
                      java.lang.Runnable onRelease){
        // The super call gets a null action; the slider's behaviour lives in the supplier, the
        // consumer and onRelease instead.
        super(title, null);
        this.title = title;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.valueSupplier = valueSupplier;
        this.valueConsumer = valueConsumer;
        this.onRelease = onRelease;
    }

    // Getters
    public String getTitle() { return title; }
    public float getMinValue() { return minValue; }
    public float getMaxValue() { return maxValue; }
    public float getStep() { return step; }
    public Supplier<Float> getValueSupplier() { return valueSupplier; }
    public Consumer<Float> getValueConsumer() { return valueConsumer; }
    public java.lang.Runnable getOnRelease() { return onRelease; }
}
