/*
 * Holds element Values in list order, and elements may themselves be lists or maps.
 */
package xdcl.data.ast

data class ListValue(val elements: List<Value>, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
