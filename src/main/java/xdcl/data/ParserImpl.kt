package xdcl.data

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.data.ast.headText
import xdcl.text.TokenCursor
import xdcl.text.TokenList
import xdcl.text.renderDouble

/**
 * A hand-written recursive-descent parser producing the XDCL AST ([ConfigFile]) from a token
 * stream.
 *
 * Statements are separated by newlines or commas. Bare identifiers are not values: they are
 * only accepted as map keys, or as the head of a named block `Name { … }`.
 */
public class ParserImpl(source: String, tokens: TokenList) : TokenCursor(source, tokens) {

  private companion object {
    /** Blocks, lists and maps nested deeper than this are rejected, so malformed input cannot overflow the stack. */
    const val MAX_NESTING_DEPTH = 512
  }

  /** Current block/list/map nesting depth, for the [MAX_NESTING_DEPTH] guard. */
  private var depth: Int = 0

  /**
   * Parses a whole file: zero or more top-level bodies. A `///` doc comment that precedes a
   * top-level body attaches to that body. Newlines between bodies and around the `///` are
   * skipped. A doc comment not followed by a body is a syntax error, and every body after the
   * first must open a named block; anything else is reported as expected end of input.
   */
  public fun parseFile(): ConfigFile {
    skipNewlines()
    val bodies = ArrayList<NamedBlock>()
    while (!at(TokenKind.EOF)) {
      val doc = collectDocComment()
      // Newlines are allowed between a doc comment and the body it documents. Nothing else is,
      // because the next check requires an identifier.
      if (doc != null) skipNewlines()
      if (!at(TokenKind.IDENT)) {
        // Before any body exists, an empty file is still valid, so the message offers both
        // choices. After a body, only more named blocks or the end may follow.
        val msg = if (bodies.isEmpty()) "a body block or end of input" else "end of input"
        failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $msg")
      }
      // A later body must itself open a named block (`{`, `&` or `.` after its identifier).
      else if (bodies.isNotEmpty() && !opensNamedBlock(pos)) {
        failTok(
          peek(),
          "unexpected '${tokenDisplay(peek())}'; expected end of input",
        )
      } else {
        bodies += parseTopLevelBody(doc)
        skipNewlines() // statement boundary before the next body or EOF
      }
    }
    // The file spans the whole source: [0, source.length).
    return ConfigFile(bodies, 0, source.length)
  }

  /**
   * Parses one top-level named body `Head { … }`: the head, optional newlines, `{`, a property
   * list and `}`. The optional preceding doc comment is attached to the resulting [NamedBlock].
   */
  private fun parseTopLevelBody(doc: DocComment?): NamedBlock {
    // Top-level bodies are not wrapped in nested, so a top-level block does not count toward
    // MAX_NESTING_DEPTH. Only blocks, lists and maps inside it do.
    val head = parseHead("expected a body block or end of input")
    skipNewlines()
    if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after body name")
    advance()
    val properties = parsePropertyList()
    if (!at(TokenKind.RBRACE)) failExpectingClose("}")
    val close = advance()
    // A top-level body's span starts at its first head name. The doc comment is not part of the
    // span, even though it is attached.
    return NamedBlock(head, properties, head.first().loc, endOf(close), docComment = doc)
  }

  /** An anonymous block value `{ … }`, spanning from its `{` to its `}`. */
  private fun parseAnonymousBlock(): AnonymousBlock {
    val open = advance()
    return nested(open) {
      val properties = parsePropertyList()
      if (!at(TokenKind.RBRACE)) failExpectingClose("}")
      val close = advance()
      AnonymousBlock(properties, locOf(open), endOf(close))
    }
  }

  /** Consumes an identifier token; a reserved keyword is rejected, anything else fails with [message]. */
  private inline fun expectIdentifier(message: () -> String): Identifier {
    val t = peek()
    if (kindOf(t) == TokenKind.IDENT) {
      advance()
      return Identifier(payloadOf(t) as String, locOf(t), endOf(t))
    }
    // `true` and `false` are lexed as their own kinds, not IDENT, so without this check they would
    // fall into the general message.
    if (isReservedKeyword(kindOf(t))) failTok(t, "'${tokenText(t)}' is a reserved keyword")
    failTok(t, message())
  }

  /**
   * Parses a head: one or more qualified names joined by `&`. Newlines may follow each `&`.
   * [message] is the error for a missing first name.
   */
  private fun parseHead(message: String): List<QualifiedName> {
    val first = parseQualifiedName(message)
    if (!at(TokenKind.AMP)) return listOf(first)
    val parts = ArrayList<QualifiedName>(2)
    parts += first
    while (at(TokenKind.AMP)) {
      advance() // '&'
      skipNewlines()
      parts += parseQualifiedName("expected a scope name after '&'")
    }
    return parts
  }

  /**
   * Parses a qualified name `IDENT ("." IDENT)*`. A reserved keyword is rejected. `message` is
   * the error for a missing first `IDENT`.
   */
  private fun parseQualifiedName(message: String): QualifiedName {
    val t = peek()
    if (kindOf(t) != TokenKind.IDENT) {
      if (isReservedKeyword(kindOf(t))) failTok(t, "'${tokenText(t)}' is a reserved keyword")
      failTok(t, message)
    }
    advance()
    val first = Identifier(payloadOf(t) as String, locOf(t), endOf(t))
    if (!at(TokenKind.DOT)) return QualifiedName(listOf(first), first.loc, first.endLoc)
    val parts = ArrayList<Identifier>(2)
    parts += first
    while (at(TokenKind.DOT)) {
      advance() // '.'
      val t1 = peek()
      if (kindOf(t1) == TokenKind.IDENT) {
        advance()
        parts += Identifier(payloadOf(t1) as String, locOf(t1), endOf(t1))
      } else {
        if (isReservedKeyword(kindOf(t1))) failTok(t1, "'${tokenText(t1)}' is a reserved keyword")
        failTok(t1, "expected identifier after '.'")
      }
    }
    return QualifiedName(parts, first.loc, parts.last().endLoc)
  }

  /**
   * True iff the identifier at token [identIdx] starts a named block head, i.e. the token after
   * it is `{` (a plain head), `&` (a union head) or `.` (a qualified head name `A.B`).
   */
  private fun opensNamedBlock(identIdx: Int): Boolean = when (peekKindAt(identIdx + 1)) {
    TokenKind.LBRACE, TokenKind.AMP, TokenKind.DOT -> true
    else -> false
  }

  /**
   * Parses a property list: properties separated by newlines or commas, with optional
   * separators around them, up to `}` or end of input. Each property may be preceded by a doc
   * comment. An empty list is valid.
   */
  private fun parsePropertyList(): List<PropertyAssignment> {
    val properties = ArrayList<PropertyAssignment>()
    consumeSeparators()
    while (!at(TokenKind.RBRACE) && !at(TokenKind.EOF)) {
      val doc = collectDocComment()
      if (doc != null) consumeSeparators()
      properties += parsePropertyAssignment(doc)
      consumeSeparators()
    }
    return properties
  }

  /**
   * Parses one property: an identifier name, optional newlines, then its value. Name and value
   * are separated by whitespace only; `=` or `:` after the name is rejected, as is a missing
   * value before `}` or end of input.
   */
  private fun parsePropertyAssignment(doc: DocComment?): PropertyAssignment {
    val t = peek()
    if (kindOf(t) != TokenKind.IDENT) {
      if (isReservedKeyword(kindOf(t))) failTok(t, "'${tokenText(t)}' is a reserved keyword")
      failTok(t, "expected a property name, got '${tokenDisplay(t)}'")
    }
    advance()
    val name = Identifier(payloadOf(t) as String, locOf(t), endOf(t))
    when (peekKind()) {
      // These diagnostics fire right after the name, before newlines are skipped, so `=` or `:` on
      // the next line reaches parseValue and gets the general "expected a value" message instead.
      TokenKind.EQUALS -> failTok(peek(), "unexpected '='; properties are separated from their values by whitespace")
      // `:` is only valid inside `[ ... ]` map literals.
      TokenKind.COLON -> failTok(peek(), "unexpected ':'; ':' is only valid inside '[...]' map literals")
      else -> {}
    }
    skipNewlines() // newlines between the name and its value
    // Checking here, before parseValue, gives a message that names the property, instead of
    // "expected a value, got '}'".
    if (at(TokenKind.RBRACE) || at(TokenKind.EOF)) {
      failTok(peek(), "expected a value after property name '${name.name}'")
    }
    val value = parseValue()
    return PropertyAssignment(name, value, name.loc, value.endLoc, docComment = doc)
  }

  /**
   * Parses one value: a boolean, number, string or symbol literal, an anonymous block `{ … }`,
   * a list or map `[ … ]`, or a named block introduced by an identifier. A stray doc comment
   * here is rejected.
   */
  private fun parseValue(): Value {
    // A doc comment between a property name and its value, or after a map key's `:`, is rejected
    // here rather than being silently attached.
    rejectStrayDocComment()
    val t = peek()
    return when (kindOf(t)) {
      TokenKind.LBRACE -> parseAnonymousBlock()
      // A lone `:` not lexed as part of a symbol.
      TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
      TokenKind.TRUE -> {
        advance()
        BoolValue(true, locOf(t), endOf(t))
      }
      TokenKind.FALSE -> {
        advance()
        BoolValue(false, locOf(t), endOf(t))
      }
      TokenKind.INT_LIT -> { advance(); IntValue(payloadOf(t) as Long, locOf(t), endOf(t)) }
      TokenKind.FLOAT_LIT -> { advance(); FloatValue(payloadOf(t) as Double, locOf(t), endOf(t)) }
      TokenKind.STRING_LIT -> { advance(); StringValue(payloadOf(t) as String, locOf(t), endOf(t)) }
      TokenKind.SYMBOL_LIT -> { advance(); SymbolValue(payloadOf(t) as String, locOf(t), endOf(t)) }
      TokenKind.LBRACKET -> parseListOrMap()
      TokenKind.IDENT -> parseNamedBlockOrFail(t)
      // The lexer's error message is carried as the token's payload.
      TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
      else -> failTok(t, "expected a value, got '${tokenDisplay(t)}'")
    }
  }

  /**
   * A value starting with the identifier [identTok] must be a named block: a bare identifier
   * (one not followed by `{`, `&` or `.`) is rejected, since bare identifiers are only valid as
   * map keys. A single qualified name with no following `{` gets its own diagnostic suggesting a
   * quoted string or a block.
   */
  private fun parseNamedBlockOrFail(identTok: Int): Value {
    // The check looks only at the token after the identifier, so `A` followed by a newline and
    // then `{` is rejected as a bare identifier. A head followed by `&` or `.` may still have
    // newlines before its `{`.
    if (!opensNamedBlock(identTok)) {
      val name = payloadOf(identTok) as String
      failTok(identTok, "unexpected identifier '$name'; bare identifiers are only valid as map keys")
    }
    val head = parseHead("expected a scope name")
    skipNewlines()
    if (!at(TokenKind.LBRACE)) {
      // A single dotted name such as `a.b` used as a value is most likely an unquoted string, so
      // it gets a more specific message than the general missing-'{' error.
      if (head.size == 1 && head[0].isQualified) failDottedValue(head[0])
      failExpectedAfter("expected '{' after '${head.headText()}'")
    }
    val open = advance()
    return nested(open) {
      val properties = parsePropertyList()
      if (!at(TokenKind.RBRACE)) failExpectingClose("}")
      val close = advance()
      // The block's span starts at the first head token rather than at `{`. The parse here is
      // wrapped in nested only once the `{` is reached, so a long head does not add to the depth.
      NamedBlock(head, properties, locOf(identTok), endOf(close))
    }
  }

  /** A qualified name used as a value with no following `{`. */
  private fun failDottedValue(name: QualifiedName): Nothing {
    val text = name.text
    fail(
      name.loc, name.endLoc,
      "unexpected qualified name '$text'; quote it for a string value (\"$text\") or open a block " +
        "after it ('$text {...}')",
    )
  }

  /**
   * Parses `[ … ]`: `[]` is the empty list and `[:]` the empty map. Otherwise the first item
   * decides: a `:` after it makes a map of `key: value` entries, else a list of values. Items
   * must be separated by newlines or commas, and each may be preceded by a doc comment.
   */
  private fun parseListOrMap(): Value {
    val open = advance()
    return nested(open) {
      consumeSeparators()
      when {
        at(TokenKind.RBRACKET) -> {
          val close = advance()
          ListValue(emptyList(), locOf(open), endOf(close))
        }
        // A leading `:` cannot begin a list element or map key, so `[:` can only be the start of
        // the empty-map literal, handled in the branch below.
        !at(TokenKind.COLON) -> {
          // A doc comment ahead of the first item attaches to that list element or map entry.
          val leadingDoc = collectDocComment()
          if (leadingDoc != null) consumeSeparators()
          // A bare identifier is only valid as a map key, so the first operand is kept as a
          // candidate until the following token shows whether it is a key.
          val candidate = parseListOrMapCandidate()
          // The token after the first operand decides the literal's kind for all later items. A
          // `:` here commits to a map, so a later item without `:` fails. No `:` commits to a
          // list, so a later `key: value` pair fails on its `:`.
          if (at(TokenKind.COLON)) {
            advance() // ':'
            consumeSeparators()
            val firstKey = candidateToKey(candidate)
            val firstValue = parseValue()
            val entries = ArrayList<MapEntry>()
            entries += MapEntry(firstKey, firstValue, firstKey.loc, firstValue.endLoc, leadingDoc)
            while (true) {
              val sepConsumed = consumeSeparators()
              if (at(TokenKind.RBRACKET)) break
              // Without a comma or newline after the previous entry, the loop stops here, so two
              // entries written side by side with only a space between them are reported as a
              // missing ']'.
              if (at(TokenKind.RBRACE) || at(TokenKind.EOF) || !sepConsumed) failExpectingClose("]")
              val entryDoc = collectDocComment()
              if (entryDoc != null) consumeSeparators()
              // Keys after the first go through the same candidate path, so a bare identifier is
              // accepted as a key here. A stray doc comment in the key position fails inside
              // parseValue.
              val key = parseMapKey()
              if (!at(TokenKind.COLON)) failTok(peek(), "expected ':' after map key '${keyDisplay(key)}'")
              advance() // ':'
              consumeSeparators()
              val value = parseValue()
              entries += MapEntry(key, value, key.loc, value.endLoc, entryDoc)
            }
            val close = advance()
            MapValue(entries, locOf(open), endOf(close))
          } else {
            // The first candidate is a list element: a bare identifier is rejected here.
            val firstElement = withDocComment(candidateToElement(candidate), leadingDoc)
            val elements = ArrayList<Value>()
            elements += firstElement
            while (true) {
              val sepConsumed = consumeSeparators()
              if (at(TokenKind.RBRACKET)) break
              // The same rule holds for lists: `[1 2]` fails at the `2` with "expected ']'" rather
              // than being read as two elements.
              if (at(TokenKind.RBRACE) || at(TokenKind.EOF) || !sepConsumed) failExpectingClose("]")
              val elemDoc = collectDocComment()
              if (elemDoc != null) consumeSeparators()
              val elem = parseValue()
              elements += withDocComment(elem, elemDoc)
            }
            val close = advance()
            ListValue(elements, locOf(open), endOf(close))
          }
        }
        else -> {
          advance()
          consumeSeparators()
          if (at(TokenKind.RBRACKET)) {
            val close = advance()
            MapValue(emptyList(), locOf(open), endOf(close))
          } else {
            val t = peek()
            val msg = "expected ']' after ':'; '[:]' is the empty-map literal"
            // At end of input the error gets a zero-width span at the end-of-input token's
            // location, so the message does not quote a token's source text.
            if (kindOf(t) == TokenKind.EOF) fail(locOf(t), locOf(t), "unexpected end of input; $msg")
            failTok(t, msg)
          }
        }
      }
    }
  }

  /**
   * The first operand of a list or map item: a bare identifier is tentative, since whether it is
   * a key is decided by the following token, so it is carried as a candidate until
   * [parseListOrMap] resolves it.
   */
  private sealed class Candidate {
    data class TentativeIdent(val name: String, val loc: Int, val end: Int) : Candidate()
    data class Concrete(val value: Value) : Candidate()
  }

  /** Parses one item operand: an identifier not opening a named block stays tentative, anything else is a plain value. */
  private fun parseListOrMapCandidate(): Candidate {
    val t = peek()
    // An identifier followed by `{`, `&` or `.` opens a named block and is parsed as a full value,
    // so `[A { x 1 }: 2]` has a block as its key. Only an identifier that does not open a block
    // stays tentative.
    return if (kindOf(t) == TokenKind.IDENT && !opensNamedBlock(pos)) {
      advance()
      Candidate.TentativeIdent(payloadOf(t) as String, locOf(t), endOf(t))
    } else {
      Candidate.Concrete(parseValue())
    }
  }

  /** A confirmed map key: a tentative identifier becomes an [IdentifierValue]. */
  private fun candidateToKey(candidate: Candidate): Value = when (candidate) {
    is Candidate.TentativeIdent -> IdentifierValue(candidate.name, candidate.loc, candidate.end)
    is Candidate.Concrete -> candidate.value
  }

  /** A confirmed list element: a tentative identifier is rejected, since bare identifiers are only valid as map keys. */
  private fun candidateToElement(candidate: Candidate): Value = when (candidate) {
    is Candidate.TentativeIdent -> fail(
      candidate.loc,
      candidate.end,
      "unexpected identifier '${candidate.name}'; bare identifiers are only valid as map keys",
    )
    is Candidate.Concrete -> candidate.value
  }

  /** Returns [value] with [doc] attached, or [value] unchanged when [doc] is null. */
  private fun withDocComment(value: Value, doc: DocComment?): Value {
    if (doc == null) return value
    // The when is exhaustive over Value with no else branch, so a new Value subtype will fail to
    // compile here until it is handled. The same applies to keyDisplay.
    return when (value) {
      is BoolValue -> value.copy(docComment = doc)
      is IntValue -> value.copy(docComment = doc)
      is FloatValue -> value.copy(docComment = doc)
      is StringValue -> value.copy(docComment = doc)
      is SymbolValue -> value.copy(docComment = doc)
      is IdentifierValue -> value.copy(docComment = doc)
      is ListValue -> value.copy(docComment = doc)
      is MapValue -> value.copy(docComment = doc)
      is NamedBlock -> value.copy(docComment = doc)
      is AnonymousBlock -> value.copy(docComment = doc)
    }
  }

  /** Parses a map key: a bare identifier becomes an [IdentifierValue], anything else is parsed as a value. */
  private fun parseMapKey(): Value = candidateToKey(parseListOrMapCandidate())

  /** Renders a map [key] for the missing-`:` diagnostic: a string's own content (no `"` quotes), else its literal form or a placeholder. */
  private fun keyDisplay(key: Value): String = when (key) {
    is IdentifierValue -> key.name
    is StringValue -> key.value
    is IntValue -> key.value.toString()
    is FloatValue -> renderDouble(key.value)
    is BoolValue -> key.value.toString()
    is SymbolValue -> ":${key.value}"
    is NamedBlock -> "${key.head.headText()} {...}"
    is AnonymousBlock -> "{...}"
    is ListValue, is MapValue -> "[...]"
  }

  /** Consumes and returns the next token as a [DocComment] if it is one; otherwise returns `null`. */
  private fun collectDocComment(): DocComment? {
    if (!at(TokenKind.DOC_COMMENT)) return null
    val t = advance()
    return DocComment(payloadOf(t) as String, locOf(t), endOf(t))
  }

  /**
   * Rejects a doc comment where a value is expected: doc comments only attach to top-level
   * bodies, properties, map entries and list elements.
   */
  private fun rejectStrayDocComment() {
    if (at(TokenKind.DOC_COMMENT)) {
      failTok(peek(), "unexpected doc comment; doc comments must precede a top-level body, property, map entry, or list element")
    }
  }

  /** Consumes any run of newlines and commas; returns whether at least one was consumed. */
  private fun consumeSeparators(): Boolean {
    var seen = false
    while (at(TokenKind.NEWLINE) || at(TokenKind.COMMA)) {
      advance()
      seen = true
    }
    return seen
  }

  /** Consumes any run of newlines. */
  private fun skipNewlines() {
    while (at(TokenKind.NEWLINE)) advance()
  }

  /**
   * Runs [body] one nesting level deeper, failing at [open] if [MAX_NESTING_DEPTH] is exceeded.
   * This bounds the recursion so a pathological input fails cleanly instead of overflowing the
   * stack.
   */
  private inline fun <T> nested(open: Int, body: () -> T): T {
    depth++
    if (depth > MAX_NESTING_DEPTH) failTok(open, "nesting too deep")
    try {
      return body()
    } finally {
      depth--
    }
  }

  private fun peekKind(): TokenKind = tokens.kind(pos)

  /**
   * Returns null past either end of the token list, so opensNamedBlock is false for an identifier
   * that is the last token.
   */
  private fun peekKindAt(idx: Int): TokenKind? = if (idx >= 0 && idx < tokens.size) tokens.kind(idx) else null

  private fun at(kind: TokenKind): Boolean = tokens.kindOrdinal(pos) == kind.ordinal

  private fun kindOf(i: Int): TokenKind = tokens.kind(i)

  /**
   * Fails for something expected after the previous token: at the next token, or, at end of
   * input, at the end of the previous token.
   */
  private fun failExpectedAfter(message: String): Nothing {
    if (at(TokenKind.EOF)) {
      // At end of input, the error points just past the last real token instead of at the
      // end-of-input position, which may come after trailing newlines or comments.
      val loc = previousEnd()
      fail(loc, loc, message)
    }
    failTok(peek(), message)
  }

  /** Fails for a missing [closer] at the next token, naming end of input when that is what was found. */
  private fun failExpectingClose(closer: String): Nothing {
    val t = peek()
    if (kindOf(t) == TokenKind.EOF) {
      fail(locOf(t), locOf(t), "unexpected end of input; expected '$closer'")
    }
    failTok(t, "expected '$closer'")
  }

  /** Displays a token in diagnostics: an identifier shows its name, end of input a stable label, anything else its source text. */
  private fun tokenDisplay(i: Int): String = when (kindOf(i)) {
    TokenKind.IDENT -> payloadOf(i) as String
    TokenKind.EOF -> "end of input"
    else -> tokenText(i)
  }

  /** True for the keyword tokens `true` and `false`, which cannot be used as names. */
  private fun isReservedKeyword(kind: TokenKind): Boolean = when (kind) {
    TokenKind.TRUE, TokenKind.FALSE -> true
    else -> false
  }
}
