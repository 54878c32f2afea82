package com.mm.rifle;

// Validates String values.
public class StringGuard {
    /**
     * Measured in UTF-16 chars, as String.length counts them.
     */
    private final int maxLength;
    private boolean throwOnError;
    public StringGuard(int maxLength, boolean throwOnError) {
        this.maxLength = maxLength;
        this.throwOnError = throwOnError;
    }
    // Truncates {@code input} to maxLength if necessary, with an error message.
    public String truncate(String input) {
        // input must not be null. With throwOnError set nothing is returned; otherwise, e.g.,
        // maxLength 5 turns "abcdefg" into "abcde".
        int length = input.length();
        if (length > this.maxLength) {
            String message = String.format("String is too long, truncating to %d characters", maxLength);
            handleError(new IllegalArgumentException(message));
            return input.substring(0, maxLength);
        } else {
            return input;
        }
    }

    // Helper method to raise an exception when the supplied object is null. Returns {@code true}
    // if null was detected; otherwise returns {@code false}.
    public boolean checkNotNull(Object object, String errorMessage) {
        if (object == null) {
            handleError(new NullPointerException(errorMessage + " must not be null"));
            return true;
        }
        return false;
    }

    /**
     * Throws when throwOnError is set; otherwise it only logs and the caller continues.
     */
    private void handleError(RuntimeException error) {
        if (throwOnError) {
            throw error;
        } else {
            RifleLog.logThrowable(error);
        }
    }
}
