/*
 * Immutable value holding a surface edge and a list of output configs, both required non-null.
 * Equality and hashing follow both fields, read through the a() and b() accessors.
 */
package app.camera.capture;

import java.util.List;

import app.camera.capture.l0_2;
import app.camera.capture.t0_2;

public final class CaptureOutput extends t0_2.b_2 {
    public final l0_2 surfaceEdge;
    public final List outConfigs;

    public CaptureOutput(l0_2 surfaceEdge, List outConfigs) {
        if (surfaceEdge == null) {
            throw new NullPointerException("Null surfaceEdge");
        }
        this.surfaceEdge = surfaceEdge;
        if (outConfigs == null) {
            throw new NullPointerException("Null outConfigs");
        }
        this.outConfigs = outConfigs;
    }

    @Override
    public List a() {
        return outConfigs;
    }

    @Override
    public l0_2 b() {
        return surfaceEdge;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compared through the accessors, so any t0_2.b_2 returning equal values counts as equal.
        if (o instanceof t0_2.b_2) {
            t0_2.b_2 other = (t0_2.b_2) o;
            return surfaceEdge.equals(other.b()) && outConfigs.equals(other.a());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR: ((surfaceEdge hash ^ 0xf4243) * 1000003) ^ outConfigs
        // hash, wrapping on int overflow; equal fields always give equal hashes.
        return (surfaceEdge.hashCode() ^ 0xf4243) * 1000003 ^ outConfigs.hashCode();
    }

    @Override
    public String toString() {
        return "In{surfaceEdge=" + surfaceEdge + ", outConfigs=" + outConfigs + "}";
    }
}
