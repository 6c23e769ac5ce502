package com.garderel.shared.contacts

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

/**
 * Labels has no default, so every state must be built with one.
 */
data class ContactsUiState(
    val content: Content<ContactsData> = Content.Loading,
    val scope: ContactsScope = ContactsScope.Folders,
    val items: List<Contact> = emptyList(),
    val loadingItems: Boolean = false,
    val refreshing: Boolean = false,
    val hasMore: Boolean = false,
    val search: String = "",
    // id контакта, над которым идёт операция
    val busyContactId: String? = null,
    // ids of contacts with actions queued offline, not yet synced
    val temporaryIds: Set<String> = emptySet(),
    // показан локальный snapshot из-за офлайна
    val offline: Boolean = false,
    val operationError: UiError? = null,
    val labels: ContactsLabels,
) {
    /**
     * These three are read from content, so loading, data and error can never disagree.
     */
    val data: ContactsData? get() = content.dataOrNull
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull

    val folders: List<ContactFolder> get() = data?.folders ?: emptyList()

    // Претенденты, отфильтрованные под текущий scope: вне выставки видны
    // все, внутри выставки — только её.
    val pending: List<Contact> get() = data?.pending.orEmpty().filter { contact ->
        when (val s = scope) {
            is ContactsScope.Exhibition -> contact.exhibitionId == s.id
            else -> true
        }
    }

    // true → список папок; false → список контактов.
    val showsFolders: Boolean get() = scope == ContactsScope.Folders

    // Список контактов минус уже показанные в секции претендентов — чтобы
    // один контакт не светился в двух местах.
    val visibleItems: List<Contact> get() =
        if (pending.isEmpty()) items else items.filter { item -> pending.none { it.id == item.id } }

    /**
     * Stays false while data is absent, so loading or error never reads as empty. Empty needs
     * total zero and no pending contacts in the current scope.
     */
    val isEmpty: Boolean get() = data?.let { it.total == 0 && pending.isEmpty() } ?: false
}
