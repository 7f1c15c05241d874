/*
 * Subtracts one from a stored code, so code 1 becomes case 0 and code 0 becomes -1.
 */
package app.graphics;

/**
 * Maps the one-based codes that the game stores (states, modes, kinds, categories, uniform
 * slots) to the zero-based case numbers that the switches over them expect.
 */
public final class Lookup {

    public static int ordinal(int code) {
        return code - 1;
    }
}
