/*
 * Holds one Field per editable organization input, each starting as Field().
 */
package com.garderel.shared.profile

import com.garderel.shared.core.Field

data class OrganizationFormState(
    val name: Field = Field(),
    val city: Field = Field(),
    val phone: Field = Field(),
    val website: Field = Field(),
    val description: Field = Field(),
)
