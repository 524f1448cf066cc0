package xdcl.data.ast

/** A node carrying a list of property assignments. */
public sealed interface Block : ConfigNode {
    /**
     * Holds the assignments in the order the block lists them.
     */
    public val properties: List<PropertyAssignment>
}
