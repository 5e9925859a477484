package core;

/** Marks a class whose work may be logged. */
public interface Loggable {
}
