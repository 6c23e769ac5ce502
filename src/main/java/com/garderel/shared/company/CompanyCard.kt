/*
 * Holds what a company card shows about one company plus the viewer's permissions, and derives
 * exhibition presence and the visible tabs from them.
 */
package com.garderel.shared.company

data class CompanyCard(
    val id: String,
    val name: String,
    val inn: String?,
    val logoUrl: String?,
    val bannerUrl: String?,
    val city: String?,
    val website: String?,
    val phone: String?,
    val description: String?,
    val rubrics: List<String>,
    val bookmarked: Boolean,
    val isMine: Boolean,
    val canReport: Boolean,
    val canBookmark: Boolean,
    val canWrite: Boolean,
    val canManageMaterials: Boolean,
    val canManageTeam: Boolean,
    val live: CompanyLivePresence?,
    val currentExhibitions: List<CompanyExhibitionItem>,
    val upcomingExhibitions: List<CompanyExhibitionItem>,
    val pastExhibitions: List<CompanyExhibitionItem>,
    val pastMoreLabel: String?,
    val memberSinceLabel: String?,
    val team: List<CompanyTeamMember>,
    val materials: List<CompanyMaterialItem>,
) {
    val hasExhibitions: Boolean
        get() = currentExhibitions.isNotEmpty() ||
            upcomingExhibitions.isNotEmpty() ||
            pastExhibitions.isNotEmpty()

    /**
     * Recomputed on each read, in fixed order; About and Exhibitions always appear, so two to four
     * tabs result.
     */
    val tabs: List<CompanyCardTab>
        get() = buildList {
            add(CompanyCardTab.About)
            add(CompanyCardTab.Exhibitions)
            // Owners get Materials even with an empty materials list.
            if (materials.isNotEmpty() || isMine) add(CompanyCardTab.Materials)
            // Team shows for a team manager even when the team is empty.
            if (canManageTeam || team.isNotEmpty()) add(CompanyCardTab.Team)
        }
}
