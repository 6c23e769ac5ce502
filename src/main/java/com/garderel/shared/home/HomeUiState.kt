package com.garderel.shared.home

import com.garderel.shared.contacts.Contact
import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.exhibitions.ExhibitionItem

/**
 * Screen state for the home page. A bare instance starts as loading, with exhibitionsLoading also
 * true, so exhibitions show as loading until that flag is cleared separately. labels is the only
 * parameter without a default, so every construction must supply it.
 */
data class HomeUiState(
    val content: Content<Unit> = Content.Loading,
    val userName: String? = null,
    val userAvatarUrl: String? = null,
    val hasGarderelAccess: Boolean = false,
    /** Текст приветствия. */
    val greetingText: String? = null,
    val organizationName: String? = null,
    val canManageTeam: Boolean = false,
    /** Открытый чат с компанией. */
    val openedChat: OpenedChat? = null,
    val stands: List<HomeStand> = emptyList(),
    val standsEmpty: Boolean = false,
    val exhibitions: List<ExhibitionItem> = emptyList(),
    val exhibitionsLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    /** Визитка организации. */
    val visitka: CompanyVisitka? = null,
    val showVisitka: Boolean = false,
    /** Входящие приглашения на связь. */
    val pendingContacts: List<Contact> = emptyList(),
    /** Недавние связи. */
    val recentContacts: List<Contact> = emptyList(),
    /** Связь, по которой сейчас идёт действие. */
    val busyContactId: String? = null,
    val offline: Boolean = false,
    /** Ошибка последнего действия со связью. */
    val operationError: UiError? = null,
    /** Напоминание о незавершённых настройках компании. */
    val setup: CompanySetupCard? = null,
    /** Плитка-индикатор хода встречи на главной. */
    val meetingBanner: MeetingProgressBanner? = null,
    val labels: HomeLabels,
)
