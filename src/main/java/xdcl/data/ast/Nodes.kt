/*
 * Renders a QualifiedName chain as text by joining each name's text with " & ".
 */
package xdcl.data.ast

/**
 * An empty list yields an empty string.
 */
fun List<QualifiedName>.headText(): String = joinToString(" & ") { it.text }
