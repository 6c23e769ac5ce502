package com.garderel.android.ui.screens

/** `items`의 `key`를 인덱스 기반으로 감쌈 — 인덱스의 항목에 `key`를 적용. */
class ManagersPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
