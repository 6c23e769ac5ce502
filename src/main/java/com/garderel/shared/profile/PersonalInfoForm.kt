/*
 * Holds the editable personal details form, one Field per input.
 */
package com.garderel.shared.profile

import com.garderel.shared.core.Field

data class PersonalInfoForm(
    val firstName: Field = Field(),
    val lastName: Field = Field(),
    val phone: Field = Field(),
    val position: Field = Field(),
)
