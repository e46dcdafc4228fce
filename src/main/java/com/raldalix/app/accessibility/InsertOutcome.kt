package com.raldalix.app.accessibility

/**
 * Result of an attempt to insert text.
 */
enum class InsertOutcome {
    /**
     * Declaration order fixes each ordinal; reordering changes ordinal-based comparisons.
     */
    INSERTED_DIRECTLY,
    COPIED_TO_CLIPBOARD,
    FAILED,
}
