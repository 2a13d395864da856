package uts.sdk.modules.keepAlive

import android.app.Activity
import android.app.job.JobScheduler
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The host's part: creates the app and its activity, hands them to the uni-app stand-in, calls the
 * ...ByJs functions as the app's JavaScript would and prints what each callback receives. Needs a
 * mosquitto on the loopback port that -Dbroker.port gives (README).
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveExample {
    private val url = "tcp://127.0.0.1:" + System.getProperty("broker.port", "1883")
    private val received = LinkedBlockingQueue<String>()

    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = received.put("$name -> ${args[0]}")
    }

    private fun show(count: Int = 1) = repeat(count) { println(">> " + received.poll(15, TimeUnit.SECONDS)) }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.context = app
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        mqConnectByJs(MqttManagerOptionJSONObject().apply {
            host = url; clientId = "example"; userName = "demo"; password = "demo"
        }, printer("mqConnect"))
        show()
        mqSubscribeByJs("news", 1, printer("mqSubscribe news"))
        mqPublishMessageByJs("news", 1, """{"title":"hello"}""", printer("mqPublishMessage"))
        show(2)
        mqSubscribeByJs(LocationService.TOPIC, 1, printer("mqSubscribe location"))
        println(">> mqGetConfig -> " + mqGetConfigByJs())

        startKeepAliveByJs(mqOptionsJSONObject().apply {
            phone = "13800000000"; biId = "bi-1"; mqUrl = url; mqUser = "demo"; mqPassword = "demo"
            deviceId = "device-1"; brand = "Pixel"; model = "8"
        })
        // the system's part: run the started service, and give the device a location
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println(">> keep-alive job: " + app.getSystemService(JobScheduler::class.java)!!.allPendingJobs)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        repeat(100) { if (service.get().client?.isConnected != true) Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.INTERVAL))
        show()
        closeKeepAliveByJs()
        service.destroy()

        applyIgnoringBatteryOptimizationsByJs()
        println(">> battery request: " + shadowOf(UTSAndroid.activity).nextStartedActivity.let { "${it.action} ${it.dataString}" })

        mqUnSubscribeByJs("news", printer("mqUnSubscribe"))
        show()
        mqDisConnectByJs(printer("mqDisConnect"))
        show()
    }
}
