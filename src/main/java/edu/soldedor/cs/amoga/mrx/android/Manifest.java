package edu.soldedor.cs.amoga.mrx.android;

/**
 * Exposes some permission definitions to avoid hard-coding them everywhere.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Held here so callers share one permission string instead of repeating the literal.
         */
        public static final String C2D_MESSAGE = "com.fenvirel.agentx.free.permission.C2D_MESSAGE";
    }
}
