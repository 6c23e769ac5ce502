/*
 * Forwards company search, card, report and bookmark requests to the API and keeps no state of its
 * own.
 */
package com.garderel.data

import com.garderel.data.dto.CompanyCardDto
import com.garderel.data.dto.CompanyReportResult
import com.garderel.data.dto.CompanySummaryDto

class CompaniesRepository(
    private val api: GarderelApi,
) {
    val baseUrl: String get() = api.baseUrl

    /**
     * When the caller omits limit, it defaults to 20.
     */
    suspend fun search(query: String, limit: Int = 20): List<CompanySummaryDto> =
        api.searchCompanies(query, limit)

    suspend fun card(id: String): CompanyCardDto =
        api.companyCard(id)

    suspend fun report(companyId: String, category: String, description: String): CompanyReportResult =
        api.reportCompany(companyId, category, description)

    suspend fun bookmarks(): List<CompanySummaryDto> =
        api.companyBookmarks()

    /**
     * The result is the bookmarked flag from the API response, not the requested value.
     */
    suspend fun setBookmark(id: String, value: Boolean): Boolean =
        api.setCompanyBookmark(id, value).bookmarked
}
