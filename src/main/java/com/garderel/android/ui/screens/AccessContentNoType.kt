package com.garderel.android.ui.screens

/** `items`의 기본 `contentType` — 항목과 상관없이 항상 null. */
object AccessContentNoType : (Any?) -> Any? {
    /**
     * Null for every item puts all rows in one content type, so any row's slot can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
