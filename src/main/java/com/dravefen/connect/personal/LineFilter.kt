package com.dravefen.connect.personal

/** Фильтр строк для `PersonalImporter.parseText()`: только непустые, не коммент (`#`). */
object LineFilter : (String) -> Boolean {
    /**
     * Untrimmed input would pass "  # x" as content and "   " as non-empty.
     */
    override fun invoke(s: String): Boolean = s.isNotEmpty() && !s.startsWith("#")
}
