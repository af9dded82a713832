package androidx.lifecycle.runtime;

/**
 * Convenience class for accessing source-defined resources in the androidx namespace.
 *
 * This is used by any java or kotlin code in this library that needs to access resources.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static final int view_tree_lifecycle_owner=0x7f07012e;
    }
}
