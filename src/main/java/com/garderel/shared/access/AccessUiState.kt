package com.garderel.shared.access

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading
import com.garderel.shared.org.ParticipationItem

/**
 * Состояние экрана доступов: список участий и выбор управляющих.
 * Тексты диалогов несёт само состояние.
 */
data class AccessUiState(
    val content: Content<List<ParticipationItem>> = Content.Loading,
    /** Можно ли редактировать управляющих. */
    val canEditManagers: Boolean = false,
    /** Открытый выбор управляющих; null — диалог закрыт. */
    val picker: ManagersPickerState? = null,
    val operationError: UiError? = null,
    val labels: AccessLabels,
) {
    /**
     * Falls back to an empty list whenever dataOrNull is null, so callers never handle a null
     * list.
     */
    val items: List<ParticipationItem> get() = content.dataOrNull ?: emptyList()
    val isContentLoading: Boolean get() = content.isLoading
    /**
     * Error from loading the list, kept apart from operationError.
     */
    val contentError: UiError? get() = content.errorOrNull
}
