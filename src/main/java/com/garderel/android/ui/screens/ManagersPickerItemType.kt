package com.garderel.android.ui.screens

/** `items`의 `contentType`을 인덱스 기반으로 감쌈 — 인덱스의 항목에 `contentType`을 적용. */
class ManagersPickerItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Compose reuses a row only for another row of an equal content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
