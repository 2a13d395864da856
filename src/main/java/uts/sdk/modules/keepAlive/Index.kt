/*
 * Exposes MQTT client operations and a keep-alive foreground service as top-level functions
 * callable from JS. The MQTT operations go through the MqttManager singleton, and connect has to
 * create that singleton before subscribe, unSubscribe, publishMessage or getConfig do anything
 * beyond logging. Most operations store the caller's callback in a top-level variable rather than
 * invoking it, so the result is delivered asynchronously. The only direct callback calls here are
 * connect when already connected and disConnect when there is no client. Each ByJs function
 * converts JSON options and UTSCallback into Kotlin forms and delegates through an mq* wrapper to
 * the base function.
 */
package uts.sdk.modules.keepAlive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.MqttException

var msg: String = ""

/**
 * These are five callback slots shared by all subscribed topics. subscribe gives a new topic the
 * lowest-numbered null slot and falls back to slot 5 when all are taken, and subscribeMap records
 * which slot each topic holds.
 */
var subscribeCallback_1 : ((res:UTSJSONObject) -> Unit)? = null
var subscribeCallback_2 : ((res:UTSJSONObject) -> Unit)? = null
var subscribeCallback_3 : ((res:UTSJSONObject) -> Unit)? = null
var subscribeCallback_4 : ((res:UTSJSONObject) -> Unit)? = null
var subscribeCallback_5 : ((res:UTSJSONObject) -> Unit)? = null

typealias callbackType = (res: UTSJSONObject) -> Unit

/**
 * Holds only the most recent unSubscribe caller's callback, so each call replaces the previous
 * one.
 */
var unsubscribeCallback : ((res:UTSJSONObject) -> Unit)? = null

// 存储主题与对应回调槽位及 qos
var subscribeMap: UTSJSONObject = UTSJSONObject()


var connectCallback : ((res:UTSJSONObject) -> Unit)? = null

var publishCallback : ((res:UTSJSONObject) -> Unit)? = null

var disConnectCallback : ((res:UTSJSONObject) -> Unit)? = null


var onDisconnectCallback : ((res:UTSJSONObject) -> Unit)? = null

var onReconnectCallback : ((res:UTSJSONObject) -> Unit)? = null





/**
 * getInstance(option) returns the manager that later calls reuse without options. If it is already
 * connected, the callback is answered at once with code 200 and the client id. Otherwise the
 * callback is stored and a connect issued before the first completes overwrites it.
 */
fun connect(option:MqttManagerOption,callback: (res: UTSJSONObject) -> Unit){
    val instance = MqttManager.getInstance(option)
    console.log(instance.isConnected)
if(!instance.isConnected){
  // 存储回调函数
    connectCallback = callback
    // Runs myRunnable on a new thread, so connect returns before the connection result is known.
    Thread(myRunnable()).start()
 }else{
     callback(object : UTSJSONObject(){
        var code : Number = 200
        var message: String = "连接成功(301)"
        var clientId: String  = instance.CLIENT_ID
     })
 }

}



/**
 * Re-subscribing a topic already in subscribeList only rebinds its slot's callback and does not
 * call MqttManager.subscribe again, so a different qos is not applied. Example: topics a and b
 * hold slots 1 and 2. Unsubscribing a nulls slot 1, and then subscribing c takes slot 1.
 */
@Throws(MqttException::class)
fun subscribe(topic:String,qos:Int,callback: (res: UTSJSONObject) -> Unit){

    if(MqttManager.getInstance() != null){
     if(MqttManager.getInstance()!!.isConnected){
         if(MqttManager.getInstance()!!.subscribeList.includes(topic)) {
             // Expects subscribeMap to hold a subscribeItemType for every topic in subscribeList;
             // the cast throws if the entry is missing.
             val type = (subscribeMap[topic] as subscribeItemType).value
             when (type) {
                 1 -> {
                     subscribeCallback_1 = callback
                 }
                 2 -> subscribeCallback_2 = callback
                 3 -> subscribeCallback_3 = callback
                 4 -> subscribeCallback_4 = callback
                 else -> subscribeCallback_5 = callback
             }

         } else {

             // Scans slots 1 to 4 for a null; if none is free, the callback goes to slot 5 whether
             // or not slot 5 is in use.
             var type = 1

             if (subscribeCallback_1 == null) {
                 subscribeCallback_1 = callback
                 type = 1
             } else if(subscribeCallback_2 == null) {
                 subscribeCallback_2 = callback
                 type = 2
             } else if(subscribeCallback_3 == null) {
                 subscribeCallback_3 = callback
                 type = 3

             } else if(subscribeCallback_4 == null) {
                 subscribeCallback_4 = callback
                 type = 4
             }
             else {
                 subscribeCallback_5 = callback
                 type = 5
             }

             // The slot and qos are recorded before the broker subscribe, so the slot is already
             // mapped when messages for the topic arrive.
             val item = subscribeItemType(type, qos)
             subscribeMap.set(topic, item)

             MqttManager.getInstance()!!.subscribe(topic,qos)
         }
     }  else {
         console.log("请先连接")
     }
    }else {
        console.log("请先连接")
    }


}

/**
 * The callback is stored before the topic check, so it replaces the previous one even when the
 * topic is unknown and nothing is sent. The slot is freed for reuse, but this code never removes
 * the subscribeMap entry.
 */
fun unSubscribe(topic: String, callback: (res: UTSJSONObject) -> Unit){
    if(MqttManager.getInstance() != null){
        if(MqttManager.getInstance()!!.isConnected){
            unsubscribeCallback = callback
            if(MqttManager.getInstance()!!.subscribeList.includes(topic)){
                // 清除该主题对应槽位的订阅回调
                val type =  (subscribeMap[topic] as subscribeItemType).value
                when(type) {
                   1-> subscribeCallback_1 = null
                   2 ->subscribeCallback_2 = null
                   3 ->subscribeCallback_3 = null
                   4 ->subscribeCallback_4 = null
                else ->subscribeCallback_5 = null
                }
                MqttManager.getInstance()!!.unsubscribe(topic)
            } else {
                console.log("您没有订阅过该主题")
            }

        }  else {
            console.log("请先连接")
        }
    }else {
        console.log("请先连接")
    }
}

/**
 * Note the manager's argument order: message comes before qos. When not connected, only a log line
 * is written and the callback is never called.
 */
fun publishMessage(topic:String,qos:Int,message:String,callback: (res: UTSJSONObject) -> Unit){
    if(MqttManager.getInstance() != null){
    if(MqttManager.getInstance()!!.isConnected == true){
        publishCallback = callback
        MqttManager.getInstance()!!.publishMessage(topic,message,qos)
       } else {
           console.log("请先连接")
     }
    }else {
        console.log("请先连接")
    }
}

/**
 * Storing the callback first means it is replaced even on the no-client path, which answers
 * directly instead.
 */
fun disConnect(callback: (res: UTSJSONObject) -> Unit){

    disConnectCallback = callback
    // Before any connect, or after a disconnect, there is no client: code 500 as getConfig gives.
    if(MqttManager.getInstance() != null){
        MqttManager.getInstance()!!.disconnectMqtt()
    } else {
        callback(object : UTSJSONObject(){
            var code : Number = 500
            var message: String = "请先连接"
        })
    }
}

/**
 * Only registers the callback; a later call replaces it. The same holds for onReconnect.
 */
fun onConnectLost(callback: (res: UTSJSONObject) -> Unit){
    onDisconnectCallback = callback
}

fun onReconnect(callback: (res: UTSJSONObject) -> Unit){
    onReconnectCallback = callback
}

/**
 * Returns the live manager settings, password included, only while connected. When there is no
 * instance or it is disconnected, it returns the code 500 object instead.
 */
fun getConfig(): UTSJSONObject {
    if(MqttManager.getInstance() != null){
        if(MqttManager.getInstance()!!.isConnected){
            return object:UTSJSONObject(){
                var host = MqttManager.getInstance()!!.HOST
                var clientId = MqttManager.getInstance()!!.CLIENT_ID
                var userName = MqttManager.getInstance()!!.USER_NAME
                var password = MqttManager.getInstance()!!.PASSWORD
                var cleanSession = MqttManager.getInstance()!!.CLEAN_SESSION
                var automaticReconnect = MqttManager.getInstance()!!.AUTOMATIC_RECONNECT
                var heartBeat = MqttManager.getInstance()!!.HEART_BEAT
                var timeOut = MqttManager.getInstance()!!.TIME_OUT
                var subscribeList = MqttManager.getInstance()!!.subscribeList
            }
        }
    }

    return object:UTSJSONObject(){
        var code:Number = 500
        var message = "请先连接"
    }

}


var handler: Handler? = null
var cusRunnable: Runnable? = null
var wakeLock: PowerManager.WakeLock? = null
var wifiLock: WifiManager.WifiLock? = null
/**
 * Copies every option into LocationService's static fields before starting, so the service reads
 * them when it starts. From Android O onward it must use startForegroundService.
 */
fun startKeepAlive(options:mqOptions){
    console.log("准备开启服务");

    // The Intent targets LocationService, using the activity as its context, but it is started
    // through the application context.
    val intent = Intent(UTSAndroid.getUniActivity(), LocationService::class.java);

    LocationService.phone = options.phone
    LocationService.biId = options.biId
    LocationService.mqUrl = options.mqUrl
    LocationService.mqUser = options.mqUser
    LocationService.mqPassword = options.mqPassword
    LocationService.deviceId = options.deviceId
    LocationService.brand = options.brand
    LocationService.model = options.model

     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
       UTSAndroid.getAppContext()!!.startForegroundService(intent)
    } else  {
         UTSAndroid.getAppContext()!!.startService(intent)
    }

}

/**
 * stopService on the same component ends the service whatever options it was started with.
 */
fun closeKeepAlive(){
    console.log("关闭服务");
    val intent = Intent(UTSAndroid.getUniActivity(), LocationService::class.java);
    UTSAndroid.getAppContext()!!.stopService(intent)
}




/** mqtt 方法 */

fun mqConnect(option:MqttManagerOption,callback: (res: UTSJSONObject) -> Unit){
   connect(option,callback)
}

/**
 * The mq* functions pass their arguments through unchanged, and mqSubscribe declares the same
 * MqttException as subscribe.
 */
@Throws(MqttException::class)
fun mqSubscribe(topic:String,qos:Int,callback: (res: UTSJSONObject) -> Unit){
    subscribe(topic,qos,callback)
}

fun mqUnSubscribe(topic: String, callback: (res: UTSJSONObject) -> Unit) {
    unSubscribe(topic,callback)
}

fun mqPublishMessage(topic:String,qos:Int,message:String,callback: (res: UTSJSONObject) -> Unit) {
    publishMessage(topic,qos,message,callback)
}


fun mqDisConnect(callback: (res: UTSJSONObject) -> Unit) {
    disConnect(callback)
}

fun mqOnConnectLost(callback: (res: UTSJSONObject) -> Unit) {
    onConnectLost(callback)
}

fun mqOnReconnect(callback: (res: UTSJSONObject) -> Unit) {
    onReconnect(callback)
}

fun mqGetConfig(): UTSJSONObject {
  return getConfig()
}


/**
 * Opens the system whitelist request only when the app is not already exempt from battery
 * optimization. Any throwable, including a missing context or activity, is caught and logged.
 */
fun applyIgnoringBatteryOptimizations() {
    try {
    val intent = Intent()
    val packageName = UTSAndroid.getAppContext()!!.getPackageName()
    val pm : PowerManager =  UTSAndroid.getAppContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager
    console.log(!pm.isIgnoringBatteryOptimizations(packageName))
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {  // 判断当前APP是否有加入电池优化的白名单，
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.setData(Uri.parse("package:$packageName"))
            UTSAndroid.getUniActivity() !!.startActivity(intent)  // 请求用户将应用加入白名单
        }
    } catch (e:Throwable) {
        console.log(e)
    }
}





fun startKeepAliveByJs(options:mqOptionsJSONObject){
     // The arguments are positional, so their order must match the mqOptions constructor.
     val option = mqOptions(options.phone, options.biId, options.mqUrl, options.mqUser, options.mqPassword, options.deviceId, options.brand, options.model)
   return  startKeepAlive(option)
}

fun closeKeepAliveByJs(){
    return closeKeepAlive()
}


// mqtt的一些函数


fun mqConnectByJs(option:MqttManagerOptionJSONObject,callback: UTSCallback){
    // The arguments are positional, so their order must match the MqttManagerOption constructor.
    val opt = MqttManagerOption(option.host,option.clientId,option.userName,option.password,option.cleanSession,option.automaticReconnect,option.heartBeat,option.timeOut)
    // Wraps the UTSCallback in a Kotlin lambda that forwards each result, so the base functions
    // can store it like any native callback.
    return  mqConnect(opt) { res ->
        callback.invoke(res)
    }
}

@Throws(MqttException::class)
fun mqSubscribeByJs(topic:String,qos:Int,callback:UTSCallback){
    return mqSubscribe(topic,qos) {res ->
        callback.invoke(res)
    }
}

fun mqUnSubscribeByJs(topic:String,callback:UTSCallback) {
    return  mqUnSubscribe(topic){ res->
        callback.invoke(res)
    }
}

fun mqPublishMessageByJs(topic:String,qos:Int,message:String,callback:UTSCallback) {
    return mqPublishMessage(topic,qos,message){ res ->
        callback.invoke(res)
    }
}

fun mqDisConnectByJs(callback: UTSCallback) {
    return mqDisConnect{ res ->
        callback.invoke(res)
    }
}

fun mqOnConnectLostByJs(callback: UTSCallback) {
    return mqOnConnectLost { res ->
        callback.invoke(res)
    }
}

fun mqOnReconnectByJs(callback: UTSCallback) {
    return mqOnReconnect { res ->
        callback.invoke(res)
    }
}

/**
 * Unlike the other ByJs functions, this one returns its result synchronously instead of through a
 * callback.
 */
fun mqGetConfigByJs(): UTSJSONObject {
   return mqGetConfig()
}

fun applyIgnoringBatteryOptimizationsByJs(){
  return  applyIgnoringBatteryOptimizations()
}
