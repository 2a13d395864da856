package uts.sdk.modules.keepAlive

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import io.dcloud.uni_modules.keep_alive.R
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What a JS callback receives, in order. */
class Results : UTSCallback() {
    private val queue = LinkedBlockingQueue<UTSJSONObject>()

    override fun invoke(vararg args: Any?): Any? = queue.put(args[0] as UTSJSONObject)

    fun next(seconds: Long = 15): UTSJSONObject? = queue.poll(seconds, TimeUnit.SECONDS)
}

/** The jobs through Index.kt's ...ByJs functions, against Debian's mosquitto on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val url = "tcp://127.0.0.1:$port"
    private var broker: Process? = null
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    private fun startBroker() {
        broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$port").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    private fun waitUntil(done: () -> Boolean) = repeat(100) { if (!done()) Thread.sleep(50) }

    private fun stopBroker() {
        broker!!.destroy()
        broker!!.waitFor()
    }

    private fun option(host: String = url, clientId: String = "client") = MqttManagerOptionJSONObject().apply {
        this.host = host
        this.clientId = clientId
        userName = "user"
        password = "secret"
    }

    private fun connected(clientId: String = "client") {
        val results = Results()
        mqConnectByJs(option(clientId = clientId), results)
        assertEquals(listOf(200, clientId), results.next()!!.let { listOf(it["code"], it["clientId"]) })
    }

    @Before
    fun setUp() {
        startBroker()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.context = app
        UTSAndroid.activity = activity
    }

    @After
    fun tearDown() {
        MqttManager.getInstance()?.mqttClient?.let { client ->
            runCatching { client.disconnect() }
            runCatching { client.close() }
        }
        MqttManager.instance = null
        subscribeCallback_1 = null
        subscribeCallback_2 = null
        subscribeCallback_3 = null
        subscribeCallback_4 = null
        subscribeCallback_5 = null
        subscribeMap = UTSJSONObject()
        onDisconnectCallback = null
        onReconnectCallback = null
        stopBroker()
    }

    private fun startedService() = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)

    @Test
    fun keepAliveOnPostsTheLocationWithTheSettings() {
        val watcher = Results()
        connected("watcher")
        mqSubscribeByJs(LocationService.TOPIC, 1, watcher)
        startKeepAliveByJs(mqOptionsJSONObject().apply {
            phone = "13800000000"; biId = "bi-1"; mqUrl = url; mqUser = "user"; mqPassword = "secret"
            deviceId = "device-1"; brand = "Pixel"; model = "8"
        })
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val controller = startedService()
        val service = controller.get()
        assertEquals(R.drawable.application, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        assertEquals(MyJobService::class.java.name,
            app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single().service.className)

        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        waitUntil { service.client?.isConnected == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.INTERVAL))
        val posted = watcher.next()!!
        assertEquals(listOf("13800000000", "bi-1", "device-1", "Pixel", "8", 31.2, 121.5),
            listOf("phone", "biId", "deviceId", "brand", "model", "latitude", "longitude").map { posted[it] })
        controller.destroy()
    }

    @Test
    fun keepAliveOffStopsPostingDisconnectsAndCancelsTheJob() {
        LocationService.mqUrl = url
        val controller = startedService()
        val service = controller.get()
        waitUntil { service.client?.isConnected == true }
        closeKeepAliveByJs()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        controller.destroy()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        assertFalse(service.client!!.isConnected)
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isEmpty())
    }

    @Test
    fun theJobHoldsBothLocksUntilItStops() {
        val job = Robolectric.buildService(MyJobService::class.java).create().get()
        val params = JobParameters(null, null, LocationService.JOB_ID, null, null, null, 0, false, false, false, null, null, null)
        job.onStartJob(params)
        assertTrue(wakeLock!!.isHeld && wifiLock!!.isHeld)
        job.onStopJob(params)
        assertFalse(wakeLock!!.isHeld || wifiLock!!.isHeld)
    }

    @Test
    fun batteryOptimisationIsRequestedOnlyWhenNotExempt() {
        applyIgnoringBatteryOptimizationsByJs()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        applyIgnoringBatteryOptimizationsByJs()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun connectAnswersWithTheClientIdAndThe301FormOnceConnected() {
        val first = Results()
        mqConnectByJs(option(), first)
        assertEquals(listOf(200, "连接成功", "client"), first.next()!!.let { listOf(it["code"], it["message"], it["clientId"]) })

        val again = Results()
        mqConnectByJs(option(clientId = "other"), again)
        assertEquals(listOf(200, "连接成功(301)", "client"), again.next(1)!!.let { listOf(it["code"], it["message"], it["clientId"]) })
    }

    @Test
    fun connectToAnUnreachableBrokerGives500() {
        val results = Results()
        mqConnectByJs(option(host = "tcp://127.0.0.1:${ServerSocket(0).use { it.localPort }}"), results)
        val res = results.next()!!
        assertEquals(500, res["code"])
        assertTrue(res["message"] is String)
    }

    @Test
    fun eachSubscribedTopicReachesItsOwnCallback() {
        connected()
        val news = Results()
        val weather = Results()
        mqSubscribeByJs("news", 1, news)
        mqSubscribeByJs("city/weather", 1, weather)
        mqPublishMessageByJs("city/weather", 1, """{"sky":"clear"}""", Results())
        mqPublishMessageByJs("news", 1, """{"title":"hello","count":2}""", Results())
        assertEquals(listOf("hello", 2), news.next()!!.let { listOf(it["title"], it["count"]) })
        assertEquals("clear", weather.next()!!["sky"])

        // subscribing a topic again hands its slot to the new callback
        val newer = Results()
        mqSubscribeByJs("news", 1, newer)
        mqPublishMessageByJs("news", 1, """{"title":"again"}""", Results())
        assertEquals("again", newer.next()!!["title"])
        assertNull(news.next(1))
    }

    @Test
    fun unsubscribedTopicGetsNoMoreMessages() {
        connected()
        val news = Results()
        mqSubscribeByJs("news", 1, news)
        val unsubscribed = Results()
        mqUnSubscribeByJs("news", unsubscribed)
        assertEquals(listOf(200, "news"), unsubscribed.next()!!.let { listOf(it["code"], it["topic"]) })

        mqPublishMessageByJs("news", 1, """{"title":"late"}""", Results())
        assertNull(news.next(1))
        assertTrue(MqttManager.getInstance()!!.subscribeList.isEmpty())

        // a topic never subscribed is only logged
        val never = Results()
        mqUnSubscribeByJs("never", never)
        assertNull(never.next(1))
    }

    @Test
    fun publishAnswers200OnDeliveryAnd500OnFailure() {
        connected()
        val delivered = Results()
        mqPublishMessageByJs("news", 1, """{"title":"hello"}""", delivered)
        assertEquals(200, delivered.next()!!["code"])

        val failed = Results()
        mqPublishMessageByJs("news", 3, """{"title":"hello"}""", failed)
        assertEquals(500, failed.next()!!["code"])
    }

    @Test
    fun disconnectAnswers200AndTheNextConnectBuildsANewClient() {
        connected()
        val results = Results()
        mqDisConnectByJs(results)
        assertEquals(200, results.next()!!["code"])
        assertNull(MqttManager.getInstance())
        connected("second")
    }

    @Test
    fun losingTheBrokerGives500() {
        connected()
        val lost = Results()
        mqOnConnectLostByJs(lost)
        stopBroker()
        assertEquals(500, lost.next()!!["code"])
    }

    @Test
    fun theBrokerBackGives200AfterAutomaticReconnect() {
        connected()
        val reconnected = Results()
        mqOnReconnectByJs(reconnected)
        stopBroker()
        startBroker()
        assertEquals(200, reconnected.next(30)!!["code"])
        assertTrue(MqttManager.getInstance()!!.isConnected)
    }

    @Test
    fun connectingAgainByHandAfterALossGives200ToTheReconnectCallback() {
        val results = Results()
        mqConnectByJs(option().apply { automaticReconnect = false }, results)
        assertEquals(200, results.next()!!["code"])
        val reconnected = Results()
        mqOnReconnectByJs(reconnected)
        val lost = Results()
        mqOnConnectLostByJs(lost)
        stopBroker()
        assertEquals(500, lost.next()!!["code"])
        startBroker()
        connected()
        assertEquals(200, reconnected.next()!!["code"])
    }

    @Test
    fun configGivesTheSettingsInUseOnlyWhileConnected() {
        assertEquals(500, mqGetConfigByJs()["code"])

        connected()
        mqSubscribeByJs("news", 0, Results())
        val config = mqGetConfigByJs()
        assertEquals(listOf(url, "client", listOf("news")), listOf(config["host"], config["clientId"], config["subscribeList"]))
    }

    @Test
    fun callsBeforeConnectingAreHarmless() {
        val results = Results()
        mqSubscribeByJs("news", 0, results)
        mqUnSubscribeByJs("news", results)
        mqPublishMessageByJs("news", 0, "{}", results)
        assertNull(results.next(1))
        assertNull(MqttManager.getInstance())

        val disconnected = Results()
        mqDisConnectByJs(disconnected)
        assertEquals(500, disconnected.next(1)!!["code"])
    }
}
