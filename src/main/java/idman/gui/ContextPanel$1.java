/*
 * Declares an empty package-private class with no fields or methods.
 */
package idman.gui;

class ContextPanel$1 {
}
