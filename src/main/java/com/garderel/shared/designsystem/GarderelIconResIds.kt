/*
 * Maps each semantic GarderelIcon to an Android drawable resource id, in both an extension form
 * and a plain function form that delegates to it. The when is an expression with no else branch,
 * so GarderelIcon must be an enum or sealed type and every case must be listed here. Adding a case
 * to it breaks compilation until it gets a branch. The dark flag matters only for Wordmark; every
 * other branch returns the same id in either theme.
 */
package com.garderel.shared.designsystem

import com.garderel.shared.R

/** [GarderelIcon.resId] in call form, `resId(GarderelIcon.Close)`. */
@JvmName("resIdOf")
fun resId(icon: GarderelIcon, dark: Boolean = false): Int = icon.resId(dark)

/** Resolve the platform drawable for this semantic icon. [dark] selects the themed wordmark. */
fun GarderelIcon.resId(dark: Boolean = false): Int = when (this) {
    // Ids come from this module's generated R class, so each referenced drawable name must exist
    // in its resources, or the build fails. Most branches follow the pattern ic_ plus the case
    // name in snake case.
    GarderelIcon.Home -> R.drawable.ic_home
    GarderelIcon.Catalog -> R.drawable.ic_catalog
    GarderelIcon.Meetings -> R.drawable.ic_meetings
    GarderelIcon.Messages -> R.drawable.ic_messages
    GarderelIcon.Files -> R.drawable.ic_files
    GarderelIcon.Profile -> R.drawable.ic_profile
    GarderelIcon.Calendar -> R.drawable.ic_calendar
    GarderelIcon.Stand -> R.drawable.ic_stand
    GarderelIcon.Exhibitions -> R.drawable.ic_exhibitions
    GarderelIcon.Add -> R.drawable.ic_add
    GarderelIcon.Search -> R.drawable.ic_search
    GarderelIcon.Filter -> R.drawable.ic_filter
    GarderelIcon.Scan -> R.drawable.ic_scan
    GarderelIcon.QrCode -> R.drawable.ic_qr_code
    GarderelIcon.Menu -> R.drawable.ic_menu
    GarderelIcon.Close -> R.drawable.ic_close
    GarderelIcon.ChevronRight -> R.drawable.ic_chevron_right
    GarderelIcon.ChevronDown -> R.drawable.ic_chevron_down
    GarderelIcon.ArrowBack -> R.drawable.ic_arrow_back
    GarderelIcon.ArrowForward -> R.drawable.ic_arrow_forward
    GarderelIcon.Eye -> R.drawable.ic_eye
    GarderelIcon.EyeOff -> R.drawable.ic_eye_off
    GarderelIcon.Lock -> R.drawable.ic_lock
    GarderelIcon.Phone -> R.drawable.ic_phone
    GarderelIcon.Mic -> R.drawable.ic_mic
    GarderelIcon.Video -> R.drawable.ic_video
    GarderelIcon.Sun -> R.drawable.ic_sun
    GarderelIcon.Moon -> R.drawable.ic_moon
    GarderelIcon.Sparkles -> R.drawable.ic_sparkles
    GarderelIcon.Flag -> R.drawable.ic_flag
    GarderelIcon.Copy -> R.drawable.ic_copy
    GarderelIcon.Share -> R.drawable.ic_share
    GarderelIcon.Download -> R.drawable.ic_download
    GarderelIcon.Exchange -> R.drawable.ic_exchange
    GarderelIcon.Link -> R.drawable.ic_link
    GarderelIcon.Location -> R.drawable.ic_location
    GarderelIcon.Check -> R.drawable.ic_check
    GarderelIcon.CheckCircle -> R.drawable.ic_check_circle
    GarderelIcon.Checkbox -> R.drawable.ic_checkbox
    GarderelIcon.CheckboxOn -> R.drawable.ic_checkbox_on
    GarderelIcon.Warning -> R.drawable.ic_warning
    GarderelIcon.Bluetooth -> R.drawable.ic_bluetooth
    GarderelIcon.Send -> R.drawable.ic_send
    GarderelIcon.Play -> R.drawable.ic_play
    GarderelIcon.Pause -> R.drawable.ic_pause
    GarderelIcon.Rotate -> R.drawable.ic_rotate
    GarderelIcon.Flash -> R.drawable.ic_flash
    GarderelIcon.Email -> R.drawable.ic_email
    GarderelIcon.Key -> R.drawable.ic_key
    GarderelIcon.Category -> R.drawable.ic_category
    GarderelIcon.Photo -> R.drawable.ic_photo
    // Notification maps to ic_design_notification, unlike the ic_<name> pattern of the
    // neighbouring branches, while NotificationOff keeps the plain pattern. Keep both names in
    // mind when renaming or adding notification drawables.
    GarderelIcon.Notification -> R.drawable.ic_design_notification
    GarderelIcon.NotificationOff -> R.drawable.ic_notification_off
    GarderelIcon.Settings -> R.drawable.ic_settings
    GarderelIcon.Logout -> R.drawable.ic_logout
    GarderelIcon.Language -> R.drawable.ic_language
    GarderelIcon.ShieldCheck -> R.drawable.ic_shield_check
    GarderelIcon.Clock -> R.drawable.ic_clock
    GarderelIcon.Chat -> R.drawable.ic_chat
    GarderelIcon.Users -> R.drawable.ic_users
    GarderelIcon.Dashboard -> R.drawable.ic_dashboard
    GarderelIcon.Company -> R.drawable.ic_company
    GarderelIcon.Analytics -> R.drawable.ic_analytics
    GarderelIcon.Invoice -> R.drawable.ic_invoice
    GarderelIcon.Document -> R.drawable.ic_document
    GarderelIcon.PriceList -> R.drawable.ic_price_list
    GarderelIcon.Attachment -> R.drawable.ic_attachment
    GarderelIcon.More -> R.drawable.ic_more
    GarderelIcon.MoreHorizontal -> R.drawable.ic_more_horizontal
    GarderelIcon.Delete -> R.drawable.ic_delete
    GarderelIcon.Edit -> R.drawable.ic_edit
    GarderelIcon.Star -> R.drawable.ic_star
    // Wordmark is the only branch that reads dark. When dark is true it returns ic_wordmark_dark;
    // when dark is false, the default, it returns ic_wordmark_light. A call with no argument
    // therefore always gets the light wordmark.
    GarderelIcon.Wordmark -> if (dark) R.drawable.ic_wordmark_dark else R.drawable.ic_wordmark_light
}
