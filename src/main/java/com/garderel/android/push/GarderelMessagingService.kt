package com.garderel.android.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garderel.android.MainActivity
import com.garderel.android.R
import com.garderel.shared.analytics.GarderelPush

/**
 * FCM 수신/토큰 갱신 처리. 이 서비스는 (1) 토큰이 새로 발급됐을 때 [GarderelPush]로 전달하고,
 * (2) 수신한 알림을 로컬 시스템 tray에 표시한다.
 */
class GarderelMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // 토큰 처리는 GarderelPush 에 위임한다.
        GarderelPush.onTokenReceived(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // 앱이 포그라운드면 로컬 알림을 띄우지 않는다.
        if (AppForegroundTracker.isForeground) return

        val notification = message.notification
        // The data payload wins over the notification block. With no title from either, the
        // message is dropped and nothing is shown.
        val title: String = message.data[KEY_TITLE] ?: notification?.title ?: return
        val body: String = message.data[KEY_BODY] ?: (notification?.body ?: "")
        val deeplink: String? = message.data[KEY_DEEPLINK]
        // Fallback order is data collapseKey, FCM collapse key, deeplink, then title. It becomes
        // the tag, so the presenter's "thread:" and deeplink tags match only those forms.
        val collapseKey: String = message.data["collapseKey"] ?: message.collapseKey ?: (deeplink ?: title)
        // On API 26+ the channel must exist before notify, or the notification is not shown.
        ensureChannel()

        // 알림 탭 시 MainActivity 를 새 task 로 열고 deeplink 를 extras 로 전달한다.
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (deeplink != null) putExtra(EXTRA_DEEPLINK, deeplink)
        }
        // collapseKey 별 request code 로 구분하고, 같은 key 면 extras 를 갱신한다.
        val pending = PendingIntent.getActivity(
            this, collapseKey.hashCode(), launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.garderel_notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            // `AndroidNotificationPresenter.clearChat` / `clearNotification` 이 이 알림을
            // 찾아 취소할 수 있도록 deeplink 와 push 의 `notificationId` 를 extras 로 남긴다.
            .addExtras(Bundle().apply {
                // A missing deeplink is stored as null, which never equals clearChat's target.
                putString(EXTRA_DEEPLINK, deeplink)
                // This key must stay equal to the literal in
                // AndroidNotificationPresenter.clearNotification. A missing notificationId leaves
                // the notification unmatched there.
                putString("garderel.notificationId", message.data["notificationId"])
            })
            .setAutoCancel(true)
            .setContentIntent(pending)
        // collapseKey 를 tag 로 써서 같은 대상의 연속 푸시가 중첩되지 않음.
        showNotification(collapseKey, builder)
    }

    private fun showNotification(collapseKey: String, builder: NotificationCompat.Builder) {
        // 시스템 알림 허용 + (API 33+) POST_NOTIFICATIONS 런타임 권한이 허용된 경우에만 표시한다.
        if (!notificationsAllowed(this)) return
        try {
            // The same tag and id replace the earlier notification. Id 1 is what the presenter's
            // filters look for.
            NotificationManagerCompat.from(this).notify(collapseKey, NOTIFICATION_ID, builder.build())
        } catch (_: SecurityException) {
            // 권한이 호출 중간에 철회된 경우 예외를 삼킨다.
        }
    }

    private fun ensureChannel() {
        val nm = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        // The channel is created only when absent. Once it exists, the app cannot change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null
        ) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(com.garderel.shared.R.string.notification_channel_default),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "garderel.default"
        /** NotificationCompat.Builder 의 `addExtras` 로 보존 — tray 에서 삭제할 알림을 찾을 때 사용 */
        const val EXTRA_DEEPLINK = "garderel.deeplink"
        // push data payload 키.
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"
        private const val KEY_DEEPLINK = "deeplink"
        // 로컬 알림에 쓰는 id. 알림 구분은 collapseKey tag 로 한다.
        const val NOTIFICATION_ID = 1

        /**
         * 알림 설정이 켜져 있고 (API 33+) POST_NOTIFICATIONS 권한이 허용됐는지.
         */
        fun notificationsAllowed(context: Context): Boolean {
            val canNotify = NotificationManagerCompat.from(context).areNotificationsEnabled()
            // Below API 33 there is no runtime permission, so only the settings switch counts.
            val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            return canNotify && hasPermission
        }
    }
}
