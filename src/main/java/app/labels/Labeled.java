package app.labels;

/**
 * Contract for objects that expose a text label.
 */
public interface Labeled {

    String getLabel();

}
