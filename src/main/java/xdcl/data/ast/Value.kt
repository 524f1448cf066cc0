/*
 * Sealed root of value nodes, each of which may carry a doc comment.
 */
package xdcl.data.ast

sealed interface Value : ConfigNode {
    val docComment: DocComment?
}
