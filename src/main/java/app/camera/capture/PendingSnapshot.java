/*
 * Immutable value pairing two ints named jpegQuality and rotationDegrees with the Completer of a
 * CallbackToFutureAdapter future. Only the completer is null-checked; equality and hashing cover
 * all three fields.
 */
package app.camera.capture;

import app.camera.capture.t_2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class PendingSnapshot extends t_2.b_2 {
    public final int jpegQuality;
    public final int rotationDegrees;
    public final CallbackToFutureAdapter.Completer completer;

    /**
     * Neither int is range-checked; any value is stored as given.
     */
    public PendingSnapshot(int jpegQuality, int rotationDegrees, CallbackToFutureAdapter.Completer completer) {
        this.jpegQuality = jpegQuality;
        this.rotationDegrees = rotationDegrees;
        if (completer == null) {
            throw new NullPointerException("Null completer");
        }
        this.completer = completer;
    }

    @Override
    public CallbackToFutureAdapter.Completer a() {
        return completer;
    }

    @Override
    public int b() {
        return jpegQuality;
    }

    @Override
    public int c() {
        return rotationDegrees;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof t_2.b_2) {
            t_2.b_2 other = (t_2.b_2) o;
            // Ints are compared first, and completer.equals runs only when both ints match.
            return jpegQuality == other.b() && rotationDegrees == other.c() && completer.equals(other.a());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds fields in order: ((jpegQuality ^ 0xf4243) * 1000003 ^ rotationDegrees) * 1000003 ^
        // completer hash, with int overflow wrapping; swapping the two ints usually changes the
        // result.
        return ((jpegQuality ^ 0xf4243) * 1000003 ^ rotationDegrees) * 1000003 ^ completer.hashCode();
    }

    @Override
    public String toString() {
        return "PendingSnapshot{jpegQuality=" + jpegQuality + ", rotationDegrees=" + rotationDegrees + ", completer=" + completer + "}";
    }
}
