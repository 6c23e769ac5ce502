/*
 * Holds the immutable state of the company card screen. A single Content value carries the
 * loading, loaded or failed state, and the getters below read from it, so the view does not unwrap
 * it.
 */
package com.garderel.shared.company

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading
import com.garderel.shared.home.OpenedChat

/**
 * labels has no default, so every construction must supply it. The other fields start on the About
 * tab with a closed report form and no chat.
 */
data class CompanyCardUiState(
    val content: Content<CompanyCard> = Content.Loading,
    val tab: CompanyCardTab = CompanyCardTab.About,
    /** Жалоба: черновик формы. */
    val reportForm: CompanyReportForm = CompanyReportForm(),
    /** Отправка закладки. */
    val bookmarkPending: Boolean = false,
    /** Создание диалога. */
    val openingChat: Boolean = false,
    /** Открытый диалог. */
    val openedChat: OpenedChat? = null,
    val labels: CompanyCardLabels,
) {
    /**
     * All three getters derive from content, so replacing content is the only way to switch
     * between loading, data and error.
     */
    val card: CompanyCard? get() = content.dataOrNull
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull
}
