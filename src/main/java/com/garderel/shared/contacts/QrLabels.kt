package com.garderel.shared.contacts

/** Подписи экрана QR-кода, передаваемые в состояние извне. */
data class QrLabels(
    val segmentMy: String,
    val segmentScan: String,
    val myHint: String,
    val scanHint: String,
    val scanning: String,
    val cameraDenied: String,
    val cameraDeniedHint: String,
    val openSettings: String,
    val chooseExhibitionTitle: String,
    val chooseExhibitionHint: String,
    val noAccessTitle: String,
    val noAccessHint: String,
    val noExhibitionTitle: String,
    val noExhibitionHint: String,
    val ownCompanyTitle: String,
    val standUnavailableTitle: String,
    val standUnavailableHint: String,
    val openCompany: String,
    val scanAgain: String,
    val retry: String,
    val cancel: String,
)
