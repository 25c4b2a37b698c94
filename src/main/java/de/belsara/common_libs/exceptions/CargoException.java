package de.belsara.common_libs.exceptions;

/** Checked exception of the library, e.g. when an order summary cannot be built. */
public class CargoException extends Exception {
    public CargoException(String message) {
        super(message);
    }
}
