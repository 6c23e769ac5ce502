/*
 * Thin pass-through over GarderelApi: every method forwards its arguments unchanged and returns
 * the API result, adding no caching, mapping or error handling.
 */
package com.garderel.data

import com.garderel.data.dto.CategoryDto
import com.garderel.data.dto.ExhibitionDetailDto
import com.garderel.data.dto.ExhibitionDto
import com.garderel.data.dto.ExhibitionParticipantsPageDto
import com.garderel.data.dto.ExhibitionsPageDto

/**
 * Репозиторий выставок: список с сервера (фильтры/страницы), детали и участники.
 * Read-only поверх [GarderelApi]; фильтры передаются на сервер.
 */
class ExhibitionsRepository(private val api: GarderelApi) {

    /**
     * Custom getter, so each read returns the API's current baseUrl rather than a copy taken at
     * construction.
     */
    val baseUrl: String get() = api.baseUrl

    suspend fun feed(): List<ExhibitionDto> = api.exhibitionsFeed()

    /**
     * The plural cities and categoryIds lists are passed as the API's singular-named city and
     * categoryId arguments.
     */
    suspend fun list(
        page: Int,
        search: String? = null,
        phase: String? = null,
        mine: Boolean = false,
        cities: List<String> = emptyList(),
        categoryIds: List<String> = emptyList(),
        dateFrom: String? = null,
        dateTo: String? = null,
    ): ExhibitionsPageDto = api.exhibitions(page, search = search, phase = phase, mine = mine, city = cities, categoryId = categoryIds, dateFrom = dateFrom, dateTo = dateTo)

    suspend fun cities(): List<String> = api.exhibitionCities()

    suspend fun detail(id: String): ExhibitionDetailDto = api.exhibition(id)

    /**
     * Participants are fetched page by page, separately from detail.
     */
    suspend fun participants(id: String, page: Int, search: String? = null): ExhibitionParticipantsPageDto =
        api.exhibitionParticipants(id, page, search = search)

    suspend fun categories(lang: String): List<CategoryDto> = api.categories(lang)
}
