/*
 * Lists the four tabs a company card can show, in declared order.
 */
package com.garderel.shared.company

enum class CompanyCardTab { About, Exhibitions, Materials, Team }
