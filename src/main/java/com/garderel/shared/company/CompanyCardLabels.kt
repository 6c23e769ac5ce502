/*
 * Collects every display string a company card needs into one immutable value, with the report
 * texts nested in a separate CompanyReportLabels object.
 */
package com.garderel.shared.company

/**
 * As a data class, instances holding equal strings compare equal and copy() can swap single
 * labels; no property has a default, so callers must supply each text.
 */
data class CompanyCardLabels(
    val report: CompanyReportLabels,
    val tabAbout: String,
    val tabExhibitions: String,
    val tabMaterials: String,
    val tabTeam: String,
    val about: String,
    val noDescription: String,
    val openStand: String,
    val openAll: String,
    val badgeCurrent: String,
    val exhibitions: String,
    val current: String,
    val upcoming: String,
    val past: String,
    val exhibitionsEmpty: String,
    val teamTitle: String,
    val manageTeam: String,
    val standManager: String,
    val materials: String,
    val materialsEmpty: String,
    val details: String,
    val inn: String,
    val city: String,
    val website: String,
    val phone: String,
    val bookmarkAdd: String,
    val bookmarkRemove: String,
    val write: String,
    val edit: String,
    val roleOwner: String,
    val roleAdmin: String,
    val retry: String,
)
