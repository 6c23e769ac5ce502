package com.garderel.shared.stand

/**
 * Views are getters, recomputed on each access. standOnly and fromCatalog split showcase, and
 * hidden is its complement. With 5 materials, 3 on stand and 1 of those stand-only, they hold 1, 2
 * and 2. isEmpty counts hidden materials too.
 */
data class Stand(
    /** id участия. */
    val participationId: String,
    // Компания
    val companyId: String,
    val companyName: String,
    val companyLogoUrl: String?,

    // Ярмарка, в которой находится стенд
    val exhibitionId: String,
    val exhibitionName: String,
    /** Диапазон дат ярмарки. */
    val exhibitionDates: String,
    val exhibitionCity: String?,
    val coverUrl: String?,
    /** Описание стенда. */
    val standDescription: String?,

    /** true — этот стенд принадлежит текущему пользователю. */
    val isMine: Boolean,
    /** true — текущий пользователь управляет стендом. */
    val canManage: Boolean,

    /** Весь материал экспонента (видимость решается функциями ниже). */
    val materials: List<StandMaterial>,
    /** Менеджеры стенда. */
    val managers: List<StandManager>,
) {
    /** Материалы, включённые во вкладку «Стенд». */
    val showcase: List<StandMaterial> get() = materials.filter { it.onStand }

    /** Материалы стенда, помеченные как только для стенда. */
    val standOnly: List<StandMaterial> get() = showcase.filter { it.standOnly }

    /** Материалы стенда, не помеченные как только для стенда. */
    val fromCatalog: List<StandMaterial> get() = showcase.filter { !it.standOnly }

    /** Материалы, скрытые с вкладки «Стенд». */
    val hidden: List<StandMaterial> get() = materials.filter { !it.onStand }

    /** Нет ни одного материала. */
    val isEmpty: Boolean get() = materials.isEmpty()
}
