/*
 * Holds three integer view-tag identifiers as static fields, which the static initializer sets
 * when the class first loads.
 */
package androidx.fragment;

public final class R$id {
    public static int fragment_container_view_tag;
    public static int special_effects_controller_view_tag;
    public static int visible_removing_fragment_view_tag;

    static {
        fragment_container_view_tag = 2131362287;
        special_effects_controller_view_tag = 2131363469;
        visible_removing_fragment_view_tag = 2131364128;
    }

    /**
     * The private constructor stops other classes from creating instances, so the fields are
     * reached only statically.
     */
    private R$id() {
    }
}
