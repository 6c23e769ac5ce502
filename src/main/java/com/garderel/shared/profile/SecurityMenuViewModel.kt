/*
 * Supplies the security menu's texts, read from the resource provider on each access.
 */
package com.garderel.shared.profile

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import org.koin.mp.KoinPlatform

class SecurityMenuViewModel : ViewModel() {
    /**
     * Fetched from the global Koin container at construction, so ResourceProvider must be
     * registered first.
     */
    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()

    val title: String
        get() = resources.string(AppString.TabSecurity)

    val changePassword: String
        get() = resources.string(AppString.ChangePassword)
}
