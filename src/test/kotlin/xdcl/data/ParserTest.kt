/*
 * Runs ParserImpl over Lexer output and checks the tree it builds, or, for malformed input, the
 * message and span of the SyntaxException. The error helper asserts message, loc and endLoc
 * together, so any change to wording or offsets fails the test. Offsets are counted in each source
 * string.
 */
package xdcl.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.headText
import xdcl.text.SyntaxException

class ParserTest {
    private fun parse(source: String) = ParserImpl(source, Lexer.tokenize(source)).parseFile()

    /**
     * endLoc defaults to loc for the zero-width spans reported at the end of input.
     */
    private fun error(source: String, message: String, loc: Int, endLoc: Int = loc) {
        val e = assertThrows<SyntaxException> { parse(source) }
        assertEquals(Triple(message, loc, endLoc), Triple(e.message, e.loc, e.endLoc))
    }

    @Test
    fun parsesEveryValueKind() {
        // The raw string keeps \t as two characters, so the tab checked below comes from the
        // lexer's escape, not from Kotlin. The `union` block opens on the line after its head.
        val source = """
            /// The app.
            /// Second line.
            app & b.c {
              on true, off false
              n -3
              f 2.5e1
              s "a\tb"
              sym :fast
              anon { x 1 }
              named Inner { }
              union X & Y.z
                { }
              list [
                /// first
                1, 2]
              map [k: 1, "s": 2]
              none []
              empty [:]
            }
        """.trimIndent()
        val body = parse(source).bodies.single()
        assertEquals("app & b.c", body.head.headText())
        // The span runs from 0 to 29 over both `///` lines, 12 and 16 characters long, with the
        // line break between them.
        assertEquals(DocComment("The app.\nSecond line.", 0, 29), body.docComment)
        val values = body.properties.associate { it.name.name to it.value }
        assertEquals(true, (values["on"] as BoolValue).value)
        assertEquals(false, (values["off"] as BoolValue).value)
        assertEquals(-3L, (values["n"] as IntValue).value)
        assertEquals(25.0, (values["f"] as FloatValue).value)
        assertEquals("a\tb", (values["s"] as StringValue).value)
        assertEquals("fast", (values["sym"] as SymbolValue).value)
        assertEquals("x", (values["anon"] as AnonymousBlock).properties.single().name.name)
        assertEquals("Inner", (values["named"] as NamedBlock).simpleName?.name)
        assertEquals("X & Y.z", (values["union"] as NamedBlock).head.headText())
        val list = values["list"] as ListValue
        assertEquals(listOf(1L, 2L), list.elements.map { (it as IntValue).value })
        assertEquals("first", list.elements[0].docComment?.text)
        val map = values["map"] as MapValue
        // Map keys keep their kind: k stays an IdentifierValue and "s" a StringValue.
        assertEquals(listOf("k", "s"), map.entries.map { (it.key as? IdentifierValue)?.name ?: (it.key as StringValue).value })
        assertEquals(emptyList<Any>(), (values["none"] as ListValue).elements)
        assertEquals(emptyList<Any>(), (values["empty"] as MapValue).entries)
        assertEquals(emptyList<NamedBlock>(), parse("\n// nothing\n").bodies)
    }

    @Test
    fun reportsMalformedInputWithItsSpan() {
        error("a { x = 1 }", "unexpected '='; properties are separated from their values by whitespace", 6, 7)
        error("a { x : 1 }", "unexpected ':'; ':' is only valid inside '[...]' map literals", 6, 7)
        // The lexer's message for the bad escape comes through unchanged, over the whole literal
        // from 6 to 10.
        error("a { x \"\\q\" }", "unknown escape '\\q' in string", 6, 10)
        error("a { x y }", "unexpected identifier 'y'; bare identifiers are only valid as map keys", 6, 7)
        error("a { x y.z }", "unexpected qualified name 'y.z'; quote it for a string value (\"y.z\") or open a block after it ('y.z {...}')", 6, 9)
        error("a { }\nb", "unexpected 'b'; expected end of input", 6, 7)
        error("} ", "unexpected '}'; expected a body block or end of input", 0, 1)
    }

    @Test
    fun decidesListOrMapByItsFirstItem() {
        // The first item 1 followed by ',' makes this a list, so the ':' at 13 fails.
        error("a { x [1, \"k\": 2] }", "expected ']'", 13, 14)
        // After `k:` the brackets hold a map. The key is quoted as rendered, 2.5E-9, not as
        // written, and the error sits on the 3 at 20.
        error("a { x [k: 1, 2.5e-9 3] }", "expected ':' after map key '2.5E-9'", 20, 21)
        error("a { x [k] }", "unexpected identifier 'k'; bare identifiers are only valid as map keys", 7, 8)
        // Only ']' may follow `[:`, so the 1 at 9 is rejected.
        error("a { x [: 1] }", "expected ']' after ':'; '[:]' is the empty-map literal", 9, 10)
        val map = parse("a { x [B { }: 1] }").bodies[0].properties[0].value as MapValue
        assertEquals("B", (map.entries[0].key as NamedBlock).simpleName?.name)
    }

    @Test
    fun placesDocCommentsOnlyBeforeItems() {
        val property = parse("a {\n  /// doc\n  x 1\n}").bodies[0].properties[0]
        assertEquals("doc", property.docComment?.text)
        assertNull(property.value.docComment)
        // A doc comment between a property name and its value is rejected over its own span, 10 to
        // 17.
        error("a {\n  x\n  /// doc\n  1\n}", "unexpected doc comment; doc comments must precede a top-level body, property, map entry, or list element", 10, 17)
        // A doc comment with nothing after it fails at the end of input, offset 8.
        error("/// doc\n", "unexpected 'end of input'; expected a body block or end of input", 8, 8)
    }

    @Test
    fun rejectsReservedKeywordsAsNames() {
        // true and false lex as TRUE and FALSE rather than IDENT, so each name position rejects
        // them over the keyword's span.
        error("a & true { }", "'true' is a reserved keyword", 4, 8)
        error("a { false 1 }", "'false' is a reserved keyword", 4, 9)
        error("a.true { }", "'true' is a reserved keyword", 2, 6)
    }

    @Test
    fun limitsNesting() {
        val ok = "a { x " + "[".repeat(512) + "]".repeat(512) + " }"
        assertEquals(1, parse(ok).bodies.size)
        // 512 brackets parse. The 513th, at 6 + 512 = 518, is the one reported.
        error("a { x " + "[".repeat(513), "nesting too deep", 518, 519)
    }

    @Test
    fun pointsAtTheEndOfInput() {
        // This error points just past the name, at 1 rather than 2 after the line break. Each of
        // the others below sits at the source length.
        error("a\n", "expected '{' after body name", 1)
        error("a {\n  x [1,\n", "unexpected end of input; expected ']'", 12)
        error("a { x [:\n", "unexpected end of input; expected ']' after ':'; '[:]' is the empty-map literal", 9)
        error("a { x\n", "expected a value after property name 'x'", 6)
        error("a { x { }", "unexpected end of input; expected '}'", 9)
    }
}
