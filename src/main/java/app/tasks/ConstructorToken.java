/*
 * Has only a private constructor, so no instance of it can ever exist.
 */
package app.tasks;

/**
 * Marks the package's own constructors; callers pass null.
 */
final class ConstructorToken {
    private ConstructorToken() {
    }
}
