/*
 * Describes which full-screen layer is pushed over the main screen, with None meaning no layer.
 * Variants with a from field hold the overlay that back returns to, so a chain of layers is one
 * nested value. Being Serializable lets the whole value be kept as serializable state.
 */
package com.garderel.android.ui

import com.garderel.shared.company.CompanyCardTab
import com.garderel.shared.search.SearchMode
import com.garderel.shared.stand.StandTab
import java.io.Serializable

/**
 * Тип пушимого полноэкранного слоя (или нет — None).
 */
internal sealed class Overlay : Serializable {
    /**
     * None is the default for every from parameter that has a default, so such a layer opened
     * without a source returns to no overlay.
     */
    data object None : Overlay()
    data object Organization : Overlay()
    data object Team : Overlay()
    data object TeamAdd : Overlay()
    data object Personal : Overlay()
    data object Theme : Overlay()
    data object Language : Overlay()
    data object Security : Overlay()
    data object ChangePassword : Overlay()
    data object Notifications : Overlay()
    data object Profile : Overlay()
    data object Access : Overlay()
    /** from — оверлей, к которому возвращаемся кнопкой «назад». */
    data class Search(val mode: SearchMode, val from: Overlay) : Overlay()
    /** preferScan — открыть сразу сканер; initialLink — ссылка, с которой открыт слой. */
    data class Qr(val preferScan: Boolean = false, val initialLink: String? = null) : Overlay()
    /** from — экран, с которого открыли чат; «назад» возвращает сюда. */
    data class Chat(
        val threadId: String,
        val title: String,
        val subtitle: String?,
        val logoUrl: String?,
        val isSupport: Boolean,
        val from: Overlay = None,
    ) : Overlay()
    /**
     * The tab defaults to CompanyCardTab.About, so the card opens on that tab unless another is
     * passed.
     */
    data class CompanyCard(
        val companyId: String,
        val tab: CompanyCardTab =
            CompanyCardTab.About,
        val from: Overlay = None,
    ) : Overlay()
    /**
     * Carries only the exhibition id and has no from field.
     */
    data class ExhibitionDetail(val exhibitionId: String) : Overlay()
    /**
     * Neither tab nor from has a default, so every caller must state both.
     */
    data class Stand(
        val participationId: String,
        val tab: StandTab,
        val from: Overlay,
    ) : Overlay()
    data class Contact(val contactId: String, val from: Overlay = None) : Overlay()
}
