@file:JvmName("PersonalInfoViewModelKt")

package com.garderel.shared.profile

import com.garderel.data.AuthRepository
import com.garderel.shared.core.Field

internal fun PersonalInfoUiState.seedFromUser(auth: AuthRepository): PersonalInfoUiState {
    // With no signed-in user the state is returned unchanged. Missing user fields become empty
    // strings.
    val user = auth.user.value ?: return this
    return copy(
        form = PersonalInfoForm(
            firstName = Field(user.firstName.orEmpty()),
            lastName = Field(user.lastName.orEmpty()),
            phone = Field(user.phone.orEmpty()),
            position = Field(user.position.orEmpty()),
        ),
    )
}
