package uts.sdk.modules.keepAlive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import io.dcloud.uni_modules.keep_alive.R
import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

/**
 * Keep-alive foreground service: holds the MyJobService job and, at a fixed interval, posts the
 * device's last known location with the settings below to the MQTT broker at mqUrl.
 */
open class LocationService : Service() {

    // startKeepAlive sets these before starting the service
    companion object {
        var phone: String = ""
        var biId: String = ""
        var mqUrl: String = ""
        var mqUser: String = ""
        var mqPassword: String = ""
        var deviceId: String = ""
        var brand: String = ""
        var model: String = ""

        const val TOPIC = "location"
        const val INTERVAL: Long = 10000
        const val CHANNEL_ID = "keepAlive"
        const val NOTIFICATION_ID = 1
        const val JOB_ID = 1
    }

    @Volatile
    var client: MqttClient? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // 前台通知，Android O 起需要通知渠道
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "定位服务", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.application).setContentTitle("定位服务运行中").build())

        // 调度 MyJobService，任务运行期间持有唤醒锁和 Wi-Fi 锁
        try {
            val job = JobInfo.Builder(JOB_ID, ComponentName(this, MyJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            getSystemService(JobScheduler::class.java)?.schedule(job)
        } catch (e: Throwable) {
            console.log(e)
        }

        // 在新线程中连接 mqtt 服务器
        Thread {
            try {
                val mqttClient = MqttClient(mqUrl, LocationService.deviceId, null)
                client = mqttClient
                val options = MqttConnectOptions()
                options.setAutomaticReconnect(true)
                options.setUserName(mqUser)
                options.setPassword(mqPassword.toCharArray())
                mqttClient.connect(options)
            } catch (e: Throwable) {
                console.log("定位服务连接失败", e.message)
            }
        }.start()

        // 定时上报定位
        handler = Handler(Looper.getMainLooper())
        cusRunnable = Runnable {
            postLocation()
            handler?.postDelayed(cusRunnable!!, INTERVAL)
        }
        handler?.postDelayed(cusRunnable!!, INTERVAL)
    }

    open fun postLocation() {
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.firstOrNull()
            if (location == null) {
                console.log("暂无定位")
                return
            }
            val message = JSONObject()
                .put("phone", phone)
                .put("biId", biId)
                .put("deviceId", LocationService.deviceId)
                .put("brand", brand)
                .put("model", model)
                .put("longitude", location.longitude)
                .put("latitude", location.latitude)
            client?.publish(TOPIC, MqttMessage(message.toString().toByteArray(Charsets.UTF_8)))
        } catch (e: Throwable) {
            console.log("定位上报失败", e)
        }
    }

    override fun onDestroy() {
        handler?.removeCallbacks(cusRunnable!!)
        try {
            if (client?.isConnected == true) {
                client?.disconnect()
            }
            client?.close()
        } catch (e: Throwable) {
            console.log(e)
        }
        getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        super.onDestroy()
    }
}
